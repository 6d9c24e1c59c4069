package com.dorrevo.bikerace.abtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.engine.geometry.GeometryUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton created through Builder.build(). Only test keys registered with addDefault are ever
 * fetched, stored or returned.
 */
public class ABTestManager {
    private static ABTestManager instance = null;

    private final String prefsName = "com.dorrevo.ABTestManager";
    private final String lastUpdatedKey = "LAST_TIME_UPDATED";

    private Context context = null;
    private RemoteConfigFetcher fetcher = null;
    private ABTestStorage storage = null;
    private AssignmentOverride override = null;

    private long refreshIntervalMinutes;
    private Date lastUpdated;

    private List<UpdateListener> listeners;

    private Map<String, Integer> defaults;
    private Map<String, TestAssignment> assignments = null;

    private AnalyticsTracker logger;
    private String remoteConfigUrl;

    /**
     * Initialize instance (singleton).
     *
     * @param context The application context, will be retained during the whole execution.
     * @param assignmentsDefaults Map containing assignments that will be used if appropriate value
     *                            could not be downloaded or retrieved from storage.
     * @param refreshIntervalMinutes How long to reuse the values (in minutes) without trying to
     *                               refresh them.
     * @param remoteConfigurationUrl Url used to download the latest assignments.
     * @param logger Tracker that records each new group assignment.
     */
    private ABTestManager(Context context,
                          List<UpdateListener> listeners,
                          RemoteConfigFetcher fetcher,
                          ABTestStorage storage,
                          AssignmentOverride override,
                          Map<String, Integer> assignmentsDefaults,
                          long refreshIntervalMinutes,
                          String remoteConfigurationUrl,
                          AnalyticsTracker logger) {
        if(context == null) {
            throw new IllegalArgumentException("Application cannot be null!");
        }

        // Keeps the application context so that no Activity is held for the whole run.
        this.context = context.getApplicationContext();
        this.fetcher = fetcher;
        this.storage = storage;
        this.listeners = listeners;
        this.override = override;
        this.defaults = assignmentsDefaults;
        this.refreshIntervalMinutes = refreshIntervalMinutes;
        this.logger = logger;
        this.remoteConfigUrl = remoteConfigurationUrl;

        // With nothing stored this is the epoch, so the first refresh always fetches.
        this.lastUpdated = loadLastUpdated();
        this.assignments = new HashMap<String, TestAssignment>();
    }

    /**
     * Builder method to create a new object.
     *
     * @param context The application context, will be retained during the whole execution.
     * @param remoteConfigUrl Url used to download the latest assignments.
     * @return Builder object.
     */
    public static Builder builder(Context context, String remoteConfigUrl) {
        return new Builder(context, remoteConfigUrl);
    }

    /**
     * Gets reference to a prior initialized object.
     * @return Reference to the only class instance.
     */
    public static ABTestManager getInstance() {
        // Unlike VipManager, this check is not synchronized.
        if(instance == null) {
            throw new IllegalStateException("Call finishInit() first!");
        }
        return instance;
    }

    /**
     * Gets the assigned group for an specific test.
     * @param testKey Test identification.
     * @return The assigned group.
     */
    public int getGroup(String testKey) {
        // Unregistered keys return 0, which cannot be told apart from a default of group 0.
        int group = 0;

        synchronized(assignments) {
            if(assignments.containsKey(testKey)) {
                TestAssignment assignment = assignments.get(testKey);
                group = assignment.getGroup();
            }
            else if(defaults.containsKey(testKey)) {
                group = defaults.get(testKey);
            }
            else {
                Log.d("ABTestManager Warning", String.format("%s was not registered as a valid test by the @registerTest method", testKey));
            }
        }

        return group;
    }

    public void setRefreshInterval(long minutes) {
        this.refreshIntervalMinutes = minutes;
    }

    public void refresh() {
        fetchAndUpdate();
    }

    /**
     * Computes the assignment of each test, saves it to storage and refreshes the internal
     * variables. This needs disk I/O and a network request, so it runs on a new thread.
     * Listeners are notified if the update fails.
     */
    private void fetchAndUpdate() {
        // Each call starts its own thread, and passes run one at a time.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                synchronized (ABTestManager.this) {
                try {
                    Map<String, TestAssignment> updatedAssignments = new HashMap<String, TestAssignment>();
                    Map<String, TestConfig> assignmentConfigs = new HashMap<String, TestConfig>();

                    final boolean refreshDue = isRefreshDue();
                    if (refreshDue) {
                        JSONObject remoteJson = fetcher.fetchJson(remoteConfigUrl);
                        assignmentConfigs = parseRemote(remoteJson);
                    }

                    // savedAssignments holds an entry for every registered key, unassigned when
                    // nothing valid was stored.
                    final List<TestAssignment> storedList = storage.loadAssignments(new ArrayList<String>(defaults.keySet()));
                    final Map<String, TestAssignment> savedAssignments = mapAssignments(storedList);

                    for (String testKey : defaults.keySet()) {
                        TestConfig newConfig = assignmentConfigs.get(testKey);
                        TestAssignment savedAssignment = savedAssignments.get(testKey);

                        // Management of A/B test config reset.
                        TestAssignment assignment = savedAssignment;
                        // A reset clears the group only when the remote version is newer than the
                        // stored one, so each reset version re-draws a player once.
                        // savedAssignment is never null here.
                        if (newConfig != null && newConfig.reset && newConfig.version > savedAssignment.getVersion()) {
                            assignment = new TestAssignment(-1, newConfig.version, testKey);
                        }

                        // An override may replace the assignment.
                        if(override != null) {
                            assignment = override.apply(assignment);
                        }

                        if (!assignment.isAssigned()) {
                            // Without remote config, assign() returns null.
                            assignment = assign(newConfig);
                        }

                        // Unassigned results are not kept, so getGroup uses the default and the
                        // next refresh draws again.
                        if (assignment != null && assignment.isAssigned()) {
                            updatedAssignments.put(testKey, assignment);
                        }
                    }

                    // Only keys in this map are rewritten. Other stored entries keep their old
                    // values.
                    storage.saveAssignments(new ArrayList<TestAssignment>(updatedAssignments.values()));

                    // Runs only after a pass that fetched, so the refresh interval counts from the
                    // last fetch.
                    if (refreshDue) {
                        lastUpdated = NtpTime.currentTime();
                        saveLastUpdated(lastUpdated);
                    }

                    // Clear and refill happen under the lock that getGroup takes, so readers never
                    // see a half-filled map.
                    synchronized (assignments) {
                        assignments.clear();
                        assignments.putAll(updatedAssignments);
                    }
                } catch (Exception e) {
                    // The in-memory assignments stay as they were before this pass.
                    AnalyticsTracker.getInstance().logError(e);
                    synchronized(listeners) {
                        for (UpdateListener listener : listeners) {
                            listener.onUpdated();
                        }
                    }
                }
                }
            }
        };

        Thread thread = new Thread(r);
        thread.start();
    }

    /***
     * Given a test config, randomly assigns a group to the player.
     * @param newConfig The test config pulled from remote config data.
     * @return The group assigned to the user.
     */
    private TestAssignment assign(TestConfig newConfig) {
        Random r = new Random();
        // Uniform value in 0..99, compared against running totals of the percentages.
        int pick = r.nextInt(100);
        int group = -1;
        TestAssignment assignment = null;

        if(newConfig != null) {
            int value = 0;
            for(group = 0; group < newConfig.percentages.size(); group++) {
                Integer percentage = newConfig.percentages.get(group);
                if(percentage == null) {
                    percentage = 0;
                }

                value += percentage;

                // Example: with percentages [30, 50, 20], a pick of 42 is not below 30 but is
                // below 80, so the group is 1.
                if(pick < value) {
                    break;
                }
            }

            // The loop ran past the end because the pick was at or above the total. For example,
            // [30, 50] with a pick of 90 leaves no group.
            if(group == newConfig.percentages.size()) {
                group = -1;
            }

            int version = newConfig.version;
            assignment = new TestAssignment(group, version, newConfig.name);
            // Called for every draw, including ones that end unassigned.
            logger.trackAbTestUpdated(newConfig.name, group, version);
        }

        return assignment;
    }

    private Map<String, TestConfig> parseRemote(JSONObject remoteJson) {
        Map<String, TestConfig> assignmentConfigs = new HashMap<String, TestConfig>();
        for(String testKey: defaults.keySet()) {
            try {
                // If the fetch returned null, this throws for every test, so none gets a config.
                JSONObject testConfigJson = remoteJson.getJSONObject(testKey);
                TestConfig testConfig = parseTestConfig(testConfigJson, testKey);
                if(testConfig != null) {
                    assignmentConfigs.put(testKey, testConfig);
                }
            } catch (Exception e) {
                // A test without remote config keeps its stored or default group.
                AnalyticsTracker.getInstance().logError(e);
            }
        }

        return assignmentConfigs;
    }

    /**
     * Matching is by testKey. If storage held duplicates, the first match wins.
     */
    private Map<String, TestAssignment> mapAssignments(List<TestAssignment> list) {
        // Maps each registered test to its stored assignment, or to an unassigned one.
        Map<String, TestAssignment> map = new HashMap<String, TestAssignment>();

        for(String key: defaults.keySet()) {
            TestAssignment found = null;
            for(TestAssignment current: list) {
                if(current.getTestKey().equals(key)) {
                    found = current;
                    break;
                }
            }

            if(found == null) {
                found = new TestAssignment(-1, -1, key);
            }

            map.put(key, found);
        }

        return map;
    }

    private TestConfig parseTestConfig(JSONObject testJson, String test) {
        TestConfig config = null;

        try {
            int version = -1;
            try {
                version = testJson.getInt("version");
            } catch (JSONException e) {
                // Not mandatory field.
            }

            boolean reset = false;
            try {
                reset = testJson.getBoolean("reset");
            } catch (JSONException e) {
                // Not mandatory field.
            }

            JSONObject percentageJson = testJson.getJSONObject("percentage");
            JSONArray names = percentageJson.names();
            List<Integer> percentages = new ArrayList<Integer>();
            // The percentage keys must be exactly "0" to "n-1". A gap makes getInt throw and the
            // whole config is dropped.
            for(int index = 0; index < names.length(); ++index) {
                percentages.add(percentageJson.getInt(Integer.toString(index)));
            }

            config = new TestConfig(test, version, reset, percentages);
        } catch (JSONException e) {
            AnalyticsTracker.getInstance().logError(e);
        }

        return config;
    }

    private boolean isRefreshDue() {
        // Integer division truncates. With the default of 120, a gap of 119.9 minutes is not yet
        // due.
        long elapsedTimeMillis = NtpTime.currentTime().getTime() - lastUpdated.getTime();
        long elapsedMin = elapsedTimeMillis / (60 * 1000);
        return elapsedMin >= refreshIntervalMinutes;
    }

    private static class TestConfig {
        private String name;
        private int version;
        private boolean reset;
        private List<Integer> percentages;

        public TestConfig(String name, int version, boolean reset, List<Integer> percentages) {
            this.name = name;
            this.version = version;
            this.reset = reset;
            this.percentages = percentages;
        }
    }

    /**
     * Stores the timestamp of the last round of A/B test assignments.
     * @param lastUpdated Timestamp of the last round of A/B test assignments
     */
    private void saveLastUpdated(Date lastUpdated) {
        SharedPreferences settings = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(lastUpdatedKey, lastUpdated.getTime());
        editor.apply();
        GeometryUtils.commitInBackground(settings);
    }

    /**
     * Reads the timestamp of the last round of A/B test assignments.
     * @return Timestamp of the last round of A/B test assignments.
     */
    private Date loadLastUpdated() {
        SharedPreferences settings = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        long value = settings.getLong(lastUpdatedKey, 0);
        return new Date(value);
    }

    /**
     * Despite its name, onUpdated is called only when a refresh throws.
     */
    public static abstract class UpdateListener {
        /**
         * Called when an update of the assignments fails.
         */
        public void onUpdated() {
        }
    }

    public static class Builder {
        private Context context;
        private List<UpdateListener> listeners;

        private RemoteConfigFetcher fetcher;
        private ABTestStorage storage;
        private AssignmentOverride override = null;

        private Map<String, Integer> defaults;
        private long refreshInterval;

        private String url;
        private AnalyticsTracker logger;

        private Builder(Context context, String url) {
            this.context = context;
            this.url = url;

            // Set default values.
            this.fetcher = new RemoteConfigFetcher();
            this.storage = new ABTestStorage(context);
            this.defaults = new HashMap<String, Integer>();
            this.listeners = new ArrayList<UpdateListener>();
            // Default refresh interval is 120 minutes.
            this.refreshInterval = 120;
        }

        public Builder setLogger(AnalyticsTracker logger) {
            this.logger = logger;
            return this;
        }

        public Builder setRefreshInterval(long minutes) {
            this.refreshInterval = minutes;
            return this;
        }

        public Builder addDefault(String testKey, Integer group) {
            this.defaults.put(testKey, group);
            return this;
        }

        public Builder addListener(UpdateListener listener) {
            // Removing first keeps each listener once and moves a re-added one to the end.
            this.listeners.remove(listener);
            this.listeners.add(listener);

            return this;
        }

        public ABTestManager build() {
            // Once an instance exists, later builders are ignored and the first instance is
            // returned.
            if(ABTestManager.instance == null) {
                synchronized(ABTestManager.class) {
                    if(ABTestManager.instance == null) {
                        ABTestManager.instance = new ABTestManager(context, listeners,
                                fetcher, storage, override, defaults, refreshInterval, url, logger);
                    }
                }
            }

            return ABTestManager.instance;
        }
    }
}
