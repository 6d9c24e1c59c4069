/*
 * Checks AdsConditions, which turns a remote AdsConfig, the paying-user flag, the app's own
 * banner, interstitial and video conditions, and a clock into yes or no answers about showing ads.
 * Each test builds instances through conditions(), which passes app conditions that allow
 * everything and a clock reading the mutable field now, so a test moves time by changing that
 * field. The tests rely on each construction on the same context counting as a new run of the app,
 * which is how they get past the first-session rule and how one-time campaign state carries over
 * between instances. A config change counts only after updateAdsConfig is called.
 */
package com.eldatec.libs.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.eldatec.libs.ads.banner.BannerConditions;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.interstitial.InterstitialConditions;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdConditions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** When the remote config and the session let an ad be shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdsConditionsTest {
    private Context context;
    /**
     * Milliseconds returned by the test clock; tests advance it directly, e.g. by 59_999 and then
     * 1 more to cross a 60 s interval.
     */
    private long now;

    /**
     * App-side conditions that allow everything, so each test sees only what AdsConditions adds on
     * top of the app's own rules.
     */
    static final BannerConditions BANNERS_OK = new BannerConditions() {
        @Override public boolean shouldShowBanner() { return true; }
    };
    static final InterstitialConditions INTERSTITIALS_OK = new InterstitialConditions() {
        @Override public boolean areInterstitialsEnabled(String tag) { return true; }
        @Override public boolean isProviderEnabled(Interstitial interstitial) { return true; }
        @Override public boolean shouldShowInterstitial(String tag) { return true; }
    };
    static final VideoAdConditions VIDEOS_OK = new VideoAdConditions() {
        @Override public boolean shouldShowVideoAd(String tag) { return true; }
        @Override public boolean isProviderEnabled(VideoAd videoAd) { return true; }
        @Override public boolean areVideoAdsEnabled() { return true; }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        now = 1_000_000L;
    }

    /**
     * Every call builds a fresh instance over the shared application context, and the tests treat
     * each call as a new run of the app.
     */
    private AdsConditions conditions(boolean payingUser) {
        return new AdsConditions(context, BANNERS_OK, INTERSTITIALS_OK, VIDEOS_OK, payingUser,
                new AdsConditions.Clock() {
                    @Override public long now() { return now; }
                });
    }

    /** Second run of the app, so the first-session rule is out of the way. */
    private AdsConditions laterSession(boolean payingUser) {
        // The first construction uses up the first run; that instance is discarded and only the
        // second is returned.
        conditions(payingUser);
        return conditions(payingUser);
    }

    /**
     * Turns on the master switch and each ad type; the first-session, paying-user, cap and
     * interval options keep whatever defaults AdsConfig has.
     */
    private static AdsConfig allOn() {
        AdsConfig config = new AdsConfig();
        config.setEnabled(true);
        config.setIntersitialsEnabled(true);
        config.setVideoAdEnabled(true);
        config.setBannersEnabled(true);
        return config;
    }

    @Test
    public void nothingShowsWithoutAConfigThatEnablesAds() {
        // No updateAdsConfig call yet, so the instance runs on its initial state and every kind of
        // ad is refused.
        AdsConditions c = laterSession(false);
        assertFalse(c.shouldShowInterstitial("tag"));
        assertFalse(c.areVideoAdsEnabled());
        assertFalse(c.shouldShowBanner());

        AdsConfig config = allOn();
        config.setEnabled(false); // master switch off
        // Every type flag is still on, so the refusals below come from the master switch alone.
        c.updateAdsConfig(config);
        assertFalse(c.shouldShowInterstitial("tag"));
        assertFalse(c.areVideoAdsEnabled());
    }

    @Test
    public void firstSessionShowsOnlyWhatTheConfigAllowsThere() {
        // This test builds no instance before this one, so it is in the first run, where allOn
        // alone does not allow any ad.
        AdsConditions first = conditions(false);
        first.updateAdsConfig(allOn());
        assertFalse(first.shouldShowInterstitial("tag"));
        assertFalse(first.areVideoAdsEnabled());
        assertFalse(first.shouldShowBanner());

        AdsConfig config = allOn();
        // Allowing interstitials in the first session opens only interstitials; videos stay
        // refused.
        config.setIntersitialsAllowedOnFirstSession(true);
        first.updateAdsConfig(config);
        assertTrue(first.shouldShowInterstitial("tag"));
        assertFalse(first.areVideoAdsEnabled());

        // A second construction is a later run, where allOn enables all three types.
        AdsConditions second = conditions(false);
        second.updateAdsConfig(allOn());
        assertTrue(second.shouldShowInterstitial("tag"));
        assertTrue(second.areVideoAdsEnabled());
        assertTrue(second.shouldShowBanner());
    }

    @Test
    public void payingUsersSeeVideosButNoInterstitialsOrBannersByDefault() {
        // Paying user in a later run: with allOn's defaults, videos still show while interstitials
        // and banners are refused.
        AdsConditions c = laterSession(true);
        c.updateAdsConfig(allOn());
        assertFalse(c.shouldShowInterstitial("tag"));
        assertFalse(c.shouldShowBanner());
        assertTrue(c.areVideoAdsEnabled());

        AdsConfig config = allOn();
        // Both paying-user options are flipped, so the outcome swaps: interstitials on, videos
        // off.
        config.setVideoEnabledForPayingUser(false);
        config.setInterstitialsShowForPayingUser(true);
        c.updateAdsConfig(config);
        assertTrue(c.shouldShowInterstitial("tag"));
        assertFalse(c.areVideoAdsEnabled());
    }

    @Test
    public void interstitialsRespectTheCapPerSession() {
        AdsConditions c = laterSession(false);
        AdsConfig config = allOn();
        // Cap of 2: each notifyInterstitialDisplayed counts one impression, and the query made
        // after two are counted is refused.
        config.setInterstitialsMaxImpressionsPerSession(2);
        c.updateAdsConfig(config);

        assertTrue(c.shouldShowInterstitial("tag"));
        c.notifyInterstitialDisplayed();
        assertTrue(c.shouldShowInterstitial("tag"));
        c.notifyInterstitialDisplayed();
        assertFalse(c.shouldShowInterstitial("tag"));

        // a new run of the app starts a new count
        AdsConditions next = conditions(false);
        // Same config with the cap of 2; only the instance is new, and it allows an interstitial
        // again.
        next.updateAdsConfig(config);
        assertTrue(next.shouldShowInterstitial("tag"));
    }

    @Test
    public void interstitialsRespectTheMinimumInterval() {
        AdsConditions c = laterSession(false);
        AdsConfig config = allOn();
        // 60 s minimum after a displayed interstitial, measured on the test clock in milliseconds:
        // 59_999 ms later is refused, 60_000 ms later is allowed.
        config.setInterstitialsMinIntervalSec(60);
        c.updateAdsConfig(config);

        assertTrue(c.shouldShowInterstitial("tag"));
        c.notifyInterstitialDisplayed();
        now += 59_999L;
        assertFalse(c.shouldShowInterstitial("tag"));
        now += 1L;
        assertTrue(c.shouldShowInterstitial("tag"));
    }

    @Test
    public void theAppsOwnConditionsHaveTheLastWord() {
        conditions(false); // first run
        // App conditions that refuse interstitials for the tag menu and allow them for every other
        // tag.
        AdsConditions c = new AdsConditions(context, BANNERS_OK, new InterstitialConditions() {
            @Override public boolean areInterstitialsEnabled(String tag) { return !"menu".equals(tag); }
            @Override public boolean isProviderEnabled(Interstitial interstitial) { return true; }
            @Override public boolean shouldShowInterstitial(String tag) { return true; }
        }, VIDEOS_OK, false, new AdsConditions.Clock() {
            @Override public long now() { return now; }
        });
        // Even with allOn, the app's refusal for menu wins, while level passes.
        c.updateAdsConfig(allOn());
        assertFalse(c.shouldShowInterstitial("menu"));
        assertTrue(c.shouldShowInterstitial("level"));
    }

    @Test
    public void crossPromoModeNeedsPriorityAndProvidersOfThatType() {
        AdsConditions c = laterSession(false);
        AdsConfig config = allOn();
        config.setCrossPromoEnabled(true);
        config.setCrossPromoIsPriority(true);
        // Only the middle list names a provider; the assertions below show it is the list for
        // interstitials, since video, with an empty list, stays off.
        config.setCrossPromoProviders(new AdsConfig.ProvidersByAdType(
                java.util.Collections.<String>emptyList(),
                java.util.Collections.singletonList("adcolony"),
                java.util.Collections.<String>emptyList()));
        c.updateAdsConfig(config);
        assertTrue(c.isCrossPromoModeEnabled(AdType.INTERSTITIAL));
        assertFalse(c.isCrossPromoModeEnabled(AdType.VIDEO));

        // Same providers but priority off, so cross-promo mode is off for interstitials as well.
        config.setCrossPromoIsPriority(false);
        c.updateAdsConfig(config);
        assertFalse(c.isCrossPromoModeEnabled(AdType.INTERSTITIAL));
    }

    @Test
    public void oneTimeCampaignShowsOncePerCampaignAndNeverWhileBlocked() {
        AdsConfig config = allOn();
        config.setCrossPromoEnabled(true);
        // A one-time opening campaign named spring, enabled together with cross-promo.
        config.setCrossPromoOpeningOneTimeAdEnable(true);
        config.setCrossPromoOpeningOneTimeAdCurrentCampaign("spring");
        AdsConditions c = laterSession(false);
        c.updateAdsConfig(config);

        assertTrue(c.isOneTimeAdEnabled());
        // The one-time ad is requested under a tag made of a prefix, a # and the campaign name.
        assertTrue(c.shouldShowInterstitial("one_time_ad#spring"));
        // Blocking and the external flag each turn the one-time ad off on their own; both are
        // reset before the campaign is marked as displayed.
        c.setOneTimeAdBlocked(true);
        assertFalse(c.isOneTimeAdEnabled());
        c.setOneTimeAdBlocked(false);
        c.setOneTimeAdEnabledExternalValue(false);
        assertFalse(c.isOneTimeAdEnabled());
        c.setOneTimeAdEnabledExternalValue(true);

        // Marking spring as displayed disables it, and an instance built afterwards still sees it
        // as shown.
        c.notifyOneTimeCampaignDisplayed();
        assertFalse(c.isOneTimeAdEnabled());
        // kept across runs
        AdsConditions next = conditions(false);
        next.updateAdsConfig(config);
        assertFalse(next.isOneTimeAdEnabled());

        // A new campaign name enables the one-time ad again, because the shown record covers
        // spring only.
        config.setCrossPromoOpeningOneTimeAdCurrentCampaign("summer");
        next.updateAdsConfig(config);
        assertTrue(next.isOneTimeAdEnabled());
        assertEquals("summer", next.getOneTimeCampaignName());
    }
}
