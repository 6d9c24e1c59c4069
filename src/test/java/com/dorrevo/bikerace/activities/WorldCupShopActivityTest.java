/*
 * Drives the World Cup from the main menu through to a gem purchase, against a locally started
 * config server. The first MainActivity fetches the config, and the test waits until the World Cup
 * trial flag is on. A second menu is then built to show the World Cup button, and its intent is
 * replayed into WorldCupShopActivity. The test collects the daily bonus, closes it, switches to
 * the gem tab and presses Buy. It expects the store's purchase-failed dialog.
 */
package com.dorrevo.bikerace.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.ServedConfig;
import com.xinggang.motofree.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The World Cup from the main menu with the shipped config of this machine's server: the shop
 * opens on its daily bonus, collected once, and a gem pack goes to the store, which answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldCupShopActivityTest {
    /**
     * The folder is created fresh for each test and deleted afterwards, so nothing stored under it
     * carries over to the next run.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The shown button under the view with this text, or null. */
    private static Button button(View view, String text) {
        // Searches depth first and returns the first match in child order. isShown requires the
        // button and all its ancestors to be visible, so buttons on hidden pages never match.
        if (view instanceof Button && view.isShown() && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theMenusWorldCupOpensTheShopWhoseGemPacksGoToTheUnpaidStore() throws Exception {
        // The property is set before the server starts and before any activity is built, so
        // everything reading it sees the new per-test folder.
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
        ServedConfig.startServer();
        // This menu exists only to start the config fetch; Await.until polls until the fetched
        // trial flag reads true, or fails on timeout.
        Robolectric.buildActivity(MainActivity.class).setup();
        Await.until(() -> AppRemoteConfig.getInstance().isWorldCupTrialEnabled());

        // The menu shown next (the config taken) offers the World Cup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted to the main looper, so the menu fragment's views are in place
        // before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View cup = main.getFragment().getRootView().findViewById(R.id.MainMenu_Button_WorldCup);
        assertEquals(View.VISIBLE, cup.getVisibility());
        cup.performClick();
        // The click is expected to start the shop; the captured intent is replayed below so the
        // shop receives the same extras.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WorldCupShopActivity.class.getName(), next.getComponent().getClassName());

        WorldCupShopActivity shop = Robolectric.buildActivity(WorldCupShopActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View page = shop.findViewById(R.id.WorldCupShop_PageContainer);
        assertNotNull("the daily bonus opens first", button(page, shop.getString(R.string.WorldCupDailyBonus_Collect)));
        // The button is looked up again rather than reused, because the assertion above only
        // proved that it exists.
        button(page, shop.getString(R.string.WorldCupDailyBonus_Collect)).performClick();
        assertNull("collected: nothing left to collect", button(page, shop.getString(R.string.WorldCupDailyBonus_Collect)));
        button(page, shop.getString(R.string.WorldCupDailyBonus_Close)).performClick();
        assertNull("Close leaves the daily bonus", button(page, shop.getString(R.string.WorldCupDailyBonus_Close)));
        // The slot machine tab stays disabled while the event has not started.
        assertFalse("the machines wait for the event", shop.findViewById(R.id.WorldCupShop_Tab_SlotRare).isEnabled());

        shop.findViewById(R.id.WorldCupShop_Tab_GemShop).performClick();
        // Buy is looked up only inside the first gem pack's view, so another pack's Buy button
        // cannot match.
        button(shop.findViewById(R.id.GemShop_item1), shop.getString(R.string.WorldCupShop_Buy)).performClick();
        // The purchase dialog is posted to the main looper, so it only exists after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(shop.getString(R.string.Shop_PurchaseFailed),
                ((TextView) dialog.findViewById(R.id.Dialog_Text)).getText().toString());
    }
}
