package com.eldatec.libs.ads.videoad;

/**
 * Chooses the provider for a request. showVideoAd returns true once a show or confirmation dialog
 * has started.
 */
interface VideoProviderStrategy {

    /**
     * Initiates an attempt to show a Video Ad.
     * In general, the presence of an ad is evaluated against the current reward type to
     * figure out if a providerStrategy should be actually requested or not.
     */
    boolean showVideoAd(String samplingTag, String placementId);

    boolean isReadyToShow(String samplingTag, String placementId, boolean useReward);
}
