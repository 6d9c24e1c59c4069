/*
 * Per-tag events an interstitial provider reports, from request and cache through view, click and
 * close, plus failure and no-show; InterstitialManagerListeners implements it to pass them on.
 */
package com.eldatec.libs.ads.interstitial;

public interface InterstitialListeners {
    void onInterstitialClick(Interstitial provider, String tag);

    void onInterstitialRequest(Interstitial provider, String tag);

    void onInterstitialView(Interstitial provider, String tag);

    void onInterstitialClose(Interstitial provider, String tag);

    void onInterstitialFail(Interstitial provider, String tag);

    void onInterstitialNoShow(Interstitial provider, String tag);

    void onInterstitialCache(Interstitial provider, String tag);
}
