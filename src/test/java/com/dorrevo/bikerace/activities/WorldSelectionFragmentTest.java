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

import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.dialogs.WorldLockedDialog;
import com.xinggang.motofree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * World selection on the main screen: the main tab with its pack cards, the premium and holiday
 * tabs, the dialog a locked world shows (with the VIP offer, which is on by default) and the
 * world a player's stars open.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldSelectionFragmentTest {

    private static MainActivity open(ActivityIntents.ExtrasBuilder extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtras(extras.withMainFragment(MainActivity.ScreenType.WORLD_SELECTION).getBundle());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(MainActivity activity) {
        RecyclerView list = (RecyclerView) activity.getFragment().getRootView().findViewById(R.id.World_RecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 8000, 600);
        return list;
    }

    private static View card(MainActivity activity, int position) {
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        assertNotNull("card " + position + " is on screen", holder);
        return holder.itemView;
    }

    private static int lockOf(MainActivity activity, int position) {
        return card(activity, position).findViewById(R.id.WorldItem_Lock).getVisibility();
    }

    private static void tap(MainActivity activity, int position) {
        card(activity, position).findViewById(R.id.WorldItem_Container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLockedWorldSaysWhatUnlocksItAndOffersVip() {
        MainActivity activity = open(new ActivityIntents.ExtrasBuilder());
        RecyclerView worlds = list(activity);
        // worlds 1..6, then the advanced (-2) and holiday (-1) pack cards and custom levels (999)
        assertEquals(9, worlds.getAdapter().getItemCount());
        assertEquals(View.GONE, lockOf(activity, 0));
        // world 5 needs 60 stars (LevelPresets); GameProgress lives for the whole run, so the
        // example is a world that no test earns
        assertEquals(View.VISIBLE, lockOf(activity, 4));

        tap(activity, 4);

        assertNull("a locked world opens no levels", shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WorldLockedDialog);
        String title = ((TextView) dialog.findViewById(R.id.WLD_Dialog_Title)).getText().toString();
        assertTrue(title, title.contains("5") && title.contains("locked"));
        int stars = GameProgress.getInstance().getTotalStars();
        assertEquals("(" + stars + "/60)",
                ((TextView) dialog.findViewById(R.id.WLD_Top_Condition_Count)).getText().toString().trim());

        // the VIP offer: a subscription button goes to the shop with that product
        dialog.findViewById(R.id.Vip_WorldLockedDialog_Button1).performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(activity.getString(R.string.Shop_Item_Subscription0_ID),
                new ActivityIntents.ExtrasReader(shop.getExtras()).getShopOfferId());
    }

    @Test
    public void aMissingConditionAfterAMetOneShowsItsCountAndNoCheckMark() {
        MainActivity activity = open(new ActivityIntents.ExtrasBuilder());
        // stars on top; at the bottom the met wins (5 of 3) give way to the friends still missing
        Dialog dialog = new WorldLockedDialog(true, activity, 60, 0, 3, 5, 0, 0, 2, 0,
                false, false, false, false, false, false, 5, false, null, null, null, null, null, null, "test");

        assertEquals("(0/2)", ((TextView) dialog.findViewById(R.id.WLD_Bottom_Condition_Count)).getText().toString().trim());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.WLD_Bottom_Condition_Count).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.WLD_Bottom_Condition_Check).getVisibility());
    }

    @Test
    public void theOpenFirstWorldGoesToItsLevels() {
        MainActivity activity = open(new ActivityIntents.ExtrasBuilder());
        tap(activity, 0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LevelSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, new ActivityIntents.ExtrasReader(next.getExtras()).getWorldSelected());
    }

    @Test
    public void thePremiumPackCardOpensItsTabAndBackReturnsToTheMainTab() {
        MainActivity activity = open(new ActivityIntents.ExtrasBuilder());
        tap(activity, 6);

        RecyclerView worlds = list(activity);
        assertEquals(8, worlds.getAdapter().getItemCount());
        assertEquals(7, worlds.getAdapter().getItemViewType(0));
        assertEquals(View.VISIBLE, lockOf(activity, 0));

        activity.getFragment().getRootView().findViewById(R.id.World_ButtonBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity).getAdapter().getItemViewType(0));
    }

    @Test
    public void theHolidayTabListsTheHolidayWorldsAllLocked() {
        MainActivity activity = open(new ActivityIntents.ExtrasBuilder().withWorldPackSelected(-1));
        RecyclerView worlds = list(activity);
        assertEquals(12, worlds.getAdapter().getItemCount());
        assertEquals(23, worlds.getAdapter().getItemViewType(0));
        // the holiday pack card on the main tab stays locked too: its worlds need 66 stars
        MainActivity main = open(new ActivityIntents.ExtrasBuilder());
        assertEquals(View.VISIBLE, lockOf(main, 7));
    }

    /** Waits for the start's preload thread, which reloads the saved progress once a run. */
    private static void awaitPreload() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(MainActivity.class.getName() + "$")) {
                    thread.join(10000);
                    break;
                }
            }
        }
    }

    @Test
    public void starsOpenTheWorldTheyAreRequiredFor() throws InterruptedException {
        open(new ActivityIntents.ExtrasBuilder());
        awaitPreload();
        GameProgress progress = GameProgress.getInstance();
        // Stars kept in world 6 (other tests score worlds 1 to 4). With the blank key names
        // (README, Known limits) a world's star total shares its slot with its lock flag, and
        // the first world's flag is written over it whenever the open first world is read.
        for (int level = 1; level <= 4; level++) {
            progress.updateBikeScore(6, level, 3, false);
        }
        assertTrue(progress.getTotalStars() >= 12);

        MainActivity activity = open(new ActivityIntents.ExtrasBuilder());

        assertEquals(View.GONE, lockOf(activity, 1));
        assertFalse("world 2 is stored open", progress.isLevelUnlocked(2));
    }
}
