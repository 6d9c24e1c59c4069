/*
 * Sits between the ad managers and the app: each interstitial, video and banner callback is first
 * reported to analytics under its type and a fixed action name, then forwarded unchanged to the
 * matching app listener when one was given. Provider acronyms come from the providers themselves,
 * and banner events carry no provider or tag. A rewarded finish takes one more step after
 * forwarding: it asks the video manager, supplied later through setVideoAdManager, to show the
 * reward results dialog. The video manager is the one field that can change after construction.
 */
package com.eldatec.libs.ads;

import com.eldatec.libs.ads.banner.Banner;
import com.eldatec.libs.ads.banner.BannerEventListener;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.interstitial.InterstitialListeners;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdListeners;
import com.eldatec.libs.ads.videoad.VideoAdManager;

/**
 * The one listener that the managers call: it reports each callback to analytics and hands it on
 * to the app's listeners (any of them may be null). After a reward it asks the video manager for
 * the results dialog.
 */
public class AdsListener implements InterstitialListeners, VideoAdListeners, BannerEventListener {
    /**
     * May be null; report then sends nothing.
     */
    private final AdsAnalytics analytics;
    private final InterstitialListeners interstitialListener;
    private final BannerEventListener bannerListener;
    private final VideoAdListeners videoAdListener;
    /**
     * Set after construction and null until then, so a reward before setVideoAdManager shows no
     * dialog.
     */
    private VideoAdManager videoAdManager;

    public AdsListener(AdsAnalytics analytics, InterstitialListeners interstitialListener,
                       BannerEventListener bannerListener, VideoAdListeners videoAdListener) {
        this.analytics = analytics;
        this.interstitialListener = interstitialListener;
        this.bannerListener = bannerListener;
        this.videoAdListener = videoAdListener;
    }

    public AdsAnalytics getAnalytics() {
        return analytics;
    }

    public void setVideoAdManager(VideoAdManager videoAdManager) {
        this.videoAdManager = videoAdManager;
    }

    /**
     * Checks for a null analytics object here; send itself also returns early when it has no
     * manager.
     */
    private void report(AdType type, String action, String acronym, String tag) {
        if (analytics != null) {
            analytics.send(type, action, acronym, tag);
        }
    }

    /**
     * A null provider gives a null acronym, which send leaves out of the event's parameters.
     */
    private static String acronym(Interstitial provider) {
        return provider == null ? null : provider.getAnalyticsAcronym();
    }

    private static String acronym(VideoAd provider) {
        return provider == null ? null : provider.getAnalyticsAcronym();
    }

    // ---- interstitials ----

    @Override
    public void onInterstitialClick(Interstitial provider, String tag) {
        // The report comes before forwarding, so analytics records the click even if the app
        // listener throws.
        report(AdType.INTERSTITIAL, "Click", acronym(provider), tag);
        if (interstitialListener != null) interstitialListener.onInterstitialClick(provider, tag);
    }

    @Override
    public void onInterstitialRequest(Interstitial provider, String tag) {
        report(AdType.INTERSTITIAL, "Request", acronym(provider), tag);
        if (interstitialListener != null) interstitialListener.onInterstitialRequest(provider, tag);
    }

    @Override
    public void onInterstitialView(Interstitial provider, String tag) {
        report(AdType.INTERSTITIAL, "View", acronym(provider), tag);
        if (interstitialListener != null) interstitialListener.onInterstitialView(provider, tag);
    }

    @Override
    public void onInterstitialClose(Interstitial provider, String tag) {
        report(AdType.INTERSTITIAL, "Close", acronym(provider), tag);
        if (interstitialListener != null) interstitialListener.onInterstitialClose(provider, tag);
    }

    @Override
    public void onInterstitialFail(Interstitial provider, String tag) {
        // The action string sets the event name: Fail here sends Ads_Interstitial_Fail.
        report(AdType.INTERSTITIAL, "Fail", acronym(provider), tag);
        if (interstitialListener != null) interstitialListener.onInterstitialFail(provider, tag);
    }

    @Override
    public void onInterstitialNoShow(Interstitial provider, String tag) {
        report(AdType.INTERSTITIAL, "NoShow", acronym(provider), tag);
        if (interstitialListener != null) interstitialListener.onInterstitialNoShow(provider, tag);
    }

    @Override
    public void onInterstitialCache(Interstitial provider, String tag) {
        // Caching is reported like the other events, with the provider's acronym and the tag.
        report(AdType.INTERSTITIAL, "Cache", acronym(provider), tag);
        if (interstitialListener != null) interstitialListener.onInterstitialCache(provider, tag);
    }

    // ---- videos ----

    @Override
    public void onVideoAdRequest(VideoAd provider, String tag) {
        // Video events use the VIDEO type, so this sends Ads_Video_Request.
        report(AdType.VIDEO, "Request", acronym(provider), tag);
        if (videoAdListener != null) videoAdListener.onVideoAdRequest(provider, tag);
    }

    @Override
    public void onVideoAdCache(VideoAd provider, String tag) {
        report(AdType.VIDEO, "Cache", acronym(provider), tag);
        if (videoAdListener != null) videoAdListener.onVideoAdCache(provider, tag);
    }

    @Override
    public void onVideoAdFail(VideoAd provider, String tag) {
        report(AdType.VIDEO, "Fail", acronym(provider), tag);
        if (videoAdListener != null) videoAdListener.onVideoAdFail(provider, tag);
    }

    @Override
    public void onVideoAdNoShow(VideoAd provider, String tag) {
        report(AdType.VIDEO, "NoShow", acronym(provider), tag);
        if (videoAdListener != null) videoAdListener.onVideoAdNoShow(provider, tag);
    }

    @Override
    public void onVideoAdStart(VideoAd provider, String tag) {
        // Start and Finish arrive as separate callbacks, and each sends its own event.
        report(AdType.VIDEO, "Start", acronym(provider), tag);
        if (videoAdListener != null) videoAdListener.onVideoAdStart(provider, tag);
    }

    @Override
    public void onVideoAdClick(VideoAd provider, String tag) {
        report(AdType.VIDEO, "Click", acronym(provider), tag);
        if (videoAdListener != null) videoAdListener.onVideoAdClick(provider, tag);
    }

    @Override
    public void onVideoAdFinish(VideoAd provider, String tag, boolean skipped) {
        // One callback, two possible events: skipped sends Skip, otherwise Finish.
        report(AdType.VIDEO, skipped ? "Skip" : "Finish", acronym(provider), tag);
        if (videoAdListener != null) videoAdListener.onVideoAdFinish(provider, tag, skipped);
    }

    @Override
    public void onVideoAdFinishWithReward(VideoAd provider, String tag) {
        // The order is report, then the app listener, then the dialog request, so the app sees the
        // reward before the dialog is asked for.
        report(AdType.VIDEO, "Reward", acronym(provider), tag);
        if (videoAdListener != null) videoAdListener.onVideoAdFinishWithReward(provider, tag);
        if (videoAdManager != null) {
            // Passes the provider and tag on unchanged.
            videoAdManager.showRewardResultsDialog(provider, tag);
        }
    }

    @Override
    public void onVideoAdClose(VideoAd provider, String tag) {
        report(AdType.VIDEO, "Close", acronym(provider), tag);
        if (videoAdListener != null) videoAdListener.onVideoAdClose(provider, tag);
    }

    // ---- banners ----

    @Override
    public void onBannerRequest(Banner banner) {
        // Banners pass a null acronym and tag, so this sends Ads_Banner_Request with an empty
        // parameter map.
        report(AdType.BANNER, "Request", null, null);
        if (bannerListener != null) bannerListener.onBannerRequest(banner);
    }

    @Override
    public void onBannerView(Banner banner) {
        report(AdType.BANNER, "View", null, null);
        if (bannerListener != null) bannerListener.onBannerView(banner);
    }

    @Override
    public void onBannerFail(Banner banner) {
        report(AdType.BANNER, "Fail", null, null);
        if (bannerListener != null) bannerListener.onBannerFail(banner);
    }

    @Override
    public void onBannerClick(Banner banner) {
        // Like the other banner events, it reports first, then forwards to the app's banner
        // listener if one is set.
        report(AdType.BANNER, "Click", null, null);
        if (bannerListener != null) bannerListener.onBannerClick(banner);
    }
}
