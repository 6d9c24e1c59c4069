package com.dorrevo.bikerace.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.activities.ActivityIntents;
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

/**
 * A friend match played from the lobby by two friends on this machine (the Facebook stand-in's
 * local user is switched between them, with a sign-out from the options): the first racer's run
 * and comment reach the second, whose panel tells the turn's result, and the lobby counts it; the
 * first racer watches the second's run and comment. The matches live in the AWS stand-in's local
 * store (a fresh folder per test).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendMatchTest {
    private static final String ME = "100000000000001:Local Player";
    private static final String ANA = "100000000000002:Ana Lima";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("facebook.local.user");
        System.clearProperty("facebook.local.friends");
        MultiplayerManager.getInstance().clearSession();
    }

    /**
     * Local Player finishes and writes a comment; Ana sees it and, equal times going to the second
     * racer, wins, and answers; Local Player watches her run.
     */
    @Test
    public void theCommentReachesTheFriendWhoWinsTheTurn() throws Exception {
        MainActivity lobby = Lobby.signInAs(ME, ANA);
        PlayActivity mine = raceFriend(lobby, "Ana L.");
        GameController race = PlayActivityTest.rideToFinish(mine);
        assertTrue("finished, not " + race.getState(), race.isFinished());
        assertPanelSays(mine, mine.getString(R.string.Play_MatchSent, "Ana Lima"));
        writeComment(mine, "beat this");
        lobby = leave(mine);
        assertRowShows(lobby, "Ana L.", R.id.MultiplayerItem_Status_Text);

        lobby = Lobby.switchTo(ANA, ME);
        PlayActivity hers = play(lobby, "Local P.");
        assertFalse("the comment is on the panel", PlayActivityTest.panelViews(hers, "beat this").isEmpty());
        race = PlayActivityTest.rideToFinish(hers);
        assertTrue("finished, not " + race.getState(), race.isFinished());
        assertPanelSays(hers, hers.getString(R.string.Play_MatchWon, "Local Player"));
        writeComment(hers, "good race");
        lobby = leave(hers);
        assertScore(lobby, "Local P.", 1, 0);

        // Local Player watches Ana's run of the turn, on its level, with her comment.
        lobby = Lobby.switchTo(ME, ANA);
        assertScore(lobby, "Ana L.", 0, 1);
        PlayActivity watch = play(lobby, "Ana L.");
        assertEquals(new ActivityIntents.ExtrasReader(mine.getIntent().getExtras()).getPhaseSelected(),
                new ActivityIntents.ExtrasReader(watch.getIntent().getExtras()).getPhaseSelected());
        assertFalse("her comment is on the panel", PlayActivityTest.panelViews(watch, "good race").isEmpty());
    }

    /** Writes in the comment input of the race's panel. */
    private static void writeComment(PlayActivity race, String comment) {
        ((EditText) OnScreen.withId(race.getPanel(), View.NO_ID).stream()
                .filter(v -> v instanceof EditText).findFirst().get()).setText(comment);
    }

    /** Local Player finishes; Ana crashes and loses the turn. */
    @Test
    public void aCrashLosesToAFinish() throws Exception {
        MainActivity lobby = Lobby.signInAs(ME, ANA);
        PlayActivity mine = raceFriend(lobby, "Ana L.");
        assertTrue(PlayActivityTest.rideToFinish(mine).isFinished());
        lobby = leave(mine);

        lobby = Lobby.switchTo(ANA, ME);
        PlayActivity hers = play(lobby, "Local P.");
        assertTrue(Lobby.rideToCrash(hers).isCrashed());
        assertPanelSays(hers, hers.getString(R.string.Play_MatchLost, "Local Player"));
        lobby = leave(hers);
        assertScore(lobby, "Local P.", 0, 1);
    }

    /** Both crash: a tie, nobody scores. */
    @Test
    public void twoCrashesTie() throws Exception {
        MainActivity lobby = Lobby.signInAs(ME, ANA);
        PlayActivity mine = raceFriend(lobby, "Ana L.");
        assertTrue(Lobby.rideToCrash(mine).isCrashed());
        assertPanelSays(mine, mine.getString(R.string.Play_MatchSent, "Ana Lima"));
        lobby = leave(mine);

        lobby = Lobby.switchTo(ANA, ME);
        PlayActivity hers = play(lobby, "Local P.");
        assertTrue(Lobby.rideToCrash(hers).isCrashed());
        assertPanelSays(hers, hers.getString(R.string.Play_MatchTie, "Local Player"));
        lobby = leave(hers);
        // The turn is over, nobody ahead: Ana starts the next one.
        assertScore(lobby, "Local P.", 0, 0);
        assertRowShows(lobby, "Local P.", R.id.MultiplayerItem_Button_Play);
    }

    /** Friends in the new-game dialog, then the friend's play button: the race screen. */
    private static PlayActivity raceFriend(MainActivity lobby, String friend) throws Exception {
        Lobby.friends(lobby);
        Lobby.tapInRow(lobby, friend, R.id.MultiplayerFriendItem_Button_Play);
        return Lobby.next(lobby, PlayActivity.class);
    }

    /** The play button of the match's row in the lobby: the race screen. */
    private static PlayActivity play(MainActivity lobby, String opponent) throws Exception {
        Lobby.tapInRow(lobby, opponent, R.id.MultiplayerItem_Button_Play);
        return Lobby.next(lobby, PlayActivity.class);
    }

    /** The panel's Menu: the run is sent and the lobby opens again. */
    private static MainActivity leave(PlayActivity race) throws Exception {
        Lobby.tapPanel(race, race.getString(R.string.Play_Menu));
        return Lobby.next(race, MainActivity.class);
    }

    private static void assertRowShows(MainActivity lobby, String name, int id) throws Exception {
        Await.until(() -> Lobby.inRow(lobby, name, id) != null);
        assertTrue(name + " row", Lobby.inRow(lobby, name, id) != null);
    }

    private static void assertPanelSays(PlayActivity race, String text) throws InterruptedException {
        Await.until(() -> !PlayActivityTest.panelViews(race, text).isEmpty());
        assertFalse("panel says " + text, PlayActivityTest.panelViews(race, text).isEmpty());
    }

    /** The row's win and loss counts, once the lobby shows the stored turn. */
    private static void assertScore(MainActivity lobby, String opponent, int wins, int losses) throws Exception {
        String expected = wins + ":" + losses;
        Await.until(() -> expected.equals(score(lobby, opponent)));
        assertEquals(expected, score(lobby, opponent));
    }

    private static String score(MainActivity lobby, String opponent) {
        View wins = Lobby.inRow(lobby, opponent, R.id.MultiplayerItem_Win_Count);
        View losses = Lobby.inRow(lobby, opponent, R.id.MultiplayerItem_Losses_Count);
        return wins == null || losses == null ? null
                : ((TextView) wins).getText().toString().trim() + ":" + ((TextView) losses).getText().toString().trim();
    }
}
