package com.dorrevo.bikerace.multiplayer;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.facebook.FacebookUser;
import com.facebook.login.LoginManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Racing a friend in turns: starting a match with a friend of the signed-in player (the Facebook
 * stand-in's local user) and the turn rules of Match, with the matches kept in the AWS stand-in's
 * local store (a fresh folder per test).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendMatchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
    }

    private static SampleRecording path(int n) {
        SampleRecording r = new SampleRecording();
        for (int i = 0; i < n; i++) {
            r.addSample(new PlayerEntry(i * 100, 50, i));
        }
        return r;
    }

    @Test
    public void signedInPlayerStartsAMatchWithAFriendAndRacesFirst() throws Exception {
        MultiplayerManager manager = MultiplayerManager.getInstance();
        MultiplayerManager.init(RuntimeEnvironment.getApplication());
        LoginManager.getInstance().logInWithReadPermissions(null, null);
        manager.setUser(new FacebookUser("100000000000001", "Local Player", null), false);

        // The friends arrive from the Facebook stand-in after the profile.
        Await.offLooper(10000, () -> manager.getFriends().containsKey("100000000000002"));
        assertEquals("Ana Lima", manager.getFriends().get("100000000000002"));

        Match match = manager.startMatch("100000000000002", "Ana Lima");
        assertTrue(manager.getGames().contains(match));
        assertEquals(Match.MatchState.READY, match.getState());
        assertTrue(match.isPlayerTurn());
        assertNull(match.getPlayerReplay());
        assertEquals(1, match.getWorldId());
        assertTrue(match.getLevelId() >= 1 && match.getLevelId() <= Match.LEVEL_COUNT);
        assertEquals("Ana Lima", match.getOpponentName());
        assertEquals(1, manager.getNotificationCount());

        // The friend sees the same match from the store, waiting for the first race.
        Match hers = new Match(match.getMatchId(), "100000000000002");
        assertEquals(Match.MatchState.WAITING, hers.getState());
        assertEquals("Local Player", hers.getOpponentName());
    }

    @Test
    public void aTurnEndsWhenBothRacedAndTheSecondRacerStartsTheNext() {
        Match mine = Match.create("11", "Me", "22", "Friend");
        Match hers = new Match(mine.getMatchId(), "22");
        int world = mine.getWorldId();
        int level = mine.getLevelId();

        mine.addRace(Bike.BikeType.REGULAR, 31.5f, path(30), "beat this", "Me");
        assertEquals(Match.MatchState.WAITING, mine.getState());
        assertTrue(mine.isWaitingForOpponent());

        hers = new Match(hers.getMatchId(), "22");
        assertEquals(Match.MatchState.READY, hers.getState());
        assertEquals(31.5f, hers.getPlayerTime(), 0.001f);
        assertEquals(30, hers.getPlayerReplay().getNumSamples());
        assertEquals(Bike.BikeType.REGULAR, hers.getBikeType());
        assertEquals(world, hers.getWorldId());
        assertEquals(level, hers.getLevelId());
        assertEquals(0, hers.getRound());

        hers.addRace(Bike.BikeType.REGULAR, 29.0f, path(28), null, "Friend");
        hers.registerWin();

        // She raced second, so she starts turn 2 on a new level; I can watch turn 1's result.
        assertEquals(1, hers.getRound());
        assertEquals(Match.MatchState.READY, hers.getState());
        assertNull(hers.getPlayerReplay());
        assertEquals(-1f, hers.getPlayerTime(), 0f);
        assertEquals(1, hers.getPlayerWins());

        mine = new Match(mine.getMatchId(), "11");
        assertEquals(Match.MatchState.SHOW_RESULT, mine.getState());
        assertEquals(0, mine.getPlayerWins());
        assertEquals(1, mine.getOpponentWins());
        assertEquals(1, mine.getRound());

        hers.addRace(Bike.BikeType.REGULAR, 40f, path(40), null, null);
        mine = new Match(mine.getMatchId(), "11");
        assertEquals(Match.MatchState.READY, mine.getState());
        assertEquals(40f, mine.getPlayerTime(), 0.001f);
    }

    @Test
    public void racingOutOfTurnIsRefusedAndChangesNothing() {
        Match mine = Match.create("33", "Me", "44", "Friend");
        Match hers = new Match(mine.getMatchId(), "44");
        try {
            hers.addRace(Bike.BikeType.REGULAR, 10f, path(10), null, null);
            fail("the friend raced before the starter");
        } catch (IllegalStateException expected) {
        }
        Match again = new Match(mine.getMatchId(), "33");
        assertEquals(Match.MatchState.READY, again.getState());
        assertEquals(-1f, new Match(mine.getMatchId(), "44").getPlayerTime(), 0f);

        mine.addRace(Bike.BikeType.REGULAR, 12f, path(12), null, null);
        try {
            mine.addRace(Bike.BikeType.REGULAR, 11f, path(11), null, null);
            fail("raced twice in one turn");
        } catch (IllegalStateException expected) {
        }
        assertEquals(12f, new Match(mine.getMatchId(), "44").getPlayerTime(), 0.001f);
    }

    @Test
    public void aMatchThatIsNotStoredIsInvalid() {
        Match missing = new Match("98_99", "98");
        assertEquals(Match.MatchState.INVALID, missing.getState());
        assertFalse(missing.isValid());
        assertFalse(missing.isPlayerTurn());
        assertNull(missing.getOpponentId());
    }

    @Test
    public void startingAMatchTwiceKeepsTheStoredOne() {
        Match first = Match.create("55", "Me", "66", "Friend");
        first.addRace(Bike.BikeType.REGULAR, 20f, path(5), null, null);
        Match second = Match.create("55", "Me", "66", "Friend");
        assertEquals(first.getMatchId(), second.getMatchId());
        assertEquals(Match.MatchState.WAITING, second.getState());
    }
}
