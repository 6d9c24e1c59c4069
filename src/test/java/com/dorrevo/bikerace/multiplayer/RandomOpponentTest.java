package com.dorrevo.bikerace.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.ServedConfig;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.activities.PlayActivityTest;
import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.BindException;

import servers.BotsCdnServer;

/**
 * A new player's random match from the lobby: the queue gives them a bot (names from the bots CDN
 * stand-in), they race first, and the bot answers at once (bot_response_times served as [0]) with a
 * race from the CDN: the turn is counted and the bot's run of the next turn waits to be raced.
 * Without bots, a stranger from the queue is named by their public profile.
 */
@RunWith(RobolectricTestRunner.class)
public class RandomOpponentTest {
    private static final String[] BOTS = {"Rider B.", "Speedy B.", "Turbo B."};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
        try {
            BotsCdnServer.start(BotsCdnServer.PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test in this JVM
        }
        ServedConfig.startServer();
        ServedConfig.serve("{\"bots_enabled\":true,\"bot_response_times\":[0]}", "bot_response_times", "[0]");
    }

    @After
    public void tearDown() {
        System.clearProperty("facebook.local.user");
        System.clearProperty("facebook.local.friends");
        MultiplayerManager.getInstance().clearSession();
    }

    @Test
    public void aNewPlayerRacesABotThatAnswersWithARace() throws Exception {
        MainActivity lobby = Lobby.open();
        Lobby.signIn(lobby);
        Lobby.newGame(lobby, R.id.NewMultiGameDialog_ButtonRandom);
        PlayActivity race = Lobby.next(lobby, PlayActivity.class);
        GameController ride = PlayActivityTest.rideToFinish(race);
        assertTrue("finished, not " + ride.getState(), ride.isFinished());
        Lobby.tapPanel(race, race.getString(R.string.Play_Menu));
        MainActivity back = Lobby.next(race, MainActivity.class);

        // The bot raced the turn (one of the two scored) and started the next: the player's turn.
        Await.until(() -> botRow(back) != null && wonTurns(back) == 1);
        assertNotNull("the bot's row offers the next race", botRow(back));
        assertEquals(1, wonTurns(back));
    }

    /**
     * With no bot to draw, Dora (a stranger to Local Player) finds nobody and waits in the queue;
     * Local Player draws her: the race is sent to her by name and her row shows it.
     */
    @Test
    public void aStrangerFromTheQueueIsShownByName() throws Exception {
        ServedConfig.serve("{\"bot_match_enabled\":false}", "bot_match_enabled", false);
        MainActivity lobby = Lobby.signInAs("100000000000009:Dora Reis", "");
        Lobby.newGame(lobby, R.id.NewMultiGameDialog_ButtonRandom);
        String none = lobby.getString(R.string.MultiplayerMain_RandomNoOpponent);
        Await.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_Text) instanceof TextView
                && none.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_Text)).getText().toString()));

        lobby = Lobby.switchTo("100000000000001:Local Player", "100000000000002:Ana Lima");
        Lobby.newGame(lobby, R.id.NewMultiGameDialog_ButtonRandom);
        PlayActivity race = Lobby.next(lobby, PlayActivity.class);
        assertTrue(PlayActivityTest.rideToFinish(race).isFinished());
        String sent = race.getString(R.string.Play_MatchSent, "Dora Reis");
        Await.until(() -> !PlayActivityTest.panelViews(race, sent).isEmpty());
        assertFalse("panel says " + sent, PlayActivityTest.panelViews(race, sent).isEmpty());
        Lobby.tapPanel(race, race.getString(R.string.Play_Menu));
        MainActivity back = Lobby.next(race, MainActivity.class);
        Await.until(() -> Lobby.inRow(back, "Dora R.", R.id.MultiplayerItem_Status_Text) != null);
        assertNotNull("Dora's row", Lobby.inRow(back, "Dora R.", R.id.MultiplayerItem_Status_Text));
    }

    /** The play button of the bot's row, once shown. */
    private static View botRow(MainActivity lobby) {
        for (String bot : BOTS) {
            View play = Lobby.inRow(lobby, bot, R.id.MultiplayerItem_Button_Play);
            if (play != null) {
                return play;
            }
        }
        return null;
    }

    /** The turns won by the player and the bot, as the bot's row shows them. */
    private static int wonTurns(MainActivity lobby) {
        for (String bot : BOTS) {
            View wins = Lobby.inRow(lobby, bot, R.id.MultiplayerItem_Win_Count);
            View losses = Lobby.inRow(lobby, bot, R.id.MultiplayerItem_Losses_Count);
            if (wins != null && losses != null) {
                return Integer.parseInt(((TextView) wins).getText().toString().trim())
                        + Integer.parseInt(((TextView) losses).getText().toString().trim());
            }
        }
        return -1;
    }
}
