package com.dorrevo.bikerace.achievements;

/**
 * Goes with an achievement handed out to be shown: when its notification finishes, the tracker
 * shows the next achievement waiting in its queue.
 */
public class AchievementExtras implements AchievementListener {
    private final AchievementTracker tracker;
    private final Achievement achievement;

    AchievementExtras(AchievementTracker tracker, Achievement achievement) {
        this.tracker = tracker;
        this.achievement = achievement;
    }

    @Override
    public void onNotificationFinished(Object result) {
        tracker.onNotificationFinished(this);
    }
}
