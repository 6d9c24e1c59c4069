/*
 * Contract for one network's interstitials: the host forwards activity lifecycle calls and the
 * back press, toggles regular and cross-promo ads, and asks to fetch, check or show an ad by tag
 * and placement. Events come back through the listeners set on it.
 */
package com.eldatec.libs.ads.interstitial;

import android.app.Activity;

/** One network's interstitial ads. */
public interface Interstitial {
    InterstitialListeners getListeners();

    void setListeners(InterstitialListeners listener);

    void setRegularAdsEnabled(boolean enabled);

    void setCrossPromoEnabled(boolean enabled);

    /** Whether this provider serves the tag (regular or cross-promo). */
    boolean isSupported(String tag);

    String getAnalyticsAcronym();

    void destroy();

    void onActivityCreate(Activity activity);

    void onActivityStart();

    void onActivityResume();

    void onActivityPause();

    void onActivityStop();

    void onActivityDestroy();

    boolean onActivityBackPressed();

    void show(String tag, String placement);

    void fetch(String tag, String placement);

    boolean isAvailable(String placement);
}
