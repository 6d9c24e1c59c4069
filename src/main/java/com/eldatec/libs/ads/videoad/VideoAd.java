/*
 * Contract for one network's video ads: activity lifecycle calls are forwarded to it, and ads are
 * cached, checked and shown by tag and placement, each of those calls carrying a reward flag.
 */
package com.eldatec.libs.ads.videoad;

import android.app.Activity;

/** One network's video ads (rewarded or plain). */
public interface VideoAd {
    VideoAdListeners getListeners();

    void setListeners(VideoAdListeners listener);

    void setRegularAdsEnabled(boolean enabled);

    void setCrossPromoEnabled(boolean enabled);

    boolean isSupported(String placementId);

    String getAnalyticsAcronym();

    void destroy();

    void onActivityCreate(Activity activity);

    void onActivityStart();

    void onActivityResume();

    void onActivityPause();

    void onActivityStop();

    void onActivityDestroy();

    void show(String tag, String placement, boolean reward);

    void cache(String tag, String placement, boolean reward);

    boolean isAvailable(String placement, boolean reward);
}
