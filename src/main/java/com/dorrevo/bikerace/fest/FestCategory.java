/*
 * Holds a player's entries under one key and bike type; every value is set at construction and
 * only read after.
 */
package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.Bike;

public class FestCategory {
    private String playerId;
    private String playerName;
    private Bike.BikeType kind;
    private GroupEntry[] entries;
    private String key;

    FestCategory(String playerId, String playerName, Bike.BikeType kind, String key, GroupEntry[] entries) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.entries = entries;
        this.kind = kind;
        this.key = key;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public GroupEntry[] getEntries() {
        return entries;
    }

    public String getKey() {
        return key;
    }

    /**
     * Matches key against each entry's track name rather than getKey, and returns the first match
     * or null.
     */
    public GroupEntry findEntryByKey(String key) {
        for (GroupEntry entry : entries)
            if (entry.getTrackName().equals(key))
                return entry;

        return null;
    }
}
