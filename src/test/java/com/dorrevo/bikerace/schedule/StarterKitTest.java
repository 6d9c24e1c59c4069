/*
 * Checks the starter kit from the served config end to end. The first menu is built only to answer
 * the consent dialog and wait until the remote config's event kind is the starter kit. A second
 * menu, built after that, is the one tested; the test also waits until the store knows the ULTRA
 * product, so prices are loaded. The offer button is tapped through real touch events, the kit's
 * texts are compared with store prices, and a buy at the unpaid store must end in the
 * purchase-failed dialog.
 */
package com.dorrevo.bikerace.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.ServedConfig;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.dialogs.GdprDialog;
import com.dorrevo.bikerace.dialogs.StarterKitDialog;
import com.eldatec.libs.billing.BillingManager;
import com.xinggang.motofree.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The starter kit of the shipped config: the menu's offer button opens the kit with its three
 * bikes at the store's prices, and buying it at the unpaid store fails and leaves them for sale.
 */
@RunWith(RobolectricTestRunner.class)
public class StarterKitTest {
    /**
     * Gives each run its own folder for the aws.local.dir property set below, so stored state from
     * one run is not seen by the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Trimmed so padding spaces in the layout's texts do not break the exact price and name
     * comparisons.
     */
    private static String text(StarterKitDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString().trim();
    }

    /** A finger down and up on the middle of the view. */
    private static void tap(View view) {
        // Window coordinates are used because the events are sent to the root view, which
        // hit-tests them against its children.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Both events share the down time; the up comes 50 ms later, so the pair reads as a short
        // tap rather than a long press.
        long now = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click work that the touch handling posts to the main thread, so the dialog
        // exists when the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMenusOfferShowsTheKitsBikesAtTheStoresPrices() throws Exception {
        // Must come before the server and the activities start, so all of them use the temporary
        // folder.
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
        ServedConfig.startServer();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        OnScreen.dialog(GdprDialog.class).findViewById(R.id.Dialog_Button).performClick();
        Await.until(() -> AppRemoteConfig.getInstance().getEventKind() == EventSchedule.EventKind.GOOGLE_STARTER_KIT);

        // The menu shown next (the config taken) has the store's prices of the offers.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this wait the kit could open before the store's prices are known and show other
        // texts.
        Await.until(() -> BillingManager.getInstance().getProduct(BikeType.ULTRA.getFirstId(main)) != null);

        View offer = main.findViewById(R.id.MainMenu_Button_GooglePromotion);
        assertTrue("the menu shows the starter kit", offer.isShown());
        // A real tap, not performClick, so the test fails if the button is covered or not where it
        // is drawn.
        tap(offer);
        StarterKitDialog kit = OnScreen.dialog(StarterKitDialog.class);
        assertNotNull("the kit is offered", kit);
        assertEquals(BikeType.ULTRA.getName(main).toUpperCase(), text(kit, R.id.StarterKit_Dialog_LeftBikeContainer_BikeName));
        assertEquals("$14.99", text(kit, R.id.StarterKit_Dialog_LeftBikeContainer_BikePrice));
        // The asserted total, $44.97, is three times the left bike's $14.99; the final price is
        // the kit's own price.
        assertEquals("$44.97", text(kit, R.id.StarterKit_Dialog_TotalPrice));
        assertEquals("$19.99", text(kit, R.id.StarterKit_Dialog_FinalPrice));

        kit.findViewById(R.id.StarterKit_Dialog_BuyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The unpaid store makes the purchase fail, which shows a dialog whose text is the failure
        // string.
        assertEquals(main.getString(R.string.Shop_PurchaseFailed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_Text)).getText().toString());
        assertTrue("the unpaid store leaves the bikes for sale", GameProgress.getInstance().isBikeAvailable(BikeType.ULTRA));
    }
}
