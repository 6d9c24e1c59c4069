/*
 * Wraps the app's interstitial listener: every callback is forwarded unchanged, and two of them
 * also touch shared state. The wrapped listener and conditions are used without null checks, so
 * both must be set.
 */
package com.eldatec.libs.ads.interstitial;

import com.eldatec.libs.ads.AdType;
import com.eldatec.libs.ads.AdsConditions;
import com.eldatec.libs.ads.network.AdCacheEvent;
import com.eldatec.libs.core.EventManager;

/**
 * Stands between the providers and the app's listener: counts the impressions for the
 * per-session cap and the minimum interval, and posts an {@link AdCacheEvent} when an ad is cached.
 */
class InterstitialManagerListeners implements InterstitialListeners {
    private final InterstitialListeners listener;
    private final AdsConditions conditions;

    InterstitialManagerListeners(InterstitialListeners listener, AdsConditions conditions) {
        this.listener = listener;
        this.conditions = conditions;
    }

    @Override
    public void onInterstitialClick(Interstitial provider, String tag) {
        listener.onInterstitialClick(provider, tag);
    }

    @Override
    public void onInterstitialRequest(Interstitial provider, String tag) {
        listener.onInterstitialRequest(provider, tag);
    }

    @Override
    public void onInterstitialView(Interstitial provider, String tag) {
        // Recorded before the app's listener runs, so anything it checks already sees this
        // impression counted.
        conditions.notifyInterstitialDisplayed();
        listener.onInterstitialView(provider, tag);
    }

    @Override
    public void onInterstitialClose(Interstitial provider, String tag) {
        listener.onInterstitialClose(provider, tag);
    }

    @Override
    public void onInterstitialFail(Interstitial provider, String tag) {
        listener.onInterstitialFail(provider, tag);
    }

    @Override
    public void onInterstitialNoShow(Interstitial provider, String tag) {
        listener.onInterstitialNoShow(provider, tag);
    }

    @Override
    public void onInterstitialCache(Interstitial provider, String tag) {
        listener.onInterstitialCache(provider, tag);
        // Posted after the app's listener returns; an exception thrown there stops the event from
        // being posted.
        EventManager.get().post(new AdCacheEvent(AdType.INTERSTITIAL, tag));
    }
}
