// Stand-in for the InMobi SDK (com.inmobi.ads.InMobiBanner): an empty view; load() never fills it.
package com.inmobi.ads;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.Map;

public class InMobiBanner extends RelativeLayout {
    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner banner);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }

    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    /**
     * The listener is dropped, so no load callback, success or failure, ever arrives, unlike the
     * SDK.
     */
    public void setListener(BannerAdListener listener) {
    }

    public void load() {
    }

    public void setRefreshInterval(int seconds) {
    }

    public void setEnableAutoRefresh(boolean enabled) {
    }
}
