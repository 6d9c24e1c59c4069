package com.dorrevo.bikerace.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.ServedConfig;
import com.dorrevo.bikerace.activities.MainActivity;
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

/**
 * The timed VIP offer: with VIP switched on by the server, world selection offers the
 * subscription with the store's prices once per offer interval.
 */
@RunWith(RobolectricTestRunner.class)
public class VipOfferTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void openWorldSelection(MainActivity main) {
        main.findViewById(R.id.MainMenu_Button_Single).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void worldSelectionOffersVipOncePerInterval() throws Exception {
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
        ServedConfig.startServer();
        ServedConfig.useConfig("{\"vip_enabled\":true,\"tele_sena_enabled\":true}");
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        OnScreen.dialog(GdprDialog.class).findViewById(R.id.Dialog_Button).performClick();
        Await.until(() -> AppRemoteConfig.getInstance().isTeleSenaEnabled());

        // The menu shown next (the config taken) asks the store for the prices.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Await.until(() -> VipManager.getInstance().hasPrices());
        openWorldSelection(main);
        VipDialog offer = OnScreen.dialog(VipDialog.class);
        assertNotNull("the VIP offer is shown", offer);
        assertEquals("$0.99 per week", ((TextView) offer.findViewById(R.id.Vip_Dialog_Button1)).getText().toString().trim());
        offer.onBackPressed();

        ShadowDialog.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openWorldSelection(main);
        assertNull("not again within the interval", OnScreen.dialog(VipDialog.class));
    }
}
