package com.dorrevo.bikerace.achievements;

/** Told when achievements have earned a bike: every achievement of the bike's list is unlocked. */
public interface BikeEarnedListener {
    void onAchievementUnlocked(AchievementList achievements);
}
