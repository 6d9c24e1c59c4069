/*
 * Resets consent state that outlives a single test, then checks the first start of the main
 * activity. Before each test, setUp uses reflection to put the consent helper back to UNKNOWN,
 * clear the ads controller and remove the stored consent-resolved flag. The test then starts the
 * main activity and checks that the GDPR dialog is up, that back leaves it open and that ads are
 * refused. Tapping its button grants consent, which reaches ads and an analytics event. A second
 * start then shows no consent dialog. The reset must run before any activity starts, because the
 * singletons keep state across the run.
 */
package com.dorrevo.bikerace.gdpr;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.ads.AdManager;
import com.dorrevo.bikerace.dialogs.GdprDialog;
import com.eldatec.libs.ads.AdRequestResult;
import com.eldatec.libs.analytics.AnalyticsEventModifier;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.xinggang.motofree.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Consent on first start: the main activity asks with the GDPR dialog, which back cannot close;
 * the player's answer is kept, reaches analytics as an event and switches the ads on.
 */
@RunWith(RobolectricTestRunner.class)
public class GdprManagerTest {
    /**
     * The rule gives each test a new temporary folder and deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Points the aws.local.dir system property at a new folder under the rule's folder, so
        // each test starts with an empty directory there.
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
        // The consent helper and the ads controller live for the whole run, and an earlier test
        // may have answered already: this start is a first one, nothing answered yet.
        Field status = GDPRHelper.class.getDeclaredField("status");
        // setAccessible lets the reflective set go through even if the field is not public;
        // without it, a private field throws IllegalAccessException.
        status.setAccessible(true);
        status.set(GdprManager.getInstance().getHelper(), GDPRHelper.ConsentStatus.UNKNOWN);
        Field controller = AdManager.class.getDeclaredField("adsController");
        controller.setAccessible(true);
        // Nulls the ads controller, so no controller from an earlier test carries into this one.
        controller.set(AdManager.getInstance(), null);
        Field prefs = AnalyticsManager.class.getDeclaredField("sharedPrefs");
        prefs.setAccessible(true);
        ((SharedPreferences) prefs.get(AnalyticsTracker.getInstance().getAnalytics()))
                .edit().remove("gdpr_consent_resolved").commit();
    }

    @Test
    public void firstStartAsksForConsentAndTheAnswerReachesAdsAndAnalytics() {
        GDPRHelper helper = GdprManager.getInstance().getHelper();
        final Map<String, String> consentEvent = new HashMap<>();
        // The modifier sees the parameters of every event but copies only those of
        // gdpr_consent_resolved, so the test can check the status after the click.
        AnalyticsTracker.getInstance().getAnalytics().addEventModifier(new AnalyticsEventModifier() {
            @Override
            public void editParameters(String eventName, Map<String, String> params) {
                if ("gdpr_consent_resolved".equals(eventName)) {
                    consentEvent.putAll(params);
                }
            }
        });

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper's queued tasks, so whatever the start posted has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.shouldAskForConsent());
        GdprDialog dialog = OnScreen.dialog(GdprDialog.class);
        assertTrue("the consent dialog is shown", dialog != null);
        // With no answer yet, an interstitial request returns ERROR.
        assertEquals(AdRequestResult.ERROR, AdManager.getInstance().getAdsController().showInterstitial("level"));

        dialog.onBackPressed();
        assertTrue("back does not close the consent dialog", dialog.isShowing());

        // The dialog's button is the grant: after it, the status is GRANTED and the event carries
        // "GRANTED".
        dialog.findViewById(R.id.Dialog_Button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(GDPRHelper.ConsentStatus.GRANTED, helper.getConsentStatus());
        assertEquals("GRANTED", consentEvent.get("status"));
        assertNotEquals(AdRequestResult.ERROR, AdManager.getInstance().getAdsController().showInterstitial("level"));

        // The next start asks no more.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Only dialogs shown since the reset are listed, so a GdprDialog here would come from the
        // second start.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof GdprDialog);
        }
    }
}
