// Stand-in for the Topaz analytics SDK (com.topaz.sdk): keeps the session state, sends nothing anywhere.
package com.topaz.sdk;

import android.app.Activity;

import java.util.List;
import java.util.Map;

public final class TopazSdk {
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
    }

    public static void sendEvent(String name, Map<String, String> parameters) {
    }

    public static void sendEvent(String name, Map<String, String> parameters, List<String> tags) {
    }

    public static void sendEvent(String name, Map<String, String> parameters, List<String> tags, long amount) {
    }

    public static void trackScreen(String screen) {
    }

    /** No SDK info is known here. */
    public static String getInfo(String name) {
        return null;
    }
}
