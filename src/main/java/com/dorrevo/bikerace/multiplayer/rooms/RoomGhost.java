/*
 * A LapResult that also carries the id and name of the player who recorded it, so fetched and
 * saved ghosts can be matched to players.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import java.util.List;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.fest.LapResult;
import com.dorrevo.bikerace.multiplayer.PlayerEntry;

public class RoomGhost extends LapResult {
	private String playerId;
	private String playerName;

	public RoomGhost(Float score, Bike.BikeType bikeType, List<PlayerEntry> recordedData,
			String playerId, String playerName) {
		super(score, bikeType, recordedData);
		this.playerId = playerId;
		this.playerName = playerName;
	}

	/**
	 * Leaves player id and name null, and the ghost cache's save task calls equals on getPlayerId,
	 * so setPlayerId must run before such a ghost is saved.
	 */
	public RoomGhost(long score) {
		super(score);
	}

	public String getPlayerId() {
		return playerId;
	}
	
	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}
	
	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}
}
