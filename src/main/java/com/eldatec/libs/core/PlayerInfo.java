/*
 * Keeps the player's id in memory and in a private preferences file. init creates the single
 * instance, which loads the saved id, and getInstance throws until init has run.
 */
package com.eldatec.libs.core;

import android.content.Context;
import android.content.SharedPreferences;

/** The player's id as the libraries know it, kept in the app's preferences. */
public final class PlayerInfo {
    private static final String PREFS = "com.eldatec.libs.core.PlayerInfo";
    private static final String KEY_ID = "id";

    private static PlayerInfo instance;

    private final SharedPreferences prefs;
    private String id;

    private PlayerInfo(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // null until an id has been saved.
        id = prefs.getString(KEY_ID, null);
    }

    /**
     * Only the first call creates the instance, with the application context when there is one;
     * later calls are ignored, even with another context.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new PlayerInfo(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
    }

    public static synchronized PlayerInfo getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PlayerInfo.init(Context) has not been called");
        }
        return instance;
    }

    public void setId(String id) {
        this.id = id;
        // The field changes at once, while apply writes the preference asynchronously.
        prefs.edit().putString(KEY_ID, id).apply();
    }

    public String getId() {
        return id;
    }
}
