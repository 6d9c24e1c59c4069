/*
 * Wraps an AdMob AdView in the library's Banner. The constructor configures the view and its SDK
 * listener, onLoadAd resumes the view and sends a request, onStopAd pauses it, and onDestroyAd
 * destroys it. An anonymous AdMob listener turns SDK callbacks into BannerEventListener events. It
 * also adds the view to this banner on the first successful load, and later loads reuse the same
 * view.
 */
package com.eldatec.libs.ads.networks.admob;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.eldatec.libs.ads.banner.Banner;
import com.eldatec.libs.ads.banner.BannerEventListener;
import com.eldatec.libs.ads.banner.EmptyBannerListener;

public class AdMobBanner extends Banner {

    /**
     * True until the first ad loads, so the AdView is added to this layout only once.
     */
    private boolean isFirstTime = true;

    private AdView adView;

    /**
     * Starts as a no-op listener so callbacks need no null checks. It is replaced only when the
     * constructor gets a non-null listener.
     */
    private BannerEventListener bannerListener = EmptyBannerListener.SINGLETON;

    public AdMobBanner(Activity activity, String unitId, BannerEventListener bannerListeners, String logTag) {
        super(activity, logTag);

        // init local vars
        this.adView = new AdView(activity.getApplicationContext());
        // The AdView above is built from the application context rather than the activity, and its
        // unit id comes straight from the caller.
        this.adView.setAdUnitId(unitId);
        this.adView.setBackgroundColor(Color.TRANSPARENT);
        // adMobListener is a field initializer, and those run before the constructor body, so it
        // is already non-null here.
        this.adView.setAdListener(this.adMobListener);
        if (bannerListeners != null) {
            this.bannerListener = bannerListeners;
        }
    }

    /**
     * Processes ad requested
     */
    @Override
    protected void onLoadAd() {
        this.bannerListener.onBannerRequest(this);
        // Resuming before every request undoes any pause left by onStopAd.
        this.adView.resume();
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
    }

    @Override
    protected void onStopAd() {
        adView.pause();
    }

    @Override
    protected void onDestroyAd() {
        this.adView.destroy();
    }

    @Override
    public void onSetBannerSize(BannerSize bannerSize) {
        // Maps SMALL to BANNER, MEDIUM to FULL_BANNER and LARGE to LEADERBOARD. Any other value
        // leaves the current AdView size unchanged.
        switch (bannerSize) {
            case SMALL:
                adView.setAdSize(AdSize.BANNER);
                break;
            case MEDIUM:
                adView.setAdSize(AdSize.FULL_BANNER);
                break;
            case LARGE:
                adView.setAdSize(AdSize.LEADERBOARD);
                break;
        }
    }

    private com.google.android.gms.ads.AdListener adMobListener = new com.google.android.gms.ads.AdListener() {

        @Override
        public void onAdLoaded() {
            Log.v(LOG_TAG, "adMobListener.onAdLoaded");
            if (isFirstTime) {
                // The view fills the banner container on both axes and is made visible after being
                // added.
                addView(adView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                adView.setVisibility(View.VISIBLE);
                isFirstTime = false;
            }
            // Reported on every load, including reloads after the first one.
            bannerListener.onBannerView(AdMobBanner.this);
        }

        @Override
        public void onAdFailedToLoad(int i) {
            Log.v(LOG_TAG, "adMobListener.onAdFailedToLoad; errorCode="+i);
            bannerListener.onBannerFail(AdMobBanner.this);
        }

        @Override
        public void onAdOpened() {
            Log.v(LOG_TAG, "adMobListener.onAdOpened");
            // Opening the ad and leaving the app are both reported as clicks, so if both fire for
            // one tap the listener sees two clicks.
            bannerListener.onBannerClick(AdMobBanner.this);
        }

        @Override
        public void onAdLeftApplication() {
            Log.v(LOG_TAG, "adMobListener.onAdLeftApplication");
            bannerListener.onBannerClick(AdMobBanner.this);
        }

        @Override
        public void onAdClosed() {
            // Only logged; no listener event is sent on close.
            Log.v(LOG_TAG, "adMobListener.onAdClosed");
        }

    };
}
