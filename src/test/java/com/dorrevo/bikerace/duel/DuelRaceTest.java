package com.dorrevo.bikerace.duel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.activities.PlayActivityTest;
import com.dorrevo.bikerace.duel.ghost.GhostPlayer;
import com.dorrevo.bikerace.duel.ghost.GhostSnapshot;
import com.dorrevo.bikerace.duel.views.DuelActivity;
import com.dorrevo.bikerace.duel.views.DuelEndMatchView;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.track.Track;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.sun.net.httpserver.HttpServer;
import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import servers.DuelServer;
import servers.FestApiServer;

/**
 * A duel as a player plays it, against the game-server stand-in on its port (and the fest API,
 * where the lobby registers a new player): the lobby opened as the main menu's duel button opens
 * it, Play, the race screen the match opens, ridden by touch against the server's bot, the
 * result over the race, and the lobby again with the rewards the server counted.
 */
@RunWith(RobolectricTestRunner.class)
public class DuelRaceTest {
    /** The stand-in's bot finishes in this many seconds; its rewards: a win 20 coins and 30 trophies, a loss 5 coins. */
    private static final float BOT_TIME = 20;

    /**
     * Fresh for each test: setUp starts both servers, and tearDown stops them.
     */
    private DuelServer server;
    private HttpServer fest;

    @Before
    public void setUp() throws Exception {
        // Both servers listen on fixed ports, so each test depends on the previous tearDown having
        // released them.
        server = DuelServer.start(DuelServer.PORT);
        fest = FestApiServer.start(FestApiServer.PORT);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        fest.stop(0);
    }

    @Test
    public void aDuelAgainstTheBotIsRacedAndItsRewardsShowInTheLobby() throws InterruptedException {
        // The extras match those the main menu passes, so leaving the duel screens returns to
        // MainActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DuelActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder().withReturnToActivity(MainActivity.class).getBundle());
        final DuelActivity lobby = Robolectric.buildActivity(DuelActivity.class, intent).setup().get();
        // An empty header means the lobby has not loaded the player yet, so the test waits up to
        // 20 s before checking the value.
        Await.until(20000, () -> !text(lobby, R.id.Duel_Header_Coins).isEmpty());
        assertEquals("a new player", "0", text(lobby, R.id.Duel_Header_Coins));
        lobby.findViewById(R.id.Duel_PlayButton_Background).performClick();

        // Play only starts the race screen, so PlayActivity is built here from the intent the
        // lobby started.
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, nextScreen(lobby)).setup().get();
        GameController race = play.getController();
        Await.until(race::isRacing);
        assertTrue("the race starts at the match's start time", race.isRacing());
        PlayActivityTest.rideToFinish(play);
        // The win rule mirrors the bot's time. A finish in 18.4 s beats 20 and expects 20 coins
        // and 30 trophies. A slower finish, or no finish, expects 5 coins and 0 trophies.
        boolean won = race.isFinished() && race.getRaceTime() < BOT_TIME;

        Await.until(() -> find(play.getWindow().getDecorView(), DuelEndMatchView.class) != null);
        // Taken as the result appears, so the history's "time ago" text can be compared against
        // this same instant.
        long raced = System.currentTimeMillis();
        DuelEndMatchView result = find(play.getWindow().getDecorView(), DuelEndMatchView.class);
        assertNotNull("the server's result is shown", result);
        assertFalse(text(result, R.id.Duel_EndMatch_OpponentTimeValue).isEmpty());

        // The panel's Menu button leaves the race, and the screen it starts is the lobby again.
        List<View> menu = PlayActivityTest.panelViews(play, play.getString(R.string.Play_Menu));
        menu.get(0).performClick();
        final DuelActivity back = Robolectric.buildActivity(DuelActivity.class, nextScreen(play)).setup().get();
        final String coins = won ? "20" : "5";
        Await.until(20000, () -> coins.equals(text(back, R.id.Duel_Header_Coins)));
        assertEquals(coins, text(back, R.id.Duel_Header_Coins));
        assertEquals(won ? "30" : "0", text(back, R.id.Duel_Header_Trophies));

        back.findViewById(R.id.Duel_HistoryBox_Background).performClick();
        final View screen = back.getWindow().getDecorView();
        // The history loads asynchronously, so the test waits until at least one replay button
        // exists.
        Await.until(() -> !OnScreen.withId(screen, R.id.Duel_History_Item_ReplayButton).isEmpty());
        List<View> replays = OnScreen.withId(screen, R.id.Duel_History_Item_ReplayButton);
        assertEquals("the match in the history", 1, replays.size());
        ViewGroup list = (ViewGroup) screen.findViewById(R.id.Duel_History_MainRecyclerView);
        // The card must be no taller than the list that holds it.
        assertTrue("the card fits its list", list.getChildAt(0).getHeight() <= list.getHeight());
        assertEquals("under the fest account's name", FestManager.getInstance().getPlayerProfile().getName(),
                text(screen, R.id.Duel_History_Item_Player1Name));
        assertEquals("when the duel was raced", DateUtils.getRelativeTimeSpanString(raced).toString(),
                text(screen, R.id.Duel_History_Item_TimeAgo));
        replays.get(0).performClick();
        PlayActivity replay = Robolectric.buildActivity(PlayActivity.class, nextScreen(back)).setup().get();
        // Under Robolectric, uptimeMillis moves only as the looper is idled, so the difference
        // measures replay time in looper time.
        long start = SystemClock.uptimeMillis();
        // The loop runs 3600 steps of 16 ms, about 57.6 s at most. It stops as soon as the end
        // panel is visible.
        for (int i = 0; i < 60 * 60 && replay.getPanel().getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals("the replay ends with the menu", View.VISIBLE, replay.getPanel().getVisibility());
        float played = (SystemClock.uptimeMillis() - start) / 1000f;
        // The replay must last at least as long as the player's own run, with 0.1 s allowed. For a
        // 18.4 s race it needs 18.3 s or more.
        assertTrue("both runs played through: " + played + " s", played >= race.getRaceTime() - 0.1f);
    }

    /** A ghost whose first frame is already flipped (the rider fell at once) still shows its pose. */
    @Test
    public void aGhostThatStartsFlippedIsShown() {
        Track track = WorldRegistry.createLevel(WorldRegistry.classicLevelIds[0], RuntimeEnvironment.getApplication()).getLevel(0).getTrack();
        List<GhostSnapshot> frames = new ArrayList<GhostSnapshot>();
        frames.add(new GhostSnapshot().parse("1;1;0;0;0.5;0;0;0;0;0.5;2;0;0;0;0.5;0;0.1;0;0;0;1;1;0"));
        // The time callback does nothing, because only the pose is checked.
        GhostPlayer ghost = new GhostPlayer(frames, Bike.BikeType.REGULAR, 1, time -> { }, 1, 0, track);
        assertNotNull(ghost.getPose(0.5));
    }

    /** The screen the activity opened (within 20 s), as its intent. */
    private static Intent nextScreen(android.app.Activity activity) throws InterruptedException {
        // A one-element array lets the lambda store the intent. getNextStartedActivity consumes
        // the intent, so it must be kept on the call that returns it.
        final Intent[] next = new Intent[1];
        Await.until(20000, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("no screen opened", next[0]);
        return next[0];
    }

    private static String text(Object screen, int id) {
        // The screen may be a View, such as the result view or the decor view, or an Activity. A
        // missing view reads as "", so waits can poll before it exists.
        View view = screen instanceof View ? ((View) screen).findViewById(id) : ((android.app.Activity) screen).findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString().trim();
    }

    /**
     * Searches depth-first, starting with the view itself and following child order. It returns
     * the first view of the type, or null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
