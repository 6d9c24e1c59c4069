// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): writes each event with its
// parameters to the log (tag "FlurryAgent") instead of sending it, while a session is open.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static boolean sessionOpen;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context) {
        sessionOpen = true;
    }

    public static synchronized void onEndSession(Context context) {
        sessionOpen = false;
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
        if (sessionOpen) {
            Log.i("FlurryAgent", "event " + eventId + " " + (parameters != null ? parameters : "{}"));
        }
    }

    public static final class Builder {
        public void build(Context context, String apiKey) {
        }
    }
}
