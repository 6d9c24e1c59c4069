package com.dorrevo.bikerace.multiplayer.rooms;

import com.dorrevo.bikerace.Bike;

import java.util.List;

public class RoomInfo {
    private com.dorrevo.bikerace.multiplayer.rooms.RoomGroup2 room;
    private int turnNumber;
    private int seasonNumber;
    private String name;
    private com.dorrevo.bikerace.Bike.BikeType owner;
    private RoomGhost[] members;
    private double scores;
    private List<TurnResult> totalPoints;
    private int totalPointsValue;

    /**
     * The members array and the points list are stored as given, and the getters hand back the
     * same references.
     */
    public RoomInfo(
        RoomGroup2 aRoom,
        int aTurnNumber,
        int aSeasonNumber,
        String aName,
        Bike.BikeType aOwner,
        RoomGhost[] aMembers,
        double aScores,
        List<TurnResult> aTotalPoints,
        int aPointsValue) {

        room = aRoom;
        turnNumber = aTurnNumber;
        seasonNumber = aSeasonNumber;
        name = aName;
        owner = aOwner;
        members = aMembers;
        scores = aScores;
        totalPoints = aTotalPoints;
        totalPointsValue = aPointsValue;
    }

    public RoomGroup2 getRoom() {
        return room;
    }

    public int getTurnNumber() {
        return turnNumber;
    }

    public int getSeasonNumber() {
        return seasonNumber;
    }

    public String getName() {
        return name;
    }

    public Bike.BikeType getOwner() {
        return owner;
    }

    public RoomGhost[] getMembers() {
        return members;
    }

    /**
     * Returns the per-turn results list; getTotalPoints gives the single value.
     */
    public List<TurnResult> getScores() {
        return totalPoints;
    }
    public int getTotalPoints() {
        return totalPointsValue;
    }
}
