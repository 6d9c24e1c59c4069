/*
 * Defines the callback that receives a finished match together with the analytics match type it
 * was played under.
 */
package com.dorrevo.bikerace.multiplayer;

import com.dorrevo.bikerace.AnalyticsTracker;

public interface GameResultListener
{
	void onGameResult(Match match, AnalyticsTracker.MatchType matchType);
}
