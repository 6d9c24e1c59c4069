// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk.sdk.RewardedInterstitialListener).
package com.ironsource.mediationsdk.sdk;

public interface RewardedInterstitialListener {
    void onInterstitialAdRewarded();
}
