/*
 * Read-only record of an id, name, index, level, a player's id and name, a bike and lap results,
 * all set once by the constructor.
 */
package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.Bike;

public class FestSummary {
    private String id;
    private String name;
    private int index;
    private int level;
    private String userId;
    private String playerName;
    private Bike bike;
    private LapResult[] entries;

    FestSummary(String id, String name, int index, int level, String userId, String playerName, Bike bike, LapResult[] entries) {
        this.id = id;
        this.name = name;
        this.index = index;
        this.level = level;
        this.userId = userId;
        this.playerName = playerName;
        this.bike = bike;
        this.entries = entries;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Returns the stored array itself, so a caller's changes to its elements are seen here.
     */
    public LapResult[] getEntries() {
        return entries;
    }

    public Bike getBike() {
        return bike;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }
}
