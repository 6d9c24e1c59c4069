/*
 * Wraps an InMobi banner view inside the library's Banner container and turns the SDK's banner
 * callbacks into the library's BannerEventListener events. The SDK view is only created when a
 * size is set, so onSetBannerSize must run before onLoadAd, or the load request is reported but
 * nothing is loaded. Loading sets a refresh interval, stopping turns auto refresh off, and
 * destroying drops the activity reference. Every SDK callback goes through one listener object
 * attached to the view.
 */
package com.eldatec.libs.ads.networks.inmobi;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.eldatec.libs.ads.banner.Banner;
import com.eldatec.libs.ads.banner.BannerEventListener;
import com.eldatec.libs.ads.banner.EmptyBannerListener;

import java.util.Map;

public class InMobiBanner extends Banner {
    private Activity activity;

    private com.inmobi.ads.InMobiBanner bannerView;

    /**
     * Defaults to a shared no-op listener so callbacks never need a null check; the constructor
     * replaces it only with a non-null listener.
     */
    private BannerEventListener bannerListener = EmptyBannerListener.SINGLETON;

    private final long placementId;

    public InMobiBanner(final Activity activity, final long placementId, final BannerEventListener listener, String placement) {
        super(activity, placement);
        this.placementId = placementId;
        this.activity = activity;
        if (listener != null) {
            bannerListener = listener;
        }
    }

    @Override
    protected void onSetBannerSize(Banner.BannerSize size) {
        // A new SDK view is created and added on every call, using the activity and placement id
        // captured at construction.
        bannerView = new com.inmobi.ads.InMobiBanner(activity, placementId);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // applyDimension multiplies the dp value by the display density and the cast truncates, so
        // a width of 320 at density 2.0 gives 640 pixels and 320 at density 1.5 gives 480.
        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.getWidth(), getResources().getDisplayMetrics());
        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.getHeight(), getResources().getDisplayMetrics());

        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(bannerView, lp);
        bannerView.setListener(inMobiListener);
    }

    @Override
    protected void onLoadAd() {
        // The request event is reported before the null check, so it fires even when no view
        // exists yet.
        bannerListener.onBannerRequest(this);
        if (bannerView != null) {
            bannerView.load();  // load banner by calling bannerView.load
            bannerView.setRefreshInterval(60);
        }
    }

    @Override
    protected void onStopAd() {
        if (bannerView != null) {
            bannerView.setEnableAutoRefresh(false);
        }
    }

    @Override
    protected void onDestroyAd() {
        activity = null;
    }

    private com.inmobi.ads.InMobiBanner.BannerAdListener inMobiListener = new com.inmobi.ads.InMobiBanner.BannerAdListener() {
        @Override
        public void onAdLoadSucceeded(com.inmobi.ads.InMobiBanner inMobiBanner) {
            Log.v(LOG_TAG, "inMobiListener.onAdLoadSucceeded");
            // A successful load and a later display both report onBannerView, so one banner can
            // produce two view events.
            bannerListener.onBannerView(InMobiBanner.this);
        }

        @Override
        public void onAdLoadFailed(com.inmobi.ads.InMobiBanner inMobiBanner, InMobiAdRequestStatus status) {
            Log.w(LOG_TAG, String.format("inMobiListener.onAdLoadFailed; code=%s, message=%s", status.getStatusCode(), status.getMessage()));
            bannerListener.onBannerFail(InMobiBanner.this);
        }

        @Override
        public void onAdDisplayed(com.inmobi.ads.InMobiBanner inMobiBanner) {
            Log.v(LOG_TAG, "inMobiListener.onAdDisplayed");
            bannerListener.onBannerView(InMobiBanner.this);
        }

        @Override
        public void onAdDismissed(com.inmobi.ads.InMobiBanner inMobiBanner) {
            Log.v(LOG_TAG, "inMobiListener.onAdDismissed");
        }

        @Override
        public void onAdInteraction(com.inmobi.ads.InMobiBanner inMobiBanner, Map<Object, Object> map) {
            Log.v(LOG_TAG, "inMobiListener.onAdInteraction; data=" + map);
            // Any interaction is reported as a click; dismissal, leaving the app and reward
            // callbacks are only logged.
            bannerListener.onBannerClick(InMobiBanner.this);
        }

        @Override
        public void onUserLeftApplication(com.inmobi.ads.InMobiBanner inMobiBanner) {
            Log.v(LOG_TAG, "inMobiListener.onUserLeftApplication");
        }

        @Override
        public void onAdRewardActionCompleted(com.inmobi.ads.InMobiBanner inMobiBanner, Map<Object, Object> map) {
            Log.v(LOG_TAG, "inMobiListener.onAdRewardActionCompleted; data=" + map);
        }
    };
}
