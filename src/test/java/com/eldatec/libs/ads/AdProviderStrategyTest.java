/*
 * Drives the interstitial and video ad managers with fake networks whose availability the test
 * flips, and reads the shared log to see which network each manager fetched, cached or showed. The
 * conditions run on a clock fixed at 0 and an ads config with everything enabled. A test changes
 * the config and calls updateAdsConfig again to switch ads off or cap impressions. Each manager is
 * given the activity through onActivityCreate before use.
 */
package com.eldatec.libs.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.eldatec.libs.ads.interstitial.EmptyInterstitialListener;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.interstitial.InterstitialListeners;
import com.eldatec.libs.ads.interstitial.InterstitialManager;
import com.eldatec.libs.ads.videoad.EmptyVideoListener;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdListeners;
import com.eldatec.libs.ads.videoad.VideoAdManager;
import com.eldatec.libs.ads.videoad.VideoAdRewardDialogs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Which network shows the ad: priority order with fall-through, round robin, and the result codes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdProviderStrategyTest {
    private Context context;
    private Activity activity;
    private AdsConditions conditions;
    private AdsConfig config;
    /**
     * One list is shared by every fake in a test, so its entries show the order of calls across
     * networks.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * An interstitial whose availability a test sets directly; show logs itself and then reports
     * the view to whichever listener the manager set.
     */
    static class FakeInterstitial implements Interstitial {
        final String name;
        final List<String> log;
        boolean available;
        InterstitialListeners listener = EmptyInterstitialListener.SINGLETON;

        FakeInterstitial(String name, boolean available, List<String> log) {
            this.name = name;
            this.available = available;
            this.log = log;
        }

        @Override public InterstitialListeners getListeners() { return listener; }
        @Override public void setListeners(InterstitialListeners l) { listener = l; }
        @Override public void setRegularAdsEnabled(boolean enabled) {}
        @Override public void setCrossPromoEnabled(boolean enabled) {}
        /**
         * Every tag except the cross-promo one is supported.
         */
        @Override public boolean isSupported(String tag) { return !InterstitialManager.CROSSPROMO_TAG.equals(tag); }
        @Override public String getAnalyticsAcronym() { return name; }
        @Override public void destroy() {}
        @Override public void onActivityCreate(Activity activity) {}
        @Override public void onActivityStart() {}
        @Override public void onActivityResume() {}
        @Override public void onActivityPause() {}
        @Override public void onActivityStop() {}
        @Override public void onActivityDestroy() {}
        @Override public boolean onActivityBackPressed() { return true; }
        @Override public void show(String tag, String placement) {
            log.add("show " + name);
            listener.onInterstitialView(this, tag);
        }
        @Override public void fetch(String tag, String placement) { log.add("fetch " + name); }
        @Override public boolean isAvailable(String placement) { return available; }
    }

    /**
     * A video network that keeps no listener; show and cache only write to the log, and the test
     * sets availability.
     */
    static class FakeVideo implements VideoAd {
        final String name;
        final List<String> log;
        boolean available;

        FakeVideo(String name, boolean available, List<String> log) {
            this.name = name;
            this.available = available;
            this.log = log;
        }

        @Override public VideoAdListeners getListeners() { return EmptyVideoListener.SINGLETON; }
        @Override public void setListeners(VideoAdListeners listener) {}
        @Override public void setRegularAdsEnabled(boolean enabled) {}
        @Override public void setCrossPromoEnabled(boolean enabled) {}
        @Override public boolean isSupported(String placementId) { return !VideoAdManager.CROSSPROMO_TAG.equals(placementId); }
        @Override public String getAnalyticsAcronym() { return name; }
        @Override public void destroy() {}
        @Override public void onActivityCreate(Activity activity) {}
        @Override public void onActivityStart() {}
        @Override public void onActivityResume() {}
        @Override public void onActivityPause() {}
        @Override public void onActivityStop() {}
        @Override public void onActivityDestroy() {}
        @Override public void show(String tag, String placement, boolean reward) { log.add("show " + name); }
        @Override public void cache(String tag, String placement, boolean reward) { log.add("cache " + name); }
        @Override public boolean isAvailable(String placement, boolean reward) { return available; }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The managers receive this created activity in onActivityCreate.
        activity = Robolectric.buildActivity(Activity.class).create().get();
        new AdsConditions(context, AdsConditionsTest.BANNERS_OK, AdsConditionsTest.INTERSTITIALS_OK,
                AdsConditionsTest.VIDEOS_OK, false, null); // first run out of the way
        // Fixing the clock at 0 makes any time-based rule in the conditions see the same moment on
        // every call.
        conditions = new AdsConditions(context, AdsConditionsTest.BANNERS_OK, AdsConditionsTest.INTERSTITIALS_OK,
                AdsConditionsTest.VIDEOS_OK, false, new AdsConditions.Clock() {
                    @Override public long now() { return 0L; }
                });
        config = new AdsConfig();
        // Ads, interstitials and videos all start enabled, and updateAdsConfig hands the config to
        // the conditions the managers check.
        config.setEnabled(true);
        config.setIntersitialsEnabled(true);
        config.setVideoAdEnabled(true);
        conditions.updateAdsConfig(config);
    }

    /**
     * Builds a manager over the given networks in the given order, wires it to the shared
     * conditions and gives it the activity, so show calls can run at once.
     */
    private InterstitialManager interstitials(AdsController.SwitchingPolicy policy, Interstitial... providers) {
        InterstitialManager manager = new InterstitialManager(Arrays.asList(providers), policy, 2,
                EmptyInterstitialListener.SINGLETON, conditions);
        manager.onActivityCreate(activity);
        return manager;
    }

    @Test
    public void priorityShowsTheFirstNetworkThatHasAnAdAndRefetchesTheOthers() {
        FakeInterstitial a = new FakeInterstitial("a", false, log);
        FakeInterstitial b = new FakeInterstitial("b", true, log);
        FakeInterstitial c = new FakeInterstitial("c", true, log);
        InterstitialManager manager = interstitials(AdsController.SwitchingPolicy.PRIORITY, a, b, c);

        assertEquals(AdRequestResult.SUCCESS, manager.showInterstitial("level"));
        // Network a has nothing, so it is asked to fetch and the turn passes to b, which shows; c
        // is never reached.
        assertEquals(Arrays.asList("fetch a", "show b"), log.subList(0, 2));
        assertTrue(!log.contains("show c"));

        log.clear();
        // With a ready again, priority order puts it first.
        a.available = true;
        assertEquals(AdRequestResult.SUCCESS, manager.showInterstitial("level"));
        assertEquals("show a", log.get(0));
    }

    @Test
    public void roundRobinTakesTheNetworksInTurn() {
        FakeInterstitial a = new FakeInterstitial("a", true, log);
        FakeInterstitial b = new FakeInterstitial("b", true, log);
        InterstitialManager manager = interstitials(AdsController.SwitchingPolicy.ROUND_ROBIN, a, b);

        manager.showInterstitial("level");
        manager.showInterstitial("level");
        manager.showInterstitial("level");
        List<String> shows = new ArrayList<>();
        // Only show entries are kept, since fetch entries may be mixed in.
        for (String entry : log) {
            if (entry.startsWith("show")) shows.add(entry);
        }
        // Three requests over two ready networks go to a, then b, then back to a.
        assertEquals(Arrays.asList("show a", "show b", "show a"), shows);
    }

    @Test
    public void interstitialResultCodesTellWhyNothingShowed() {
        FakeInterstitial a = new FakeInterstitial("a", false, log);
        InterstitialManager manager = interstitials(AdsController.SwitchingPolicy.PRIORITY, a);
        // The only network has no ad, so the result is unavailable; a manager with no networks
        // reports a missing provider instead.
        assertEquals(AdRequestResult.UNAVAILABLE, manager.showInterstitial("level"));

        assertEquals(AdRequestResult.MISSING_PROVIDER,
                interstitials(AdsController.SwitchingPolicy.PRIORITY).showInterstitial("level"));

        // With a cap of one per session, the next success uses it up and the request after is
        // denied.
        config.setInterstitialsMaxImpressionsPerSession(1);
        conditions.updateAdsConfig(config);
        a.available = true;
        assertEquals(AdRequestResult.SUCCESS, manager.showInterstitial("level"));
        // the view counted against the cap of one
        assertEquals(AdRequestResult.DENIED, manager.showInterstitial("level"));

        // With interstitials switched off the result is disabled, even though a still has an ad.
        config.setIntersitialsEnabled(false);
        conditions.updateAdsConfig(config);
        assertEquals(AdRequestResult.DISABLED, manager.showInterstitial("level"));
    }

    @Test
    public void videosFallThroughByPriorityAndReportTheirResult() {
        FakeVideo a = new FakeVideo("a", false, log);
        FakeVideo b = new FakeVideo("b", true, log);
        VideoAdManager manager = new VideoAdManager(Arrays.<VideoAd>asList(a, b),
                AdsController.SwitchingPolicy.PRIORITY, EmptyVideoListener.SINGLETON, conditions);
        manager.onActivityCreate(activity);

        // Ready is true because b has a video, even though a does not.
        assertTrue(manager.isVideoAdReadyToShow("reward", true));
        assertEquals(AdRequestResult.SUCCESS, manager.showVideoAd("reward", true, false, false, null));
        // The unavailable first network is asked to cache while b shows.
        assertTrue(log.contains("cache a"));
        assertTrue(log.contains("show b"));

        b.available = false;
        // With neither network ready, the request reports unavailable.
        assertEquals(AdRequestResult.UNAVAILABLE, manager.showVideoAd("reward", true, false, false, null));

        config.setVideoAdEnabled(false);
        conditions.updateAdsConfig(config);
        assertEquals(AdRequestResult.DISABLED, manager.showVideoAd("reward", true, false, false, null));
    }

    @Test
    public void aSecondRewardTellsTheResultOnlyOnce() {
        FakeVideo a = new FakeVideo("a", true, log);
        VideoAdManager manager = new VideoAdManager(Arrays.<VideoAd>asList(a),
                AdsController.SwitchingPolicy.PRIORITY, EmptyVideoListener.SINGLETON, conditions);
        manager.onActivityCreate(activity);
        // The confirmation dialog here never runs the ad it is handed, and the results dialog logs
        // its tag.
        assertEquals(AdRequestResult.SUCCESS, manager.showVideoAd("reward", true, false, true, new VideoAdRewardDialogs() {
            @Override public void showConfirmationDialog(VideoAd provider, String tag, Runnable runAd) {}
            @Override public void showResultsDialog(VideoAd provider, String tag) { log.add("results " + tag); }
        }));

        // Asking for the results dialog twice after one reward yields a single results entry;
        // idling runs whatever the manager posted to the main looper.
        manager.showRewardResultsDialog(a, "reward");
        manager.showRewardResultsDialog(a, "reward");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("show a", "results reward"), log);
    }
}
