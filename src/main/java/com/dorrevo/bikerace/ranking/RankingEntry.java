/*
 * Holds one row of a race ranking: which best-time record it is, the player who set it, the bike
 * used and the time, plus an optional external account id and a friend flag. It is a Serializable
 * bean with no validation, and every field can be replaced after construction.
 */
package com.dorrevo.bikerace.ranking;

import com.dorrevo.bikerace.Bike.BikeType;

import java.io.Serializable;

public class RankingEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    private String bestTimeId;
    private String playerName;
    private String playerId;
    private BikeType bike;
    /**
     * A value of -1 marks an entry with no recorded time, and the no-argument constructor keeps
     * it. The full constructor overwrites it, possibly with null, since the type is a boxed Float.
     */
    private Float bestTime = -1f;
    private String facebookId;
    /**
     * Stays false until setFriend is called.
     */
    private boolean facebookFriend;

    public RankingEntry() {
    }

    public RankingEntry(String bestTimeId, String playerName, String playerId, BikeType bike, Float bestTime) {
        super();
        this.bestTimeId = bestTimeId;
        this.playerName = playerName;
        this.playerId = playerId;
        this.bike = bike;
        this.bestTime = bestTime;
    }

    public String getBestTimeId() {
        return bestTimeId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public BikeType getBike() {
        return bike;
    }

    public Float getBestTime() {
        return bestTime;
    }

    public void setBestTimeId(String bestTimeId) {
        this.bestTimeId = bestTimeId;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public void setBike(BikeType bike) {
        this.bike = bike;
    }

    public void setBestTime(Float bestTime) {
        this.bestTime = bestTime;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setFriend(boolean friend) {
        this.facebookFriend = friend;
    }

    public boolean isFriend() {
        return facebookFriend;
    }
}
