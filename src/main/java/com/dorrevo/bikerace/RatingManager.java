/*
 * Decides when to ask the player for a rating and remembers their answers in private shared
 * preferences. The two shouldPrompt methods first require the remote switch, the build flag and no
 * recorded rating, then delegate to a PromptRule chosen by how many times the player has declined.
 * onRatedYes and onRatedNo update the stored answers, which changes the outcome of the next check.
 * init must run before getInstance, which otherwise throws IllegalStateException.
 */
package com.dorrevo.bikerace;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.engine.geometry.GeometryUtils;

public class RatingManager {
    private static RatingManager instance;

    private interface PromptRule {
        boolean shouldPromptAfterMatch(int progressIdx, GameController.MatchResult result);
        boolean shouldPromptAfterEvent(int progressIdx, int currentWorld, int eventType, int totalTries);
    }

    /**
     * Rule used after exactly one decline; the rule classes are inner, non-static classes so they
     * can read the enclosing manager's remoteConfig and stats.
     */
    private class FifthWinRule implements PromptRule {
        @Override
        public boolean shouldPromptAfterMatch(int progressIdx, GameController.MatchResult result) {
            // Prompts after a win once progressIdx reaches 5; a loss or a lower index never
            // prompts.
            return progressIdx >= 5 && result == GameController.MatchResult.WIN;
        }

        @Override
        public boolean shouldPromptAfterEvent(int progressIdx, int currentWorld, int eventType, int totalTries) {
            // && binds tighter than ||: progressIdx 3 needs world 4 or more, any index above 3
            // passes, and event type 3 is required in every case; e.g. index 3 in world 2 gives
            // false.
            return (progressIdx == 3 && currentWorld >= 4 || progressIdx > 3)
                    && eventType == 3;
        }
    }

    private class EventOnlyPromptRule implements PromptRule {
        @Override
        public boolean shouldPromptAfterMatch(int progressIdx, GameController.MatchResult result) {
            return false;
        }

        @Override
        public boolean shouldPromptAfterEvent(int progressIdx, int currentWorld, int eventType, int totalTries) {
            // Strictly greater: with a threshold of 10, the prompt first fires on the 11th try.
            return totalTries > remoteConfig.getRatingPromptThreshold() && eventType == 3;
        }
    }

    private class RepeatPromptRule implements PromptRule {
        @Override
        public boolean shouldPromptAfterMatch(int progressIdx, GameController.MatchResult result) {
            // Needs at least two launches, a win, and a version code different from the one
            // recorded at the last decline.
            return stats.getLaunchCount() >= 2
                    && result == GameController.MatchResult.WIN
                    && isNewVersion();
        }

        @Override
        public boolean shouldPromptAfterEvent(int progressIdx, int currentWorld, int eventType, int totalTries) {
            return stats.getLaunchCount() >= 2
                    && eventType == 3
                    && isNewVersion();
        }

        private boolean isNewVersion() {
            // onRatedNo always writes the current version code, so after a decline this rule stays
            // quiet until the version changes; the default -1 appears only if nothing was written.
            int lastVersion = readLastNoVersion();
            return stats.getVersionCode() != lastVersion;
        }
    }

    private final String prefsName = "com.dorrevo.bikerace.ratingManager";
    private final String clickedYesKey = "CLICKED_YES";
    private final String clickedNoCountKey = "CLICKED_NO_COUNT";
    private final String lastNoVersionKey = "LAST_NO_VERSION";

    private Context appContext;
    private AnalyticsTracker analytics;
    private AppRemoteConfig remoteConfig;
    private SharedPreferences prefs;
    private ReviewStats stats;

    public static RatingManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call init() first!");
        }

        return instance;
    }

    /**
     * Double-checked: the outer test skips locking once the instance exists, and later calls with
     * another context leave the first instance in place.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized(RatingManager.class) {
                if (instance == null) {
                    instance = new RatingManager(context);
                }
            }
        }
    }

    private RatingManager(Context context) {
        appContext = context;
        analytics = AnalyticsTracker.getInstance();
        remoteConfig = AppRemoteConfig.getInstance();
        prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        stats = ReviewStats.getInstance();
    }

    private boolean hasRated() {
        // Either the local yes flag or the analytics tracker's own record counts as rated, so a
        // rating seen only by analytics still suppresses prompts.
        return prefs.getBoolean(clickedYesKey, false)
                || analytics.hasUserRated();
    }

    public boolean hasRespondedToRating() {
        // A decline alone counts as a response, even though declines do not stop later prompts.
        return readNoCount() > 0 || hasRated();
    }

    public void onRatedYes() {
        analytics.trackRatingYes();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(clickedYesKey, true);
        editor.apply();
        GeometryUtils.commitInBackground(prefs);
    }

    public void onRatedNo() {
        analytics.trackRatingNo();
        int noCount = readNoCount();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(clickedNoCountKey, noCount + 1);
        // The version stored at each decline is what RepeatPromptRule compares against.
        editor.putInt(lastNoVersionKey, stats.getVersionCode());
        editor.apply();
        GeometryUtils.commitInBackground(prefs);
    }

    public boolean shouldPromptAfterMatch(int progressIdx, GameController.MatchResult result) {
        if (remoteConfig.isRatingPromptEnabled() == false) {
            return false;
        }
        // A fresh rule is built on every call, so it always reflects the current decline count.
        PromptRule rule = selectPromptRule();
        if (!hasRated() && BuildFlags.isRatingPromptAllowed()) {
            return rule.shouldPromptAfterMatch(progressIdx, result);
        }

        return false;
    }

    public boolean shouldPromptAfterEvent(int progressIdx, int currentWorld, int eventType, int totalTries) {
        if (remoteConfig.isRatingPromptEnabled() == false) {
            return false;
        }
        PromptRule rule = selectPromptRule();
        if (!hasRated() && BuildFlags.isRatingPromptAllowed()) {
            return rule.shouldPromptAfterEvent(progressIdx, currentWorld, eventType, totalTries);
        }

        return false;
    }

    private PromptRule selectPromptRule() {
        // 0 declines selects the event-only rule with a try threshold, 1 selects FifthWinRule, and
        // 2 or more selects RepeatPromptRule.
        int noCount = readNoCount();

        if (noCount == 0) {
            return new EventOnlyPromptRule();
        } else if (noCount == 1) {
            return new FifthWinRule();
        } else {
            return new RepeatPromptRule();
        }
    }

    private int readNoCount() {
        return prefs.getInt(clickedNoCountKey, 0);
    }

    public int getNoCount() {
        return readNoCount();
    }

    private int readLastNoVersion() {
        // -1 when no decline has been recorded.
        return prefs.getInt(lastNoVersionKey, -1);
    }
}
