/*
 * Adapts AnalyticsManager's provider calls to the static TopazSdk API; the manager creates it when
 * Topaz is enabled. Every call forwards its arguments unchanged except startSession, which resumes
 * an active SDK session or else starts one and installs a header creator.
 */
package com.eldatec.libs.analytics;

import android.app.Activity;

import com.topaz.sdk.Platform;
import com.topaz.sdk.TopazHeaderProvider;
import com.topaz.sdk.TopazSdk;

import java.util.List;
import java.util.Map;

public class TopazAnalytics implements AnalyticsProvider {
    private Platform platform;
    private boolean singleActivity;

    public TopazAnalytics(boolean singleActivity, Platform platform) {
        this.singleActivity = singleActivity;
        this.platform = platform;
    }

    @Override
    public void startSession(Activity activity) {
        // When the SDK already reports an active session, only resumeSession runs, so startSession
        // and setHeaderCreator are not called again.
        if (TopazSdk.isSessionActive()) {
            TopazSdk.resumeSession();
        } else {
            TopazSdk.startSession(activity, singleActivity, platform);
            TopazSdk.setHeaderCreator(new TopazHeaderProvider() {
                @Override
                public Map<String, String> createHeader() {
                    // Each time the SDK calls this, the header is rebuilt from the manager's
                    // current header modifiers; getInstance throws if no manager was initialised.
                    return AnalyticsManager.getInstance().createHeader();
                }
            });
        }
    }

    @Override
    public void endSession(Activity activity) {
        TopazSdk.endSession();
    }

    @Override
    public void sendEvent(String name) {
        TopazSdk.sendEvent(name);
    }

    @Override
    public void sendEvent(String name, Map<String, String> parameters) {
        TopazSdk.sendEvent(name, parameters);
    }

    @Override
    public void sendEvent(String name, Map<String, String> parameters, List<String> tags) {
        TopazSdk.sendEvent(name, parameters, tags);
    }

    @Override
    public void sendEvent(String name, Map<String, String> parameters, List<String> tags, long amount) {
        TopazSdk.sendEvent(name, parameters, tags, amount);
    }

    @Override
    public void trackScreen(String screen) {
        TopazSdk.trackScreen(screen);
    }
}
