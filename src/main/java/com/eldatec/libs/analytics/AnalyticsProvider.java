/*
 * Contract for one analytics back end: sessions opened and closed per activity, events sent with
 * optional parameters, tags and an amount, and screen tracking.
 */
package com.eldatec.libs.analytics;

import android.app.Activity;

import java.util.List;
import java.util.Map;

/** One analytics back end that AnalyticsManager feeds. */
public interface AnalyticsProvider {
    void startSession(Activity activity);

    void endSession(Activity activity);

    void sendEvent(String name);

    void sendEvent(String name, Map<String, String> parameters);

    void sendEvent(String name, Map<String, String> parameters, List<String> tags);

    void sendEvent(String name, Map<String, String> parameters, List<String> tags, long amount);

    void trackScreen(String screen);
}
