package com.dorrevo.bikerace.fest;

/**
 * A tournament member's qualifying progress on one track: how many attempts the track allows and
 * how many have been used (published).
 */
public class GroupEntry {
    private final String trackName;
    private final int maxAttempts;
    private final int usedAttempts;

    public GroupEntry(String trackName, int maxAttempts, int usedAttempts) {
        this.trackName = trackName;
        this.maxAttempts = maxAttempts;
        this.usedAttempts = usedAttempts;
    }

    /** The track id, as FestChallenge.getName() gives it. */
    public String getTrackName() {
        return trackName;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public int getUsedAttempts() {
        return usedAttempts;
    }
}
