/*
 * Opens BonusRoundActivity with the extras for phase 3 of world 2, starts and stops the wheel with
 * two clicks of the same button, and runs frames until the discount screen appears. One test takes
 * the GHOST discount and checks the store's failure dialog leaves GHOST for sale; another declines
 * it and checks PlayActivity is started for phase 4. The last checks that BonusRewards.tryAward
 * refuses with the default config. runFrames couples real sleeping with Robolectric's fake clock,
 * so both clocks move forward together.
 */
package com.dorrevo.bikerace.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.bonus.BonusRewards;
import com.xinggang.motofree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The bonus round after a race: the wheel turns, stops on a discount of 40 or 50 percent, and the
 * discounted bike goes to the store (which answers unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class BonusRoundActivityTest {

    /**
     * Idling after setup runs whatever setup posted to the main looper, so the views are settled
     * before a test reads them.
     */
    private static BonusRoundActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BonusRoundActivity.class);
        // as PlayActivity starts it after phase 3 of world 2
        intent.putExtras(new ActivityIntents.ExtrasBuilder().withWorldSelected(2).withPhaseSelected(3).getBundle());
        BonusRoundActivity activity = Robolectric.buildActivity(BonusRoundActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs the wheel's frames, 16 ms apart, until the view shows or the time runs out. The wheel
     * turns by the wall clock, so each frame waits its 16 ms.
     */
    private static void runFrames(long millis, View until) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline is wall time, so the 30000 given below bounds the real duration of the
        // wait.
        long end = System.currentTimeMillis() + millis;
        // With until null the loop runs for the full time: 1000 ms gives about 62 frames of 16 ms.
        while (System.currentTimeMillis() < end && (until == null || until.getVisibility() != View.VISIBLE)) {
            Thread.sleep(16);
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // One main-looper task per frame, so the wheel's posted frame work advances one step
            // at a time.
            looper.runOneTask();
        }
    }

    @Test
    public void theWheelGivesABikeDiscountThatGoesToTheStore() throws InterruptedException {
        // Precondition: GHOST must be for sale before the round, or the final check would prove
        // nothing.
        assertTrue("GHOST is for sale", GameProgress.getInstance().isBikeAvailable(BikeType.GHOST));
        BonusRoundActivity activity = open();
        View discountScreen = activity.findViewById(R.id.Bonus_Round_Discount_Screen);

        // The first click starts the spin, about one second of frames passes, and the second click
        // stops it; the wheel then slows down, which may take up to 30 seconds before the discount
        // screen shows.
        activity.findViewById(R.id.bonusround_button).performClick();
        runFrames(1000, null);
        activity.findViewById(R.id.bonusround_button).performClick();
        runFrames(30000, discountScreen);

        assertEquals(View.VISIBLE, discountScreen.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.Bonus_Round_Spin_Screen).getVisibility());
        String offer = ((TextView) activity.findViewById(R.id.Bonus_Round_Discount_Ghost_Button_Text)).getText().toString();
        // Where the wheel stops decides the offer, so either discount is accepted.
        assertTrue(offer, offer.equals("40% off") || offer.equals("50% off"));

        activity.findViewById(R.id.Bonus_Round_Discount_Ghost_Button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        String text = ((TextView) dialog.findViewById(R.id.Dialog_Text)).getText().toString();
        // The store may report a failed purchase or unavailable billing; either shows the shared
        // text dialog.
        assertTrue(text, text.equals(activity.getString(R.string.Shop_PurchaseFailed))
                || text.equals(activity.getString(R.string.Shop_BillingUnavailable)));
        assertTrue("the unpaid store leaves GHOST for sale", GameProgress.getInstance().isBikeAvailable(BikeType.GHOST));
    }

    @Test
    public void decliningTheDiscountGoesOnToTheNextPhase() throws InterruptedException {
        BonusRoundActivity activity = open();
        View discountScreen = activity.findViewById(R.id.Bonus_Round_Discount_Screen);
        activity.findViewById(R.id.bonusround_button).performClick();
        runFrames(1000, null);
        activity.findViewById(R.id.bonusround_button).performClick();
        runFrames(30000, discountScreen);

        // Back on the discount screen asks for confirmation, and Button2 declines the discount.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("back asks before leaving the discount", dialog);
        dialog.findViewById(R.id.Dialog_Two_Buttons_Button2).performClick();
        // The next activity starts after a delay, so this polls; peek leaves the intent in place
        // and the following get takes it.
        Await.until(2000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();

        assertNotNull(next);
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        // The next phase is the one after the phase 3 passed in open, so 4.
        assertEquals(4, new ActivityIntents.ExtrasReader(next.getExtras()).getPhaseSelected());
    }

    @Test
    public void withTheVipOfferOnNoBonusRoundIsAwarded() {
        // VIP is offered by default (AppRemoteConfig vip_enabled), and the bonus round is only
        // for players who are not offered it
        assertFalse(BonusRewards.tryAward(RuntimeEnvironment.getApplication(), 10, 10000));
    }
}
