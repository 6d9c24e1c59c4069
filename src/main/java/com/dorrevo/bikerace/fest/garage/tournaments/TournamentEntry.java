package com.dorrevo.bikerace.fest.garage.tournaments;

/**
 * A finished tournament whose rewards the player has not claimed yet (an entry of the unclaimed
 * summary): its id, the player's placement and the reward probability of every placement.
 */
public class TournamentEntry {
    private final String id;
    private final int placement;
    private final float[] rewards;

    /** The category and player count come from the summary too, but nothing reads them, so they are not kept. */
    public TournamentEntry(String id, int categoryId, int numberOfPlayers, int placement, float[] rewards) {
        this.id = id;
        this.placement = placement;
        this.rewards = rewards;
    }

    public String getId() {
        return id;
    }

    /** The player's 1-based placement; getRewards()[getPlacement() - 1] is its reward share. */
    public int getPlacement() {
        return placement;
    }

    /** Reward probability (0..1) per placement, best placement first. */
    public float[] getRewards() {
        return rewards;
    }
}
