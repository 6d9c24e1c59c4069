/*
 * Defines the callback that receives the match the user picked.
 */
package com.dorrevo.bikerace.multiplayer;

public interface GameSelectListener
{
	void onGameSelected(Match match);
}
