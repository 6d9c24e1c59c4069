/*
 * Callback that receives a match id string.
 */
package com.dorrevo.bikerace.duel;

public interface MatchIdListener
{
    public void onMatchId(String matchId);
}
