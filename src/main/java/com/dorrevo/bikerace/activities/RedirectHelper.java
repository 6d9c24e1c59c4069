/*
 * Defers a screen jump requested through launch extras: storeRedirectFlags turns selected extras
 * into boolean flags in the private preferences file com.dorrevo.bikerace.redirect. A later
 * redirectIfNeeded call from some activity reads them back and starts the matching activity. Each
 * flag is cleared when it is read, so a stored request fires at most once. No redirect is started
 * from MainActivity, from PlayActivity, or from the target activity itself.
 */
package com.dorrevo.bikerace.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorrevo.engine.geometry.GeometryUtils;
import com.xinggang.motofree.R;

class RedirectHelper {
    /**
     * Extra names and flag names differ: WorldCupShop becomes WorldCupOpen and Fest becomes
     * OpenFest. This method only ever sets flags, so a false extra leaves an earlier flag in
     * place.
     */
    public static void storeRedirectFlags(Context context, ActivityIntents.ExtrasReader extras) {
        if (extras.getOpenMulti()) {
            setRedirectFlag(context, "OpenMulti");
        }
        if (extras.getWorldCupShop()) {
            setRedirectFlag(context, "WorldCupOpen");
        }
        if (extras.getFest()) {
            setRedirectFlag(context, "OpenFest");
        }
        if (extras.getOpenSingle()) {
            setRedirectFlag(context, "OpenSingle");
        }
    }

    /**
     * The || chain stops at the first flag that causes a redirect, so later flags are neither read
     * nor cleared and wait for the next call. Example: with OpenMulti and OpenFest set while in
     * MainActivity, OpenMulti is cleared without redirecting, then OpenFest is cleared and skipped
     * too because MainActivity is excluded, and false is returned.
     */
    public static boolean redirectIfNeeded(BaseActivity activity, Class<?> currentActivityClass) {
        return redirectIfFlagged(activity, currentActivityClass, "OpenMulti", MainActivity.class) ||
                redirectIfFlagged(activity, currentActivityClass, "OpenSingle", MainActivity.class) ||
                redirectIfFlagged(activity, currentActivityClass, "OpenFest", FestActivity.class) ||
                redirectIfFlagged(activity, currentActivityClass, "WorldCupOpen", WorldCupShopActivity.class);
    }

    private static void setRedirectFlag(Context ctx, String field) {
        if (ctx == null) {
            throw new IllegalArgumentException("Context cannot be null!");
        }

        SharedPreferences redirectPrefs = ctx.getSharedPreferences("com.dorrevo.bikerace.redirect", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = redirectPrefs.edit();
        edit.putBoolean(field, true);
        edit.apply();
        GeometryUtils.commitInBackground(redirectPrefs);
    }

    private static boolean redirectIfFlagged(BaseActivity activity,
                                             Class<?> currentActivityClass,
                                             String field,
                                             Class<?> targetActivityClass) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null!");
        }

        SharedPreferences redirectPrefs = activity.getSharedPreferences("com.dorrevo.bikerace.redirect", Context.MODE_PRIVATE);

        // A missing key reads as false.
        Boolean shouldRedirect = redirectPrefs.getBoolean(field, false);

        // The flag is consumed whether or not the redirect happens
        SharedPreferences.Editor editPrefs = redirectPrefs.edit();
        editPrefs.putBoolean(field, false);
        editPrefs.apply();
        GeometryUtils.commitInBackground(redirectPrefs);


        // Uses the non-short-circuit & on booleans, which evaluates every exclusion but gives the
        // same result as &&.
        shouldRedirect = shouldRedirect & !currentActivityClass.equals(targetActivityClass);
        // Because MainActivity is always excluded, the two MainActivity-bound flags only redirect
        // when the current screen is some other activity.
        shouldRedirect = shouldRedirect & !currentActivityClass.equals(MainActivity.class) &
                !currentActivityClass.equals(PlayActivity.class);

        if (shouldRedirect) {
            Intent intent = new Intent();
            intent.setClass(activity, targetActivityClass);
            // The target learns where it came from through the CallingActivity extra.
            ActivityIntents.ExtrasBuilder extras = new ActivityIntents.ExtrasBuilder().withCallingActivity(currentActivityClass);

            // Only the two MainActivity-bound flags pick a starting screen; the fest and world-cup
            // targets receive the calling activity alone.
            if (field == "OpenMulti") {
                extras.withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN);
            } else if (field == "OpenSingle") {
                extras.withMainFragment(MainActivity.ScreenType.WORLD_SELECTION);
            }

            intent.putExtras(extras.getBundle());
            activity.startActivityWithAnimation(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
        }

        return shouldRedirect;
    }
}
