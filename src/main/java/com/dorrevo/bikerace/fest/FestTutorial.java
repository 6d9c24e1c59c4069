/*
 * Keeps tutorial progress in private preferences and moves it forward one step at a time. Each
 * start method, and complete, advances only from the step just before it, so calls made out of
 * order or repeated change nothing. skip and reset jump straight to a state. All changes go
 * through setState, which stores the value and then reports it to analytics.
 */
package com.dorrevo.bikerace.fest;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.engine.geometry.GeometryUtils;

/**
 * Tutorial progress: 0 not started, 1 welcome, 2 show chest, 3 open chest,
 * 4 incentive, 999 done.
 */
public class FestTutorial {
    private SharedPreferences prefs;
    private int state;

    public FestTutorial(Context context) {
        prefs = context.getSharedPreferences("ftut", Context.MODE_PRIVATE);
        // A missing value reads as 0, meaning not started.
        state = prefs.getInt("cs", 0);
    }

    public void startWelcomeStep() {
        if (state == 0) {
            setState(1);
        }
    }

    public void startChestStep() {
        if (state == 1) {
            setState(2);
        }
    }

    public void startOpenChestStep() {
        if (state == 2) {
            setState(3);
        }
    }

    public void startIncentiveStep() {
        if (state == 3) {
            setState(4);
        }
    }

    public void complete() {
        if (state == 4) {
            setState(999);
        }
    }

    public boolean isWelcomeStep() {
        return state == 1;
    }

    public boolean isOpenChestStep() {
        return state == 3;
    }

    public boolean isChestStep() {
        return state == 2;
    }

    public boolean isIncentiveStep() {
        return state == 4;
    }

    /**
     * True for every value except 999, including 0 before the welcome step.
     */
    public boolean isInProgress() {
        return state != 999;
    }

    public void skip() {
        setState(999);
    }

    /**
     * Reads the saved step again, for when another screen has moved it on.
     */
    public void refresh() {
        state = prefs.getInt("cs", 0);
    }

    public void reset() {
        setState(0);
    }

    private void setState(int state) {
        this.state = state;
        // The value is stored before the analytics call, so the new step is kept even if tracking
        // throws.
        prefs.edit().putInt("cs", this.state).apply();
        GeometryUtils.commitInBackground(prefs);
        AnalyticsTracker.TournamentTutorialStep step = null;
        switch (this.state) {
            case 1:
                step = AnalyticsTracker.TournamentTutorialStep.SHOW_WELCOME;
                break;
            case 2:
                step = AnalyticsTracker.TournamentTutorialStep.SHOW_CHEST;
                break;
            case 3:
                step = AnalyticsTracker.TournamentTutorialStep.OPEN_CHEST;
                break;
            case 4:
                step = AnalyticsTracker.TournamentTutorialStep.SHOW_INCENTIVE;
                break;
            case 999:
                step = AnalyticsTracker.TournamentTutorialStep.DONE;
                break;
            // State 0, which reset sets, has no analytics step and is not tracked.
            default:
                break;
        }
        if (step != null) {
            AnalyticsTracker.getInstance().trackTournamentTutorialStep(step);
        }
    }
}
