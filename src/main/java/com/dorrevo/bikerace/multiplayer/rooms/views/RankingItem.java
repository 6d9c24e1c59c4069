package com.dorrevo.bikerace.multiplayer.rooms.views;

/**
 * One row of a room's turn or season ranking. time is the best lap in seconds, or -1 for season
 * rows; highlighted marks the player's own row; trophy marks the season champion and medal the
 * turn champion; delta is the change of season position since the last turn.
 */
public class RankingItem {
	public final String name;
	public final String id;
	public final int rank;
	public final int points;
	public final float time;
	public final boolean highlighted;
	public final boolean trophy;
	public final boolean medal;
	public final int delta;

	public RankingItem(String name, String id, int rank, int points, float time, boolean highlighted,
			boolean trophy, boolean medal, int delta) {
		this.name = name;
		this.id = id;
		this.rank = rank;
		this.points = points;
		this.time = time;
		this.highlighted = highlighted;
		this.trophy = trophy;
		this.medal = medal;
		this.delta = delta;
	}
}
