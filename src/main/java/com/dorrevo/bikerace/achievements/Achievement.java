package com.dorrevo.bikerace.achievements;

import com.dorrevo.bikerace.Bike.BikeType;

/**
 * One achievement: a count of steps towards a target (1 for one-shot achievements). It is unlocked
 * once the count reaches the target. A pending achievement waits for an action the player started
 * (a share, a like) to come back.
 */
public class Achievement {
    private final String id;
    private final String text;
    private final String description;
    private final int target;
    private final BikeType bike;

    private int currentValue = 0;
    private boolean unlocked = false;
    private boolean pending = false;

    Achievement(String id, String text, String description, int target, BikeType bike) {
        this.id = id;
        this.text = text;
        this.description = description;
        this.target = Math.max(1, target);
        this.bike = bike;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getDescription() {
        return description;
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    int getTarget() {
        return target;
    }

    /** The bike whose list holds this achievement; null for one that unlocks no bike. */
    BikeType getBike() {
        return bike;
    }

    boolean isPending() {
        return pending;
    }

    void setPending(boolean pending) {
        this.pending = pending;
    }

    /** Adds steps, capped at the target. Returns true when this call unlocked it. */
    boolean addSteps(int steps) {
        if (unlocked || steps <= 0) {
            return false;
        }
        currentValue = Math.min(target, currentValue + steps);
        if (currentValue >= target) {
            unlocked = true;
            pending = false;
            return true;
        }
        return false;
    }

    /** Unlocking fills the count; locking again starts it from zero. */
    void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
        this.currentValue = unlocked ? target : 0;
        if (unlocked) {
            pending = false;
        }
    }

    void restore(int value, boolean unlocked, boolean pending) {
        this.currentValue = Math.max(0, Math.min(target, value));
        this.unlocked = unlocked;
        this.pending = pending && !unlocked;
    }
}
