/*
 * Holds the AB tests the app has joined and those it skipped, each keyed by test name. Both sets
 * are persisted together as one Gson JSON string in shared preferences. ABTestManager loads the
 * state once at construction. It records skipped tests when it rejects a configuration and joined
 * tests when one is accepted, saving after each change.
 */
package com.eldatec.libs.abtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ABTestState {
    public static final String PREFS_NAME = "ABTestState";
    private static final String CONTENT_PREF = "content";

    /**
     * Keyed by name, so a later test with the same name replaces the earlier entry.
     */
    private Map<String, ABTest> joinedTests;
    private Map<String, ABTest> skippedTests;

    public ABTestState() {
        this.joinedTests = new HashMap<>();
        this.skippedTests = new HashMap<>();
    }

    public Collection<ABTest> getJoinedTests() {
        return joinedTests.values();
    }

    public Collection<ABTest> getSkippedTests() {
        return skippedTests.values();
    }

    /**
     * A joined test takes precedence when a name is present in both sets.
     */
    public ABTest getTest(String name) {
        ABTest test = joinedTests.get(name);
        if (test == null) test = skippedTests.get(name);
        return test;
    }

    void handleIntermediateConfig(ABTestConfig config) {
        List<ABTest> newTests = new ArrayList<>(config.getTests());

        Logger.log(this, "Checking: %s", newTests);
        // This relies on ABTest equality: offered tests equal to an already joined one are not
        // marked as skipped.
        newTests.removeAll(getJoinedTests());
        Logger.log(this, "Skipping: %s", newTests);

        for (ABTest test : newTests) {
            // For example, 3 becomes -3, and -3 stays -3, so repeated rejections never flip the
            // sign back. The ABTest objects from the config itself are modified.
            test.setVersion(-Math.abs(test.getVersion()));
            skippedTests.put(test.getName(), test);
        }
    }

    void handleFinalConfig(ABTestConfig config) {
        List<ABTest> newTests = config.getTests();

        Logger.log(this, "Joining: %s", newTests);
        for (ABTest test : newTests) {
            joinedTests.put(test.getName(), test);
            skippedTests.remove(test.getName());
        }
    }

    static ABTestState load(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences.contains(CONTENT_PREF)) {
            // Gson rebuilds both maps from the stored JSON; with nothing stored, the state starts
            // empty.
            return ABTestManager.GSON.fromJson(sharedPreferences.getString(CONTENT_PREF, null), ABTestState.class);
        } else {
            return new ABTestState();
        }
    }

    static void save(Context context, ABTestState state) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(CONTENT_PREF, ABTestManager.GSON.toJson(state)).apply();
    }
}
