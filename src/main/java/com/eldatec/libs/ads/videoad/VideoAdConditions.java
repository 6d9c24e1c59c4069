/*
 * Checks for whether video ads are on, whether a provider is on, and whether one should show now.
 */
package com.eldatec.libs.ads.videoad;

public interface VideoAdConditions {
    boolean shouldShowVideoAd(String extraInfo);

    boolean isProviderEnabled(VideoAd videoAd);

    boolean areVideoAdsEnabled();
}
