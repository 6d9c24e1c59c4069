/*
 * Bundles the settings for one race: gravity and friction, match and ghost data, bike model and
 * bike types, level name and indices, multiplayer state and result, replay flag, lap and player
 * counts, game type, event listener, the level FloatTable and the Android context. All of them are
 * public mutable fields set by the constructor.
 */
package com.dorrevo.bikerace.multiplayer;

import android.content.Context;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.track.FloatTable;

public class RaceConfig {

	public float gravity;
	public Match match;
	public SampleRecording ghost;
	public Bike bikeModel;
	public Bike.BikeType bikeType;
	public float friction;
	public String levelName;
	public int worldIndex;
	public int levelIndex;
	public GameController.MultiplayerState multiplayerState;
	public GameController.MatchResult matchResult;
	public Bike.BikeType fallbackBikeType;
	public boolean isReplay;
	public int laps;
	public int playerCount;
	public GameController.GameType gameType;
	public GameEventListener eventListener;
	public FloatTable level;
	public Context context;

	/**
	 * Arguments are copied by position, and several neighbours share a type: gravity and friction
	 * are floats, bikeType and fallbackBikeType are both BikeType, and worldIndex, levelIndex,
	 * laps and playerCount are ints. A swapped pair still compiles, so check the order. Nothing is
	 * validated, and callers keep sharing the objects they pass.
	 */
	public RaceConfig(float gravity, Match match, SampleRecording ghost, Bike bikeModel, Bike.BikeType bikeType, float friction, String levelName,
			int worldIndex, int levelIndex, GameController.MultiplayerState multiplayerState, GameController.MatchResult matchResult, Bike.BikeType fallbackBikeType, boolean isReplay, int laps, int playerCount,
			GameController.GameType gameType, GameEventListener eventListener, FloatTable level, Context context) {
		super();
		this.gravity = gravity;
		this.match = match;
		this.ghost = ghost;
		this.bikeModel = bikeModel;
		this.bikeType = bikeType;
		this.friction = friction;
		this.levelName = levelName;
		this.worldIndex = worldIndex;
		this.levelIndex = levelIndex;
		this.multiplayerState = multiplayerState;
		this.matchResult = matchResult;
		this.fallbackBikeType = fallbackBikeType;
		this.isReplay = isReplay;
		this.laps = laps;
		this.playerCount = playerCount;
		this.gameType = gameType;
		this.eventListener = eventListener;
		this.level = level;
		this.context = context;
	}

}
