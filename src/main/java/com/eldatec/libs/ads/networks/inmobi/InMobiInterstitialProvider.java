/*
 * Serves InMobi interstitials through the library's interstitial interface, building one SDK
 * interstitial per placement key on first use and caching it until the activity is destroyed.
 * onActivityCreate must run first, since it creates the cache map and stores the activity that new
 * ads are built with; lookups made earlier fail on the null map. fetch loads on the main thread
 * through a posted task, while show and isAvailable act directly on the cached ad. All ads share
 * one SDK listener that forwards events to interstitialListener with whichever tag the most recent
 * show or fetch set.
 */
package com.eldatec.libs.ads.networks.inmobi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.interstitial.InterstitialProvider;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitialProvider extends InterstitialProvider implements Interstitial {
    private Activity activity;

    /**
     * Interstitials created so far, keyed by placement.
     */
    private Map<String, InMobiInterstitial> interstitials;

    /**
     * Shared by all placements: a fetch for one tag followed by a show for another before the load
     * completes makes the load result report the second tag.
     */
    private String currentTag;

    public InMobiInterstitialProvider(InMobiAdNetwork adNetwork) {
        super(adNetwork);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null!");
        }

        // The map is created once and emptied on destroy. Cached ads keep the
        // activity they were built with.
        if (interstitials == null) {
            interstitials = new HashMap<>();
        }
        adNetwork.init(activity);
        this.activity = activity;
    }

    @Override
    public void onActivityStart() {
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityStop() {
    }

    @Override
    public void onActivityDestroy() {
        activity = null;
        if (interstitials != null) {
            // Clearing forces the next lookup to build fresh ads bound to the activity stored by
            // the next create.
            interstitials.clear();
        }
    }

    @Override
    public boolean onActivityBackPressed() {
        return true;
    }

    @Override
    public void show(String tag, String placement) {
        this.currentTag = tag;
        getInterstitial(placement).show();
    }

    @Override
    public void fetch(String tag, final String placement) {
        this.currentTag = tag;

        // The load is deferred to the main looper, so getInterstitial runs there later; the tag is
        // already set, so callbacks from this load carry it unless another call changes it first.
        new Handler(Looper.getMainLooper()).post((new Runnable() {
            @Override
            public void run() {
                getInterstitial(placement).load();
            }
        }));
    }

    @Override
    public boolean isAvailable(String placement) {
        // Asking about an unseen placement creates and caches a new, unloaded ad, which reports
        // not ready.
        return getInterstitial(placement).isReady();
    }

    private InMobiInterstitial getInterstitial(String placement) {
        if (placement == null) {
            throw new IllegalArgumentException("Placement cannot be null");
        }

        // Caches by the placement string, but every entry is built from the single configured
        // interstitial placement id, so two placement keys give two SDK ads for the same id.
        InMobiInterstitial ad = interstitials.get(placement);
        if (ad == null) {
            // shouldApply only accepts numeric ids, so parsing succeeds for an applied config; a
            // missing key passes null, and Long.parseLong throws NumberFormatException.
            long currentPlacementId = Long.parseLong(adNetwork.getConfig().get(InMobiAdNetwork.FIELD_INTERSTITIAL_ID));
            ad = new InMobiInterstitial(activity, currentPlacementId, inMobiListener);
            interstitials.put(placement, ad);
        }

        return ad;
    }

    private InMobiInterstitial.InterstitialAdListener inMobiListener = new InMobiInterstitial.InterstitialAdListener() {
        @Override
        public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            Log.v(LOG_TAG, "inMobiListener.onAdRewardActionCompleted");
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
            Log.v(LOG_TAG, "inMobiListener.onAdDisplayed");
            interstitialListener.onInterstitialView(InMobiInterstitialProvider.this, currentTag);
        }

        @Override
        public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
            Log.v(LOG_TAG, "inMobiListener.onAdDismissed");
            interstitialListener.onInterstitialClose(InMobiInterstitialProvider.this, currentTag);
        }

        @Override
        public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            Log.v(LOG_TAG, "inMobiListener.onAdInteraction");
            interstitialListener.onInterstitialClick(InMobiInterstitialProvider.this, currentTag);
        }

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
            Log.v(LOG_TAG, "inMobiListener.onAdLoadSucceeded");
            interstitialListener.onInterstitialCache(InMobiInterstitialProvider.this, currentTag);
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
            Log.w(LOG_TAG, "inMobiListener.onAdLoadFailed; code=" + inMobiAdRequestStatus.getStatusCode() + ", message=" + inMobiAdRequestStatus.getMessage());
            interstitialListener.onInterstitialFail(InMobiInterstitialProvider.this, currentTag);
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
            Log.v(LOG_TAG, "inMobiListener.onUserLeftApplication");
            // Leaving the application is also reported as a click, so a tap that opens another app
            // can report two clicks.
            interstitialListener.onInterstitialClick(InMobiInterstitialProvider.this, currentTag);
        }
    };

}
