package com.dorrevo.bikerace.fest.garage.tournaments;

/**
 * A finished tournament whose rewards the player has not claimed yet (an entry of the unclaimed
 * summary): its id, category, player count, the player's placement and the reward probability of
 * every placement.
 */
public class TournamentEntry {
    private final String id;
    private final int categoryId;
    private final int numberOfPlayers;
    private final int placement;
    private final float[] rewards;

    public TournamentEntry(String id, int categoryId, int numberOfPlayers, int placement, float[] rewards) {
        this.id = id;
        this.categoryId = categoryId;
        this.numberOfPlayers = numberOfPlayers;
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
