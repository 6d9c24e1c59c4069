/*
 * Receives all ironSource interstitial and rewarded video callbacks for one network and forwards
 * them to the library's listener sets, looked up from the network's interstitial and video
 * providers on each event. Every forwarded event carries the single tag set by the most recent
 * show, fetch or cache from either provider, so an interstitial and a video in flight together
 * share it. Several SDK callbacks are only logged or ignored, and show failures are mapped onto
 * fail or close events.
 */
package com.eldatec.libs.ads.networks.ironsource;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedInterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.eldatec.libs.ads.interstitial.InterstitialListeners;
import com.eldatec.libs.ads.videoad.VideoAdListeners;
import com.eldatec.libs.core.Logger;

public class IronSourceListener implements InterstitialListener, RewardedInterstitialListener, RewardedVideoListener
{
    /**
     * Starts null, so events that arrive before any setTag are forwarded with a null tag.
     */
    private String tag;
    private final IronSourceAdNetwork ironSourceAdNetwork;

    /**
     * Indicates if current video ad was completed successfully.
     */
    private boolean videoCompleted;

    public IronSourceListener(IronSourceAdNetwork ironSourceAdNetwork) {
        this.ironSourceAdNetwork = ironSourceAdNetwork;
    }

    private InterstitialListeners getInterstitialListener() {
        // Looked up on each event rather than stored, so it reflects whatever provider the network
        // returns at that moment.
        return ironSourceAdNetwork.getInterstitial().getListeners();
    }

    private VideoAdListeners getVideoAdListener() {
        return ironSourceAdNetwork.getVideoAd().getListeners();
    }

    public void setTag(String tag) { this.tag= tag; }

    @Override
    public void onInterstitialAdReady() {
        Logger.log(this, "didCacheInterstitial");
        getInterstitialListener().onInterstitialCache(ironSourceAdNetwork.getInterstitial(), tag);
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        Logger.warn(this, "didFailToLoadInterstitial;  error= ", ironSourceError);
        getInterstitialListener().onInterstitialFail(ironSourceAdNetwork.getInterstitial(), tag);
    }

    /**
     * Interstitial open and reward callbacks are ignored; the view event comes from
     * onInterstitialAdShowSucceeded.
     */
    @Override
    public void onInterstitialAdOpened() {
    }

    @Override
    public void onInterstitialAdClosed() {
        Logger.log(this, "didCloseInterstitial");
        getInterstitialListener().onInterstitialClose(ironSourceAdNetwork.getInterstitial(), tag);
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        Logger.log(this, "didDisplayInterstitial");
        getInterstitialListener().onInterstitialView(ironSourceAdNetwork.getInterstitial(), tag);
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        // A show failure is logged and forwarded to the interstitial listeners as a fail event.
        Logger.log(this, "onInterstitialAdShowFailed: %s", (ironSourceError != null) ? ironSourceError.toString() : "");
        getInterstitialListener().onInterstitialFail(ironSourceAdNetwork.getInterstitial(), tag);
    }

    @Override
    public void onInterstitialAdRewarded() {
    }

    @Override
    public void onInterstitialAdClicked() {
        Logger.log(this, "didClickInterstitial");
        getInterstitialListener().onInterstitialClick(ironSourceAdNetwork.getInterstitial(), tag);

    }

    @Override
    public void onRewardedVideoAdOpened() {
        Logger.log(this, "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Logger.log(this, "didCloseRewardedVideo");
        // Closing and a show failure both map to onVideoAdClose, so listeners cannot tell them
        // apart from this event alone.
        getVideoAdListener().onVideoAdClose(ironSourceAdNetwork.getVideoAd(), tag);

    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean b) {
        Logger.log(this, "Rewarded video new availability = " + b);
        // Only a change to available is forwarded as a cache event; losing availability is logged
        // and not reported.
        if (b) {
            Logger.log(this, "didCacheRewardedVideo");
            getVideoAdListener().onVideoAdCache(ironSourceAdNetwork.getVideoAd(), tag);
        }
    }

    @Override
    public void onRewardedVideoAdStarted() {
        Logger.log(this, "willDisplayVideo");
        videoCompleted = false;
    }

    @Override
    public void onRewardedVideoAdEnded() {
        Logger.log(this, "onRewardedVideoAdEnded");
    }

    @Override
    public void onRewardedVideoAdRewarded(final Placement placement) {
        Logger.log(this, "didCompleteRewardedVideo");
        videoCompleted = true;
        // The reward is reported as its own event; the close that follows is forwarded separately
        // by onRewardedVideoAdClosed.
        getVideoAdListener().onVideoAdFinishWithReward(ironSourceAdNetwork.getVideoAd(), tag);
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        Logger.log(this, "onRewardedVideoAdShowFailed");
        getVideoAdListener().onVideoAdClose(ironSourceAdNetwork.getVideoAd(), tag);
    }
}
