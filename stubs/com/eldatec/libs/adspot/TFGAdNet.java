// Stand-in for the adspot cross-promo video SDK (com.eldatec.libs.adspot, the maker's ad network SDK, not in this tree): never ready, shows nothing.
package com.eldatec.libs.adspot;

import android.app.Activity;

public final class TFGAdNet {
    public enum FinishState {
        COMPLETED,
        SKIPPED
    }

    public enum TFGAdNetError {
        NOT_READY
    }

    private TFGAdNet() {
    }

    public static void initialize(Activity activity, String appId, ITFGAdNetListener listener) {
    }

    public static boolean isReady() {
        return false;
    }

    public static void show(Activity activity) {
    }
}
