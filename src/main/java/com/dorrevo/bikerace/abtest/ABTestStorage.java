/*
 * Persists A/B test assignments as JSON strings in a private SharedPreferences file, one entry per
 * test, keyed by the test key with a fixed prefix. loadAssignments reads only the requested keys.
 * It skips entries that are absent or that TestAssignment.fromJson cannot parse, so the result may
 * be shorter than the key list. saveAssignments writes every given assignment in one editor batch
 * under the same key scheme. Both methods are synchronized on the storage object, so a load and a
 * save never interleave.
 */
package com.dorrevo.bikerace.abtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.engine.geometry.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

public class ABTestStorage {
    /**
     * Same file name ABTestManager uses for its LAST_TIME_UPDATED entry; the prefix keeps
     * assignment keys apart from it.
     */
    private final String prefsName = "com.dorrevo.ABTestManager";
    private final String keyPrefix = "AB_TEST_";

    private Context context = null;

    public ABTestStorage(Context context) {
        this.context = context;
    }

    /***
     * Reads the list of assigned A/B tests.
     * @return List of A/B test assignment.
     */
    public synchronized List<TestAssignment> loadAssignments(List<String> keys) {
        List<TestAssignment> assignments = new ArrayList<TestAssignment>();
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // Results follow the order of keys, not the order in the preferences file.
        for (String key : keys) {
            String prefsKey = keyFor(key);
            if (settings.contains(prefsKey)) {
                String jsonString = settings.getString(prefsKey, null);
                TestAssignment assignment = TestAssignment.fromJson(jsonString);
                if (assignment != null) {
                    assignments.add(assignment);
                }
            }
        }
        return assignments;
    }

    /***
     * Saves the list of assigned A/B tests.
     * @param assignmentList Assignments to save.
     */
    public synchronized void saveAssignments(List<TestAssignment> assignmentList) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        for (TestAssignment assignment : assignmentList) {
            String jsonString = assignment.toJson();
            editor.putString(keyFor(assignment.getTestKey()), jsonString);
        }

        editor.apply();
        GeometryUtils.commitInBackground(settings);
    }

    private String keyFor(String testKey) {
        return keyPrefix + testKey;
    }
}
