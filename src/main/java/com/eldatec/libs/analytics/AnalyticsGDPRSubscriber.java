/*
 * Hooks an analytics manager to a consent helper so that the consent answer becomes an analytics
 * event. A synchronized map of helpers already hooked makes repeat subscribe calls for the same
 * helper do nothing.
 */
package com.eldatec.libs.analytics;

import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.gdpr.OnConsentResolvedCallback;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Reports the player's consent answer to analytics once, when it is given. */
final class AnalyticsGDPRSubscriber {
    static final String EVENT_CONSENT_RESOLVED = "gdpr_consent_resolved";

    /**
     * Weak keys let a dropped helper be collected along with its entry.
     */
    private static final Map<GDPRHelper, Boolean> SUBSCRIBED =
            Collections.synchronizedMap(new WeakHashMap<GDPRHelper, Boolean>());

    private AnalyticsGDPRSubscriber() {
    }

    static void subscribe(final AnalyticsManager analytics, GDPRHelper gdprHelper) {
        if (analytics == null || gdprHelper == null || SUBSCRIBED.put(gdprHelper, Boolean.TRUE) != null) {
            return;
        }
        gdprHelper.addOnConsentResolvedCallback(new OnConsentResolvedCallback() {
            @Override
            public void onConsentResolved(GDPRHelper.ConsentStatus status) {
                // The status goes as its enum name, in a mutable HashMap copy of the one-entry
                // map.
                analytics.sendEventOnce(EVENT_CONSENT_RESOLVED,
                        new java.util.HashMap<>(Collections.singletonMap("status", status.name())));
            }
        });
    }
}
