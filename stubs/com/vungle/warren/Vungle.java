// Stand-in for the Vungle SDK (com.vungle.warren.Vungle): serves no ad. Only a test's own call to
// readyVideo makes one video playable; playing it reports it watched to the end.
package com.vungle.warren;

import android.content.Context;

public final class Vungle {
    private static boolean initialized;
    private static int readyVideos;

    private Vungle() {
    }

    public static void init(String appId, Context context, InitCallback callback) {
        initialized = true;
        callback.onSuccess();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Tests only: the next canPlayAd answers true, until that video is played. */
    public static synchronized void readyVideo() {
        readyVideos++;
    }

    public static synchronized boolean canPlayAd(String placementId) {
        return readyVideos > 0;
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
    }

    public static void playAd(String placementId, AdConfig settings, PlayAdCallback callback) {
        synchronized (Vungle.class) {
            if (readyVideos == 0) {
                callback.onError(placementId, new IllegalStateException("no ad ready"));
                return;
            }
            readyVideos--;
        }
        callback.onAdStart(placementId);
        callback.onAdEnd(placementId, true, false);
    }
}
