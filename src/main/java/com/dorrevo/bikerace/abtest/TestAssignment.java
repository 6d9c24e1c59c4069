/*
 * Holds one test's group, config version and test key, and converts them to and from a JSON object
 * with the fields group, test_key and version. A negative group means no group has been chosen,
 * and -1 is the default for both group and version. fromJson logs and returns null when the input
 * is malformed or lacks any of the three fields.
 */
package com.dorrevo.bikerace.abtest;

import com.dorrevo.bikerace.AnalyticsTracker;

import org.json.JSONObject;

public class TestAssignment {
    private int group = -1;
    private int version = -1;
    private String testKey = null;

    public TestAssignment(int group, int version, String testKey) {
        this.group = group;
        this.version = version;
        this.testKey = testKey;
    }

    public int getGroup() {
        return group;
    }

    public int getVersion() {
        return version;
    }

    public String getTestKey() {
        return testKey;
    }

    /**
     * Group 0 counts as assigned; ABTestManager replaces a -1 assignment with a random pick.
     */
    public boolean isAssigned() {
        return group >= 0;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("group", group);
            jsonObject.put("test_key", testKey);
            jsonObject.put("version", version);

        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(e);
        }
        // If a put threw, the string holds only the fields added before it.
        return jsonObject.toString();
    }

    static public TestAssignment fromJson(String jsonString) {
        TestAssignment assignment = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int group = jsonObject.getInt("group");
            int version = jsonObject.getInt("version");
            String testKey = jsonObject.getString("test_key");
            assignment = new TestAssignment(group, version, testKey);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(e);
            assignment = null;
        }

        return assignment;
    }
}
