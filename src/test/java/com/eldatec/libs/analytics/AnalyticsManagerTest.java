/*
 * Checks AnalyticsManager's queueing and session counting, using an event modifier that records
 * the name of each event it edits as a log of events actually sent. The first test shows events
 * sent before startSession being held and then flushed, and sendEventOnce being remembered across
 * a new init on the same context. The second shows that startSession and endSession nest, so
 * events go out only while at least one session is open.
 */
package com.eldatec.libs.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.eldatec.libs.gdpr.GDPRHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Events sent before a session wait for it; once-only events go out once, across runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnalyticsManagerTest {

    @Test
    public void eventsWaitForTheSessionAndOnceOnlyEventsGoOutOnce() {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        GDPRHelper gdpr = new GDPRHelper.Builder(context).build();
        AnalyticsManager analytics = AnalyticsManager.init(context, gdpr).finishInit();
        final List<String> sent = new ArrayList<>();
        // editParameters runs for each outgoing event, so the list fills only when an event is
        // sent, not when it is queued.
        analytics.addEventModifier(new AnalyticsEventModifier() {
            @Override
            public void editParameters(String eventName, Map<String, String> params) {
                sent.add(eventName);
            }
        });

        analytics.sendEvent("early");
        // Returns true because the event is accepted, even though it only waits in the queue for
        // now.
        assertTrue(analytics.sendEventOnce("tutorial_done"));
        assertTrue(sent.isEmpty());

        // Opening the session flushes both queued events at once; the test checks membership, not
        // order.
        analytics.startSession(activity);
        assertEquals(2, sent.size());
        assertTrue(sent.contains("early"));
        assertTrue(sent.contains("tutorial_done"));

        // Already sent in this run, so a second call returns false.
        assertFalse(analytics.sendEventOnce("tutorial_done"));
        analytics.endSession(activity);

        // next run: the queue was emptied and the once-only event stays sent
        sent.clear();
        // A new init on the same context; its modifier sees nothing at session start, so no queued
        // event was carried over and tutorial_done is not sent again.
        AnalyticsManager nextRun = AnalyticsManager.init(context, gdpr).finishInit();
        nextRun.addEventModifier(new AnalyticsEventModifier() {
            @Override
            public void editParameters(String eventName, Map<String, String> params) {
                sent.add(eventName);
            }
        });
        nextRun.startSession(activity);
        assertFalse(nextRun.sendEventOnce("tutorial_done"));
        assertTrue(sent.isEmpty());
    }

    @Test
    public void sessionsAreReferenceCounted() {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AnalyticsManager analytics = AnalyticsManager.init(context, new GDPRHelper.Builder(context).build()).finishInit();
        final List<String> sent = new ArrayList<>();
        analytics.addEventModifier(new AnalyticsEventModifier() {
            @Override
            public void editParameters(String eventName, Map<String, String> params) {
                sent.add(eventName);
            }
        });
        // Two starts and one end leave one session open, so still_open is sent at once; the second
        // end closes it, so queued waits and the count stays at 1.
        analytics.startSession(activity);
        analytics.startSession(activity);
        analytics.endSession(activity);
        analytics.sendEvent("still_open");
        assertEquals(1, sent.size());
        analytics.endSession(activity);
        analytics.sendEvent("queued");
        assertEquals(1, sent.size());
    }
}
