/*
 * Robolectric tests that start the shop screen with intents built by
 * ActivityIntents.ExtrasBuilder, then check its page, its item list, its dialogs and the next
 * activity it starts. The open helper starts the activity and drains the main looper, so work the
 * activity posted has run before the test asserts anything. dialogText reads the most recent
 * dialog, and positionOf finds a bike's index in the list. The stats-card test first plays two
 * multiplayer turns through the Lobby helpers, then reaches the shop from the worlds screen.
 * tearDown resets two system properties and the shared multiplayer session between tests.
 */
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

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.multiplayer.Lobby;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The store screen: its pages, a purchase against the store of this machine (which answers
 * unpaid), what a reported purchase grants, the player's stats card, and the way back.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards; the stats-card test
     * uses a subfolder of it for local storage.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs after every test, whether it passes or fails; MultiplayerManager is a singleton, so
     * without this its session would carry into the next test.
     */
    @After
    public void tearDown() {
        System.clearProperty("facebook.local.user");
        System.clearProperty("facebook.local.friends");
        MultiplayerManager.getInstance().clearSession();
    }

    /**
     * Takes the activity through setup, which creates, starts and resumes it. It then idles the
     * paused main looper, so getPage and getItems show the state after posted work has run.
     */
    private static ShopActivity open(ActivityIntents.ExtrasBuilder extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class);
        intent.putExtras(extras.getBundle());
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shop;
    }

    /**
     * Fails the test with a message when no dialog has been shown yet; otherwise returns the text
     * of the dialog's body view.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        return ((TextView) dialog.findViewById(R.id.Dialog_Text)).getText().toString();
    }

    /**
     * Scans the current page's items and returns the first index whose bike matches, or -1 when
     * the page lists no such bike, for example a page that is not the bikes page.
     */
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
        // GameProgress is a shared singleton; the test reads it at the end to confirm that the
        // failed purchase did not unlock the bike.
        GameProgress progress = GameProgress.getInstance();
        ShopActivity shop = open(new ActivityIntents.ExtrasBuilder()
                .withReturnToActivity(MainActivity.class)
                .withGameType(GameController.GameType.SINGLE_PLAYER)
                .withShopCenter(BikeType.GHOST.ordinal()));
        // A ShopCenter extra that names a bike's ordinal selects the bikes page.
        assertEquals(ShopActivity.Page.BIKES, shop.getPage());
        int ghost = positionOf(shop, BikeType.GHOST);
        assertTrue(ghost >= 0);
        ShopActivity.ShopItem item = shop.getItems().get(ghost);
        assertTrue(item.purchasable);

        // The list was centred on the ghost bike (ShopCenter), so its card is on screen: it shows
        // the store's price; tap it.
        RecyclerView list = (RecyclerView) shop.findViewById(R.id.Shop_List);
        // RecyclerView binds view holders only during layout. Measuring and laying it out at a
        // fixed 1280x600 makes findViewHolderForAdapterPosition return the card instead of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 600);
        RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(ghost);
        assertNotNull("the ghost card is on screen", card);
        TextView price = (TextView) card.itemView.findViewById(R.id.ShopItem_PurchaseButtonCaption);
        assertEquals("$14.99", price.getText().toString().trim());
        // Tapping the card container starts the purchase; idling the looper lets the store's
        // failure reach the shop and show its dialog.
        card.itemView.findViewById(R.id.ShopCard_Container).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(shop.getString(R.string.Shop_PurchaseFailed), dialogText());
        assertTrue("the ghost bike is still for sale", progress.isBikeAvailable(BikeType.GHOST));
    }

    /**
     * Ana wins a friend match's turn (equal times go to the second racer), then opens the shop from
     * the worlds' Shop button; her thumbnail in the strip brings her stats card into view: her name,
     * her win and her one friend.
     */
    @Test
    public void theStatsCardShowsThePlayersMultiplayerWins() throws Exception {
        // Points local storage at the temporary folder, so match data written during the test
        // stays inside it.
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
        MainActivity lobby = Lobby.signInAs("100000000000001:Local Player", "100000000000002:Ana Lima");
        Lobby.friends(lobby);
        Lobby.tapInRow(lobby, "Ana L.", R.id.MultiplayerFriendItem_Button_Play);
        PlayActivity race = Lobby.next(lobby, PlayActivity.class);
        assertTrue(PlayActivityTest.rideToFinish(race).isFinished());
        Lobby.tapPanel(race, race.getString(R.string.Play_Menu));
        Lobby.next(race, MainActivity.class);
        // Switching the signed-in player lets the friend play the reply turn from the list of
        // pending matches.
        lobby = Lobby.switchTo("100000000000002:Ana Lima", "100000000000001:Local Player");
        Lobby.tapInRow(lobby, "Local P.", R.id.MultiplayerItem_Button_Play);
        race = Lobby.next(lobby, PlayActivity.class);
        assertTrue(PlayActivityTest.rideToFinish(race).isFinished());
        Lobby.tapPanel(race, race.getString(R.string.Play_Menu));
        MainActivity after = Lobby.next(race, MainActivity.class);
        // The result reaches the lobby asynchronously, so the test polls until the opponent's row
        // shows one win.
        Await.until(() -> {
            View wins = Lobby.inRow(after, "Local P.", R.id.MultiplayerItem_Win_Count);
            return wins != null && ((TextView) wins).getText().toString().trim().equals("1");
        });

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Opens the worlds screen directly; the shop is then reached through that screen's Shop
        // button.
        intent.putExtras(new ActivityIntents.ExtrasBuilder().withMainFragment(MainActivity.ScreenType.WORLD_SELECTION).getBundle());
        MainActivity worlds = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        worlds.getFragment().getRootView().findViewById(R.id.World_ButtonShop).performClick();
        ShopActivity shop = Lobby.next(worlds, ShopActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        int player = -1;
        // The loop has no break, so if several PLAYER items were listed, the last one would be
        // chosen.
        for (int i = 0; i < shop.getItems().size(); i++) {
            if (shop.getItems().get(i).kind == ShopActivity.ShopItem.Kind.PLAYER) {
                player = i;
            }
        }
        assertTrue("the shop lists the stats card", player >= 0);
        RecyclerView strip = (RecyclerView) shop.findViewById(R.id.Shop_Thumbnails);
        // The thumbnail has to be scrolled into the strip before a view holder exists for it to be
        // clicked.
        strip.scrollToPosition(player);
        shadowOf(Looper.getMainLooper()).idle();
        // The assertions below expect the clicked thumbnail to bring the card at the same adapter
        // position into the main list.
        strip.findViewHolderForAdapterPosition(player).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView.ViewHolder card = ((RecyclerView) shop.findViewById(R.id.Shop_List)).findViewHolderForAdapterPosition(player);
        assertNotNull("the stats card is on screen", card);
        // A card that is bound but hidden, or that has zero height, fails here even though its
        // holder exists.
        assertTrue(card.itemView.isShown() && card.itemView.getHeight() > 0);
        assertEquals("Ana Lima", ((TextView) card.itemView.findViewById(R.id.ShopCard_PlayerName)).getText().toString().trim());
        assertEquals("1", ((TextView) card.itemView.findViewById(R.id.ShopCard_MultiWinsCount)).getText().toString());
        assertEquals("1", ((TextView) card.itemView.findViewById(R.id.ShopCard_FacebookFriends)).getText().toString());
    }

    @Test
    public void aReportedGemPackIsGrantedAndAnUnknownProductIsNot() {
        ShopActivity shop = open(new ActivityIntents.ExtrasBuilder()
                .withShopOfferId(RuntimeEnvironment.getApplication().getString(R.string.Shop_Item_WorldCup_3GemID)));
        // An offer id extra selects the packs page.
        assertEquals(ShopActivity.Page.PACKS, shop.getPage());

        // grantProduct returns true for a product id that the shop sells and false for any other
        // id.
        assertTrue(shop.grantProduct(shop.getString(R.string.Shop_Item_WorldCup_3GemID), true));
        assertFalse("an id the shop doesn't sell grants nothing", shop.grantProduct("no.such.product", true));
        // The gem count is not read: its key names are hidden data, blank in the source, and
        // GameProgress.getGems answers 0 while they are (README, Known limits).
    }

    @Test
    public void aSelectedWorldOpensTheWorldsPage() {
        // A selected world index selects the worlds page, which lists one WORLD item per entry in
        // WORLD_IDS.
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
        // On back, the shop forwards its return target and the screen extras to the activity it
        // starts.
        shop.onBackPressed();

        // Robolectric records started intents instead of launching them, so the test can read the
        // next intent and parse its extras.
        Intent next = shadowOf(shop).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(next.getExtras());
        assertEquals(MainActivity.ScreenType.WORLD_SELECTION, reader.getMainFragment());
        // The selected world comes back as the highlight on the worlds screen.
        assertEquals(3, reader.getWorldHighlight());
        assertTrue(shop.isFinishing());
    }

    @Test
    public void shopDialogsAreBuiltForOtherScreensToo() {
        ShopActivity shop = open(new ActivityIntents.ExtrasBuilder());
        // createDialog is static so other screens can build shop dialogs with it; for ids it does
        // not handle, such as QUIT, it returns null.
        assertNotNull(ShopActivity.createDialog(shop, BaseActivity.DialogId.PURCHASE_FAILED.ordinal(), null));
        assertNull(ShopActivity.createDialog(shop, BaseActivity.DialogId.QUIT.ordinal(), null));
        // For a bike's first product id, the product name is the bike's own display name.
        assertEquals(BikeType.ULTRA.getName(shop), ShopActivity.getProductName(shop, BikeType.ULTRA.getFirstId(shop)));
    }
}
