/*
 * Drives the app's menus end to end against a served config with VIP switched on. Consent is
 * given, the next main menu waits for store prices, world selection shows the offer, and the
 * monthly button leads through the shop to a purchase request that the store rejects. A second
 * visit then checks that the offer stays hidden. The steps must run in this order, as each depends
 * on state the one before left in shared singletons and preferences.
 */
package com.dorrevo.bikerace.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.ServedConfig;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.ShopActivity;
import com.dorrevo.bikerace.dialogs.GdprDialog;
import com.dorrevo.bikerace.dialogs.VipDialog;
import com.xinggang.motofree.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The timed VIP offer: with VIP switched on by the server, world selection offers the
 * subscription with the store's prices once per offer interval; a plan chosen goes to the store.
 */
@RunWith(RobolectricTestRunner.class)
public class VipOfferTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Idling the main looper runs the work the click posted, so any dialog it opens is on screen
     * before the caller looks for it.
     */
    private static void openWorldSelection(MainActivity main) {
        main.findViewById(R.id.MainMenu_Button_Single).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void worldSelectionOffersVipOncePerInterval() throws Exception {
        // Local storage goes to a temporary folder made for this test, so nothing carries over
        // between runs.
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
        ServedConfig.startServer();
        ServedConfig.useConfig("{\"vip_enabled\":true,\"tele_sena_enabled\":true}");
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The first launch opens the consent dialog, and the test accepts it before waiting for
        // the served flags to arrive.
        OnScreen.dialog(GdprDialog.class).findViewById(R.id.Dialog_Button).performClick();
        Await.until(() -> AppRemoteConfig.getInstance().isTeleSenaEnabled());

        // The menu shown next (the config taken) asks the store for the prices.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Await.until(() -> VipManager.getInstance().hasPrices());
        openWorldSelection(main);
        VipDialog offer = OnScreen.dialog(VipDialog.class);
        assertNotNull("the VIP offer is shown", offer);
        assertEquals("$0.99 per week", ((TextView) offer.findViewById(R.id.Vip_Dialog_Button1)).getText().toString().trim());

        // The monthly plan: the shop opens on the no-ads card, whose button asks the store (which
        // answers unpaid) for that plan.
        offer.findViewById(R.id.Vip_Dialog_Button2).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) shop.findViewById(R.id.Shop_List);
        // RecyclerView creates its item views only on layout, so a fixed 1280 by 600 measure and
        // layout is needed before the no-ads button can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 600);
        List<View> noAds = OnScreen.withId(list, R.id.ShopCard_NoAds_Button);
        assertEquals("the no-ads card is on screen", 1, noAds.size());
        // Earlier log lines are dropped, so only the purchase request made by this click can
        // match.
        ShadowLog.clear();
        noAds.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        boolean asked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TopazSdk")) {
            asked |= item.msg.contains("billing_purchase_initiated") && item.msg.contains(shop.getString(R.string.Shop_Item_Subscription1_ID));
        }
        assertTrue("the store is asked for the monthly plan", asked);
        assertEquals(shop.getString(R.string.Shop_PurchaseFailed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_Text)).getText().toString());

        // Forgetting earlier dialogs keeps the first offer from being found again by the check
        // below.
        ShadowDialog.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openWorldSelection(main);
        assertNull("not again within the interval", OnScreen.dialog(VipDialog.class));
    }
}
