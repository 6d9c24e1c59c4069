/*
 * Drives BillingManager through its builder with each store backend and checks what reaches the
 * RecordingBillingListener, the preferences and the analytics header. Store answers are delivered
 * on the main looper, so each request is followed by idle() before its result is asserted. The
 * expected results: billing reports started after build, products come back priced $0.99,
 * purchases and subscriptions end FAILED, a purchases refresh succeeds with an empty list, and the
 * paying-user flag stays false unless the game sets it.
 */
package com.eldatec.libs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.gdpr.GDPRHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The purchase flow against the stores of this machine, which answer unpaid: products have prices,
 * a purchase fails the way the code reports failures, a restore finds nothing, and the paying-user
 * flag stays unset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UnpaidStoreBillingTest {
    private Context context;
    private AnalyticsManager analytics;
    private Activity activity;
    private RecordingBillingListener listener;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        analytics = AnalyticsManager.init(context, new GDPRHelper.Builder(context).build()).finishInit();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        listener = new RecordingBillingListener();
    }

    /**
     * Runs every task queued on the main looper, which is how the tests wait for a store's answers
     * without real threads.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void googleStoreListsPricesButEndsEveryPurchaseUnpaid() {
        // withGoogle receives a key string and null; no assertion below depends on the key's
        // content.
        BillingManager billing = BillingManager.init(context)
                .withAnalytics(analytics)
                .withListener(listener)
                .withProducts(Arrays.asList("gems_100", "vip_month"))
                .withGoogle("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA", null)
                .build();
        idle();
        assertEquals(Boolean.TRUE, listener.billingStarted);
        billing.updateProductsList();
        idle();
        // Prices are read only after updateProductsList and an idle.
        assertEquals("$0.99", billing.getProduct("gems_100").getPrice());

        // The failed purchase is reported with its sku and with no receipt id.
        billing.requestPurchase("gems_100", activity, "shop", null);
        idle();
        assertEquals(BillingListener.PurchaseResult.FAILED, listener.lastResult);
        assertEquals("gems_100", listener.lastPurchase.getSku());
        assertNull(listener.lastPurchase.getReceiptId());

        billing.requestSubscription("vip_month", activity);
        idle();
        assertEquals(BillingListener.PurchaseResult.FAILED, listener.lastResult);
        // requestSubscription reports through the same purchase callback, with the purchase marked
        // as a subscription.
        assertTrue(listener.lastPurchase.isSubscription());

        billing.updatePurchasesList();
        idle();
        assertEquals(Boolean.TRUE, listener.purchasesUpdated);
        assertTrue(billing.getPurchases().isEmpty());
        assertNull(billing.getPurchase("gems_100"));

        // Consuming a product that was never bought reports false through the listener.
        billing.consumeProduct("gems_100");
        idle();
        assertTrue(listener.events.contains("consume:gems_100:false"));

        // The unpaid result leaves the flag false in three places: the manager, its preferences
        // file and the analytics header, where it appears as the string false.
        assertFalse(billing.isPayingUser());
        assertFalse(context.getSharedPreferences(BillingManager.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(BillingManager.PREF_PAYING_USER, false));
        assertEquals("false", analytics.createHeader().get("is_paying_user"));
        assertFalse(listener.events.contains("purchase:SUCCESS"));
    }

    @Test
    public void amazonStoreListsPricesRefusesPurchaseAndRestoresNothing() {
        BillingManager billing = BillingManager.init(context)
                .withAnalytics(analytics)
                .withListener(listener)
                .withProducts(Arrays.asList("gems_100"))
                .withAmazon()
                .build();
        idle();

        billing.requestPurchase("gems_100", activity);
        // While the purchase is pending, billing reports itself unavailable; it is available again
        // once idle delivers the failure.
        assertFalse("one request at a time", billing.checkIfBillingIsAvailable());
        idle();
        assertEquals(BillingListener.PurchaseResult.FAILED, listener.lastResult);
        assertTrue(billing.checkIfBillingIsAvailable());

        billing.updatePurchasesList();
        idle();
        assertEquals(Boolean.TRUE, listener.purchasesUpdated);
        assertTrue(billing.getPurchases().isEmpty());

        billing.updateProductsList();
        idle();
        assertEquals("$0.99", billing.getProduct("gems_100").getPrice());
        assertFalse(billing.isPayingUser());
    }

    @Test
    public void payingUserFlagKeepsWhatTheGameSet() {
        // The first build sets the paying-user flag; the second omits withPayingUser and still
        // reads true, so the flag outlives the instance that set it.
        BillingManager.init(context).withAnalytics(analytics).withListener(listener)
                .withProducts(Arrays.asList("gems_100")).withAmazon().withPayingUser(true).build();
        BillingManager again = BillingManager.init(context).withAnalytics(analytics).withListener(listener)
                .withProducts(Arrays.asList("gems_100")).withAmazon().build();
        assertTrue(again.isPayingUser());
        // Clearing the flag shows up in the analytics header as false.
        again.setPayingUser(false);
        assertEquals("false", analytics.createHeader().get("is_paying_user"));
    }
}
