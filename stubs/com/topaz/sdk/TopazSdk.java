// Stand-in for the Topaz analytics SDK (com.topaz.sdk): keeps the session state and writes each event,
// with its parameters, tags and amount, and each screen to the log (tag "TopazSdk") instead of sending it.
package com.topaz.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.Map;

public final class TopazSdk {
    static final String TAG = "TopazSdk";
    private static boolean sessionActive;

    private TopazSdk() {
    }

    public static synchronized boolean isSessionActive() {
        return sessionActive;
    }

    public static synchronized void resumeSession() {
        sessionActive = true;
    }

    public static synchronized void startSession(Activity activity, boolean singleActivity, Platform platform) {
        sessionActive = true;
    }

    public static void setHeaderCreator(TopazHeaderProvider provider) {
    }

    public static synchronized void endSession() {
        sessionActive = false;
    }

    public static void sendEvent(String name) {
        sendEvent(name, null, null, 0);
    }

    public static void sendEvent(String name, Map<String, String> parameters) {
        sendEvent(name, parameters, null, 0);
    }

    public static void sendEvent(String name, Map<String, String> parameters, List<String> tags) {
        sendEvent(name, parameters, tags, 0);
    }

    public static void sendEvent(String name, Map<String, String> parameters, List<String> tags, long amount) {
        Log.i(TAG, "event " + name + " " + (parameters != null ? parameters : "{}")
                + (tags != null ? " tags=" + tags : "") + (amount != 0 ? " amount=" + amount : ""));
    }

    public static void trackScreen(String screen) {
        Log.i(TAG, "screen " + screen);
    }

    /** No SDK info is known here. */
    public static String getInfo(String name) {
        return null;
    }
}
