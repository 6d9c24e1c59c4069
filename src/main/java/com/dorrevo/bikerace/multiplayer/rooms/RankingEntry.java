/*
 * Holds one player's row in a season ranking, built from JSON by parseEntry and ordered by points.
 * The season parser fills in delta after construction, using the player id from getPlayerId.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingEntry implements Comparable {
	private RoomGroup player;
	private int points;
	private int delta;

	@Override
	public int compareTo(Object entry) {
		// Natural order is ascending points. A plain sort therefore puts the lowest scorer first,
		// and entries with no points (-1) come before any real score.
		return comparePoints((RankingEntry)entry);
	}

	private RankingEntry(RoomGroup player, int points) {
		this.player = player;
		this.points = points;
		this.delta = 0;
	}

	public RoomGroup getPlayer() {
		return player;
	}

	public String getPlayerId() {
		return player != null ? player.getId() : null;
	}

	public int getPoints() {
		return points;
	}

	public void setDelta(int delta) {
		this.delta = delta;
	}

	public int getDelta() {
		return delta;
	}

	public int comparePoints(RankingEntry other) {
		// Compares explicitly rather than subtracting, so it always returns -1, 0 or 1.
		return points < other.points ? -1 : points > other.points ? 1 : 0;
	}

	public boolean hasPoints() {
		// -1 is the marker parseEntry stores when "points" is JSON null, so such entries report no
		// points.
		return points >= 0;
	}

	public static RankingEntry parseEntry(JSONObject json) {
		try {
			RoomGroup player = RoomGroup.fromJson(json.optJSONObject("player"));
			Object points = json.get("points");
			return new RankingEntry(player, !JSONObject.NULL.equals(points) ? (Integer)points : -1);
		} catch (JSONException e) {}
		return null;
	}
}
