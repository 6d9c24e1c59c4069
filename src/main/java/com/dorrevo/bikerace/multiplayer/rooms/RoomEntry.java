/*
 * Holds one player's membership in a room: an entry id, the player as a RoomGroup, the room and a
 * MembershipType. fromJson builds it from a server JSON object and the getters expose the id,
 * player and role.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import org.json.JSONObject;

/**
 * A player's membership in a room.
 */
public class RoomEntry {
	private String roomId;
	private RoomGroup player;
	private Room room;
	private MembershipType membership;
	private ApiClient client;

    RoomEntry(ApiClient client, String id, RoomGroup player, Room room, MembershipType type, int score) {
		this.roomId = id;
		this.player = player;
		this.room = room;
		this.membership = type;
		this.client = client;
	}
	
	public String getRoomId() {
		return this.roomId;
	}
	
	public RoomGroup getPlayer() {
		return this.player;
	}
	
	public MembershipType getMembership() {
		return this.membership;
	}
	
	public enum MembershipType {
		OWNER
		, ADMIN
		, REGULAR
		, NOT_RETRIEVED
	}

    /**
     * Returns null instead of throwing when a key is missing or has the wrong type, or when
     * membership_type has no matching enum constant, so callers must check for null.
     */
    public static RoomEntry fromJson(JSONObject json, Room room, ApiClient client) {
        try {
            String entryId = json.getString("id");
            String playerId = json.getString("player_id");
            String playerName = json.getString("player_name");
            int score = json.getInt("score");
            int membershipOrdinal = json.getInt("membership_type");
            // The integer is used as an enum ordinal: 0 gives OWNER, 1 ADMIN, 2 REGULAR and 3
            // NOT_RETRIEVED, so reordering the enum changes how server values are read.
            MembershipType role = MembershipType.values()[membershipOrdinal];
            RoomGroup player = new RoomGroup(playerId, playerName);
            return new RoomEntry(client, entryId, player, room, role, score);
        } catch (Exception e) {}
        return null;
    }

}
