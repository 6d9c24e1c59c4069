package com.dorrevo.bikerace.achievements;

/** Told when an achievement notification has finished showing. */
public interface AchievementListener {
    void onNotificationFinished(Object result);
}
