package com.dorrevo.bikerace.fest;

/**
 * One player's place on one track of a tournament (an entry of "track_rankings"): position,
 * points, best time and whether the player started and finished a run there.
 */
public class LapEntry {
    private final String playerId;
    private final int position;
    private final int points;
    private final float bestTime;
    private final boolean started;
    private final boolean finished;

    public LapEntry(String playerId, int position, int points, float bestTime, boolean started, boolean finished) {
        this.playerId = playerId;
        this.position = position;
        this.points = points;
        this.bestTime = bestTime;
        this.started = started;
        this.finished = finished;
    }

    public String getPlayerId() {
        return playerId;
    }

    /** 1-based place on the track. */
    public int getPosition() {
        return position;
    }

    public int getPoints() {
        return points;
    }

    /** Best elapsed time on the track, in seconds. */
    public float getBestTime() {
        return bestTime;
    }

    /** True when the player has started at least one run on the track. */
    public boolean hasStarted() {
        return started;
    }

    /** True when the player has finished a run, so the place is a real ranking. */
    public boolean isFinished() {
        return finished;
    }
}
