package com.dorrevo.bikerace;

/**
 * Values that a debug build may fake (stars, gems, coins), e.g. to reach locked worlds while
 * testing. They come from system properties named "bikerace.debug." + the key's name and hold only
 * in debug builds; release builds never override anything.
 */
public final class DebugOverrides {
    private static final String PREFIX = "bikerace.debug.";

    public enum DebugKey {
        FAKE_NUM_STARS, FAKE_NUM_GEMS, FAKE_NUM_COINS
    }

    private DebugOverrides() {
    }

    public static boolean isOverridden(DebugKey key) {
        return read(key) != null;
    }

    /** The faked value; 0 when the key is not overridden. */
    public static int getOverrideValue(DebugKey key) {
        Integer value = read(key);
        return value == null ? 0 : value.intValue();
    }

    private static Integer read(DebugKey key) {
        if (!BuildFlags.isDebug()) {
            return null;
        }
        String text = System.getProperty(PREFIX + key.name());
        if (text == null) {
            return null;
        }
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
