/*
 * Collects the context, analytics manager, remote config and an optional listener through chained
 * setters, each returning the builder, then build checks the three required parts and constructs
 * the manager.
 */
package com.eldatec.libs.abtest;

import android.content.Context;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.remoteconfig.RemoteConfig;

public class ABTestManagerBuilder {
    private final Context context;
    private AnalyticsManager analyticsManager;
    private RemoteConfig remoteConfig;
    private ABTestListener listener;

    public ABTestManagerBuilder(Context context) {
        this.context = context;
    }

    public ABTestManagerBuilder withAnalyticsManager(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
        return this;
    }

    public ABTestManagerBuilder withRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
        return this;
    }

    public ABTestManagerBuilder withListener(ABTestListener listener) {
        this.listener = listener;
        return this;
    }

    public ABTestManager build() {
        // The context is checked as well because the constructor accepts null; any missing part
        // throws IllegalStateException rather than giving a half-built manager.
        if (context == null || analyticsManager == null || remoteConfig == null) {
            throw new IllegalStateException("context, analytics manager and remote config are required");
        }
        // Without a listener an empty one is passed, so the manager always receives a non-null
        // listener.
        ABTestListener l = listener != null ? listener : new ABTestListener() {
            @Override
            public void onTestsHandled(boolean success) {
            }
        };
        return new ABTestManager(context, analyticsManager, remoteConfig, l);
    }
}
