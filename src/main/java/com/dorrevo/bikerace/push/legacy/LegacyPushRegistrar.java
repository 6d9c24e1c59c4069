package com.dorrevo.bikerace.push.legacy;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Switches the friends' pushes (the legacy push path) on and off: the setting is kept, and the
 * receiver of those pushes is enabled or disabled with it.
 */
public class LegacyPushRegistrar {
    private static final String PREFS_NAME = "com.dorrevo.bikerace.legacypush";
    private static final String KEY_ENABLED = "enabled";

    private LegacyPushRegistrar() {
    }

    public static void enable(Context context) {
        set(context, true);
    }

    public static void disable(Context context) {
        set(context, false);
    }

    /** Whether friends' pushes are shown; on until the player switches them off. */
    static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true);
    }

    private static void set(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply();
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, PushBroadcastReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
