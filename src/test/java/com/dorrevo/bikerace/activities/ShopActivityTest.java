package com.dorrevo.bikerace.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameProgress;
import com.xinggang.motofree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The store screen: its pages, a purchase against the store of this machine (which answers
 * unpaid), what a reported purchase grants, and the way back.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    private static ShopActivity open(ActivityIntents.ExtrasBuilder extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class);
        intent.putExtras(extras.getBundle());
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shop;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        return ((TextView) dialog.findViewById(R.id.Dialog_Text)).getText().toString();
    }

    private static int positionOf(ShopActivity shop, BikeType bike) {
        for (int i = 0; i < shop.getItems().size(); i++) {
            if (shop.getItems().get(i).bike == bike) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void buyingABikeAtTheUnpaidStoreFailsAndLeavesItLocked() {
        GameProgress progress = GameProgress.getInstance();
        ShopActivity shop = open(new ActivityIntents.ExtrasBuilder()
                .withReturnToActivity(MainActivity.class)
                .withGameType(GameController.GameType.SINGLE_PLAYER)
                .withShopCenter(BikeType.GHOST.ordinal()));
        assertEquals(ShopActivity.Page.BIKES, shop.getPage());
        int ghost = positionOf(shop, BikeType.GHOST);
        assertTrue(ghost >= 0);
        ShopActivity.ShopItem item = shop.getItems().get(ghost);
        assertTrue(item.purchasable);

        // The list was centred on the ghost bike (ShopCenter), so its card is on screen: it shows
        // the store's price; tap it.
        RecyclerView list = (RecyclerView) shop.findViewById(R.id.Shop_List);
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 600);
        RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(ghost);
        assertNotNull("the ghost card is on screen", card);
        TextView price = (TextView) card.itemView.findViewById(R.id.ShopItem_PurchaseButtonCaption);
        assertEquals("$14.99", price.getText().toString().trim());
        card.itemView.findViewById(R.id.ShopCard_Container).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(shop.getString(R.string.Shop_PurchaseFailed), dialogText());
        assertTrue("the ghost bike is still for sale", progress.isBikeAvailable(BikeType.GHOST));
    }

    @Test
    public void aReportedGemPackIsGrantedAndAnUnknownProductIsNot() {
        ShopActivity shop = open(new ActivityIntents.ExtrasBuilder()
                .withShopOfferId(RuntimeEnvironment.getApplication().getString(R.string.Shop_Item_WorldCup_3GemID)));
        assertEquals(ShopActivity.Page.PACKS, shop.getPage());

        assertTrue(shop.grantProduct(shop.getString(R.string.Shop_Item_WorldCup_3GemID), true));
        assertFalse("an id the shop doesn't sell grants nothing", shop.grantProduct("no.such.product", true));
        // The gem count is not read: its key names are hidden data, blank in the source, and
        // GameProgress.getGems answers 0 while they are (PROJECT.md, Hidden data).
    }

    @Test
    public void aSelectedWorldOpensTheWorldsPage() {
        ShopActivity shop = open(new ActivityIntents.ExtrasBuilder().withWorldSelected(5));
        assertEquals(ShopActivity.Page.WORLDS, shop.getPage());
        assertEquals(ShopActivity.WORLD_IDS.length, shop.getItems().size());
        for (ShopActivity.ShopItem item : shop.getItems()) {
            assertEquals(ShopActivity.ShopItem.Kind.WORLD, item.kind);
        }
    }

    @Test
    public void backReturnsToTheCallerWithItsScreen() {
        ShopActivity shop = open(new ActivityIntents.ExtrasBuilder()
                .withReturnToActivity(MainActivity.class)
                .withMainFragment(MainActivity.ScreenType.WORLD_SELECTION)
                .withWorldSelected(3));
        shop.onBackPressed();

        Intent next = shadowOf(shop).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(next.getExtras());
        assertEquals(MainActivity.ScreenType.WORLD_SELECTION, reader.getMainFragment());
        assertEquals(3, reader.getWorldHighlight());
        assertTrue(shop.isFinishing());
    }

    @Test
    public void shopDialogsAreBuiltForOtherScreensToo() {
        ShopActivity shop = open(new ActivityIntents.ExtrasBuilder());
        assertNotNull(ShopActivity.createDialog(shop, BaseActivity.DialogId.PURCHASE_FAILED.ordinal(), null));
        assertNull(ShopActivity.createDialog(shop, BaseActivity.DialogId.QUIT.ordinal(), null));
        assertEquals(BikeType.ULTRA.getName(shop), ShopActivity.getProductName(shop, BikeType.ULTRA.getFirstId(shop)));
    }
}
