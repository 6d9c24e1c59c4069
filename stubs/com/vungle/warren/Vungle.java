// Stand-in for the Vungle SDK (com.vungle.warren.Vungle): never initialized, no ad can ever play.
package com.vungle.warren;

import android.content.Context;

public final class Vungle {
    private Vungle() {
    }

    /** Nothing to initialize here: the callback is not told of success. */
    public static void init(String appId, Context context, InitCallback callback) {
    }

    public static boolean isInitialized() {
        return false;
    }

    public static boolean canPlayAd(String placementId) {
        return false;
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
    }

    public static void playAd(String placementId, AdConfig settings, PlayAdCallback callback) {
    }
}
