/*
 * Holds one player's loaded initial ghost: finish time, bike, world, level and recorded frames.
 * GhostRepository.loadGhost fills it once through the package-private constructor, and afterwards
 * it is only read. The player id is kept but has no getter, and a value of -1 for time, world or
 * level means that attribute was absent.
 */
package com.dorrevo.bikerace.multiplayer;

import com.dorrevo.bikerace.Bike.BikeType;

import java.util.List;

public class InitialGhostData {
	private String playerId;
	private float time;
	private BikeType bikeType;
	private int world;
	private int level;
	private List<PlayerEntry> frames;

	InitialGhostData(String playerId, float time, BikeType bikeType, int world, int level, List<PlayerEntry> frames) {
		this.playerId = playerId;
		this.time = time;
		this.bikeType = bikeType;
		this.world = world;
		this.level = level;
		this.frames = frames;
	}

	public float getTime() {
		return time;
	}

	public BikeType getBikeType() {
		return bikeType;
	}

	public int getWorld() {
		return world;
	}

	public int getLevel() {
		return level;
	}

	public List<PlayerEntry> getFrames() {
		return frames;
	}
}
