/*
 * Defines the callback a lobby screen uses to report a tapped match, with its multiplayer state,
 * result, bike choice, rank and score, and to request a refresh.
 */
package com.dorrevo.bikerace.multiplayer;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameController;

public interface GameEventListener
{
	void onGameClicked(Match game, GameController.MultiplayerState multiplayerState, GameController.MatchResult matchResult, Bike.BikeType bikeType, boolean bikeTypeLocked, int rank, int score);
	void onRefresh();
}
