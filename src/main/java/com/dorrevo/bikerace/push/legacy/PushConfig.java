/*
 * Collects the legacy push settings behind one package-private facade, and each method forwards to
 * BuildFlags. That covers the debug-logging and sandbox flags, the queue URL and region, type
 * names and the JSON keys of a queued message. PushSender calls these getters on every send rather
 * than keeping copies.
 */
package com.dorrevo.bikerace.push.legacy;

import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.push.PushType;

final class PushConfig {
    static boolean isDebugLogging() {
        return BuildFlags.isDebug();
    }

    static boolean isSandbox() {
        return BuildFlags.isSandbox();
    }

    static String getQueueUrl() {
        return BuildFlags.LegacyPush.getQueueUrl();
    }

    static String getRegionName() {
        return BuildFlags.LegacyPush.getRegionName();
    }

    static String getTypeName(PushType type) {
        return BuildFlags.LegacyPush.getTypeName(type);
    }

    // Keys of the queued push message
    static String getMessageKey() {
        return BuildFlags.LegacyPush.getMessageKey();
    }

    static String getFriendIdKey() {
        return BuildFlags.LegacyPush.getFriendIdKey();
    }

    static String getFriendNameKey() {
        return BuildFlags.LegacyPush.getFriendNameKey();
    }

    static String getTypeKey() {
        return BuildFlags.LegacyPush.getTypeKey();
    }

    static String getExtraKey() {
        return BuildFlags.LegacyPush.getExtraKey();
    }

    /**
     * Public, unlike the getters above, but still reachable only within this package because the
     * class itself is package-private.
     */
    public static String getDataKey() {
        return BuildFlags.LegacyPush.getDataKey();
    }

    public static String getTypeOrdinalKey() {
        return BuildFlags.LegacyPush.getTypeOrdinalKey();
    }

    public static String getAppKey() {
        return BuildFlags.LegacyPush.getAppKey();
    }
}
