package com.dorrevo.bikerace.imagecache.featured;

import android.content.Context;
import android.content.SharedPreferences;

/** The featured user tracks the player was given (by a sale's prize); the count is kept. */
public class FeaturedTracks {
    private static final String PREFS_NAME = "com.dorrevo.bikerace.featuredtracks";
    private static final String KEY_GRANTED = "granted";

    private final SharedPreferences prefs;

    public FeaturedTracks(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Adds featured tracks; zero or fewer adds none. */
    public synchronized void grant(int amount) {
        if (amount > 0) {
            prefs.edit().putInt(KEY_GRANTED, prefs.getInt(KEY_GRANTED, 0) + amount).apply();
        }
    }
}
