package com.dorrevo.bikerace.multiplayer;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.activities.PlayActivityTest;
import com.dorrevo.bikerace.match.MultiplayerMatch;
import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Poking a friend who is late: after the player raced first from the lobby, a match that has
 * waited for the friend a day shows the poke button in the lobby; a tap sends the poke and the
 * match can't be poked again for a day.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
    }

    @After
    public void tearDown() {
        MultiplayerManager.getInstance().clearSession();
    }

    @Test
    public void aFriendLateADayIsPokedFromTheLobbyOnceADay() throws Exception {
        MainActivity lobby = Lobby.open();
        Lobby.signIn(lobby);
        Lobby.friends(lobby);
        Lobby.tapInRow(lobby, "Ana L.", R.id.MultiplayerFriendItem_Button_Play);
        PlayActivity race = Lobby.next(lobby, PlayActivity.class);
        assertTrue(PlayActivityTest.rideToFinish(race).isFinished());
        Lobby.tapPanel(race, race.getString(R.string.Play_Menu));
        MainActivity back = Lobby.next(race, MainActivity.class);
        Await.until(() -> Lobby.inRow(back, "Ana L.", R.id.MultiplayerItem_Status_Text) != null);
        assertNull("just raced: nothing to poke", Lobby.inRow(back, "Ana L.", R.id.MultiplayerItem_Button_Poke));

        // Two days pass with no race from Ana (the stored match ages; a test can't wait them out).
        MultiplayerManager manager = MultiplayerManager.getInstance();
        Match match = manager.getGames().get(0);
        MultiplayerMatch stored = manager.getMatchRepository().load(match.getMatchId());
        stored.setUpdatedAtTimestamp(new Date(System.currentTimeMillis() - 2 * MultiplayerManager.POKE_INTERVAL_MILLIS));
        manager.getMatchRepository().save(stored);

        MainActivity later = Lobby.open();
        Lobby.tapInRow(later, "Ana L.", R.id.MultiplayerItem_Button_Poke);
        String sent = later.getString(R.string.MultiplayerMain_PokeSent, "Ana Lima");
        Await.until(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sent, ShadowToast.getTextOfLatestToast());
        MainActivity again = Lobby.open();
        Await.until(() -> Lobby.inRow(again, "Ana L.", R.id.MultiplayerItem_Status_Text) != null);
        assertNull("poked today", Lobby.inRow(again, "Ana L.", R.id.MultiplayerItem_Button_Poke));
    }

    /** Notifications seen once: a match started afterwards still counts its turn. */
    @Test
    public void aMatchStartedAfterTheNotificationsWereSeenIsCounted() throws Exception {
        Lobby.signIn(Lobby.open());
        MultiplayerManager manager = MultiplayerManager.getInstance();
        manager.setNotificationsSeen(true);
        manager.startMatch("100000000000002", "Ana Lima");
        assertEquals(1, manager.getNotificationCount());
    }
}
