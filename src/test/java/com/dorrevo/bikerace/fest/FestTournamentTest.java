package com.dorrevo.bikerace.fest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.ServedConfig;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.activities.PlayActivityTest;
import com.dorrevo.bikerace.fest.views.TournamentCardView;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.DatagramSocket;
import java.time.Duration;

import servers.FestApiServer;
import servers.NtpServer;

/** A tournament: join, race, standing, results and prize. */
public class FestTournamentTest extends FestPlayerSession {
    private DatagramSocket networkTime;

    @Before
    public void startNetworkTime() throws Exception {
        networkTime = NtpServer.start(NtpServer.PORT);
    }

    /** The shipped config, served before the game starts and asks for it: the Super Bowl days are on. */
    @BeforeClass
    public static void serveTheConfig() throws Exception {
        ServedConfig.startServer();
    }

    @After
    public void stopNetworkTime() {
        networkTime.close();
    }

    /**
     * Joins a tournament with a bike, races its first track to the finish (the time sent again after
     * a failed send) and, back on the fest screen, sees the standing the server computed from the
     * time sent. The tournament ends on the server less than a minute after the home last fetched
     * the player's running tournaments: the home shows it as ended (Results on its card) while the
     * phone still has it running, and Results opens its page on the results tab, not the info tab.
     * Its prize is claimed there (first in the Super Bowl days, the Champion achievement is told
     * over the screen) and joins the garage.
     */
    @Test
    public void joinRaceSeeTheStandingThenTheResultsAndClaimThePrize() throws Exception {
        waitForNetworkTime();
        registerAndPassTheTutorial();
        // The player looks over the cards for half a minute before joining. The home fetched its
        // lists (running, unclaimed, open to join) as it opened, and keeps each for a minute.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        join("tournament_1");
        waitFor(() -> onScreen(R.id.Fest_Mode_Tournaments_Track_1) != null);
        // Back on the home, the joined tournament's card reads Race: having joined, the home fetches
        // the running and open lists again, and keeps the unclaimed one it has.
        onScreen(R.id.Fest_TopBar_BackButton).performClick();
        waitFor(() -> cardReading("tournament_1", R.string.Fest_Tournament_Card_Button_Race) != null);
        assertNotNull("tournament_1 reads Race", cardReading("tournament_1", R.string.Fest_Tournament_Card_Button_Race));
        long runningFetchedAt = NtpTime.currentTime().getTime();
        cardReading("tournament_1", R.string.Fest_Tournament_Card_Button_Race).performClick();

        PlayActivity play = raceTheFirstTrack();
        // The server cannot be reached when the race ends: the finish panel offers to send the
        // time again, and so it reaches the server once it is back.
        stopServer();
        GameController race = PlayActivityTest.rideToFinish(play);
        assertTrue("finished, not " + race.getState(), race.isFinished());
        String sendAgain = play.getString(R.string.Play_SendAgain);
        waitFor(() -> !PlayActivityTest.panelViews(play, sendAgain).isEmpty());
        assertFalse("a send-again button", PlayActivityTest.panelViews(play, sendAgain).isEmpty());
        startServer();
        PlayActivityTest.panelViews(play, sendAgain).get(0).performClick();
        String playerId = FestManager.getInstance().getPlayerProfile().getUserId();
        waitFor(() -> FestApiServer.bestTime("tournament_1", playerId, "track_1") != null);
        assertEquals(race.getRaceTime(), FestApiServer.bestTime("tournament_1", playerId, "track_1"), 0.001f);

        backToTheFest(play);
        View mine = firstStanding();
        assertEquals("Rider", text(mine, R.id.FestPlayersRankItem_Name_Text));
        // First place (its medal), 10 points for the only finished run, and its fame.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.FestPlayerRankItem_Position_Image).getVisibility());
        assertEquals("10", text(mine, R.id.FestPlayersRankItem_Score_Text));
        assertEquals("+1xp", text(mine, R.id.FestPlayersRankItem_Exp_Text));

        // The tournament ends on the server, and time passes on the phone (its clock is network
        // time): 45 s after the home fetched the running tournaments, so it keeps them, while the
        // unclaimed list it kept from its first fetch is over a minute old.
        FestApiServer.endTournament("tournament_1");
        long toWait = runningFetchedAt + 45_000 - NtpTime.currentTime().getTime();
        assertTrue("the race took less than 45 s of the game's time: " + (45_000 - toWait) + " ms", toWait > 0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(toWait));
        int owned = FestApiServer.slotItemIds(playerId).size();
        onScreen(R.id.Fest_TopBar_BackButton).performClick();
        waitFor(() -> cardReading("tournament_1", R.string.Fest_Tournament_Card_Button_Results) != null);
        TournamentCardView ended = cardReading("tournament_1", R.string.Fest_Tournament_Card_Button_Results);
        assertNotNull("tournament_1 reads Results", ended);
        // The phone's own copy of the tournament still runs: its card beside reads Race.
        assertNotNull("tournament_1 still reads Race too", cardReading("tournament_1", R.string.Fest_Tournament_Card_Button_Race));
        View checkResults = ended.findViewById(R.id.Fest_TournamentCard_Check_Results_Button);
        assertTrue("a Results button on the card", checkResults.isShown());
        checkResults.performClick();

        // The tournament's page scrolls to the tab it opens on once its data is in; the scroll
        // moves on as frames are drawn. The results tab fills the window, the info tab is off it.
        waitFor(() -> {
            drawAFrame();
            return inTheWindow(R.id.Fest_Mode_Result_Title) && !inTheWindow(R.id.Fest_Mode_Tournaments_Info_Title);
        });
        assertTrue("the results tab is in the window", inTheWindow(R.id.Fest_Mode_Result_Title));
        assertFalse("the info tab is out of the window", inTheWindow(R.id.Fest_Mode_Tournaments_Info_Title));

        // The results page's open-chest button is laid out with a height, so a finger can reach it.
        waitFor(() -> onScreen(R.id.Fest_Mode_Result_Open_Chest_Button) != null
                && onScreen(R.id.Fest_Mode_Result_Open_Chest_Button).getHeight() > 0);
        assertTrue("the open-chest button has height", onScreen(R.id.Fest_Mode_Result_Open_Chest_Button).getHeight() > 0);
        assertTrue("the open-chest button is in the window", inTheWindow(R.id.Fest_Mode_Result_Open_Chest_Button));
        onScreen(R.id.Fest_Mode_Result_Open_Chest_Button).performClick();
        // First in the Super Bowl days: the Champion achievement is told for a few seconds.
        waitFor(() -> onScreen(R.id.Achievement_Description) != null);
        assertEquals("Finish first in a tournament", ((TextView) onScreen(R.id.Achievement_Description)).getText().toString());
        waitFor(() -> FestApiServer.slotItemIds(playerId).size() > owned);
        assertEquals(owned + 1, FestApiServer.slotItemIds(playerId).size());
        waitFor(() -> activity.findViewById(R.id.Fest_Main_AnimationSelectionBox).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Fest_Main_AnimationSelectionBox).getVisibility());
    }

    /** A tournament refreshed from the server takes its new stamina fee, which its join button shows. */
    @Test
    public void aRefreshedTournamentTakesItsNewFee() {
        FestData shown = new FestData("tournament_1", 0, 1, null, null);
        shown.update(new FestData("tournament_1", 0, 3, null, null));
        assertEquals(3, shown.getLimit());
    }

    /**
     * The game's clock is network time once the NTP stand-in has answered. The game asked as it
     * started, before the stand-in was up, and asks again every 5 s, in turn with servers that
     * cannot be reached. Until then the clock is the wall clock; from then on it moves with the
     * test's clock, so the two part.
     */
    private static void waitForNetworkTime() throws InterruptedException {
        long start = System.currentTimeMillis();
        while (NtpTime.currentTime().getTime() - System.currentTimeMillis() < 2000
                && System.currentTimeMillis() - start < 30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertTrue("the game's clock is network time", NtpTime.currentTime().getTime() - System.currentTimeMillis() >= 2000);
    }

    /** The shown card of this tournament whose status reads this text, or null. */
    private TournamentCardView cardReading(String tournamentId, int status) {
        String text = activity.getString(status);
        for (View statusText : OnScreen.withId(activity.getWindow().getDecorView(), R.id.Fest_TournamentCard_Status_Text)) {
            View card = statusText;
            while (card != null && !(card instanceof TournamentCardView)) {
                card = card.getParent() instanceof View ? (View) card.getParent() : null;
            }
            if (card != null && card.isShown() && tournamentId.equals(((TournamentCardView) card).getTournamentId())
                    && text.equals(((TextView) statusText).getText().toString().trim())) {
                return (TournamentCardView) card;
            }
        }
        return null;
    }

    /** The window is drawn once, as the screen draws it on a frame. */
    private void drawAFrame() {
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Some of the shown view of this id lies in the window, not scrolled out of it. */
    private boolean inTheWindow(int id) {
        View view = onScreen(id);
        return view != null && view.getGlobalVisibleRect(new Rect());
    }
}
