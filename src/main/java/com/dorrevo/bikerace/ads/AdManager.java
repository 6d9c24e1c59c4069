package com.dorrevo.bikerace.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.VideoActivity;
import com.dorrevo.bikerace.gdpr.GdprManager;
import com.eldatec.libs.ads.AdRequestResult;
import com.eldatec.libs.ads.AdsController;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.interstitial.InterstitialListeners;
import com.eldatec.libs.ads.networks.adcolony.AdColonyAdNetwork;
import com.eldatec.libs.ads.networks.applovin.AppLovinAdNetwork;
import com.eldatec.libs.ads.networks.inmobi.InMobiAdNetwork;
import com.eldatec.libs.ads.networks.ironsource.IronSourceAdNetwork;
import com.eldatec.libs.ads.networks.vungle.VungleAdNetwork;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdListeners;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.remoteconfig.RemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's side of the ads library: builds the {@link AdsController} on the first attached
 * activity, hands it the activities' life cycle, keeps the actions to run when a video rewards or
 * ends (by the video's tag), and the success and fallback bundles that {@link VideoActivity} reads.
 * Which network shows what, and when, is the library's job (remote config "TFGAds", consent).
 */
public class AdManager {

    /** Told when an interstitial closes. */
    public interface AdCloseListener {
        void onClose();
    }

    static final String TAG_GAMEPLAY = "Gameplay_Interstitial";
    static final String TAG_MULTIPLAYER = "Multiplayer_Interstitial";
    static final String TAG_WORLD_SELECTION = "WorldSelection_Interstitial";
    static final String TAG_DEFAULT_VIDEO = "Rewarded_Video";

    private static AdManager instance;

    private AdsController adsController;
    private boolean adsEnabled = true;
    private boolean adReady;
    private AdCloseListener closeListener;

    private String currentVideoAdTag = TAG_DEFAULT_VIDEO;
    private final Map<String, Runnable> rewardActions = new HashMap<>();
    private final Map<String, Runnable> completedActions = new HashMap<>();
    private Bundle successBundle;
    private Bundle fallbackBundle;
    private Runnable videoUnavailableAction;

    AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    // ---- set-up and life cycle ----

    /** Called from each activity's onCreate: builds the controller once, then hands it the activity. */
    public void attach(Activity activity) {
        if (adsController == null) {
            adsController = buildController(activity, AnalyticsManager.getInstance(),
                    AppRemoteConfig.getInstance().getRemoteConfig(), GdprManager.getInstance().getHelper(),
                    !GameProgress.getInstance().isTrialActive());
        }
        adsController.onActivityCreate(activity);
    }

    AdsController buildController(Activity activity, AnalyticsManager analytics, RemoteConfig remoteConfig,
                                  GDPRHelper gdpr, boolean payingUser) {
        IronSourceAdNetwork ironSource = new IronSourceAdNetwork();
        AppLovinAdNetwork appLovin = new AppLovinAdNetwork();
        return new AdsController.Builder(activity, analytics, remoteConfig, gdpr)
                .useVideoAdNetwork(new VungleAdNetwork(), 1)
                .useVideoAdNetwork(new AdColonyAdNetwork(), 2)
                .useVideoAdNetwork(ironSource, 3)
                .useVideoAdNetwork(appLovin, 4)
                .useInterstitialNetwork(ironSource, 1)
                .useInterstitialNetwork(appLovin, 2)
                .useInterstitialNetwork(new InMobiAdNetwork(), 3)
                .setInterstitialListener(interstitialListener)
                .setVideoAdListener(videoListener)
                .setPayingUser(payingUser)
                .build();
    }

    public AdsController getAdsController() {
        return adsController;
    }

    public void onStart() {
        if (adsController != null) adsController.onActivityStart();
    }

    public void onResume() {
        if (adsController != null) adsController.onActivityResume();
    }

    public void onPause() {
        if (adsController != null) adsController.onActivityPause();
    }

    public void onStop() {
        if (adsController != null) adsController.onActivityStop();
    }

    public void onDestroy() {
        if (adsController != null) adsController.onActivityDestroy();
    }

    /** Whether back may close the screen: false only while an ad takes the back press. */
    public boolean onBackPressed() {
        if (adsController == null || !adsEnabled || GdprManager.getInstance().getHelper().shouldAskForConsent()) {
            return true;
        }
        return adsController.onActivityBackPressed();
    }

    /** The app came to the front: fetch ads ahead of need. */
    public void onAppOpen() {
        if (adsController != null && adsEnabled) {
            adsController.cacheAllInterstitials(TAG_GAMEPLAY);
            adsController.cacheVideoAds(currentVideoAdTag, true);
        }
    }

    /** The game's own switch; the library's gate stays with consent (its callback replays the life cycle). */
    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    /** Ads back on after a screen turned them off. */
    public void resume() {
        setAdsEnabled(true);
    }

    // ---- interstitials ----

    public void setCloseListener(AdCloseListener listener) {
        this.closeListener = listener;
    }

    public void setAdReady(boolean ready) {
        this.adReady = ready;
    }

    public boolean isAdReady() {
        return adReady;
    }

    public boolean isInterstitialReady() {
        return adsController != null && adsController.isInterstitialReadyToShow(TAG_WORLD_SELECTION);
    }

    public boolean isInterstitialAllowed() {
        return adsEnabled && adsController != null;
    }

    public AdRequestResult showGamePlayAd() {
        return showInterstitialFor(TAG_GAMEPLAY);
    }

    public AdRequestResult showMultiplayerAd() {
        return showInterstitialFor(TAG_MULTIPLAYER);
    }

    public AdRequestResult showWorldSelectionAd() {
        return showInterstitialFor(TAG_WORLD_SELECTION);
    }

    private AdRequestResult showInterstitialFor(String tag) {
        if (adsController == null || !adsEnabled) {
            return AdRequestResult.DISABLED;
        }
        return adsController.showInterstitial(tag);
    }

    // ---- rewarded videos ----

    /** What to run when the video of this tag rewards the player; this tag becomes the current one. */
    public void setRewardAction(Runnable action, String tag) {
        currentVideoAdTag = tag;
        if (action == null) {
            rewardActions.remove(tag);
        } else {
            rewardActions.put(tag, action);
        }
    }

    public void clearRewardAction(String tag) {
        rewardActions.remove(tag);
    }

    /** What to run when the video of this tag ends, rewarded or not. */
    public void setOnVideoCompleted(Runnable action, String tag) {
        currentVideoAdTag = tag;
        if (action == null) {
            completedActions.remove(tag);
        } else {
            completedActions.put(tag, action);
        }
    }

    public void clearVideoListeners(String tag) {
        rewardActions.remove(tag);
        completedActions.remove(tag);
    }

    public void setCurrentVideoAdTag(String tag) {
        if (tag != null) {
            currentVideoAdTag = tag;
        }
    }

    public boolean isVideoAvailable() {
        return adsController != null && adsEnabled && adsController.isVideoAdReadyToShow(currentVideoAdTag, true);
    }

    public Bundle getSuccessBundle() {
        return successBundle;
    }

    public Bundle getFallbackBundle() {
        return fallbackBundle;
    }

    /** Opens the video screen, which plays the current tag's video and then opens the success bundle. */
    public void showRewardedVideo(Activity activity, Bundle success, Runnable onUnavailable) {
        showRewardedVideo(activity, success, null, onUnavailable);
    }

    /**
     * As above; the fallback bundle opens instead when the video can't play there. When the video
     * screen finds no video ready, it opens the fallback (else the success) bundle and
     * onUnavailable runs.
     */
    public void showRewardedVideo(Activity activity, Bundle success, Bundle fallback, Runnable onUnavailable) {
        Bundle bundle = success != null ? new Bundle(success) : new Bundle();
        new ActivityIntents.ExtrasBuilder(bundle).withRewardedVideoAd(true).withVideoAdTag(currentVideoAdTag);
        successBundle = bundle;
        fallbackBundle = fallback;
        videoUnavailableAction = onUnavailable;
        Intent intent = new Intent(activity, VideoActivity.class);
        activity.startActivity(intent);
    }

    /** Plays the current tag's video over this screen; with none ready, onUnavailable runs. */
    public void showVideoAd(Activity activity, Runnable onUnavailable) {
        AdRequestResult result = isVideoAvailable()
                ? adsController.showVideoAd(currentVideoAdTag, true, false, false, null)
                : AdRequestResult.UNAVAILABLE;
        if (result != AdRequestResult.SUCCESS && onUnavailable != null) {
            onUnavailable.run();
        }
    }

    /** The video screen found no video after all: the caller's fallback runs once. */
    public void handleVideoAdUnavailable(Activity activity) {
        Runnable action = videoUnavailableAction;
        videoUnavailableAction = null;
        if (action != null) {
            activity.runOnUiThread(action);
        }
    }

    void onVideoRewarded(String tag) {
        Runnable action = rewardActions.remove(tag != null ? tag : currentVideoAdTag);
        if (action == null && tag != null) {
            action = rewardActions.remove(currentVideoAdTag);
        }
        if (action != null) {
            action.run();
        }
    }

    void onVideoEnded(String tag) {
        Runnable action = completedActions.get(tag != null && completedActions.containsKey(tag) ? tag : currentVideoAdTag);
        if (action != null) {
            action.run();
        }
    }

    private final VideoAdListeners videoListener = new VideoAdListeners() {
        @Override public void onVideoAdRequest(VideoAd provider, String tag) {}
        @Override public void onVideoAdCache(VideoAd provider, String tag) {}
        @Override public void onVideoAdFail(VideoAd provider, String tag) {}
        @Override public void onVideoAdNoShow(VideoAd provider, String tag) {}
        @Override public void onVideoAdStart(VideoAd provider, String tag) {}
        @Override public void onVideoAdClick(VideoAd provider, String tag) {}

        @Override
        public void onVideoAdFinish(VideoAd provider, String tag, boolean skipped) {
            onVideoEnded(tag);
        }

        @Override
        public void onVideoAdFinishWithReward(VideoAd provider, String tag) {
            onVideoRewarded(tag);
            onVideoEnded(tag);
        }

        @Override public void onVideoAdClose(VideoAd provider, String tag) {}
    };

    private final InterstitialListeners interstitialListener = new InterstitialListeners() {
        @Override public void onInterstitialClick(Interstitial provider, String tag) {}
        @Override public void onInterstitialRequest(Interstitial provider, String tag) {}
        @Override public void onInterstitialView(Interstitial provider, String tag) {}

        @Override
        public void onInterstitialClose(Interstitial provider, String tag) {
            adReady = false;
            AdCloseListener listener = closeListener;
            if (listener != null) {
                listener.onClose();
            }
        }

        @Override public void onInterstitialFail(Interstitial provider, String tag) {}
        @Override public void onInterstitialNoShow(Interstitial provider, String tag) {}
        @Override public void onInterstitialCache(Interstitial provider, String tag) {}
    };
}
