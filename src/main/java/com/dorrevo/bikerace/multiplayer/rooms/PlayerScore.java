/*
 * Holds one player's score: fromJson reads a "player" object, parsed by RoomGroup.fromJson, and an
 * integer "points", and returns null instead of throwing when either is missing or fails to parse.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import org.json.JSONObject;

public class PlayerScore {
    private com.dorrevo.bikerace.multiplayer.rooms.RoomGroup player;
    private int points;

    private PlayerScore(RoomGroup player, int points) {
        this.player = player;
        this.points = points;
    }

    public String getPlayerName() {
        // Returns the group's id; PlayerScore has no separate name field.
        return this.player.getId();
    }

    public static com.dorrevo.bikerace.multiplayer.rooms.PlayerScore fromJson(JSONObject json) {
        com.dorrevo.bikerace.multiplayer.rooms.PlayerScore score = null;

        try {
            com.dorrevo.bikerace.multiplayer.rooms.RoomGroup player = com.dorrevo.bikerace.multiplayer.rooms.RoomGroup.fromJson(json.getJSONObject("player"));
            int points = json.getInt("points");
            score = new PlayerScore(player, points);
        } catch (Exception ignored) {

        }

        return score;
    }
}
