/*
 * Shows AppLovin interstitials in a fetch-then-show cycle. fetch asks the SDK for the next
 * interstitial and keeps it in cachedAd, and isAvailable reports whether one is held. show builds
 * a dialog on the current activity, wires click and display callbacks to the interstitial
 * listener, renders the cached ad and then clears it. onActivityCreate must run first: it
 * initializes the network, gets the SDK instance and records the activity. Errors during show
 * become no-show events, while errors while starting a fetch are only logged.
 */
package com.eldatec.libs.ads.networks.applovin;

import android.app.Activity;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.interstitial.InterstitialProvider;

public class AppLovinInterstitialProvider extends InterstitialProvider<AppLovinAdNetwork> implements Interstitial {

    /**
     * Null until onActivityCreate runs. A fetch before that throws inside its try block, and the
     * exception is only logged.
     */
    private AppLovinSdk appLovin;

    /**
     * Holds at most one loaded ad: a successful fetch overwrites it, a failed fetch clears it, and
     * show consumes it.
     */
    private AppLovinAd cachedAd;

    /**
     * The last two activities given to onActivityCreate. show builds its dialog on
     * currentActivity.
     */
    private Activity currentActivity;
    private Activity previousActivity;

    public AppLovinInterstitialProvider(AppLovinAdNetwork adNetwork) {
        super(adNetwork);
    }

    @Override
    public void show(final String tag, String placement) {
        try {
            if (cachedAd != null) {
                // A new dialog is built on each show. The listeners below capture tag, so their
                // events carry the tag of this call.
                dialog = AppLovinInterstitialAd.create(appLovin, currentActivity);
                dialog.setAdClickListener(new AppLovinAdClickListener() {

                    @Override
                    public void adClicked(AppLovinAd appLovinAd) {
                        Log.v(LOG_TAG, "appLovinListener.adClicked");
                        interstitialListener.onInterstitialClick(AppLovinInterstitialProvider.this, tag);
                    }
                });

                dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {

                    @Override
                    public void adHidden(AppLovinAd appLovinAd) {
                        Log.v(LOG_TAG, "appLovinListener.setAdDisplayListener");
                        interstitialListener.onInterstitialClose(AppLovinInterstitialProvider.this, tag);
                    }

                    @Override
                    public void adDisplayed(AppLovinAd appLovinAd) {
                        Log.v(LOG_TAG, "appLovinListener.adDisplayed");
                        interstitialListener.onInterstitialView(AppLovinInterstitialProvider.this, tag);
                    }
                });

                dialog.showAndRender(cachedAd);

                // Cleared right after rendering, so the same ad is not shown twice and isAvailable
                // stays false until the next fetch succeeds.
                cachedAd = null;

            } else {
                // With nothing cached, the listener gets a no-show rather than a fail.
                interstitialListener.onInterstitialNoShow(this, tag);
            }
        } catch (Exception e) {
            // Exceptions are logged and reported to the listener as a no-show.
            Log.w(LOG_TAG, e);
            interstitialListener.onInterstitialNoShow(this, tag);
        }
    }

    @Override
    public void fetch(final String tag, String placement) {
        try {
            // The load is asynchronous and its result arrives in one of the callbacks below. An
            // exception while starting it is logged with no listener event.
            appLovin.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {

                @Override
                public void failedToReceiveAd(int errorCode) {
                    Log.w(LOG_TAG, "appLovinListener.failedToReceiveAd; errorCode=" + errorCode);
                    cachedAd = null;
                    interstitialListener.onInterstitialFail(AppLovinInterstitialProvider.this, tag);
                }

                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                    Log.v(LOG_TAG, "appLovinListener.adReceived");
                    // Replaces any ad cached earlier.
                    cachedAd = appLovinAd;
                    interstitialListener.onInterstitialCache(AppLovinInterstitialProvider.this, tag);
                }
            });

        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
    }

    @Override
    public boolean isAvailable(String placement) {
        // placement is ignored; true whenever any ad is cached.
        return cachedAd != null;
    }

    @Override
    public void onActivityCreate(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null!");
        }

        try {
            // Network init runs on every activity creation, and the SDK instance is fetched after
            // it.
            adNetwork.init(activity);
            appLovin = AppLovinSdk.getInstance(activity);

            // Shifts the slots: the old current activity becomes the previous one.
            previousActivity = currentActivity;
            currentActivity = activity;

        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
    }

    @Override
    public void onActivityStart() {

    }

    @Override
    public void onActivityStop() {

    }

    @Override
    public void onActivityDestroy() {
        try {
            // Prefers the previous activity if one is set. With no previous activity,
            // currentActivity is the one destroyed and is cleared.
            Activity activity = previousActivity == null ? currentActivity : previousActivity;
            // Example: creating A then B gives previous=A, current=B. The first destroy clears
            // only previous and leaves B current, and a second destroy clears current too.
            if (activity != null) {
                if (previousActivity == null) {
                    currentActivity = null;
                }
                previousActivity = null;
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
    }

    /**
     * Dialog from the latest show; each show replaces it.
     */
    private AppLovinInterstitialAdDialog dialog;

    @Override
    public boolean onActivityBackPressed() {
        // Returns true without checking any ad or dialog state.
        return true;
    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void onActivityPause() {

    }
}
