package com.dorrevo.bikerace.session;

import android.content.Context;

import com.dorrevo.bikerace.LocalRecords;

/**
 * The player's current play session: when it began and how many races were started in it. A
 * reset (e.g. after a new bike is unlocked and selected) begins a new session.
 */
public class GameSession {
    private static GameSession instance;

    private long startTime;
    private int raceCount;

    private GameSession() {
        reset();
    }

    public static synchronized GameSession getInstance() {
        if (instance == null) {
            instance = new GameSession();
        }
        return instance;
    }

    /** Reads the local best times ahead of the first race result that needs them. */
    public void preload(Context context) {
        LocalRecords.forContext(context);
    }

    public synchronized void reset() {
        startTime = System.currentTimeMillis();
        raceCount = 0;
    }
}
