package com.dorrevo.bikerace.multiplayer.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.BitmapCache;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.activities.PlayActivityTest;
import com.dorrevo.bikerace.multiplayer.Lobby;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.multiplayer.rooms.views.FriendItemView;
import com.dorrevo.bikerace.multiplayer.rooms.views.MRManageMembersActivity;
import com.dorrevo.bikerace.multiplayer.rooms.views.MRNewGroupActivity;
import com.dorrevo.bikerace.multiplayer.rooms.views.MRResultActivity;
import com.dorrevo.bikerace.multiplayer.rooms.views.MRRoomActivity;
import com.dorrevo.bikerace.multiplayer.rooms.views.RoomSeasonRankingDialog;
import com.sun.net.httpserver.HttpServer;
import com.xinggang.motofree.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import servers.RoomsApiServer;

/**
 * A room made from the lobby right after the first sign-in, against the rooms API stand-in
 * started here: its turn is raced on its own track (turn 1: world 1, level 1), the time shows in
 * the turn's ranking and both members in the season's, the run can be watched as a ghost, and the
 * owner removes a member. A member opens the room from the row in their lobby and races it.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsFlowTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
        RoomsApiServer.reset();
        server = RoomsApiServer.start(RoomsApiServer.PORT);
    }

    @After
    public void tearDown() throws Exception {
        // RoomsManager is kept from test to test, with the season and turn ids it stored and the
        // player's list of rooms, and the reset stand-in gives the next test's rooms the same ids:
        // the ids are forgotten, and the list is loaded again once the stand-in has no rooms.
        RoomsManager rooms = RoomsManager.getInstance();
        RoomGroup player = rooms.getRoomSnapshot();
        for (Room room : player.getRooms()) {
            rooms.clearRoomIds(room.getGroupId());
        }
        synchronized (field(null, "LOCK")) {
            ((Map<?, ?>) field(null, "rooms")).clear();
        }
        CountDownLatch loaded = new CountDownLatch(1);
        player.refreshRooms(new RoomGroup.RoomsCallback() {
            @Override
            public void onRoomsLoaded(List<Room> list) {
                loaded.countDown();
            }

            @Override
            public void onFailure() {
                loaded.countDown();
            }
        });
        loaded.await(10, TimeUnit.SECONDS);
        server.stop(0);
        System.clearProperty("facebook.local.user");
        System.clearProperty("facebook.local.friends");
        MultiplayerManager.getInstance().clearSession();
    }

    @Test
    public void aNewRoomIsRacedRankedWatchedAndAMemberRemoved() throws Exception {
        MRRoomActivity room = createRoom("Crew", "Ana Lima");

        room = raceTurn(room);

        // The season's ranking: both members' rows laid out, each on one line.
        tapWhenEnabled(room, R.id.MR_Room_SeasonRankButton);
        Await.until(() -> OnScreen.dialog(RoomSeasonRankingDialog.class) != null);
        Dialog season = OnScreen.dialog(RoomSeasonRankingDialog.class);
        ListView rows = season.findViewById(R.id.MRRoomSeason_Ranking_ListView);
        Await.until(() -> rows.getChildCount() == 2);
        assertEquals(Arrays.asList("LOCAL PLAYER", "ANA LIMA"), texts(season.getWindow(), R.id.MRSeasonRankingItem_Name));
        for (int i = 0; i < rows.getChildCount(); i++) {
            View name = rows.getChildAt(i).findViewById(R.id.MRSeasonRankingItem_Name);
            assertTrue("row " + i + " on one line", rows.getChildAt(i).getHeight() < 2 * name.getHeight());
        }
        season.findViewById(R.id.MR_SaseonRankPopup_Close).performClick();

        // Watch: the replay races the level with the run as its ghost.
        tapWhenEnabled(room, R.id.MR_Room_Watch_Button);
        PlayActivity replay = Lobby.next(room, PlayActivity.class);
        assertEquals(GameController.GameType.MULTIPLAYER_ROOM_REPLAY,
                new ActivityIntents.ExtrasReader(replay.getIntent().getExtras()).getGameType());
        assertTrue(replay.getController().isRacing());
        replay.onBackPressed();
        Lobby.tapPanel(replay, replay.getString(R.string.Play_Menu));

        // The owner removes Ana: the kick list then has nobody left.
        room = Lobby.next(replay, MRRoomActivity.class);
        MRManageMembersActivity kick = openKickList(room);
        check(kick, "Ana Lima");
        kick.findViewById(R.id.MR_Invite_Friends_ButtonNext).performClick();
        room = Lobby.next(kick, MRRoomActivity.class);
        kick = openKickList(room);
        assertFalse(texts(kick.getWindow(), R.id.MR_Friend_Name).contains("Ana Lima"));
    }

    /** Ana, added to the room, opens it from her lobby's row and races its turn. */
    @Test
    public void aMemberOpensTheRoomFromTheLobbyAndRacesIt() throws Exception {
        createRoom("Crew", "Ana Lima");
        MainActivity lobby = Lobby.switchTo("100000000000002:Ana Lima", "100000000000001:Local Player");
        Lobby.tapInRow(lobby, "Crew", R.id.Multiplayer_Button_Container);
        raceTurn(Lobby.next(lobby, MRRoomActivity.class));
    }

    /**
     * The last round of a season raced (turn 7: world 1, level 7), then the season over: the room
     * opens on the season's results. Its LAST ROUND, then OK back to the season's ranking, leave
     * the LOADING background that another screen holds in the cache.
     */
    @Test
    public void aSeasonsResultsAndItsLastRoundLeaveTheLoadingBitmapToItsOtherHolder() throws Exception {
        MRRoomActivity room = createRoom("Crew", "Ana Lima");
        serverClockPasses((RoomsApiServer.NUMBER_OF_TURNS - 1) * RoomsApiServer.TURN_MILLIS);
        room = openFromTheLobby(backToTheLobby(room));
        tapWhenEnabled(room, R.id.MR_Room_Race_Button);
        room = raceToFinish(Lobby.next(room, PlayActivity.class), 1, RoomsApiServer.NUMBER_OF_TURNS);
        serverClockPasses(RoomsApiServer.TURN_MILLIS);

        // Another screen's loading background, held while the player looks at the results.
        BitmapCache cache = BitmapCache.getInstance();
        BitmapDrawable held = cache.acquire(BitmapCache.BackgroundId.LOADING);
        try {
            MRResultActivity results = Lobby.next(openFromTheLobby(backToTheLobby(room)), MRResultActivity.class);
            awaitTitle(results, "Season Results");
            tapWhenEnabled(results, R.id.MRResults_WatchButton);
            awaitTitle(results, "Round Results");
            tapWhenEnabled(results, R.id.MRResults_OkButton);
            awaitTitle(results, "Season Results");

            // The cache drops only what nobody holds.
            cache.flush();
            BitmapDrawable now = cache.acquire(BitmapCache.BackgroundId.LOADING);
            cache.release(BitmapCache.BackgroundId.LOADING);
            assertSame("the held LOADING bitmap is still the cached one", held, now);
        } finally {
            cache.release(BitmapCache.BackgroundId.LOADING);
        }
    }

    /** A turn's ranking keeps a player whose best time comes as a whole number. */
    @Test
    public void aWholeNumberBestTimeStaysInTheTurnsRanking() throws Exception {
        TurnResult result = TurnResult.parseResult(new JSONObject(
                "{\"player\":{\"id\":\"100000000000002\",\"name\":\"Ana Lima\"},\"best_time\":42,\"points\":3}"));
        assertNotNull("result kept", result);
        assertEquals(42f, result.getBestTime(), 0f);
    }

    /** Race tapped in the room: the race on the turn's track. */
    private static MRRoomActivity raceTurn(MRRoomActivity room) throws Exception {
        tapWhenEnabled(room, R.id.MR_Room_Race_Button);
        return raceToFinish(Lobby.next(room, PlayActivity.class));
    }

    /**
     * Race on the room's track (turn 1: world 1, level 1) to the finish: the race's result shows
     * the turn's ranking with the player's time; its Next goes back to the room, whose turn's
     * ranking has the time.
     */
    public static MRRoomActivity raceToFinish(PlayActivity race) throws Exception {
        return raceToFinish(race, 1, 1);
    }

    /** The same on the turn's track of this world and level. */
    private static MRRoomActivity raceToFinish(PlayActivity race, int world, int level) throws Exception {
        ActivityIntents.ExtrasReader extras = new ActivityIntents.ExtrasReader(race.getIntent().getExtras());
        assertEquals(world, extras.getWorldSelected());
        assertEquals(level, extras.getPhaseSelected());
        GameController ride = PlayActivityTest.rideToFinish(race);
        assertTrue("finished, not " + ride.getState(), ride.isFinished());
        String time = String.format("%.2f", ride.getRaceTime());
        Await.until(() -> texts(race.getWindow(), R.id.MRTurRankingItem_Time).contains(time));
        assertTrue(texts(race.getWindow(), R.id.MRTurRankingItem_Time) + " has " + time,
                texts(race.getWindow(), R.id.MRTurRankingItem_Time).contains(time));
        tapWhenEnabled(race, R.id.MR_ResultView_NextButton);

        MRRoomActivity back = Lobby.next(race, MRRoomActivity.class);
        Await.until(() -> texts(back.getWindow(), R.id.MRTurRankingItem_Time).contains(time));
        assertTrue(texts(back.getWindow(), R.id.MRTurRankingItem_Time) + " has " + time,
                texts(back.getWindow(), R.id.MRTurRankingItem_Time).contains(time));
        return back;
    }

    /**
     * Signs in from the lobby (the first sign-in of this run), then New group: the name, one
     * friend ticked, and Next: the new room's screen.
     */
    public static MRRoomActivity createRoom(String name, String member) throws Exception {
        MainActivity lobby = Lobby.open();
        Lobby.signIn(lobby);
        Lobby.newGame(lobby, R.id.NewMultiGameDialog_ButtonNewGroup);
        MRNewGroupActivity newGroup = Lobby.next(lobby, MRNewGroupActivity.class);
        ((EditText) newGroup.findViewById(R.id.MR_NewRom_Name_View)).setText(name);
        newGroup.findViewById(R.id.MR_NewRom_Next_Button).performClick();

        MRManageMembersActivity create = Lobby.next(newGroup, MRManageMembersActivity.class);
        check(create, member);
        // A new group's list: its words, and every friend's row on screen at once.
        assertEquals(create.getString(R.string.MRInvite_Create), texts(create.getWindow(), R.id.MR_Invite_Friends_ButtonNextText).get(0));
        assertEquals(create.getString(R.string.MRInvite_Title), texts(create.getWindow(), R.id.MR_Invite_Friends_Title).get(0));
        Await.until(() -> texts(create.getWindow(), R.id.MR_Friend_Name).containsAll(MultiplayerManager.getInstance().getFriends().values()));
        assertTrue(texts(create.getWindow(), R.id.MR_Friend_Name) + " has every friend",
                texts(create.getWindow(), R.id.MR_Friend_Name).containsAll(MultiplayerManager.getInstance().getFriends().values()));
        create.findViewById(R.id.MR_Invite_Friends_ButtonNext).performClick();
        return Lobby.next(create, MRRoomActivity.class);
    }

    /** The room's Back: the lobby. */
    private static MainActivity backToTheLobby(MRRoomActivity room) throws Exception {
        room.findViewById(R.id.MR_Room_BackButton).performClick();
        return Lobby.next(room, MainActivity.class);
    }

    /** The room Crew opened from its row in the lobby. */
    private static MRRoomActivity openFromTheLobby(MainActivity lobby) throws Exception {
        Lobby.tapInRow(lobby, "Crew", R.id.Multiplayer_Button_Container);
        return Lobby.next(lobby, MRRoomActivity.class);
    }

    private static void awaitTitle(MRResultActivity results, String title) throws Exception {
        Await.until(() -> texts(results.getWindow(), R.id.MRResults_Title).contains(title));
        assertEquals(Arrays.asList(title), texts(results.getWindow(), R.id.MRResults_Title));
    }

    /**
     * The stand-in's clock moves on by this much. It works out its turns and seasons from the
     * clock, so the times it keeps (seasons' starts, turns' ends, attempts' sessions and windows)
     * go back by as much.
     */
    private static void serverClockPasses(long millis) throws Exception {
        synchronized (field(null, "LOCK")) {
            for (Object room : ((Map<?, ?>) field(null, "rooms")).values()) {
                for (Object season : (List<?>) field(room, "seasons")) {
                    earlier(season, "startsAt", millis);
                    for (Object turn : (List<?>) field(season, "turns")) {
                        earlier(turn, "endsAt", millis);
                        for (Object attempt : ((Map<?, ?>) field(turn, "attempts")).values()) {
                            earlier(attempt, "sessionEndsAt", millis);
                            earlier(attempt, "windowEndsAt", millis);
                        }
                    }
                }
            }
        }
    }

    /** A field of the stand-in's state: of RoomsApiServer itself for a null owner. */
    private static Object field(Object owner, String name) {
        return owner == null ? ReflectionHelpers.getStaticField(RoomsApiServer.class, name) : ReflectionHelpers.getField(owner, name);
    }

    /** A time that is set goes back by millis. */
    private static void earlier(Object owner, String name, long millis) {
        long time = (Long) field(owner, name);
        if (time != 0) {
            ReflectionHelpers.setField(owner, name, time - millis);
        }
    }

    /** Manage members, then Kick in its popup: the list of members that can be removed. */
    private static MRManageMembersActivity openKickList(MRRoomActivity room) throws Exception {
        tapWhenEnabled(room, R.id.MR_Room_ManageMembersButton);
        Await.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.MR_ManaagePopup_KickButton) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.MR_ManaagePopup_KickButton).performClick();
        MRManageMembersActivity kick = Lobby.next(room, MRManageMembersActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return kick;
    }

    /** Ticks the member of this name in the members list. */
    private static void check(MRManageMembersActivity screen, String name) throws Exception {
        Await.until(() -> checkbox(screen, name) != null);
        View box = checkbox(screen, name);
        assertNotNull("no " + name + " in " + texts(screen.getWindow(), R.id.MR_Friend_Name), box);
        box.performClick();
    }

    private static View checkbox(Activity screen, String name) {
        for (View box : OnScreen.withId(screen.getWindow().getDecorView(), R.id.MR_Invite_Friend_ItemView_Checkbox)) {
            View row = (View) box.getParent();
            while (!(row instanceof FriendItemView) && row.getParent() instanceof View) {
                row = (View) row.getParent();
            }
            for (View text : OnScreen.withId(row, R.id.MR_Friend_Name)) {
                if (((TextView) text).getText().toString().contains(name)) {
                    return box;
                }
            }
        }
        return null;
    }

    public static void tapWhenEnabled(Activity screen, int id) throws Exception {
        View button = screen.findViewById(id);
        Await.until(() -> button.isShown() && button.isEnabled());
        assertTrue("button ready", button.isShown() && button.isEnabled());
        button.performClick();
    }

    /** The texts of the views with this id on a screen or dialog's window. */
    public static List<String> texts(Window window, int id) {
        List<String> found = new ArrayList<String>();
        for (View view : OnScreen.withId(window.getDecorView(), id)) {
            found.add(((TextView) view).getText().toString().trim());
        }
        return found;
    }
}
