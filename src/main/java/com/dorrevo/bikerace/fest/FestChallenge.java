/*
 * Describes one challenge: either a regular one identified by index and level, or a user-created
 * one with a title. Package code fills in the name and parts later.
 */
package com.dorrevo.bikerace.fest;

public class FestChallenge {
    private String name;
    private FestChallenge.ChallengeType type;
    private LapEntry[] parts = null;
    private int index = -1;
    private int level = -1;
    private String userTitle = null;

    FestChallenge(int index, int level) {
        this.type = FestChallenge.ChallengeType.REGULAR;
        this.index = index;
        this.level = level;
    }

    FestChallenge(String title) {
        this.type = FestChallenge.ChallengeType.USER_CREATED;
        this.userTitle = title;
    }

    public String getName() {
        return name;
    }

    /**
     * Only regular challenges carry a level and an index. Calling this or getIndex on a
     * user-created challenge throws IllegalStateException.
     */
    public int getLevel() {
        if (type != FestChallenge.ChallengeType.REGULAR) {
            throw new IllegalStateException();
        }
        return level;
    }

    /**
     * Returns an empty array until setParts supplies a non-null array, so callers never receive
     * null.
     */
    public LapEntry[] getParts() {
        return parts != null ? parts : new LapEntry[0];
    }

    public int getIndex() {
        if (type != FestChallenge.ChallengeType.REGULAR) {
            throw new IllegalStateException();
        }
        return index;
    }

    void setParts(LapEntry[] parts) {
        this.parts = parts;
    }

    void setName(String name) {
        this.name = name;
    }

    public enum ChallengeType {
        REGULAR, USER_CREATED
    }
}
