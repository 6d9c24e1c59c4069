package com.dorrevo.bikerace.user;

/** A best score of one bike on one level. */
public class ScoreEntry {
    public final int levelId;
    public final int bikeIndex;
    public final int score;

    public ScoreEntry(int levelId, int bikeIndex, int score) {
        this.levelId = levelId;
        this.bikeIndex = bikeIndex;
        this.score = score;
    }
}
