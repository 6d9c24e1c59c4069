/*
 * Checks gift cards end to end and then the rules they rest on. The config server is started once
 * for the class, and after every test the OFF config is served. The first test serves a config
 * with cards on. With the default grace period, it expects no offer at the first start and an
 * earned notice scheduled a day ahead. With no grace period, a card is earned at once: its offer
 * dialog's Claim opens the shop, which shows the bike's gift price. The other tests call the
 * factory, a card and the storage directly.
 */
package com.dorrevo.bikerace.giftcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.ServedConfig;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.ShopActivity;
import com.dorrevo.clock.NtpTime;
import com.eldatec.libs.notifications.NotificationInfo;
import com.eldatec.libs.notifications.NotificationState;
import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;


/**
 * Gift cards: the offer on opening the app and the discounted price in the shop (gift cards
 * switched on by the remote config of this machine), then the rules the cards rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftCardManagerTest {
    /**
     * Gift cards are off, and the VIP and grace-period keys are null; remote notifications stay
     * enabled.
     */
    private static final String OFF = "{\"TFGNotifications\":\"{\\\"remoteEnabled\\\":true}\","
            + "\"gift_card_enabled\":false,\"vip_enabled\":null,\"gift_card_grace_period_five_dollars\":null}";

    @BeforeClass
    public static void startServer() throws Exception {
        ServedConfig.startServer();
    }

    @After
    public void switchGiftCardsOff() throws Exception {
        // Runs after every test, failed ones too, so a later test does not inherit the cards
        // switched on here.
        ServedConfig.serve(OFF, "gift_card_enabled", false);
    }

    @Test
    public void openingTheAppOffersACardAndTheShopSellsTheBikeAtTheGiftPrice() throws Exception {
        // Cards are for players without the VIP offer. The config's default grace: the card is
        // earned a day after the first start, and a new player who leaves is told of it then.
        ServedConfig.serve("{\"gift_card_enabled\":true,\"vip_enabled\":false}", "gift_card_enabled", true);
        // The controller is kept, not just the activity, so this first start can be paused and
        // stopped below.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("not earned at the first start", OnScreen.dialog(GiftCardOfferDialog.class));
        // The earned notice is looked for only after pause and stop, the player leaving the app.
        first.pause().stop();
        String earned = first.get().getString(R.string.Gift_Card_Notification_Earned, 5);
        Long notice = null;
        // Scans every scheduled notification for the earned text with 5 filled in. The delay kept
        // is the match's trigger time minus now; if several match, the last one wins.
        for (NotificationInfo scheduled : NotificationState.load(first.get()).getSchedules()) {
            if (earned.equals(scheduled.getText())) {
                notice = scheduled.getTriggerAtMillis() - System.currentTimeMillis();
            }
        }
        assertNotNull("the earned notice is scheduled", notice);
        // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. The one-minute tolerance covers the time
        // the start took.
        assertEquals(24 * 60 * 60 * 1000L, notice, 60 * 1000L);

        // No grace period: the first card is earned at once.
        ServedConfig.serve("{\"gift_card_enabled\":true,\"vip_enabled\":false,\"gift_card_grace_period_five_dollars\":-1}", "gift_card_grace_period_five_dollars", -1);
        // This second start runs with the grace period at -1, so the offer dialog is expected at
        // once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog offer = OnScreen.dialog(GiftCardOfferDialog.class);
        assertTrue("the gift card offer is shown", offer instanceof GiftCardOfferDialog);
        assertEquals(main.getString(R.string.Gift_Card_Dialog_Text, 5),
                ((TextView) offer.findViewById(R.id.Gift_Dialog_Text)).getText().toString().trim());
        GiftCard card = GiftCardManager.getInstance().getAvailableCard();
        assertNotNull(card);
        assertEquals(GiftCard.GiftCardDenomination.FIVE_DOLLARS, card.denomination);

        // Claim opens the shop.
        TextView claim = (TextView) offer.findViewById(R.id.Gift_Dialog_Button);
        assertEquals("Claim", claim.getText().toString().trim());
        claim.performClick();
        // Robolectric records the started intent but does not launch it, so the shop is built from
        // that intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), intent.getComponent().getClassName());
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.Shop_GiftCards).getVisibility());
        RecyclerView list = (RecyclerView) shop.findViewById(R.id.Shop_List);
        // RecyclerView creates its rows only once measured and laid out. At 1280 by 600 exactly,
        // only the rows that fit are bound and checked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 600);
        // Counts the rows whose gift layout is visible; each must show both prices, and at least
        // one must exist.
        int giftPrices = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View gift = list.getChildAt(i).findViewById(R.id.ShopItemGift_Layout);
            if (gift != null && gift.getVisibility() == View.VISIBLE) {
                giftPrices++;
                // the store's price of the bike's $5 gift-card product, below the full price
                assertEquals("$9.99", ((TextView) gift.findViewById(R.id.ShopItemGift_Price)).getText().toString().trim());
                assertEquals("$14.99", ((TextView) gift.findViewById(R.id.ShopItemGift_OriginalPrice_Price)).getText().toString().trim());
            }
        }
        assertTrue("a bike on screen shows the gift-card price", giftPrices > 0);
    }

    @Test
    public void aCardIsEarnedByStageAttemptOrGracePeriodOnly() {
        Context context = RuntimeEnvironment.getApplication();
        GiftCardFactory factory = new GiftCardFactory();
        // An arbitrary start time in ms; the current time passed in is 1000 ms later, well inside
        // the one-day grace.
        long start = 1000000000000L;
        long day = 24 * 60 * 60 * 1000L;
        GiftCard.GiftCardState unused = GiftCard.GiftCardState.UNUSED;
        // Defaults: stage 3, attempt 5, grace period one day.
        assertNull(factory.createFiveDollarCard(context, unused, start + 1000, start, 4, 3));
        assertNotNull(factory.createFiveDollarCard(context, unused, start + 1000, start, 5, 3));
        assertNotNull(factory.createFiveDollarCard(context, unused, start + 1000, start, 0, 4));
        // Here the time alone earns it: start + day + 1 is one ms past the one-day grace, with
        // attempt and stage both 0.
        assertNotNull(factory.createTenDollarCard(context, unused, start + day + 1, start, 0, 0));
    }

    @Test
    public void aCardIsUsedOnlyByItsGiftProductAndExpiresWithItsTime() {
        Context context = RuntimeEnvironment.getApplication();
        long now = NtpTime.currentTime().getTime();
        // Started now and lasts one hour, 3,600,000 ms, so it has not expired.
        GiftCard card = new GiftCard(now, GiftCard.GiftCardState.UNUSED, 60 * 60 * 1000L,
                GiftCard.GiftCardDenomination.TEN_DOLLARS, context);
        String giftId = card.getProductName(BikeType.SUPER.getFirstId(context));
        assertEquals(context.getString(R.string.Shop_Item_BikeSuperID_GiftCard10), giftId);

        // Marking with the full-price product id leaves the card unused; only the id from
        // getProductName uses it.
        card.markUsed(BikeType.SUPER.getFirstId(context));
        assertTrue("the full-price bike leaves the card unused", card.isUnused());
        card.markUsed(giftId);
        assertEquals(GiftCard.GiftCardState.USED, card.state);

        // Started two hours ago with a one-hour life, so about 3,600,000 ms past its end; the
        // remaining time is negative.
        GiftCard old = new GiftCard(now - 2 * 60 * 60 * 1000L, GiftCard.GiftCardState.UNUSED, 60 * 60 * 1000L,
                GiftCard.GiftCardDenomination.FIVE_DOLLARS, context);
        assertTrue(old.getRemainingMillis() < 0);
        assertEquals(" EXPIRED ", old.getRemainingText());
    }

    @Test
    public void storedCardsComeBackWithTheirStateAndTheFirstCardsStart() {
        Context context = RuntimeEnvironment.getApplication();
        GiftCardStorage storage = new GiftCardStorage(context, 5000L);
        ArrayList<GiftCard> cards = new ArrayList<GiftCard>();
        cards.add(new GiftCard(1000L, GiftCard.GiftCardState.USED, 10L, GiftCard.GiftCardDenomination.FIVE_DOLLARS, context));
        cards.add(new GiftCard(2000L, GiftCard.GiftCardState.UNUSED, 10L, GiftCard.GiftCardDenomination.TEN_DOLLARS, context));
        storage.saveGiftCards(cards);

        // The round trip keeps the order, the state, the start time and the denomination of each
        // card.
        ArrayList<GiftCard> loaded = storage.loadGiftCards();
        assertEquals(2, loaded.size());
        assertEquals(GiftCard.GiftCardState.USED, loaded.get(0).state);
        assertEquals(1000L, loaded.get(0).startTime);
        assertEquals(GiftCard.GiftCardDenomination.TEN_DOLLARS, loaded.get(1).denomination);
        assertTrue(loaded.get(1).isUnused());
    }
}
