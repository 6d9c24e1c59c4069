/*
 * Notified of a found match with fest, recording, best time and a callback.
 */
package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.multiplayer.SampleRecording;

public interface MatchListener {
    void onMatchFound(FestSummary fest, SampleRecording recording, float bestTime, StatusCallback callback);
}
