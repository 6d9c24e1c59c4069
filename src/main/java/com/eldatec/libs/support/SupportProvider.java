package com.eldatec.libs.support;

import android.app.Activity;


/** A help desk behind the support manager: the FAQ screen and the tickets. */
public interface SupportProvider {

    /** Opens the help screen; source names where the player came from (for analytics). */
    void showHelp(Activity activity, String source);

    /** The support settings have arrived or changed. */
    void onConfigReady(SupportConfig config);

    void clearCachedData();
}
