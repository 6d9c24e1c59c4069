/*
 * Drives consent through a helper built with one status listener and one resolution callback, all
 * writing into one list in the order they fire. Before any answer, the helper wants consent and
 * says so on activity start. Granting stops the asking and resolves once, and a second grant adds
 * no resolution. A helper built afterwards reads GRANTED back and becomes the shared instance.
 */
package com.eldatec.libs.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Consent is asked until given, kept across runs, and its resolution is told once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GDPRHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void consentIsAskedUntilGrantedAndThenRemembered() {
        final List<String> events = new ArrayList<>();
        GDPRHelper helper = new GDPRHelper.Builder(context)
                .addListener(new OnShouldAskForConsentListener() {
                    @Override
                    public void gdprConsentStatusUpdated(GDPRHelper.ConsentStatus status) {
                        events.add("status " + status);
                    }

                    @Override
                    public void shouldAskForConsentUpdated(boolean ask) {
                        events.add("ask " + ask);
                    }
                })
                .addOnConsentResolvedCallback(new OnConsentResolvedCallback() {
                    @Override
                    public void onConsentResolved(GDPRHelper.ConsentStatus status) {
                        events.add("resolved " + status);
                    }
                })
                .build();

        assertTrue(helper.shouldAskForConsent());
        helper.onActivityStart(context);
        // The ask must be the first recorded event, so nothing is reported between build and
        // onActivityStart.
        assertEquals("ask true", events.get(0));

        helper.grantConsent();
        assertFalse(helper.shouldAskForConsent());
        assertTrue(events.contains("resolved GRANTED"));

        // Cleared so the next check sees only what the repeated grant adds.
        events.clear();
        helper.grantConsent(); // already resolved: no second resolution
        assertFalse(events.contains("resolved GRANTED"));

        GDPRHelper nextRun = new GDPRHelper.Builder(context).build();
        // The fresh helper has no listeners, yet it already knows consent was given, because the
        // granted status outlives the first helper.
        assertFalse(nextRun.shouldAskForConsent());
        assertEquals(GDPRHelper.ConsentStatus.GRANTED, nextRun.getConsentStatus());
        // getInstance returns the helper built last.
        assertEquals(nextRun, GDPRHelper.getInstance());
    }
}
