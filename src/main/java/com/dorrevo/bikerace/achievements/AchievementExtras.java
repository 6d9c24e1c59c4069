package com.dorrevo.bikerace.achievements;

/**
 * Goes with an achievement handed out to be shown: when its notification finishes, the tracker
 * shows the next achievement waiting in its queue.
 */
public class AchievementExtras implements AchievementListener {
    private final AchievementTracker tracker;

    AchievementExtras(AchievementTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onNotificationFinished(Object result) {
        tracker.onNotificationFinished(this);
    }
}
