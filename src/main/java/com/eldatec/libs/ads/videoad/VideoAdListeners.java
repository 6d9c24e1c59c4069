/*
 * Per-tag events from a video provider across one ad's life: request, cache or failure, start,
 * click, finish with a skipped flag, a separate rewarded finish, and close.
 */
package com.eldatec.libs.ads.videoad;

public interface VideoAdListeners {
    void onVideoAdRequest(VideoAd videoAdProvider, String tag);

    void onVideoAdCache(VideoAd videoAdProvider, String tag);

    void onVideoAdFail(VideoAd videoAdProvider, String tag);

    void onVideoAdNoShow(VideoAd videoAdProvider, String tag);

    void onVideoAdStart(VideoAd videoAdProvider, String tag);

    void onVideoAdClick(VideoAd videoAdProvider, String tag);

    void onVideoAdFinish(VideoAd videoAdProvider, String tag, boolean skipped);

    void onVideoAdFinishWithReward(VideoAd videoAdProvider, String tag);

    void onVideoAdClose(VideoAd videoAdProvider, String tag);
}
