/*
 * Decides whether banners, interstitials and video ads may be shown by combining the remote
 * AdsConfig, the paying-user and first-session flags, and the app's own conditions for each type.
 * Constructing an instance counts one more run in the shared preferences. For interstitials,
 * notifyInterstitialDisplayed updates a count of displays and the time of the last one, and
 * shouldShowInterstitial checks these against the cap and the interval. Tags of the one-time
 * opening campaign skip those rules and depend instead on the campaign flags, two runtime switches
 * and the campaign name last stored in the preferences.
 */
package com.eldatec.libs.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.ads.banner.BannerConditions;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.interstitial.InterstitialConditions;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdConditions;
import com.eldatec.libs.analytics.AnalyticsManager;

/**
 * When an ad may be shown: the remote {@link AdsConfig} (master switch, per-type switches, paying
 * users, the first session, the minimum interval and the per-session cap of interstitials,
 * cross-promo and the one-time opening campaign), then the app's own conditions.
 * A session here is one run of the app: the count of runs is kept in the preferences.
 */
public class AdsConditions implements BannerConditions, InterstitialConditions, VideoAdConditions {
    /**
     * The preferences file name and its two keys: the run count and the name of the last one-time
     * campaign shown.
     */
    static final String PREFS = "com.eldatec.libs.ads.AdsConditions";
    static final String KEY_SESSIONS = "sessions";
    static final String KEY_ONE_TIME_SHOWN = "one_time_campaign_shown";

    private final SharedPreferences prefs;
    private final BannerConditions bannerConditions;
    private final InterstitialConditions interstitialConditions;
    private final VideoAdConditions videoAdConditions;
    private final boolean payingUser;
    private final boolean firstSession;
    private final Clock clock;

    /**
     * An empty AdsConfig until updateAdsConfig is called; updateAdsConfig never sets null, so the
     * config is never null.
     */
    private AdsConfig config = new AdsConfig();
    private int interstitialsThisSession;
    /**
     * -1 means no interstitial has been displayed yet, which shouldShowInterstitial takes as no
     * interval to wait.
     */
    private long lastInterstitialMillis = -1;
    /**
     * Starts enabled and unblocked, so until the setters are called only the config and the
     * preferences gate the one-time ad.
     */
    private boolean oneTimeAdExternalValue = true;
    private boolean oneTimeAdBlocked;

    /** The time source (tests replace it). */
    public interface Clock {
        long now();
    }

    public AdsConditions(Context context, AnalyticsManager analyticsManager,
                         BannerConditions bannerConditions, InterstitialConditions interstitialConditions,
                         VideoAdConditions videoAdConditions, AdsListener listener, boolean payingUser) {
        this(context, bannerConditions, interstitialConditions, videoAdConditions, payingUser, new Clock() {
            @Override
            public long now() {
                // The public constructor uses the system wall clock in milliseconds.
                return System.currentTimeMillis();
            }
        });
    }

    AdsConditions(Context context, BannerConditions bannerConditions, InterstitialConditions interstitialConditions,
                  VideoAdConditions videoAdConditions, boolean payingUser, Clock clock) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.bannerConditions = bannerConditions;
        this.interstitialConditions = interstitialConditions;
        this.videoAdConditions = videoAdConditions;
        this.payingUser = payingUser;
        this.clock = clock;
        // Reads the stored run count and writes it back incremented, so the first run ever stores
        // 1 and sets firstSession; apply writes in the background.
        int sessions = prefs.getInt(KEY_SESSIONS, 0) + 1;
        prefs.edit().putInt(KEY_SESSIONS, sessions).apply();
        this.firstSession = sessions == 1;
    }

    public void updateAdsConfig(AdsConfig adsConfig) {
        this.config = adsConfig != null ? adsConfig : new AdsConfig();
    }

    // ---- banners ----

    @Override
    public boolean shouldShowBanner() {
        // Every check must pass, and the app's own check comes last, so it is not called once the
        // config has said no.
        return config.isEnabled() && config.isBannerEnabled()
                && (!payingUser || config.isBannerEnabledForPayingUser())
                && (!firstSession || config.isBannersAllowedOnFirstSession())
                && bannerConditions.shouldShowBanner();
    }

    // ---- interstitials ----

    @Override
    public boolean areInterstitialsEnabled(String tag) {
        // One-time tags skip the per-type switch, the paying-user and first-session checks and the
        // app's conditions, and need only the master switch and isOneTimeAdEnabled.
        if (AdUtils.isOneTimeAdTag(tag)) {
            return config.isEnabled() && isOneTimeAdEnabled();
        }
        return config.isEnabled() && config.isInterstitialEnabled()
                && (!payingUser || config.isInterstitialEnabledForPayingUser())
                && (!firstSession || config.isInterstitialsAllowedOnFirstSession())
                && interstitialConditions.areInterstitialsEnabled(tag);
    }

    @Override
    public boolean isProviderEnabled(Interstitial interstitial) {
        return interstitialConditions.isProviderEnabled(interstitial);
    }

    /** Enabled, and neither the per-session cap nor the minimum interval stands in the way. */
    @Override
    public boolean shouldShowInterstitial(String tag) {
        if (!areInterstitialsEnabled(tag)) {
            return false;
        }
        if (AdUtils.isOneTimeAdTag(tag)) {
            return true;
        }
        // A cap of 0 or less means no cap; with a cap of 3, the call after three displays answers
        // false.
        int cap = config.getInterstitialsMaxImpressionsPerSession();
        if (cap > 0 && interstitialsThisSession >= cap) {
            return false;
        }
        int minInterval = config.getInterstitialsMinIntervalSec();
        // With an interval of 30 s and a last display at 100000 ms, a call at 120000 ms finds a
        // gap of 20000, under 30000, and answers false; 1000L keeps the product in long.
        if (minInterval > 0 && lastInterstitialMillis >= 0
                && clock.now() - lastInterstitialMillis < minInterval * 1000L) {
            return false;
        }
        return interstitialConditions.shouldShowInterstitial(tag);
    }

    /** An interstitial was displayed: it counts against the cap and restarts the interval. */
    public void notifyInterstitialDisplayed() {
        // Callers must report each display here, because shouldShowInterstitial does not count
        // displays itself.
        interstitialsThisSession++;
        lastInterstitialMillis = clock.now();
    }

    // ---- videos ----

    @Override
    public boolean areVideoAdsEnabled() {
        return config.isEnabled() && config.isVideoAdEnabled()
                && (!payingUser || config.isVideoEnabledForPayingUser())
                && (!firstSession || config.isVideosAllowedOnFirstSession())
                && videoAdConditions.areVideoAdsEnabled();
    }

    @Override
    public boolean isProviderEnabled(VideoAd videoAd) {
        return videoAdConditions.isProviderEnabled(videoAd);
    }

    @Override
    public boolean shouldShowVideoAd(String tag) {
        return areVideoAdsEnabled() && videoAdConditions.shouldShowVideoAd(tag);
    }

    // ---- cross-promo ----

    /** Only cross-promo ads of this type are shown: cross-promo on, set as priority, with providers. */
    public boolean isCrossPromoModeEnabled(AdType type) {
        // False if cross-promo is off, is not the priority, or has no providers for this type.
        return config.isCrossPromoEnabled() && config.isCrossPromoPriority() && config.hasCrossPromoProviders(type);
    }

    public void setOneTimeAdEnabledExternalValue(boolean value) {
        this.oneTimeAdExternalValue = value;
    }

    public void setOneTimeAdBlocked(boolean blocked) {
        this.oneTimeAdBlocked = blocked;
    }

    /** The opening one-time campaign is shown once per campaign, never while blocked. */
    public boolean isOneTimeAdEnabled() {
        String campaign = getOneTimeCampaignName();
        // If the stored name equals the current campaign the ad stays off, while a new campaign
        // name turns it on again; a null or empty name never qualifies.
        return oneTimeAdExternalValue && !oneTimeAdBlocked
                && config.isCrossPromoEnabled() && config.isCrossPromoOpeningOneTimeAdEnable()
                && campaign != null && !campaign.isEmpty()
                && !campaign.equals(prefs.getString(KEY_ONE_TIME_SHOWN, null));
    }

    public String getOneTimeCampaignName() {
        return config.getCrossPromoOpeningOneTimeAdCurrentCampaign();
    }

    public void notifyOneTimeCampaignDisplayed() {
        // Stores the campaign name current at this moment, so a later campaign from the config is
        // eligible again.
        prefs.edit().putString(KEY_ONE_TIME_SHOWN, getOneTimeCampaignName()).apply();
    }

    public float getCrossPromoOpeningOneTimeAdTimeoutInSec() {
        return config.getCrossPromoOpeningOneTimeAdTimeoutInSec();
    }
}
