/*
 * Drives the real main and play screens under Robolectric and checks the log output of the
 * analytics code. After the consent dialog is accepted, a single-player race on world 1, phase 1
 * must leave its start and end events under the expected log tags. An error passed to the tracker
 * must then reach the crash log as the very same throwable.
 */
package com.dorrevo.bikerace;

import android.content.Intent;
import android.os.Looper;

import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.activities.PlayActivityTest;
import com.dorrevo.bikerace.dialogs.GdprDialog;
import com.topaz.sdk.TopazSdk;
import com.xinggang.motofree.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game's analytics: a started screen opens the session of the analytics stand-ins, the events
 * of a race reach their logs once the player consents, and logged errors reach the crash-log
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Points this property at a new temporary folder, so anything stored under that path
        // starts empty in each test and is deleted afterwards.
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
    }

    private static boolean logged(String tag, String text) {
        // Matches by substring against every message under the tag, so an event name followed by
        // its opening brace is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRaceAfterConsentIsLoggedByTheAnalyticsServicesAndErrorsByTheCrashLog() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs pending main-thread work so that start-up work posted by the screen has run before
        // the session is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the screen opened the analytics session", TopazSdk.isSessionActive());
        // The race events are expected in the logs only after this consent click.
        OnScreen.dialog(GdprDialog.class).findViewById(R.id.Dialog_Button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Clears earlier output so the checks below see only what the race logs.
        ShadowLog.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withWorldSelected(1)
                .withPhaseSelected(1)
                .withGameType(GameController.GameType.SINGLE_PLAYER)
                .withIntentCreationTimeNow()
                .getBundle());
        PlayActivityTest.rideToFinish(Robolectric.buildActivity(PlayActivity.class, intent).setup().get());
        assertTrue("the start of the level reaches the analytics log", logged("TopazSdk", "event StartLevel {"));
        assertTrue("and the consented second service", logged("FlurryAgent", "event StartLevel {"));
        // Either outcome of the ride passes, since only the logging of the race's end is checked.
        assertTrue("the end of the race too", logged("TopazSdk", "event WonLevel {")
                || logged("TopazSdk", "event DiedOnSinglePlayerLevel {"));

        IllegalStateException error = new IllegalStateException("broken");
        AnalyticsTracker.getInstance().logErrorWithMessage("Screen", "onCreate", error);
        boolean crashLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            // Compares by identity, so the logged throwable must be this exact object, not merely
            // an equal one.
            crashLogged |= item.throwable == error;
        }
        assertTrue("the error reaches the crash log", crashLogged);
    }
}
