/*
 * Checks for whether interstitials are on, whether a given provider is on, and whether one should
 * show now.
 */
package com.eldatec.libs.ads.interstitial;

public interface InterstitialConditions {
    boolean areInterstitialsEnabled(String extraInfo);

    boolean isProviderEnabled(Interstitial interstitial);

    boolean shouldShowInterstitial(String extraInfo);
}
