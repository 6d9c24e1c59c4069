/*
 * Holds static tag checks for the ad classes; it cannot be instantiated.
 */
package com.eldatec.libs.ads;

import com.eldatec.libs.ads.interstitial.InterstitialManager;

public final class AdUtils {
    private AdUtils() {
    }

    /** One-time (cross-promo opening) ads are tagged "one_time_ad#&lt;campaign&gt;". */
    public static boolean isOneTimeAdTag(String tag) {
        // The "#" must follow the prefix; null or the bare prefix answers false.
        return tag != null && tag.startsWith(InterstitialManager.ONE_TIME_TAG + "#");
    }
}
