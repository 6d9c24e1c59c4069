/*
 * Exposes ironSource rewarded video through the library's video ad interface using the static
 * IronSource API. cache makes no load request; it records the tag and logs, and the cache event
 * comes later from the shared listener's availability callback. Activity tracking for resume,
 * pause and destroy uses the same two-slot scheme as the interstitial provider. The reward flag is
 * never used, and only show passes the placement to the SDK.
 */
package com.eldatec.libs.ads.networks.ironsource;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdProvider;
import com.eldatec.libs.core.Logger;

public class IronSourceVideoAdProvider extends VideoAdProvider<IronSourceAdNetwork> implements VideoAd {

    private Activity activity;
    private Activity previousActivity;

    public IronSourceVideoAdProvider(IronSourceAdNetwork adNetwork) {
        super(adNetwork);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null!");
        }
        adNetwork.init(activity);
        // Keeps the older activity when a new one is created before it is destroyed, so destroy
        // clears that one first while resume and pause keep using the newest.
        previousActivity = this.activity;
        this.activity = activity;
    }

    @Override
    public void onActivityResume() {
        try {
            if (activity != null) {
                IronSource.onResume(activity);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
    }

    @Override
    public void onActivityPause() {
        try {
            if (activity != null) {
                IronSource.onPause(activity);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
    }

    @Override
    public void onActivityDestroy() {
        try {
            Activity currentActivity = (previousActivity == null) ? activity : previousActivity;

            if (currentActivity != null) {
                // Clears the reference held for the activity being destroyed.
                if (previousActivity == null) {
                    activity = null;
                }
                previousActivity = null;
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }

    }

    @Override
    public void show(String tag, String placement, boolean reward) {
        try {
            // The tag is set before showing so the close, reward and show-failure callbacks carry
            // it.
            adNetwork.getListener().setTag(tag);
            Logger.log(this, "showRewardedVideo: placement=%s", placement);
            IronSource.showRewardedVideo(placement);
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
    }

    @Override
    public void cache(String tag, String placement, boolean reward) {
        try {
            adNetwork.getListener().setTag(tag);
            // Only logs the current availability; nothing here asks the SDK to load.
            Logger.log(this, "Current availability = %s", IronSource.isRewardedVideoAvailable());
            Logger.log(this, "cacheRewardedVideo: placement=%s", placement);
            // waiting for onRewardedVideoAvailabilityChanged callback
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
    }

    @Override
    public boolean isAvailable(String placement, boolean reward) {
        boolean isRewardedVideoAvailable = false;
        try {
            // Availability is checked without the placement or reward arguments; an exception
            // leaves the result false.
            isRewardedVideoAvailable = IronSource.isRewardedVideoAvailable();
            Logger.log(this, "hasRewardedVideo: placement=%s, result=%b", placement,
                    isRewardedVideoAvailable);
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
        return isRewardedVideoAvailable;
    }
}
