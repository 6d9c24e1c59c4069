// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): sends nothing anywhere.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static final class Builder {
        public void build(Context context, String apiKey) {
        }
    }
}
