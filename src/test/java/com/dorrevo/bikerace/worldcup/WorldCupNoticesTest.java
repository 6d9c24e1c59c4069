/*
 * Starts the app against a served config and waits until the config carries a World Cup end time.
 * It then stops the main activity and searches the stored notification schedule for the cup
 * notices. Scheduling may finish off the main looper, so the check polls before asserting.
 */
package com.dorrevo.bikerace.worldcup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.ServedConfig;
import com.dorrevo.bikerace.activities.MainActivity;
import com.eldatec.libs.notifications.NotificationInfo;
import com.eldatec.libs.notifications.NotificationState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The World Cup's event notices on the first run: once the config's end time has arrived, closing
 * the app schedules a notice for each cup of the rotation before the end.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldCupNoticesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only a notice with the exact text and a trigger time still in the future counts; past ones
     * are ignored.
     */
    private static boolean scheduled(Context context, String text) {
        long now = System.currentTimeMillis();
        for (NotificationInfo notice : NotificationState.load(context).getSchedules()) {
            if (text.equals(notice.getText()) && notice.getTriggerAtMillis() > now) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void closingTheAppOnTheFirstRunSchedulesTheCupNotices() throws Exception {
        // Local storage goes to a temporary folder made for this run.
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
        ServedConfig.startServer();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Await.until(() -> AppRemoteConfig.getInstance().getWorldCupEndTime() > 0);

        // Pausing and stopping the activity is what closes the app here, and idling runs the work
        // that step posted.
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        final Context context = RuntimeEnvironment.getApplication();
        final String australia = "The Australia Bike is waiting for you!";
        // Polls for the Australia notice with a bound of 5000, and the asserts then check both
        // cups.
        Await.offLooper(5000, () -> scheduled(context, australia));
        assertTrue("the Australia cup's notice is scheduled", scheduled(context, australia));
        assertTrue(scheduled(context, "The USA Bike is waiting for you!"));
    }
}
