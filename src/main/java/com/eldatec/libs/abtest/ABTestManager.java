/*
 * Links remote configuration, persisted test state and analytics for AB tests. RemoteConfig drives
 * the flow. The callback decides whether a fetched configuration is accepted and adds every known
 * test's name and version to each fetch request. The listener then joins the accepted tests into
 * the state, saves it, sends a one-time attribution event for each trackable test and reports the
 * outcome through ABTestListener. Both inner classes and the header modifier read the same state
 * object, and the callback and listener share the retryModeEnabled flag with this instance.
 */
package com.eldatec.libs.abtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.eldatec.libs.analytics.AnalyticsHeaderModifier;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateCallback;
import com.eldatec.libs.remoteconfig.UpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the AB tests for the application. When the class is instantiated,
 * it registers with the {@link com.eldatec.libs.remoteconfig.RemoteConfig} library
 * in order to fetch the tests configuration, via the TFGABTests parameter, and
 * loads the previously stored {@link ABTestState} from the shared preferences,
 * or initializes a new one.
 * <p/>
 * The class registers a {@link com.eldatec.libs.analytics.AnalyticsHeaderModifier}
 * so that events recorded by the {@link com.eldatec.libs.analytics.AnalyticsManager}
 * carry the joined trackable AB tests in their header.
 * <p/>
 * If {@link #isUpdatesAllowed} is false, new tests received from the configuration
 * are registered as skipped tests and the configuration is rejected.
 */
public class ABTestManager {
    /**
     * Shared with ABTestState for loading and saving, and used by the callback to parse the
     * TFGABTests string.
     */
    final static Gson GSON = new Gson();
    private final Context context;
    private final AnalyticsManager analyticsManager;

    private final ABTestListener listener;
    private final RemoteConfig remoteConfig;

    private ABTestState state;
    private boolean updatesAllowed;
    /**
     * Set when a configuration was rejected because updates were disallowed. While it is set,
     * shouldAcceptConfig accepts everything and onUpdateFailed retries; onUpdateFinished clears
     * it.
     */
    private boolean retryModeEnabled;

    ABTestManager(Context context, AnalyticsManager analyticsManager, RemoteConfig remoteConfig, ABTestListener listener) {
        // Only the application context is stored, and it is also what the update listener uses to
        // open its preferences.
        this.context = context.getApplicationContext();
        this.state = ABTestState.load(context);
        this.updatesAllowed = true;
        this.listener = listener;

        this.analyticsManager = analyticsManager;
        this.analyticsManager.addHeaderModifier(new ABTestAnalyticsHeaderModifier());

        this.remoteConfig = remoteConfig;
        // This default is what lets onUpdateFinished pass its hasDefaultValue check and read
        // TFGABTests as an ABTestConfig.
        this.remoteConfig.defineDefaultValue("TFGABTests", new ABTestConfig());
        this.remoteConfig.registerCallback(new ABTestUpdateCallback());
        this.remoteConfig.registerListener(new ABTestUpdateListener(this.context));
    }

    public boolean isUpdatesAllowed() {
        return updatesAllowed;
    }

    public void setUpdatesAllowed(boolean updatesAllowed) {
        this.updatesAllowed = updatesAllowed;
    }

    ABTestState getState() {
        return state;
    }

    public static ABTestManagerBuilder init(Context context) {
        return new ABTestManagerBuilder(context);
    }

    private class ABTestUpdateListener implements UpdateListener {
        private static final String SHARED_PREFS_NAME = "com.eldatec.libs.abtest.ABTestManager.ABTestUpdateListener";
        private final SharedPreferences sharedPrefs;

        private final Gson GSON = new Gson();

        /**
         * Failure budget in retry mode: starting at 3, the first two failures force a new fetch
         * and the third reports failure to the listener.
         */
        private int retryCount = 3;

        private ABTestUpdateListener(Context context) {
            this.sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        }

        @Override
        public void onUpdateStarted() {

        }

        /**
         * The key is the event name followed by the Gson JSON of the parameters, so each distinct
         * name, version and group combination gets its own preference entry.
         */
        private String getSerializedEvent(String name, Map<String, String> eventParameters) {
            return name + GSON.toJson(eventParameters);
        }

        private void recordEventSent(String eventName, Map<String, String> eventParameters) {
            String key = getSerializedEvent(eventName, eventParameters);
            sharedPrefs.edit().putBoolean(key, true).apply();
        }

        private boolean eventAlreadySent(String eventName, Map<String, String> eventParameters) {
            String key = getSerializedEvent(eventName, eventParameters);
            return sharedPrefs.getBoolean(key, false);
        }

        @Override
        public void onUpdateFinished() {
            ABTestConfig abTestConfig = null;
            // Cleared first, so any finished fetch ends retry mode, whether or not it carries
            // tests.
            ABTestManager.this.retryModeEnabled = false;

            // Without the default, abTestConfig stays null and is handled as "no tests", still
            // reporting success.
            if (remoteConfig.hasDefaultValue("TFGABTests")) {
                abTestConfig = (ABTestConfig) remoteConfig.getData("TFGABTests");
            }

            if (abTestConfig == null || !abTestConfig.hasTests()) {
                Logger.log(ABTestManager.this, "No tests to handle");
                listener.onTestsHandled(true);
            } else {
                // Joining moves each received test out of the skipped set. Saving right after
                // makes the next launch load the joined tests.
                state.handleFinalConfig(abTestConfig);
                ABTestState.save(context, state);

                for (ABTest test : abTestConfig.getTests()) {
                    String name = test.getName();
                    int version = test.getVersion();
                    String group = test.getGroup();

                    if (test.isTrackable()) {
                        Map<String, String> eventParams = new HashMap<>();

                        eventParams.put("name", name != null ? name : "(undef)");
                        eventParams.put("version", Integer.toString(version));
                        eventParams.put("group", group != null ? group : "(undef)");

                        // The flags persist in preferences, so a test with the same name, version
                        // and group is attributed at most once across launches. A new version or
                        // group yields a new key and a new event.
                        if (!eventAlreadySent("ABTestAttribution", eventParams)) {
                            analyticsManager.sendEvent("ABTestAttribution", eventParams);
                            recordEventSent("ABTestAttribution", eventParams);
                        }
                    }
                }

                listener.onTestsHandled(true);
            }
        }

        @Override
        public void onUpdateFailed() {
            // Failures outside retry mode are ignored, and the listener is not called for them.
            if (retryModeEnabled) {
                retryCount--;

                if (retryCount <= 0) {
                    retryModeEnabled = false;
                    listener.onTestsHandled(false);
                } else {
                    remoteConfig.forceUpdate();
                }
            }
        }

        @Override
        public void onUpdateUnnecessary() {
            // No new configuration was needed, so this counts as success.
            listener.onTestsHandled(true);
        }
    }

    private class ABTestUpdateCallback extends UpdateCallback {
        @Override
        public boolean shouldAcceptConfig(JSONObject json) {
            // The gate applies only when updates are disallowed and no retry is pending. During a
            // retry the configuration is accepted so that onUpdateFinished can join it.
            if (!updatesAllowed && !retryModeEnabled) {
                if (json.has("TFGABTests")) {
                    String content;
                    ABTestConfig abTestConfig;

                    try {
                        content = json.getString("TFGABTests");
                    } catch (JSONException e) {
                        // A TFGABTests value that cannot be read as a string aborts with an
                        // unchecked exception.
                        throw new RuntimeException(e);
                    }

                    abTestConfig = GSON.fromJson(content, ABTestConfig.class);
                    if (abTestConfig.hasTests()) {
                        // The offered tests are recorded as skipped with negated versions, and the
                        // config is rejected. Retry mode then lets the next fetch through.
                        state.handleIntermediateConfig(abTestConfig);
                        ABTestState.save(context, state);
                        retryModeEnabled = true;
                        return false;
                    }
                }
            }

            return true;
        }

        @Override
        public Map<String, String> retrieveAdditionalParams() {
            // Skipped tests carry negative versions. For example, a joined "checkout" at version 4
            // gives abt[checkout]=4, while the same test skipped gives abt[checkout]=-4. If a name
            // sits in both sets, the skipped entry is added last and wins.
            List<ABTest> testList = new ArrayList<>();

            testList.addAll(state.getJoinedTests());
            testList.addAll(state.getSkippedTests());

            Map<String, String> params = new HashMap<>();

            for (ABTest test : testList) {
                params.put("abt[" + test.getName() + "]", String.valueOf(test.getVersion()));
            }
            Logger.log(ABTestManager.this, "Remote config params set: %s", params);
            return params;
        }
    }

    private class ABTestAnalyticsHeaderModifier implements AnalyticsHeaderModifier {
        @Override
        public void editHeader(Map<String, String> header) {
            for (ABTest abTest : state.getJoinedTests()) {
                if (abTest.isTrackable()) {
                    // For example, version 2 in group "B" becomes "2#B" under the test's name.
                    // Skipped and non-trackable tests never reach the header.
                    header.put(abTest.getName(), abTest.getVersion() + "#" + abTest.getGroup());
                }
            }
        }
    }
}
