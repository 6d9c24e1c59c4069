/*
 * Checks the Tele Sena sale as the player sees it. The config server starts once for the class;
 * each test serves the flag it needs, and after each test the flag is served off and the manager
 * is refreshed, so the sale does not leak into later tests. The test opens the menu, answers
 * consent if it is asked, opens the sale from its button, checks the title and offer count against
 * the manager, then buys and expects no stage change.
 */
package com.dorrevo.bikerace.telesena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.ServedConfig;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.dialogs.GdprDialog;
import com.dorrevo.bikerace.dialogs.TeleSenaDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;



/**
 * The Tele Sena sale: switched on by the remote config of this machine, its button on the main
 * menu opens the offer, and buying it goes to the store, which answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class TeleSenaManagerTest {

    /**
     * Once per class, because every test here talks to the same served config.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ServedConfig.startServer();
    }

    @After
    public void switchTheSaleOff() throws Exception {
        // The manager is refreshed after serving the off flag so its cached state matches the
        // config the next test starts from.
        ServedConfig.serve("{\"tele_sena_enabled\":false}", "tele_sena_enabled", false);
        TeleSenaManager.getInstance().refresh();
    }

    @Test
    public void theMenuButtonOpensTheSaleAndBuyingItAtTheUnpaidStoreGrantsNothing() throws Exception {
        ServedConfig.serve("{\"tele_sena_enabled\":true}", "tele_sena_enabled", true);
        TeleSenaManager manager = TeleSenaManager.getInstance();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets main-thread work queued for up to two seconds run, giving the served config time to
        // take effect before the menu is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        // First start: the consent dialog comes first and is answered.
        GdprDialog consent = OnScreen.dialog(GdprDialog.class);
        // Consent is asked only on a first start, so the dialog may be absent and is skipped when
        // null.
        if (consent != null) {
            consent.findViewById(R.id.Dialog_Button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();

        View button = main.findViewById(R.id.MainMenu_Button_TeleSena_Parent);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TeleSenaDialog sale = OnScreen.dialog(TeleSenaDialog.class);
        assertTrue("the sale is offered", sale != null);
        assertEquals(manager.getSaleName(),
                ((TextView) sale.findViewById(R.id.TeleSena_Dialog_Title)).getText().toString().trim());
        ListView offers = (ListView) sale.findViewById(R.id.TeleSena_Dialog_OfferList);
        // The list must show exactly the manager's items, and at least one, so an empty sale
        // cannot pass.
        assertEquals(manager.getItems().size(), offers.getAdapter().getCount());
        assertTrue(offers.getAdapter().getCount() > 0);

        // Read before buying, so the assertion below shows that a failed, unpaid purchase does not
        // move the sale to another stage.
        int stage = manager.getStage();
        sale.findViewById(R.id.TeleSena_Dialog_GetItButton_Text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("an unpaid purchase claims no items", stage, manager.getStage());
    }
}
