// Stand-in for the AdColony SDK (com.adcolony.sdk.AdColony): configures nothing, no ad is ever served.
package com.adcolony.sdk;

import android.app.Activity;

public final class AdColony {
    private AdColony() {
    }

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        return true;
    }

    /** No ad fill here: the listener is never told of one. */
    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        return false;
    }
}
