/*
 * AdColony video extension that requests, caches and shows one interstitial per zone. cache asks
 * the SDK for an ad in the current zone. The listener stores each filled ad by zone ID together
 * with an availability flag, and show takes the ad out of that cache on the main thread, reporting
 * no-show when nothing usable is there. show does nothing until onActivityCreate has stored a live
 * activity, and onActivityDestroy clears it again. SDK open and close events reach videoListener
 * with the tag and reward mode saved by the most recent show.
 */
package com.eldatec.libs.ads.networks.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdProvider;

import java.util.HashMap;
import java.util.Map;

public class AdColonyVideoAdProvider extends VideoAdProvider<AdColonyAdNetwork> implements VideoAd {

    /**
     * Set by each show and read by the listener callbacks, so when shows overlap, every callback
     * reports the later tag.
     */
    private String currentTag = "";
    private Activity activity;
    /**
     * Keyed by zone ID, so a new fill for a zone replaces the ad cached before it.
     */
    private Map<String,AdColonyInterstitial> availableInterstitials = new HashMap<>();

    private final AdColonyInterstitialListener adColonyInterstitialListener = new AdColonyInterstitialListener() {

        @Override
        public void onRequestFilled (final AdColonyInterstitial ad) {
            AdColonyVideoAdProvider.this.availableInterstitials.put(ad.getZoneID(),ad);

            String zoneId = ad.getZoneID();
            boolean available = !ad.isExpired();
            Log.v(LOG_TAG, "Zone: " + zoneId + " Available: " + available);
            zoneAvailability.put(zoneId,available);
        }

        @Override
        public void onClosed(AdColonyInterstitial ad) {
            super.onClosed(ad);
            zoneAvailability.put(ad.getZoneID(),!ad.isExpired());
            Log.v(LOG_TAG,"adColonyListener.onClosed");
            if(useReward) {
                videoListener.onVideoAdFinishWithReward(AdColonyVideoAdProvider.this,currentTag);
            } else {
                videoListener.onVideoAdFinish(AdColonyVideoAdProvider.this,currentTag,true);
            }
        }

        @Override
        public void onOpened(AdColonyInterstitial ad) {
            super.onOpened(ad);
            videoListener.onVideoAdStart(AdColonyVideoAdProvider.this,currentTag);
        }
    };

    /**
     * Holds availability per zone ID as last reported by a fill or a close. A zone with no entry
     * counts as unavailable.
     */
    private Map<String,Boolean> zoneAvailability = new HashMap<>(2);
    private boolean useReward;

    public AdColonyVideoAdProvider(AdColonyAdNetwork network) {
        super(network);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        if(activity == null) {
            throw new IllegalArgumentException("Activity cannot be null!");
        }

        // The network init runs before the activity is stored. A repeated call with an unchanged
        // setup only logs that no init is needed.
        adNetwork.init(activity);
        this.activity = activity;
    }

    @Override
    public void show(final String tag, final String placement, final boolean reward) {
        // Returns without any listener callback when there is no live activity, so the caller gets
        // neither a request nor a no-show.
        if (activity == null || activity.isFinishing()) return;
        this.currentTag=tag;
        this.useReward = reward;
        this.videoListener.onVideoAdRequest(AdColonyVideoAdProvider.this,tag);

        final String zoneId = getZoneId();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Anything but an explicit true triggers no-show, including a zone with no
                // entry yet. The ad is taken from the cache so it is shown only once.
                AdColonyInterstitial cachedInterstitial = availableInterstitials.remove(zoneId);
                if(!Boolean.TRUE.equals(zoneAvailability.get(zoneId)) || cachedInterstitial == null) {
                    videoListener.onVideoAdNoShow(AdColonyVideoAdProvider.this, tag);
                    return;
                }

                // show in UI thread!
                cachedInterstitial.show();


            }
        });
    }

    @Override
    public boolean isAvailable(final String placement, boolean reward) {
        final String zoneId = getZoneId();

        Boolean isAvailable = zoneAvailability.get(zoneId);
        // Comparing with Boolean.TRUE avoids unboxing a null entry. An ad already taken by show
        // leaves nothing to show until the next fill.
        return Boolean.TRUE.equals(isAvailable) && availableInterstitials.containsKey(zoneId);
    }

    @Override
    public void onActivityDestroy() {
        this.activity=null;
    }

    @Override
    public void cache(String tag, String placement, boolean reward) {
        // tag, placement and reward do not affect the request. Only the zone chosen by
        // cross-promo state matters.
        AdColony.requestInterstitial(getZoneId(), adColonyInterstitialListener);
    }

    /**
     * For example, with zoneId Z1 and xpZoneId Z2 configured, crossPromoInUse true picks Z2 and
     * false picks Z1. A missing key yields null.
     */
    private String getZoneId() {
        // use xp zone when cross promo is in use
        String zoneIdKey = (crossPromoInUse) ? AdColonyAdNetwork.FIELD_XP_ZONE_ID : AdColonyAdNetwork.FIELD_ZONE_ID;
        return adNetwork.getConfig().get(zoneIdKey);
    }

}
