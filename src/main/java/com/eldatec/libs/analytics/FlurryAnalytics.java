/*
 * Wraps the Flurry SDK behind AnalyticsProvider, gated on consent from the GDPR helper when one is
 * given. startSession records the activity even while consent is missing; once consent resolves,
 * the callback retries startSession with that activity, and the SDK is built only on the first
 * allowed start. Events are dropped until then, and tags and amounts are not passed to Flurry.
 */
package com.eldatec.libs.analytics;

import android.app.Activity;

import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.gdpr.OnConsentResolvedCallback;
import com.flurry.android.FlurryAgent;

import java.util.List;
import java.util.Map;

/** Feeds the Flurry SDK; nothing is sent before the player's consent is granted. */
public class FlurryAnalytics implements AnalyticsProvider {
    private final String flurryId;
    private final GDPRHelper gdprHelper;
    /**
     * Set once the SDK has been built; events and session ends are skipped until then.
     */
    private boolean initialized;
    /** The activity of the open session; null while none is open. */
    private volatile Activity sessionActivity;

    public FlurryAnalytics(String flurryId, GDPRHelper gdprHelper) {
        this.flurryId = flurryId;
        this.gdprHelper = gdprHelper;
        if (gdprHelper != null) {
            // Consent given while a session is open starts Flurry at once.
            gdprHelper.addOnConsentResolvedCallback(new OnConsentResolvedCallback() {
                @Override
                public void onConsentResolved(GDPRHelper.ConsentStatus status) {
                    // Read once into a local so an endSession on another thread can't clear it
                    // between the check and the call.
                    Activity activity = sessionActivity;
                    if (activity != null) {
                        // startSession checks consent again, so a denied answer only records the
                        // activity again.
                        startSession(activity);
                    }
                }
            });
        }
    }

    private boolean allowed() {
        // No helper means no consent gate.
        return gdprHelper == null || gdprHelper.getConsentStatus() == GDPRHelper.ConsentStatus.GRANTED;
    }

    @Override
    public void startSession(Activity activity) {
        sessionActivity = activity;
        if (!allowed()) {
            return;
        }
        if (!initialized) {
            new FlurryAgent.Builder().build(activity, flurryId);
            initialized = true;
        }
        FlurryAgent.onStartSession(activity);
    }

    @Override
    public void endSession(Activity activity) {
        // Cleared first, so consent arriving after this no longer starts a session.
        sessionActivity = null;
        if (initialized) {
            FlurryAgent.onEndSession(activity);
        }
    }

    @Override
    public void sendEvent(String name) {
        if (initialized && allowed()) {
            FlurryAgent.logEvent(name);
        }
    }

    @Override
    public void sendEvent(String name, Map<String, String> parameters) {
        if (initialized && allowed()) {
            FlurryAgent.logEvent(name, parameters);
        }
    }

    @Override
    public void sendEvent(String name, Map<String, String> parameters, List<String> tags) {
        sendEvent(name, parameters);
    }

    @Override
    public void sendEvent(String name, Map<String, String> parameters, List<String> tags, long amount) {
        sendEvent(name, parameters);
    }

    @Override
    public void trackScreen(String screen) {
        // Flurry has no screens
    }
}
