/*
 * Picks which video ad provider shows a requested video, and forwards Activity lifecycle events to
 * the providers. The constructor copies the enabled providers into its own list, gives each the
 * shared listener and picks a priority or round-robin strategy. Both strategies are inner classes
 * that walk that list and share the currentProvider field with the outer class. showVideoAd stores
 * the reward options in fields before delegating, and the strategies and dialog helpers read them
 * from there afterwards. The constructor and then onActivityCreate must run before the lifecycle
 * and show methods, or checkSetup throws.
 */
package com.eldatec.libs.ads.videoad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.eldatec.libs.ads.AdRequestResult;
import com.eldatec.libs.ads.AdType;
import com.eldatec.libs.ads.AdsConditions;
import com.eldatec.libs.ads.AdsController;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.List;

public class VideoAdManager {

    // States
    // both have to be set before using the video comps
    private boolean hasCalledSetup = false;
    private boolean hasCalledActivitySetup = false;

    /**
     * Placement id for cross-promotion videos; VideoAdProvider.isSupported handles it apart from
     * regular placements, and showVideoAd falls back to it.
     */
    public static final String CROSSPROMO_TAG = "xp_video";

    private List<VideoAd> providersList;

    private VideoProviderStrategy providerStrategy;

    private VideoAdListeners listener;

    /**
     * Shared by the constructor and both strategies; priority resets it on every call, round robin
     * resumes from it, and a priority walk that reaches the end of the list leaves it null.
     */
    private VideoAd currentProvider;

    /**
     * Written by each showVideoAd call and read later by the strategies and the posted dialog
     * runnable, so a newer request changes the value a pending dialog's ad will use.
     */
    private boolean useReward = false;

    private boolean useRewardConfirmationDialog = false;
    private boolean useRewardResultsDialog = false;
    /**
     * Set by each showVideoAd call and cleared after the results dialog is shown, so results
     * appear at most once per request.
     */
    private VideoAdRewardDialogs videoAdRewardDialogs;
    private AdsConditions conditions;

    /**
     * Throws IllegalArgumentException for a null list or listener; conditions is not checked and
     * is used at once in the filter loop below.
     */
    public VideoAdManager(List<VideoAd> providersList, AdsController.SwitchingPolicy providerStrategy,
                          VideoAdListeners listener, AdsConditions conditions) {
        if (providersList == null) {
            throw new IllegalArgumentException("List cannot be null!");
        }

        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }

        this.conditions = conditions;
        this.providersList = new ArrayList<VideoAd>();
        this.listener = listener;

        // A null policy makes this enum switch throw NullPointerException.
        switch (providerStrategy) {
            case PRIORITY:
                this.providerStrategy = new PriorityListProviderStrategy();
                break;

            case ROUND_ROBIN:
                this.providerStrategy = new RoundRobinProviderStrategy();
                break;

            default:
                break;
        }

        VideoAd videoAd;
        for (int i = 0; i < providersList.size(); i++) {
            videoAd = providersList.get(i);
            // Only providers enabled at construction time are kept; the caller's list is left
            // unchanged, and each kept provider reports to this manager's listener.
            if (!conditions.isProviderEnabled(videoAd)) {
                continue;
            }

            videoAd.setListeners(this.listener);
            this.providersList.add(videoAd);
        }

        // ok, the providerStrategy is ready! safely set the first provider
        // to use in the switching mechanism depending on the chosen strategy
        if (this.providersList.size() > 0) {
            // Round robin resumes from this provider; with an empty list it stays null.
            currentProvider = this.providersList.get(0);
        }

        hasCalledSetup = true;
    }

    public void showRewardConfirmationDialog(final VideoAd provider, final String tag, final String placement) {
        // Reads the useReward field when it runs, not when it is created, so it uses the value
        // from the latest showVideoAd.
        final Runnable runAd = new Runnable() {
            @Override
            public void run() {
                provider.show(tag, placement, useReward);
            }
        };

        // Posted to the main looper, so this method returns before the dialog appears; the ad is
        // shown only through runAd.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                videoAdRewardDialogs.showConfirmationDialog(provider, tag, runAd);
            }
        });
    }

    public void showRewardResultsDialog(final VideoAd provider, final String tag) {
        // Does nothing unless the last showVideoAd asked for both a reward and a results dialog.
        if (useReward && useRewardResultsDialog) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The field is read when the runnable runs and may already be cleared; after
                    // showing, it is released, so further calls do nothing until the next
                    // showVideoAd sets it.
                    if (videoAdRewardDialogs != null) {
                        videoAdRewardDialogs.showResultsDialog(provider, tag);
                        releaseRewardsDialog();
                    }
                }
            });
        }
    }

    public void releaseRewardsDialog() {
        videoAdRewardDialogs = null;
    }


    /**
     * This, not the constructor, satisfies the activity check in checkSetup, so it must run before
     * the other lifecycle and show methods.
     */
    public void onActivityCreate(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity cannot be null!");
        }
        int count = providersList.size();
        VideoAd vad;
        for (int i = 0; i < count; i++) {
            vad = providersList.get(i);
            // Enablement is checked again here; the other lifecycle methods forward to every
            // listed provider without this check.
            if (!conditions.isProviderEnabled(vad)) {
                continue;
            }

            vad.onActivityCreate(activity);
        }

        hasCalledActivitySetup = true;
    }

    public void onActivityStart() {
        checkSetup();

        int count = providersList.size();
        for (int i = 0; i < count; i++) {
            providersList.get(i).onActivityStart();
        }
    }

    public void onActivityStop() {
        checkSetup();

        int count = providersList.size();
        for (int i = 0; i < count; i++) {
            providersList.get(i).onActivityStop();
        }
    }

    public void onActivityDestroy() {
        checkSetup();

        int count = providersList.size();
        for (int i = 0; i < count; i++) {
            providersList.get(i).onActivityDestroy();
        }
    }

    public void onActivityResume() {
        checkSetup();

        int count = providersList.size();
        for (int i = 0; i < count; i++) {
            providersList.get(i).onActivityResume();
        }
    }

    public void onActivityPause() {
        checkSetup();

        int count = providersList.size();
        for (int i = 0; i < count; i++) {
            providersList.get(i).onActivityPause();
        }
    }

    /**
     * The constructor always sets hasCalledSetup, so only a missing onActivityCreate call makes
     * this throw, whatever the messages say.
     */
    protected void checkSetup() {
        if (!hasCalledSetup) {
            throw new IllegalStateException("Call setup() first!");
        }
        if (!hasCalledActivitySetup) {
            throw new IllegalStateException("Call setActivity() first!");
        }
    }

    public void cacheVideoAd(String videoType, boolean useReward) {
        for (VideoAd vad : providersList) {
            // videoType serves as both sampling tag and placement id, and each listed provider is
            // asked to cache without any setup or conditions check.
            vad.cache(videoType, videoType, useReward);
        }
    }

    public AdRequestResult showVideoAd(String videoType, boolean useReward,
                                       boolean useRewardConfirmationDialog, boolean useRewardResultsDialog,
                                       VideoAdRewardDialogs videoAdRewardDialogs) {
        checkSetup();

        // Stored before any check, so even a DISABLED or DENIED request replaces the previous
        // reward options and dialogs.
        this.useReward = useReward;
        this.useRewardConfirmationDialog = useRewardConfirmationDialog;
        this.useRewardResultsDialog = useRewardResultsDialog;
        this.videoAdRewardDialogs = videoAdRewardDialogs;

        AdRequestResult result;
        // Checks run in order: feature switch, empty list, sampling for videoType, then a provider
        // walk that checks sampling again per provider.
        if (!conditions.areVideoAdsEnabled()) {
            Logger.warn(this, "Won't show video: feature disabled");
            result = AdRequestResult.DISABLED;
        } else if (providersList.isEmpty()) {
            Logger.warn(this, "Won't show video: no provider available");
            result = AdRequestResult.MISSING_PROVIDER;
        } else if (!conditions.shouldShowVideoAd(videoType)) {
            Logger.warn(this, "Won't show video: conditions unmet");
            result = AdRequestResult.DENIED;
        } else if ((conditions.isCrossPromoModeEnabled(AdType.VIDEO)) ?
                providerStrategy.showVideoAd(videoType, CROSSPROMO_TAG) :
                providerStrategy.showVideoAd(videoType, videoType)
                        || providerStrategy.showVideoAd(videoType, CROSSPROMO_TAG)) {
            // In cross-promo mode only the cross-promo placement is tried; otherwise placement
            // videoType is tried and, only if that returns false, the cross-promo one, so a
            // videoType with no ready ad but a ready cross-promo ad still gives SUCCESS.
            Logger.log(this, "Video to be displayed");
            result = AdRequestResult.SUCCESS;
        } else {
            Logger.warn(this, "Won't show video: no data available");
            result = AdRequestResult.UNAVAILABLE;
        }
        return result;
    }

    /**
     * Uses its useReward argument, not the field, and leaves the stored reward options alone; any
     * exception, including checkSetup's before onActivityCreate, is logged and reported as false.
     */
    public boolean isVideoAdReadyToShow(String videoType, boolean useReward) {
        boolean result = false;
        try {
            checkSetup();

            if (conditions.areVideoAdsEnabled()) {
                if (conditions.isCrossPromoModeEnabled(AdType.VIDEO)) {
                    result = providerStrategy.isReadyToShow(videoType, CROSSPROMO_TAG, useReward);
                } else {
                    // Same fallback order as showVideoAd; these readiness checks also start
                    // caching and move the strategy's position.
                    result = providerStrategy.isReadyToShow(videoType, videoType, useReward)
                            || providerStrategy.isReadyToShow(videoType, CROSSPROMO_TAG, useReward);
                }
            }
        } catch (Exception e) {
            Logger.warn(this, e);
        }
        return result;
    }

    /**
     * Restarts from the front of the list on every call, so the earliest enabled provider that
     * supports and has the placement wins; with A unsupported, B not available and C available, B
     * is told to cache, gets a fail event if sampling allows, and C is shown.
     */
    private class PriorityListProviderStrategy implements VideoProviderStrategy {
        private int currentProviderIndex = 0;

        @Override
        public boolean showVideoAd(String samplingTag, String placementId) {
            boolean result = false;
            currentProvider = firstProvider();

            while (currentProvider != null) {
                // if the current provider doesn't support the placement, iterate
                if (currentProvider.isSupported(placementId)) {
                    // OK, the current provider is eligible for the placement
                    if (currentProvider.isAvailable(placementId, useReward)) {
                        if (conditions.shouldShowVideoAd(samplingTag)) {
                            if (useReward && useRewardConfirmationDialog) {
                                showRewardConfirmationDialog(currentProvider, samplingTag, placementId);
                            } else {
                                currentProvider.show(samplingTag, placementId, useReward);
                            }
                            result = true;
                        }
                        // Stops at the first available provider even when sampling denies it, so
                        // later providers are not tried and the result stays false.
                        break;
                    } else {
                        // tell the provider to start caching now
                        currentProvider.cache(samplingTag, placementId, useReward);
                        if (conditions.shouldShowVideoAd(samplingTag)) {
                            // provider not ready, iterate to the next one
                            listener.onVideoAdFail(currentProvider, samplingTag);
                        }
                    }
                }
                currentProvider = nextProvider();
            }

            return result;
        }

        @Override
        public boolean isReadyToShow(String samplingTag, String placementId, boolean useReward) {
            boolean result = false;
            currentProvider = firstProvider();

            while (currentProvider != null) {
                // if the current provider doesn't support the placement, iterate
                if (currentProvider.isSupported(placementId)) {
                    // OK, the current provider is eligible for the placement
                    if (currentProvider.isAvailable(placementId, useReward)) {
                        if (conditions.shouldShowVideoAd(samplingTag)) {
                            result = true;
                        }
                        break;
                    } else {
                        // tell the provider to start caching now
                        currentProvider.cache(samplingTag, placementId, useReward);
                    }
                }
                currentProvider = nextProvider();
            }

            return result;
        }

        private VideoAd firstProvider() {
            return nextProvider_internal(0);
        }

        private VideoAd nextProvider() {
            return nextProvider_internal(currentProviderIndex + 1);
        }

        /**
         * Moves currentProviderIndex from the start index past providers that conditions now
         * disable and leaves it on the returned one, so nextProvider continues after it; past the
         * end it returns null with the index equal to the list size.
         */
        private VideoAd nextProvider_internal(int firstProvider) {
            VideoAd vad;
            int providerCount = providersList.size();
            // fetch the next eligible provider
            currentProviderIndex = firstProvider;
            while (currentProviderIndex < providerCount) {
                vad = providersList.get(currentProviderIndex);
                if (conditions.isProviderEnabled(vad)) {
                    return vad;
                }
                currentProviderIndex++;
            }

            return null;
        }

    }

    /**
     * Resumes from currentProvider instead of restarting; with A, B, C and currentProvider A, an
     * unavailable A is cached and skipped, B is shown, currentProvider becomes C, and the next
     * call starts at C.
     */
    private class RoundRobinProviderStrategy implements VideoProviderStrategy {
        private int currentProviderIndex = 0;

        @Override
        public boolean showVideoAd(String samplingTag, String placementId) {
            boolean result = false;
            if (currentProvider == null) {
                currentProvider = nextProvider();
            }

            // Each pass examines one provider and advances, so one call looks at no more than
            // providersList.size() providers.
            for (int i = 0; i < providersList.size(); i++) {
                if (!conditions.isProviderEnabled(currentProvider) || !currentProvider.isSupported(placementId)) {
                    currentProvider = nextProvider();

                } else { // current provider ok, check ready status
                    if (currentProvider.isAvailable(placementId, useReward)) {
                        if (conditions.shouldShowVideoAd(samplingTag)) {
                            if (useReward && useRewardConfirmationDialog) {
                                showRewardConfirmationDialog(currentProvider, samplingTag, placementId);
                            } else {
                                currentProvider.show(samplingTag, placementId, useReward);
                            }
                            // Advancing after a show makes the next call start with the following
                            // provider; an available provider that sampling denies is not advanced
                            // past and comes first next time.
                            currentProvider = nextProvider();
                            result = true;
                        }
                        break;

                    } else {
                        // tell the provider to start caching now
                        currentProvider.cache(samplingTag, placementId, useReward);
                        if (conditions.shouldShowVideoAd(samplingTag)) {
                            // provider not available, notify fail
                            listener.onVideoAdFail(currentProvider, samplingTag);
                        }
                    }

                    // Advances after caching and the fail notice, so an unavailable provider is
                    // not retried in this call.
                    currentProvider = nextProvider();
                }
            }

            return result;
        }

        @Override
        public boolean isReadyToShow(String samplingTag, String placementId, boolean useReward) {
            boolean result = false;
            if (currentProvider == null) {
                currentProvider = nextProvider();
            }

            // Like showVideoAd, this skips disabled providers. It also moves
            // currentProvider, so checking readiness changes where the next show starts.
            for (int i = 0; i < providersList.size(); i++) {
                // if the current provider doesn't support the placement, iterate
                if (!conditions.isProviderEnabled(currentProvider) || !currentProvider.isSupported(placementId)) {
                    currentProvider = nextProvider();

                } else { // current provider ok, check ready status
                    // Breaks without advancing, so a following showVideoAd starts with this ready
                    // provider.
                    if (currentProvider.isAvailable(placementId, useReward)) {
                        if (conditions.shouldShowVideoAd(samplingTag)) {
                            result = true;
                        }
                        break;
                    } else {
                        // tell the provider to start caching now
                        currentProvider.cache(samplingTag, placementId, useReward);
                    }
                    currentProvider = nextProvider();
                }
            }

            return result;
        }

        /**
         * Wraps with modulo, so with three providers index 2 goes to 0; it increments before
         * reading, so it returns the same provider only when the list has one element.
         */
        private VideoAd nextProvider() {
            currentProviderIndex = (currentProviderIndex + 1) % providersList.size();

            return providersList.get(currentProviderIndex);
        }

    }
}
