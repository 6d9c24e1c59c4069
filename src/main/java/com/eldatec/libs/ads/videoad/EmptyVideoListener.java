/*
 * Gives VideoAdListeners a do-nothing implementation: each callback here has an empty body, so a
 * provider can hold this object instead of null and fire events without null checks.
 */
package com.eldatec.libs.ads.videoad;

public class EmptyVideoListener implements VideoAdListeners {
    /**
     * Has no fields, so this one instance can be shared wherever an inert listener is needed.
     */
    public static final VideoAdListeners SINGLETON = new EmptyVideoListener();

    @Override
    public void onVideoAdRequest(VideoAd videoAdProvider, String tag) {

    }

    @Override
    public void onVideoAdCache(VideoAd videoAdProvider, String tag) {

    }

    @Override
    public void onVideoAdFail(VideoAd videoAdProvider, String tag) {

    }

    @Override
    public void onVideoAdNoShow(VideoAd videoAdProvider, String tag) {

    }

    @Override
    public void onVideoAdStart(VideoAd videoAdProvider, String tag) {

    }

    @Override
    public void onVideoAdClick(VideoAd videoAdProvider, String tag) {

    }

    @Override
    public void onVideoAdFinish(VideoAd videoAdProvider, String tag, boolean skipped) {

    }

    @Override
    public void onVideoAdFinishWithReward(VideoAd videoAdProvider, String tag) {

    }

    @Override
    public void onVideoAdClose(VideoAd videoAdProvider, String tag) {

    }

}
