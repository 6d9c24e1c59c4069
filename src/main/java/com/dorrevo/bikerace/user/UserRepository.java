package com.dorrevo.bikerace.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.Bike.BikeType;

/**
 * The player the game is played under and that player's record. The id comes from the
 * multiplayer account on app open, from Facebook after a login, and is blanked on logout. Bikes
 * unlocked are added to the current record; records are kept in the app's preferences (once init
 * gave a context), written when the app is paused and read again when it opens.
 */
public class UserRepository {
    private static final String PREFS_NAME = "com.dorrevo.bikerace.users";
    private static final String KEY_BIKES = "bikes_";

    private static final UserRepository instance = new UserRepository();

    private SharedPreferences prefs = null;
    private String userId = "";
    private UserRecord currentRecord = null;
    private boolean dirty = false;

    private UserRepository() {
    }

    public static UserRepository getInstance() {
        return instance;
    }

    /** Gives the repository the preferences it keeps records in. */
    public synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The app is paused: the current record is written. */
    public synchronized void onPause() {
        save();
    }

    /** The app opens: the current record is read again. */
    public synchronized void onResume() {
        currentRecord = null;
    }

    /** Switches to the player with this id; blank or null means nobody is signed in. */
    public synchronized void setPlayerId(String id) {
        String newId = id == null ? "" : id;
        if (!newId.equals(userId)) {
            save();
            userId = newId;
            currentRecord = null;
        }
    }

    /** Replaces the current record; null drops it, so it is read again from what is kept. */
    public synchronized void setCurrentUser(UserRecord record) {
        save();
        currentRecord = record;
        dirty = record != null;
    }

    /** Adds an unlocked bike to the current player's record (ignored while nobody is signed in). */
    public synchronized void recordBikeUnlock(BikeType bike) {
        UserRecord record = current();
        if (record != null && bike != null && record.addUnlockedBike(bike)) {
            dirty = true;
        }
    }

    private UserRecord current() {
        if (userId.isEmpty()) {
            return null;
        }
        if (currentRecord == null || !userId.equals(currentRecord.getUserId())) {
            currentRecord = load(userId);
            dirty = false;
        }
        return currentRecord;
    }

    private UserRecord load(String id) {
        UserRecord record = new UserRecord(id);
        if (prefs != null) {
            String bikes = prefs.getString(KEY_BIKES + id, "");
            for (String name : bikes.split(",")) {
                try {
                    if (!name.isEmpty()) {
                        record.addUnlockedBike(BikeType.valueOf(name));
                    }
                } catch (IllegalArgumentException e) {
                    // a bike this build doesn't know
                }
            }
        }
        return record;
    }

    private void save() {
        if (!dirty || currentRecord == null || prefs == null || currentRecord.getUserId().isEmpty()) {
            return;
        }
        StringBuilder bikes = new StringBuilder();
        for (BikeType bike : currentRecord.getUnlockedBikes()) {
            if (bikes.length() > 0) {
                bikes.append(',');
            }
            bikes.append(bike.name());
        }
        prefs.edit().putString(KEY_BIKES + currentRecord.getUserId(), bikes.toString()).apply();
        dirty = false;
    }
}
