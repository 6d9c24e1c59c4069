/*
 * Checks the Test Drive flow through real screens. The helpers build the menu, open the Test Drive
 * dialog and either tap its toggle or press Start and build the video screen from the intent the
 * menu started. Races are started as single-player PlayActivity screens, and the bike they ride
 * shows whether the trial is in use. One test serves no video and expects a return to the menu
 * with no trial. The other serves a video, moves a shared clock past the trial's time, and expects
 * a Retry to use the player's own bike.
 */
package com.dorrevo.bikerace.testdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.dorrevo.bikerace.activities.PlayActivityTest;
import com.dorrevo.bikerace.activities.VideoActivity;
import com.dorrevo.bikerace.ads.ServedVideo;
import com.xinggang.motofree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The main menu's Test Drive: Start opens the video screen. With no video served no trial starts;
 * a watched video starts it, single-player races ride the trial bike (its toggle switches it off and
 * on), and once its time is over a Retry rides the player's own bike.
 */
@RunWith(RobolectricTestRunner.class)
public class TestDriveRaceTest {

    /**
     * Builds a new single-player race in world 1, phase 1, each time, so the bike is read from the
     * current trial state.
     */
    private static PlayActivity race() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder().withWorldSelected(1).withPhaseSelected(1)
                .withGameType(GameController.GameType.SINGLE_PLAYER).withIntentCreationTimeNow().getBundle());
        return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
    }

    private static BikeType ownBike() {
        BikeType own = GameProgress.getInstance().getCurrentBike();
        // When the player has not chosen a bike, REGULAR is expected in its place.
        return own != null ? own : BikeType.REGULAR;
    }

    /** Menu, Test Drive: the menu, with the test drive dialog open. */
    private static MainActivity openTheTestDrive() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The button is found in the menu fragment's root view and must be visible before it is
        // clicked.
        View button = menu.getFragment().getRootView().findViewById(R.id.MainMenu_Button_TestDrive_Parent);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    /** The test drive dialog's trial bike toggle, tapped. */
    private static void tapTheTrialToggle() {
        // Opens a new menu each time, so the toggle used is the one in the dialog that just
        // opened.
        openTheTestDrive();
        ShadowDialog.getLatestDialog().findViewById(R.id.TestDrive_Dialog_ToggleButton).performClick();
    }

    /** Menu, Test Drive, Start: the video screen that opens. */
    private static VideoActivity startTheTestDrive() {
        MainActivity menu = openTheTestDrive();
        ShadowDialog.getLatestDialog().findViewById(R.id.TestDrive_Dialog_StartButton).performClick();
        // The Start button only asks for the video screen; the test builds that screen itself from
        // the intent the menu started.
        Intent video = shadowOf(menu).getNextStartedActivity();
        assertNotNull("the video screen opens", video);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        // Lets the video screen's first 200 ms of main-thread work run before the caller waits on
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return screen;
    }

    @Test
    public void withNoVideoServedNoTrialStarts() throws Exception {
        VideoActivity video = startTheTestDrive();
        // With no video served, the video screen ends by starting another screen, which the next
        // line expects to be the menu.
        Await.until(() -> shadowOf(video).peekNextStartedActivity() != null);

        assertEquals("back to the menu", MainActivity.class.getName(),
                shadowOf(video).getNextStartedActivity().getComponent().getClassName());
        assertFalse("no trial", TestDriveManager.getInstance().isEnabled());
        assertEquals(ownBike(), race().getController().getBike().getType());
    }

    @Test
    public void aWatchedVideoStartsTheTrialAndARetryAfterItEndsRidesTheOwnBike() throws Exception {
        // An array so the anonymous time source can read a value the test changes later.
        final long[] now = {System.currentTimeMillis()};
        TestDriveManager testDrive = TestDriveManager.getInstance();
        // The manager is shared by all screens, so its clock is replaced before any screen starts
        // and every screen sees the test's time.
        testDrive.time = new TestDriveManager.TimeSource() {
            @Override
            public long now() {
                return now[0];
            }
        };
        // Only this test serves videos, so only here can a video be watched and a trial start.
        ServedVideo.ready("{" + ServedVideo.VIDEOS_ON + "}");
        // Read before the trial starts, so the races below can be compared with the bike the trial
        // picked.
        BikeType trialBike = testDrive.getCurrentBike();

        startTheTestDrive();
        Await.until(() -> testDrive.isEnabled());

        assertTrue("the trial runs", testDrive.isEnabled());
        PlayActivity play = race();
        assertEquals(trialBike, play.getController().getBike().getType());
        // Each tap opens a new menu and dialog; the first tap switches the trial bike off and the
        // second switches it back on.
        tapTheTrialToggle();
        assertEquals("switched off", ownBike(), race().getController().getBike().getType());
        tapTheTrialToggle();
        assertEquals("switched on", trialBike, race().getController().getBike().getType());

        // Moving the clock by a whole trial ends the trial without waiting in real time.
        now[0] += TestDriveManager.TRIAL_DURATION;
        play.onBackPressed();
        // Back opens the race's panel; its first Retry view starts a new race intent, which is
        // built below and must use the own bike because the trial is over.
        PlayActivityTest.panelViews(play, play.getString(R.string.Play_Retry)).get(0).performClick();
        Intent retry = shadowOf(play).getNextStartedActivity();
        assertNotNull("the race is set up again", retry);
        PlayActivity again = Robolectric.buildActivity(PlayActivity.class, retry).setup().get();
        assertEquals(ownBike(), again.getController().getBike().getType());
    }
}
