// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk.IronSource): nothing loads, no ad is ever available.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedInterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public final class IronSource {
    public enum AD_UNIT {
        INTERSTITIAL,
        REWARDED_VIDEO
    }

    private IronSource() {
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
    }

    public static void setRewardedInterstitialListener(RewardedInterstitialListener listener) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void loadInterstitial() {
    }

    /**
     * Always false here; IronSource answers true after an interstitial load succeeds.
     */
    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showInterstitial(String placementName) {
    }

    public static boolean isRewardedVideoAvailable() {
        // Always false here; IronSource reports true once a rewarded video is cached.
        return false;
    }

    public static void showRewardedVideo(String placementName) {
    }
}
