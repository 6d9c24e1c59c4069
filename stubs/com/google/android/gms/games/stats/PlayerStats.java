// Stand-in for Google Play Games (com.google.android.gms.games.stats): a player's statistics. Unset
// values are UNSET_VALUE (negative).
package com.google.android.gms.games.stats;

public interface PlayerStats {
    float UNSET_VALUE = -1.0f;

    float getAverageSessionLength();

    float getChurnProbability();

    int getDaysSinceLastPlayed();

    float getHighSpenderProbability();

    int getNumberOfPurchases();

    int getNumberOfSessions();

    float getSessionPercentile();

    float getSpendPercentile();

    float getSpendProbability();

    float getTotalSpendNext28Days();
}
