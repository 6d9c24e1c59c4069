/*
 * Holds one player's row in a turn ranking: player, best time and points. parseResult builds it
 * from JSON, and rows are ordered by best time.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import org.json.JSONObject;

public class TurnResult implements Comparable {
	private RoomGroup player;
	private float bestTime;
	private int points;

	@Override
	public int compareTo(Object result) {
		// Ascending best time puts the fastest first. The -1 marker for no time sorts ahead of
		// every real time, such as 12.5.
		return compareBestTime((TurnResult)result);
	}

	private TurnResult(RoomGroup player, float bestTime, int points) {
		this.player = player;
		this.bestTime = bestTime;
		this.points = points;
	}

	public RoomGroup getPlayer() {
		return player;
	}

	public float getBestTime() {
		return bestTime;
	}

	public int getPoints() {
		return points;
	}

	public int compareBestTime(TurnResult other) {
		return bestTime < other.bestTime ? -1 : bestTime > other.bestTime ? 1 : 0;
	}

	public static TurnResult parseResult(JSONObject json) {
		try {
			RoomGroup player = RoomGroup.fromJson(json.getJSONObject("player"));
			Object bestTime = json.get("best_time");
			// "player" and "points" are required; if either is missing, the row parses to null and
			// parseTurn drops it.
			int points = json.getInt("points");
			// Going through Number handles both integer and decimal JSON values; JSON null becomes
			// the -1 marker.
			return new TurnResult(player, !JSONObject.NULL.equals(bestTime) ? (float)((Number)bestTime).doubleValue() : -1f, points);
		} catch (Exception e) {}
		return null;
	}

	public boolean hasBestTime() {
		// Strictly positive, so both the -1 marker and a time of 0 count as no best time.
		return bestTime > 0;
	}
}
