package com.dorrevo.bikerace.fest;

/**
 * One player's standing in a tournament (an entry of the tournament's "standings"): position,
 * points, summed time, reward probability, reward eligibility and the fame points earned.
 */
public class Item {
    private final String playerId;
    private final int position;
    private final int points;
    private final float rewardProbability;
    private final float timeSum;
    private final boolean rewardEligible;
    private final int famePoints;

    public Item(String playerId, int position, int points, float rewardProbability, float timeSum,
                boolean rewardEligible, int famePoints) {
        this.playerId = playerId;
        this.position = position;
        this.points = points;
        this.rewardProbability = rewardProbability;
        this.timeSum = timeSum;
        this.rewardEligible = rewardEligible;
        this.famePoints = famePoints;
    }

    public String getPlayerId() {
        return playerId;
    }

    /** 1-based place in the tournament. */
    public int getPosition() {
        return position;
    }

    public int getPoints() {
        return points;
    }

    /** Share of the reward boxes won, 0..1 (0.4 means 4 boxes of 10). */
    public float getRewardProbability() {
        return rewardProbability;
    }

    /** Sum of the player's best times over the tournament's tracks, in seconds. */
    public float getTimeSum() {
        return timeSum;
    }

    /** True once the player has raced enough to be ranked and rewarded. */
    public boolean isRewardEligible() {
        return rewardEligible;
    }

    public int getFamePoints() {
        return famePoints;
    }

    /** Tab a finished tournament opens on: 1 (results, prize boxes to open) if eligible, else 0 (info). */
    public int getTabIndex() {
        return rewardEligible ? 1 : 0;
    }
}
