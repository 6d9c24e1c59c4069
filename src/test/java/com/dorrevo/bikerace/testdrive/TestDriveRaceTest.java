package com.dorrevo.bikerace.testdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.activities.VideoActivity;
import com.xinggang.motofree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The main menu's Test Drive: Start opens the video screen, which finds no video served and falls
 * back; the trial starts and single-player races ride the trial bike until its time ends.
 */
@RunWith(RobolectricTestRunner.class)
public class TestDriveRaceTest {

    private static GameController race() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder().withWorldSelected(1).withPhaseSelected(1)
                .withGameType(GameController.GameType.SINGLE_PLAYER).withIntentCreationTimeNow().getBundle());
        return Robolectric.buildActivity(PlayActivity.class, intent).setup().get().getController();
    }

    @Test
    public void startOpensTheVideoScreenAndTheRaceRidesTheTrialBikeUntilItsTimeEnds() throws Exception {
        final long[] now = {System.currentTimeMillis()};
        TestDriveManager testDrive = TestDriveManager.getInstance();
        testDrive.time = new TestDriveManager.TimeSource() {
            @Override
            public long now() {
                return now[0];
            }
        };
        MainActivity menu = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View button = menu.getFragment().getRootView().findViewById(R.id.MainMenu_Button_TestDrive_Parent);
        assertEquals(View.VISIBLE, button.getVisibility());
        BikeType trialBike = testDrive.getCurrentBike();

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.TestDrive_Dialog_StartButton).performClick();
        Intent video = shadowOf(menu).getNextStartedActivity();
        assertNotNull("the video screen opens", video);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        Robolectric.buildActivity(VideoActivity.class, video).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Await.until(() -> testDrive.isEnabled());

        assertTrue("the trial runs", testDrive.isEnabled());
        assertEquals(trialBike, race().getBike().getType());

        now[0] += TestDriveManager.TRIAL_DURATION;
        BikeType own = GameProgress.getInstance().getCurrentBike();
        assertEquals(own != null ? own : BikeType.REGULAR, race().getBike().getType());
    }
}
