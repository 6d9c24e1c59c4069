/*
 * Plays AppLovin incentivized videos. onActivityCreate initializes the network and creates the SDK
 * video object for that activity, cache preloads an ad, and show plays it when it is ready. One
 * inner listener object receives click, display, reward and playback callbacks and forwards them
 * to videoListener. Those SDK callbacks carry no tag, so show stores the caller's tag in lastTag
 * and every forwarded playback event reports it.
 */
package com.eldatec.libs.ads.networks.applovin;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdProvider;
import com.eldatec.libs.core.Logger;

import java.util.Map;

public class AppLovinVideoAdProvider extends VideoAdProvider<AppLovinAdNetwork> implements VideoAd {

    /**
     * One instance fills all four listener roles passed to video.show.
     */
    private AppLovinVideoListener listener = new AppLovinVideoListener();
    private AppLovinIncentivizedInterstitial video;
    /**
     * Set only when show finds an ad ready. Callbacks report whichever tag was stored last.
     */
    private String lastTag;

    private Activity activity;

    public AppLovinVideoAdProvider(AppLovinAdNetwork adNetwork) {
        super(adNetwork);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        super.onActivityCreate(activity);
        this.activity = activity;
        adNetwork.init(activity);
        // Each activity creation makes a new video object that replaces the previous instance.
        this.video = AppLovinIncentivizedInterstitial.create(activity);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // With activity null, isAvailable is false, so show reports a no-show until the next
        // onActivityCreate.
        this.activity = null;
    }

    @Override
    public void show(String tag, String placement, boolean isRewarded) {
        // The request event fires before the readiness check, so each show yields a request
        // followed by either playback events or a no-show.
        videoListener.onVideoAdRequest(this, tag);
        if (isAvailable(placement, isRewarded)) {
            lastTag = tag;
            this.video.show(activity, this.listener, this.listener, this.listener, this.listener);
        } else {
            videoListener.onVideoAdNoShow(this, tag);
        }
    }

    @Override
    public boolean isAvailable(String placement, boolean isRewarded) {
        // placement and isRewarded are ignored. Readiness depends only on the SDK object and an
        // attached activity.
        return this.video != null && this.activity != null && this.video.isAdReadyToDisplay();
    }

    @Override
    public void cache(final String tag, String placement, boolean isRewarded) {
        // Requires onActivityCreate to have run first, because video is null before that.
        this.video.preload(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                // Uses the tag captured from this cache call, not lastTag.
                videoListener.onVideoAdCache(AppLovinVideoAdProvider.this, tag);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                Logger.log(AppLovinVideoAdProvider.this, "Failed to cache video; error=%d", errorCode);
                videoListener.onVideoAdFail(AppLovinVideoAdProvider.this, tag);
            }
        });
    }

    private class AppLovinVideoListener implements AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener {

        /**
         * The reward-validation callbacks do nothing; the reward event comes from
         * videoPlaybackEnded instead.
         */
        @Override
        public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
        }

        @Override
        public void userOverQuota(AppLovinAd appLovinAd, Map map) {
        }

        @Override
        public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
        }

        @Override
        public void validationRequestFailed(AppLovinAd appLovinAd, int i) {
        }

        @Override
        public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        }

        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd) {
            videoListener.onVideoAdStart(AppLovinVideoAdProvider.this, lastTag);
        }

        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd, double v, boolean b) {
            // The SDK passes the percent viewed and whether the video was fully watched, and only
            // the second is used. A full watch reports finish-with-reward; otherwise it reports a
            // plain finish with false.
            if(b) {
                videoListener.onVideoAdFinishWithReward(AppLovinVideoAdProvider.this, lastTag);
            } else {
                videoListener.onVideoAdFinish(AppLovinVideoAdProvider.this, lastTag, false);
            }
        }

        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            // Close and click events also report lastTag.
            videoListener.onVideoAdClose(AppLovinVideoAdProvider.this, lastTag);
        }

        @Override
        public void adClicked(AppLovinAd appLovinAd) {
            videoListener.onVideoAdClick(AppLovinVideoAdProvider.this, lastTag);
        }


    }
}
