package com.dorrevo.bikerace.achievements;

import com.dorrevo.bikerace.Bike.BikeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The achievements that together unlock one bike: the bike is earned once all of them are unlocked.
 */
public class AchievementList {
    private final BikeType bike;
    private final List<Achievement> achievements;

    AchievementList(BikeType bike, List<Achievement> achievements) {
        this.bike = bike;
        this.achievements = Collections.unmodifiableList(new ArrayList<Achievement>(achievements));
    }

    public List<Achievement> getAchievements() {
        return achievements;
    }

    /** The achievement with this id in the list, or null. */
    public Achievement findAchievement(String id) {
        for (Achievement a : achievements) {
            if (a.getId().equals(id)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Marks the list's achievements that are still locked as waiting for the player's action
     * (true), or no longer waiting (false).
     */
    public void setPending(boolean pending) {
        for (Achievement a : achievements) {
            if (!a.isUnlocked()) {
                a.setPending(pending);
            }
        }
    }

    BikeType getBike() {
        return bike;
    }

    boolean isComplete() {
        for (Achievement a : achievements) {
            if (!a.isUnlocked()) {
                return false;
            }
        }
        return true;
    }
}
