/*
 * Serves ironSource interstitials through the static IronSource API; the placement is passed to
 * the SDK only when showing. The tag for callbacks is stored on the network's shared listener
 * before each show or fetch, and results arrive through that listener rather than from these
 * methods. Activity references are tracked across overlapping activities so resume and pause reach
 * the newest one. Each SDK call is wrapped so exceptions are logged instead of propagating.
 */
package com.eldatec.libs.ads.networks.ironsource;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.interstitial.InterstitialProvider;
import com.eldatec.libs.core.Logger;

public class IronSourceInterstitialProvider extends InterstitialProvider<IronSourceAdNetwork> implements Interstitial {

    private Activity activity;

    private Activity previousActivity;


    public IronSourceInterstitialProvider(IronSourceAdNetwork adNetwork) {
        super(adNetwork);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null!");
        }
        adNetwork.init(activity);
        // Keeps the outgoing activity when a new one is created before the old is destroyed:
        // creating A then B leaves activity B and previousActivity A.
        previousActivity = this.activity;
        this.activity = activity;
    }

    @Override
    public void onActivityStart() {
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
    public void onActivityStop() {
        try {
            Activity currentActivity = (previousActivity == null) ? activity : previousActivity;
            if ( currentActivity != null) {
                // do we need something here?
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
    }

    @Override
    public void onActivityDestroy() {
        try {
            // Treats the older activity as the one being destroyed: with A and B tracked, destroy
            // clears only previousActivity and keeps B; with one tracked, it clears activity.
            Activity currentActivity = (previousActivity == null) ? activity : previousActivity;

            if ( currentActivity != null) {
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
    public boolean onActivityBackPressed() {
        return true;
    }

    @Override
    public void show(String tag, String placement) {
        adNetwork.getListener().setTag(tag);
        try {
            Logger.log(this, "showInterstitial: placement=%s", placement);
            IronSource.showInterstitial(placement);
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
    }

    @Override
    public void fetch(String tag, final String placement) {
        adNetwork.getListener().setTag(tag);
        try {
            Logger.log(this, "cacheInterstitial: placement=%s", placement);
            // Loads without the placement, which is only logged; readiness is reported later
            // through onInterstitialAdReady or onInterstitialAdLoadFailed on the listener.
            IronSource.loadInterstitial();
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
    }

    @Override
    public boolean isAvailable(String placement) {
        boolean isInterstitialReady = false;
        try {
            // Readiness comes from the SDK without the placement; an exception leaves the result
            // false.
            isInterstitialReady = IronSource.isInterstitialReady();
            Logger.log(this, "hasInterstitial: placement=%s, result=%b",
                    placement, isInterstitialReady);
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
        return isInterstitialReady;
    }

}
