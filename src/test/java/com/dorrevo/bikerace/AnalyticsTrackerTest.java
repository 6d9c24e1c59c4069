package com.dorrevo.bikerace;

import android.os.Looper;

import com.dorrevo.bikerace.activities.MainActivity;
import com.eldatec.libs.analytics.AnalyticsEventModifier;
import com.topaz.sdk.TopazSdk;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game's analytics: a started screen opens the session of the analytics stand-in, the game's
 * events go through the analytics library to it, and logged errors reach the crash-log stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
    }

    @Test
    public void eventsReachTheAnalyticsServiceAndErrorsTheCrashLog() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        final List<String> sent = new CopyOnWriteArrayList<>();
        final Map<String, String> abTest = new ConcurrentHashMap<>();
        tracker.getAnalytics().addEventModifier(new AnalyticsEventModifier() {
            @Override
            public void editParameters(String eventName, Map<String, String> params) {
                sent.add(eventName);
                if ("ABTestUpdated".equals(eventName)) {
                    abTest.putAll(params);
                }
            }
        });
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the screen opened the analytics session", TopazSdk.isSessionActive());

        tracker.trackAbTestUpdated("ab_user_test", 2, 1);
        assertEquals("2", abTest.get("user_group"));
        assertEquals("ab_user_test", abTest.get("test_key"));
        assertEquals("1", abTest.get("test_version"));

        ShadowLog.clear();
        IllegalStateException error = new IllegalStateException("broken");
        tracker.logErrorWithMessage("Screen", "onCreate", error);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashKit")) {
            logged |= item.throwable == error;
        }
        assertTrue("the error reaches the crash log", logged);
    }
}
