/*
 * Carries what a room race needs: the room, variant, track id, player id, bike type, ghosts, best
 * time, turn results and turn count. Every field is set only in the constructor and read back
 * through a getter, and there are no setters.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import com.dorrevo.bikerace.Bike;

import java.util.List;

public class RoomInfo {
    private com.dorrevo.bikerace.multiplayer.rooms.Room room;
    private int variant;
    private int trackId;
    private String playerId;
    private com.dorrevo.bikerace.Bike.BikeType bikeType;
    private RoomGhost[] ghosts;
    /**
     * Stored as given; this class assigns no sentinel for a missing best time.
     */
    private double bestTime;
    private List<TurnResult> results;
    private int turnCount;

    /**
     * The ghosts array and the results list are stored as given, and the getters hand back the
     * same references.
     */
    public RoomInfo(
        Room aRoom,
        int aVariant,
        int aTrackId,
        String aPlayerId,
        Bike.BikeType aBikeType,
        RoomGhost[] aGhosts,
        double aBestTime,
        List<TurnResult> aResults,
        int aTurnCount) {

        room = aRoom;
        variant = aVariant;
        trackId = aTrackId;
        playerId = aPlayerId;
        bikeType = aBikeType;
        ghosts = aGhosts;
        bestTime = aBestTime;
        results = aResults;
        turnCount = aTurnCount;
    }

    public Room getRoom() {
        return room;
    }

    public int getVariant() {
        return variant;
    }

    public int getTrackId() {
        return trackId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public Bike.BikeType getBikeType() {
        return bikeType;
    }

    public RoomGhost[] getGhosts() {
        return ghosts;
    }

    public List<TurnResult> getResults() {
        return results;
    }
    public int getTurnCount() {
        return turnCount;
    }
}
