/*
 * Runs an AdsController over a GDPRHelper, an AnalyticsManager and an empty RemoteConfig, and
 * checks that its answers to ad requests change once consent is granted. Before grantConsent,
 * interstitial and video requests both return ERROR; afterwards they return DISABLED, because the
 * empty config enables nothing.
 */
package com.eldatec.libs.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.remoteconfig.RemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ads stay off until the player has answered the consent question. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdsControllerConsentTest {

    @Test
    public void adsWaitForConsentAndThenFollowTheConfig() {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        GDPRHelper gdpr = new GDPRHelper.Builder(context).build();
        AnalyticsManager analytics = AnalyticsManager.init(context, gdpr).finishInit();
        RemoteConfig remoteConfig = new RemoteConfig(context, false);

        // The activity lifecycle calls come first, so every request below is made on a started
        // controller.
        AdsController controller = new AdsController.Builder(context, analytics, remoteConfig, gdpr).build();
        controller.onActivityCreate(activity);
        controller.onActivityStart();

        // no consent yet: the controller refuses every ad
        assertEquals(AdRequestResult.ERROR, controller.showInterstitial("level"));
        assertEquals(AdRequestResult.ERROR, controller.showVideoAd("reward"));

        // Consent is granted on the same GDPRHelper the controller was built with, and no other
        // controller call comes before the next requests.
        gdpr.grantConsent();

        // consent given: the managers run, and the (empty) config keeps ads disabled
        assertEquals(AdRequestResult.DISABLED, controller.showInterstitial("level"));
        assertEquals(AdRequestResult.DISABLED, controller.showVideoAd("reward"));
    }
}
