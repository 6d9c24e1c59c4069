package com.dorrevo.bikerace.duel.ghost;

/**
 * Receives a duel's final result, its timeout deadline, or the timeout itself.
 */
public interface MatchListener
{
    public void onMatchFinished(MatchResult result);
    public void onTimeoutTime(double timeout);
    public void onTimedOut();
}
