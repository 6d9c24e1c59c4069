package com.dorrevo.bikerace.achievements;

/**
 * Told when an unlocked achievement is to be shown. The listener shows it and hands the extras on
 * as the notification's AchievementListener, so the next queued achievement follows once it ends.
 */
public interface AchievementShowListener {
    void onAchievementShown(Achievement achievement, AchievementExtras extras);
}
