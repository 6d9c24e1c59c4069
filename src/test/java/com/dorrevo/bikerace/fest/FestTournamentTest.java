package com.dorrevo.bikerace.fest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.ServedConfig;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.activities.PlayActivityTest;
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

/** A tournament: join, race, standing and prize. */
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
     * a failed send) and, back on the fest
     * screen, sees the standing the server computed from the time sent; when the tournament has
     * ended, its prize is claimed from the results (first in the Super Bowl days, the Champion
     * achievement is told over the screen) and joins the garage.
     */
    @Test
    public void joinRaceSeeTheStandingAndClaimThePrize() throws Exception {
        registerAndPassTheTutorial();
        join("tournament_1");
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

        // Time passes (the game's clock is network time): the tournament ends on the server, and
        // Refresh on its page shows the results.
        FestApiServer.endTournament("tournament_1");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        int owned = FestApiServer.slotItemIds(playerId).size();
        onScreen(R.id.Fest_Mode_Tournament_Container_Refresh_Btn).performClick();
        // The results page's open-chest button is laid out with a height, so a finger can reach it.
        waitFor(() -> onScreen(R.id.Fest_Mode_Result_Open_Chest_Button) != null
                && onScreen(R.id.Fest_Mode_Result_Open_Chest_Button).getHeight() > 0);
        assertTrue("the open-chest button has height", onScreen(R.id.Fest_Mode_Result_Open_Chest_Button).getHeight() > 0);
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
}
