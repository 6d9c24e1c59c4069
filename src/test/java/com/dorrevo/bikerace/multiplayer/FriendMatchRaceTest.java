package com.dorrevo.bikerace.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.activities.PlayActivityTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A friend match raced through the race screen, opened as FacebookMultiplayerFragment opens it
 * (the match set on MultiplayerManager, its world and level in the extras), with the matches in the
 * AWS stand-in's local store (a fresh folder per test).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendMatchRaceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
    }

    /** The friend raced first, slowly, and left a comment: the player races their run and wins the turn. */
    @Test
    public void racingSecondShowsTheCommentAndCountsTheTurn() throws InterruptedException {
        Match hers = levelOneMatch("22", "Friend", "11", "Me");
        SampleRecording run = new SampleRecording();
        for (int i = 0; i < 50; i++) {
            run.addSample(new PlayerEntry(i * 100, 50, 0));
        }
        hers.addRace(Bike.BikeType.REGULAR, 500f, run, "beat this", "Friend");
        Match mine = new Match(hers.getMatchId(), hers.getOpponentId());

        PlayActivity activity = race(mine);
        GameController race = PlayActivityTest.rideToFinish(activity);
        assertTrue("finished, not " + race.getState(), race.isFinished());
        assertFalse("the friend's comment is on the panel", PlayActivityTest.panelViews(activity, "beat this").isEmpty());

        Await.offLooper(5000, () -> new Match(mine.getMatchId(), mine.getOwnerId()).getPlayerWins() != 0);
        hers = new Match(mine.getMatchId(), hers.getOwnerId());
        assertEquals(1, hers.getOpponentWins());
        assertEquals(0, hers.getPlayerWins());
        assertEquals(1, hers.getRound());
        assertEquals(Match.MatchState.SHOW_RESULT, hers.getState());
    }

    /** The player races first: the run, its time and bike wait for the friend. */
    @Test
    public void racingFirstRecordsTheReplayForTheFriend() throws InterruptedException {
        Match mine = levelOneMatch("33", "Me", "44", "Friend");
        GameController race = PlayActivityTest.rideToFinish(race(mine));
        assertTrue("finished, not " + race.getState(), race.isFinished());

        Await.offLooper(5000, () -> new Match(mine.getMatchId(), mine.getOpponentId()).isPlayerTurn());
        Match hers = new Match(mine.getMatchId(), mine.getOpponentId());
        assertEquals(Match.MatchState.READY, hers.getState());
        assertEquals(race.getRaceTime(), hers.getPlayerTime(), 0.001f);
        assertTrue(hers.getPlayerReplay().getNumSamples() > 0);
        assertEquals(race.getBike().getType(), hers.getBikeType());
        assertEquals(0, hers.getPlayerWins() + hers.getOpponentWins());
    }

    /** A new match whose first turn is world 1, level 1 (the level PlayActivityTest rides), the owner to race. */
    private static Match levelOneMatch(String ownerId, String ownerName, String opponentId, String opponentName) {
        Match match = Match.create(ownerId, ownerName, opponentId, opponentName);
        for (int i = 0; match.getLevelId() != 1; i++) {
            match = Match.create(ownerId, ownerName, opponentId + i, opponentName);
        }
        return match;
    }

    private static PlayActivity race(Match match) {
        MultiplayerManager.getInstance().setMatch(match);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withWorldSelected(match.getWorldId())
                .withPhaseSelected(match.getLevelId())
                .withGameType(GameController.GameType.MULTI_PLAYER)
                .getBundle());
        return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
    }
}
