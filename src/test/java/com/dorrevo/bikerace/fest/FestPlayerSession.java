package com.dorrevo.bikerace.fest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.activities.PlayActivityTest;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.fest.dialogs.BikeSelectionDialog;
import com.dorrevo.bikerace.fest.dialogs.FestRegisterDialog;
import com.dorrevo.bikerace.fest.dialogs.FestTournamentSelectionDialog;
import com.dorrevo.bikerace.fest.dialogs.PrizeChoiceDialog;
import com.dorrevo.bikerace.fest.dialogs.TutorialThreeDialog;
import com.dorrevo.bikerace.fest.dialogs.TutorialTwoDialog;
import com.dorrevo.bikerace.fest.views.TournamentCardView;
import com.sun.net.httpserver.HttpServer;
import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import servers.FestApiServer;

/**
 * A new player on the fest screen, against the fest API stand-in started here: FestActivity
 * opened with the extras of BaseActivity.festClickListener, its dialogs, tabs and buttons, and the
 * tournament race in PlayActivity's touch input. Each fest test class extends it (the fest keeps
 * its player for the whole process, so each starts in a fresh one).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FestPlayerSession {
    private HttpServer server;
    protected FestActivity activity;

    @Before
    public void setUp() throws Exception {
        // The loading wheels turn without end: frames come only as the clock moves on.
        ShadowChoreographer.setPaused(true);
        FestApiServer.reset();
        startServer();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /** The fest API stand-in takes requests (it keeps its state while stopped). */
    protected void startServer() throws Exception {
        server = FestApiServer.start(FestApiServer.PORT);
    }

    protected void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** FestActivity as the main menu's fest button opens it. */
    protected static FestActivity openFest() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FestActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder().withReturnToActivity(MainActivity.class).getBundle());
        return Robolectric.buildActivity(FestActivity.class, intent).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits up to 10 s for the condition, moving the main looper's clock on in small steps. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Types the name into the register dialog and submits it. */
    protected static void submitName(String name) throws InterruptedException {
        waitFor(() -> OnScreen.dialog(FestRegisterDialog.class) != null);
        FestRegisterDialog register = OnScreen.dialog(FestRegisterDialog.class);
        assertNotNull("the register dialog", register);
        ((EditText) register.findViewById(R.id.FestRegisterDialog_Input)).setText(name);
        register.findViewById(R.id.FestRegisterDialog_Single_Button).performClick();
    }

    /**
     * Taps the box until it has opened, shown its prize card and closed (the card waits a second);
     * true when the card was a part's. A card is shown when it is visible and laid out with a height.
     */
    protected boolean openTheBox() throws InterruptedException {
        return openTheBox(activity.findViewById(R.id.Fest_Main_AnimationOpenBox));
    }

    protected static boolean openTheBox(View box) throws InterruptedException {
        waitFor(() -> box.getVisibility() == View.VISIBLE);
        boolean bikeShown = false;
        boolean partShown = false;
        for (int i = 0; i < 6 && box.getVisibility() == View.VISIBLE; i++) {
            box.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            bikeShown |= shown(box.findViewById(R.id.Fest_OpenBoxAnim_BikeCard));
            partShown |= shown(box.findViewById(R.id.Fest_OpenBoxAnim_PartCard));
            Thread.sleep(600);
        }
        assertTrue("the box showed its prize", bikeShown || partShown);
        assertTrue("the box closed", box.getVisibility() != View.VISIBLE);
        return partShown;
    }

    /**
     * A new player is asked to register (a one-letter name is refused), then passes the tutorial:
     * two prize boxes, the machine's first spin, and on to the tournaments.
     */
    protected void registerAndPassTheTutorial() throws InterruptedException {
        activity = openFest();
        submitName("R");
        waitFor(() -> OnScreen.dialog(GenericDialog.class) != null);
        GenericDialog tooShort = OnScreen.dialog(GenericDialog.class);
        assertEquals(activity.getString(R.string.Fest_Register_Name_Too_Short),
                ((TextView) tooShort.findViewById(R.id.Dialog_Text)).getText().toString());
        tooShort.findViewById(R.id.Dialog_Single_Button).performClick();

        submitName("Rider");
        waitFor(() -> OnScreen.dialog(PrizeChoiceDialog.class) != null);
        PrizeChoiceDialog prizes = OnScreen.dialog(PrizeChoiceDialog.class);
        assertNotNull("the tutorial's prize boxes", prizes);
        prizes.findViewById(R.id.Fest_Tutorial_1_ButtonPrize1).performClick();
        openTheBox();
        prizes.findViewById(R.id.Fest_Tutorial_1_ButtonPrize2).performClick();
        openTheBox();

        waitFor(() -> OnScreen.dialog(TutorialTwoDialog.class) != null);
        OnScreen.dialog(TutorialTwoDialog.class).findViewById(R.id.Fest_Tutorial_2_Button).performClick();
        waitFor(() -> onScreen(R.id.Fest_Mode_Machine_Bike_SpinButton) != null);
        onScreen(R.id.Fest_Mode_Machine_Bike_SpinButton).performClick();
        openTheBox();
        waitFor(() -> OnScreen.dialog(TutorialThreeDialog.class) != null);
        OnScreen.dialog(TutorialThreeDialog.class).findViewById(R.id.Fest_Tutorial_3_Button).performClick();
        idle();
    }

    /** The tournament card of this id on the tournaments screen, or null. */
    protected static TournamentCardView card(View view, String tournamentId) {
        if (view instanceof TournamentCardView && tournamentId.equals(((TournamentCardView) view).getTournamentId())
                && view.isShown()) {
            return (TournamentCardView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TournamentCardView found = card(((ViewGroup) view).getChildAt(i), tournamentId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the tournament's card, its join button and the first bike offered. */
    protected void join(String tournamentId) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        waitFor(() -> card(root, tournamentId) != null);
        assertNotNull("a card for " + tournamentId, card(root, tournamentId));
        card(root, tournamentId).performClick();
        waitFor(() -> OnScreen.dialog(FestTournamentSelectionDialog.class) != null);
        OnScreen.dialog(FestTournamentSelectionDialog.class)
                .findViewById(R.id.Fest_TournamentSelection_Button_Container).performClick();
        waitFor(() -> OnScreen.dialog(BikeSelectionDialog.class) != null);
        ViewGroup bikes = OnScreen.dialog(BikeSelectionDialog.class)
                .findViewById(R.id.Fest_Mode_Tournament_Bike_Selection_Card_Container);
        bikes.getChildAt(0).findViewById(R.id.Fest_Mode_Tournament_Bike_Selection_Card_Button).performClick();
    }

    /** On the tournament's page: the first track, then Race; PlayActivity opens on it. */
    protected PlayActivity raceTheFirstTrack() throws InterruptedException {
        waitFor(() -> onScreen(R.id.Fest_Mode_Tournaments_Track_1) != null);
        onScreen(R.id.Fest_Mode_Tournaments_Track_1).performClick();
        waitFor(() -> onScreen(R.id.Fest_Track_Info_Track_Race_Button) != null);
        onScreen(R.id.Fest_Track_Info_Track_Race_Button).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent race = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), race.getComponent().getClassName());
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, race).setup().get();
        // A frame, so that the race view is laid out before it is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return play;
    }

    /** Back from the race (the panel's Menu): the fest screen that PlayActivity opens. */
    protected void backToTheFest(PlayActivity play) {
        List<View> menu = PlayActivityTest.panelViews(play, play.getString(R.string.Play_Menu));
        assertFalse("a Menu button on the panel", menu.isEmpty());
        menu.get(0).performClick();
        Intent back = shadowOf(play).getNextStartedActivity();
        assertEquals(FestActivity.class.getName(), back.getComponent().getClassName());
        activity = Robolectric.buildActivity(FestActivity.class, back).setup().get();
    }

    /** The first row of the tournament's standings list, as the screen builds it. */
    protected View firstStanding() throws InterruptedException {
        waitFor(() -> onScreen(R.id.Fest_Rank_ListView_tour) != null
                && ((ListView) onScreen(R.id.Fest_Rank_ListView_tour)).getAdapter() != null
                && ((ListView) onScreen(R.id.Fest_Rank_ListView_tour)).getAdapter().getCount() > 0);
        ListView standings = (ListView) onScreen(R.id.Fest_Rank_ListView_tour);
        assertNotNull("the standings", standings.getAdapter());
        return standings.getAdapter().getView(0, null, standings);
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }

    private static boolean shown(View card) {
        return card.getVisibility() == View.VISIBLE && card.getHeight() > 0;
    }

    /** The words beside the picture of the garage's slot at this position, or null while it is not there. */
    protected String garageSlotText(int index) {
        RecyclerView.ViewHolder slot = garage() == null ? null : garage().findViewHolderForAdapterPosition(index);
        return slot == null ? null : text(slot.itemView, R.id.Fest_Garage_Slot_Image_Text);
    }

    /** Taps the garage's slot at this position (its tap target has a height, so a finger can reach it). */
    protected void tapGarageSlot(int index) throws InterruptedException {
        waitFor(() -> garage() != null && garage().getAdapter() != null && garage().getAdapter().getItemCount() > index
                && garage().findViewHolderForAdapterPosition(index) != null);
        View slot = garage().findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.Fest_Garage_Slot_Container);
        assertTrue("the slot can be tapped", shown(slot));
        slot.performClick();
    }

    protected RecyclerView garage() {
        return (RecyclerView) onScreen(R.id.Fest_Mode_Garage_RecyclerView);
    }

    /**
     * The shown view of this id. The activity keeps the views it has looked up by id, so a screen
     * that comes back new is looked up in the window.
     */
    protected View onScreen(int id) {
        for (View view : OnScreen.withId(activity.getWindow().getDecorView(), id)) {
            if (view.isShown()) {
                return view;
            }
        }
        return null;
    }

    protected GenericDialog dialogSaying(int text) throws InterruptedException {
        waitFor(() -> OnScreen.dialog(GenericDialog.class) != null);
        GenericDialog dialog = OnScreen.dialog(GenericDialog.class);
        assertNotNull("a dialog", dialog);
        assertEquals(activity.getString(text), ((TextView) dialog.findViewById(R.id.Dialog_Text)).getText().toString());
        return dialog;
    }

}
