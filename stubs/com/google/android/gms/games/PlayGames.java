// Stand-in for Google Play Games (com.google.android.gms.games.PlayGames), not served by any registry.
// No real sign-in: signIn() answers with a local player at once, achievements are kept in a local list,
// player stats are all unset.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Sign-in state, unlocked achievements and step counts live only in static memory and are lost
 * when the process ends, unlike Play Games, which keeps them on its servers.
 */
public final class PlayGames {
    private static final Object lock = new Object();
    private static boolean authenticated = false;
    private static final Set<String> unlocked = new HashSet<String>();
    private static final Map<String, Integer> steps = new HashMap<String, Integer>();

    private static final Player LOCAL_PLAYER = new Player() {
        @Override
        public String getPlayerId() {
            return "local-player";
        }
    };

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient() {
            @Override
            public Task<AuthenticationResult> signIn() {
                // Succeeds at once with no account chooser or network, unlike Play Games, whose
                // sign-in can fail or need the user.
                synchronized (lock) {
                    authenticated = true;
                }
                return Tasks.forResult(new AuthenticationResult(true));
            }
        };
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient() {
            @Override
            public void unlock(String id) {
                synchronized (lock) {
                    unlocked.add(id);
                }
            }

            @Override
            public void setSteps(String id, int numSteps) {
                synchronized (lock) {
                    Integer old = steps.get(id);
                    steps.put(id, Math.max(old == null ? 0 : old, numSteps));
                }
            }

            @Override
            public Task<Intent> getAchievementsIntent() {
                return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
            }
        };
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient() {
            @Override
            public Task<Player> getCurrentPlayer() {
                // Fails until signIn has run in this process, and the player id is always the
                // fixed "local-player".
                synchronized (lock) {
                    if (!authenticated) {
                        return Tasks.forException(new IllegalStateException("not signed in"));
                    }
                }
                return Tasks.forResult(LOCAL_PLAYER);
            }
        };
    }

    public static PlayerStatsClient getPlayerStatsClient(Activity activity) {
        return new PlayerStatsClient() {
            @Override
            public Task<AnnotatedData<PlayerStats>> loadPlayerStats(boolean forceReload) {
                return Tasks.forResult(new AnnotatedData<PlayerStats>(UNSET_STATS));
            }
        };
    }

    private static final PlayerStats UNSET_STATS = new PlayerStats() {
        @Override public float getAverageSessionLength() { return UNSET_VALUE; }
        @Override public float getChurnProbability() { return UNSET_VALUE; }
        @Override public int getDaysSinceLastPlayed() { return -1; }
        @Override public float getHighSpenderProbability() { return UNSET_VALUE; }
        @Override public int getNumberOfPurchases() { return -1; }
        @Override public int getNumberOfSessions() { return -1; }
        @Override public float getSessionPercentile() { return UNSET_VALUE; }
        @Override public float getSpendPercentile() { return UNSET_VALUE; }
        @Override public float getSpendProbability() { return UNSET_VALUE; }
        @Override public float getTotalSpendNext28Days() { return UNSET_VALUE; }
    };
}
