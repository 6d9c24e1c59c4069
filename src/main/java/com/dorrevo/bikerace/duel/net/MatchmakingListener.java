/*
 * Receives a search's display time, an error with its code, or a found match.
 */
package com.dorrevo.bikerace.duel.net;

import com.dorrevo.bikerace.duel.model.DuelMatch;

public interface MatchmakingListener {

	void onDisplayTime(float delay);
    void onError(String errorMsg, int code);
    void onMatchFound(DuelMatch match);
}
