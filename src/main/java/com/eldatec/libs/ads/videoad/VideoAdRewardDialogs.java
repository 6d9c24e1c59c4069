package com.eldatec.libs.ads.videoad;

/** The app's dialogs around a rewarded video: asking first, and telling the reward after. */
public interface VideoAdRewardDialogs {
    void showConfirmationDialog(VideoAd provider, String tag, Runnable runAd);

    void showResultsDialog(VideoAd provider, String tag);
}
