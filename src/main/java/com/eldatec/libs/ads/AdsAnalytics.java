/*
 * Builds an event name from the ad type and action and sends it with optional provider and tag
 * parameters through the analytics manager.
 */
package com.eldatec.libs.ads;

import com.eldatec.libs.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

/** Reports the ads' life (request, cache, view, click, close, fail...) to analytics. */
public class AdsAnalytics {
    static final String EVENT_PREFIX = "Ads_";

    private final AnalyticsManager analyticsManager;

    public AdsAnalytics(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    /** e.g. Ads_Interstitial_View with the network's acronym and the tag. */
    void send(AdType type, String action, String acronym, String tag) {
        // Without a manager the event is dropped.
        if (analyticsManager == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        // A null acronym or tag leaves its key out of the parameters.
        if (acronym != null) {
            params.put("provider", acronym);
        }
        if (tag != null) {
            params.put("tag", tag);
        }
        // Title-cases the type: INTERSTITIAL becomes Interstitial, so the action View gives
        // Ads_Interstitial_View.
        String typeName = type.name().charAt(0) + type.name().substring(1).toLowerCase(java.util.Locale.US);
        analyticsManager.sendEvent(EVENT_PREFIX + typeName + "_" + action, params);
    }
}
