package com.dorrevo.bikerace.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.GameController;
import com.amazon.aws.tvmclient.PropertyLoader;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.LocalRecords;
import com.dorrevo.bikerace.RatingManager;
import com.dorrevo.bikerace.ServedConfig;
import com.dorrevo.bikerace.achievements.AchievementTracker;
import com.dorrevo.bikerace.dialogs.RatingDialog;
import com.dorrevo.bikerace.dialogs.SinglePlayerTicketsDialog;
import com.dorrevo.bikerace.multiplayer.Lobby;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.multiplayer.PlayerEntry;
import com.dorrevo.bikerace.multiplayer.SampleRecording;
import com.dorrevo.bikerace.ranking.DynamoRankingRepository;
import com.dorrevo.bikerace.ranking.views.EndRaceRankingViewHolder;
import com.dorrevo.bikerace.ranking.views.RankingItem;
import com.dorrevo.bikerace.share.dialogs.ShareBestTimeDialog;
import com.dorrevo.bikerace.share.dialogs.SharePopupDialog;
import com.dorrevo.bikerace.text.TimeFormatter;
import com.xinggang.motofree.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The race screen on world 1, phase 1 (level index 0), driven through its own touch input and
 * the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
        MultiplayerManager.getInstance().clearSession();
    }

    private static final Duration FRAME = Duration.ofMillis(16);

    private static PlayActivity launchWorldOneLevelOne() {
        return launchWorldOne(1);
    }

    private static PlayActivity launchWorldOne(int phase) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withWorldSelected(1)
                .withPhaseSelected(phase)
                .withGameType(GameController.GameType.SINGLE_PLAYER)
                .withIntentCreationTimeNow()
                .getBundle());
        return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
    }

    /** A finger held low on the right half of the screen: the throttle. */
    private static void holdThrottle(View view) {
        long now = SystemClock.uptimeMillis();
        float x = Math.max(1, view.getWidth() * 0.9f);
        float y = Math.max(1, view.getHeight() * 0.9f);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private static void runWhileRacing(GameController race, int maxFrames) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < maxFrames && race.isRacing(); i++) {
            looper.idleFor(FRAME);
        }
    }

    @Test
    public void holdingTheThrottleEndsTheRaceWithItsOutcomeShownAndKept() {
        PlayActivity activity = launchWorldOneLevelOne();
        GameController race = activity.getController();
        assertTrue(race.isRacing());

        holdThrottle(activity.getRaceView());
        runWhileRacing(race, 120 * 60);

        assertFalse("the race ended within two minutes", race.isRacing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, activity.getPanel().getVisibility());
        if (race.isFinished()) {
            assertEquals(race.getLevel().getStars(race.getRaceTime()), race.getStars());
            // The time is kept as the level's best (0-based world and level in the records).
            assertEquals(race.getRaceTime(),
                    LocalRecords.forContext(RuntimeEnvironment.getApplication()).getValue(0, 0), 0.001f);
        } else {
            assertTrue(race.isCrashed());
        }
    }

    /**
     * Throttle held and the rider leaned against the bike's pitch through the top strip (right
     * half forward, left half back): world 1, phase 1 is ridden to the finish, its time kept and
     * the way on offered.
     */
    @Test
    public void leaningAgainstThePitchFinishesAndKeepsTheResult() {
        PlayActivity activity = launchWorldOneLevelOne();
        GameController race = rideToFinish(activity);

        assertTrue("finished, not " + race.getState(), race.isFinished());
        assertTrue(race.getStars() > 0);
        assertEquals(race.getLevel().getStars(race.getRaceTime()), race.getStars());
        assertEquals(race.getRaceTime(),
                LocalRecords.forContext(RuntimeEnvironment.getApplication()).getValue(0, 0), 0.001f);
        assertEquals(View.VISIBLE, activity.getPanel().getVisibility());

        clickPanelButton(activity, activity.getString(R.string.Play_Next));
        Intent next = shadowOf(activity).getNextStartedActivity();
        String target = next.getComponent().getClassName();
        if (target.equals(PlayActivity.class.getName())) {
            assertEquals(2, new ActivityIntents.ExtrasReader(next.getExtras()).getPhaseSelected());
        } else if (target.equals(InterstitialActivity.class.getName())) {
            ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(next.getExtras());
            assertEquals(2, reader.getPhaseSelected());
            assertEquals(PlayActivity.class, reader.getCallingActivity());
        } else {
            assertEquals(BonusRoundActivity.class.getName(), target);
        }
    }

    /** The finish panel lists the rankings (RankingManager) with the new time as the player's row. */
    @Test
    public void finishingShowsTheNewTimeInTheRankings() throws InterruptedException {
        PlayActivity activity = launchWorldOneLevelOne();
        GameController race = rideToFinish(activity);
        assertTrue(race.isFinished());

        RecyclerView list = (RecyclerView) activity.getRankingView().findViewById(R.id.RankingSingleplayer_RankingRecyclerView);
        RankingItem mine = null;
        for (int i = 0; i < 500 && mine == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            Thread.sleep(10);
            PlayActivity.RankingDataSource rows = (PlayActivity.RankingDataSource) list.getAdapter();
            for (int row = 0; rows != null && row < rows.getItemCount(); row++) {
                if (rows.getItem(row).isHighlighted()) {
                    mine = rows.getItem(row);
                }
            }
        }
        assertTrue("the player's row is in the rankings", mine != null);
        assertEquals(View.VISIBLE, activity.getRankingView().getVisibility());
        assertEquals(race.getRaceTime(), mine.getTime(), 0.001f);
        // Refresh loads them again: the loading view, then the rows
        View loading = activity.getRankingView().findViewById(R.id.RankingSingleplayer_Loading);
        activity.getRankingView().findViewById(R.id.RankingSingleplayer_RankingRefreshButton).performClick();
        assertEquals(View.VISIBLE, loading.getVisibility());
        for (int i = 0; i < 500 && loading.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            Thread.sleep(10);
        }
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(list.getAdapter().getItemCount() > 0);
        // the panel's buttons show under the rankings, on the screen
        shadowOf(Looper.getMainLooper()).idle();
        for (int text : new int[] {R.string.Play_Next, R.string.Play_Retry, R.string.Play_Share, R.string.Play_Menu}) {
            boolean shown = false;
            for (View view : panelViews(activity, activity.getString(text))) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                shown |= view instanceof Button && view.getHeight() > 0 && at[1] + view.getHeight() <= list.getRootView().getHeight();
            }
            assertTrue(activity.getString(text), shown);
        }
    }

    /** Share on the finish panel opens the best-time share dialog; its "more" target shares a text naming the player and the level. */
    @Test
    public void shareOnTheFinishPanelSharesTheRaceOfThePlayerOnTheLevel() {
        PlayActivity activity = launchWorldOneLevelOne();
        assertTrue(rideToFinish(activity).isFinished());

        clickPanelButton(activity, activity.getString(R.string.Play_Share));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareBestTimeDialog);
        assertTrue(dialog.isShowing());
        ViewGroup targets = (ViewGroup) dialog.findViewById(R.id.ShareDialog_Networks);
        for (int i = 0; i < targets.getChildCount(); i++) {
            ArrayList<View> more = new ArrayList<View>();
            targets.getChildAt(i).findViewsWithText(more, "MORE", View.FIND_VIEWS_WITH_TEXT);
            if (!more.isEmpty()) {
                targets.getChildAt(i).performClick();
            }
        }

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Check out this race of Guest on World 1, level 1."));
    }

    /**
     * Retry on the finish panel races the level again with the best time's ghost along (phase 2,
     * which no other test rides: the records live for the whole run).
     */
    @Test
    public void retryOnTheFinishPanelRacesTheBestTimeGhost() {
        PlayActivity activity = launchWorldOne(2);
        assertNull("no best time yet, no ghost", activity.getGhost());
        GameController race = rideToFinish(activity);
        assertTrue(race.isFinished());

        clickPanelButton(activity, activity.getString(R.string.Play_Retry));

        assertTrue(race.isRacing());
        assertNotNull("the best time's ghost rides along", activity.getGhost());
    }

    /** Throttle held and leaned back through the top strip's left half: the bike goes over and crashes, which counts toward its achievement. */
    @Test
    public void aCrashCountsTowardTheCrashAchievement() {
        PlayActivity activity = launchWorldOneLevelOne();
        GameController race = activity.getController();
        View view = activity.getRaceView();
        float width = Math.max(10, view.getWidth());
        float height = Math.max(10, view.getHeight());
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < 60 * 60 && race.isRacing(); i++) {
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, down,
                    new float[] {width * 0.9f, height * 0.9f}, new float[] {width * 0.1f, height * 0.1f});
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
        }

        assertTrue("crashed, not " + race.getState(), race.isCrashed());
        assertEquals(1, AchievementTracker.getInstance(activity).getAchievement("AchievDieXTimes").getCurrentValue());
    }

    /**
     * Signed in (the lobby's Facebook button; the stand-in's local user and friends), with a
     * friend's faster run of world 1, level 1 on another category's bike in the online table as
     * their device's sync leaves it (the AWS stand-in): the finish panel's same-category list
     * leaves the friend out, its all-bikes tab lists them first (RankingManager), a tap on their
     * row opens its popup under the row (SharePopupDialog), whose Race offers the tickets prompt,
     * and Race starts the level again with their ghost. The player's own row shows the new time,
     * not the older one that the table holds. The menu's sync then puts the player's own time online.
     */
    @Test
    public void aFriendsOnlineRunIsListedAndTheirGhostRaced() throws Exception {
        signIn();
        DynamoRankingRepository table = putFriendsRunOnline("1_1", 1.5f);
        Bike.BikeType own = Bike.BikeType.REGULAR;
        table.uploadGhost(MultiplayerManager.getInstance().getPlayerId(),
                String.format("1_1_%03d", Bike.categoryByType.get(own).ordinal()), null, 99f, own, null);

        PlayActivity activity = launchWorldOneLevelOne();
        GameController race = rideToFinish(activity);
        assertTrue(race.isFinished());
        float time = race.getRaceTime();
        RecyclerView list = (RecyclerView) activity.getRankingView().findViewById(R.id.RankingSingleplayer_RankingRecyclerView);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500 && firstRow(list) == null; i++) {
            looper.idleFor(FRAME);
            Thread.sleep(10);
        }
        assertEquals("the player heads their own category", time, rows(list).getItem(0).getTime(), 0.001f);
        View friendsRow = showAllBikes(activity, list);
        assertEquals("Ana Lima", firstRow(list));
        friendsRow.findViewById(R.id.EndRaceRankingItem_Container).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof SharePopupDialog);
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.RaceDialog_Button).performClick();
        raceFromTicketsPrompt(race);
        assertTrue("racing the friend's ghost", race.isRacing());
        assertNotNull(activity.getGhost());
        assertEquals(View.GONE, activity.getPanel().getVisibility());

        Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        final List<String> me = Collections.singletonList(MultiplayerManager.getInstance().getPlayerId());
        Await.until(() -> table.listRankings("1_1", me).size() == 1);
        assertEquals(time, table.listRankings("1_1", me).get(0).getBestTime(), 0.001f);
    }

    /**
     * The friend's ghost of world 1, phase 3 (which only the rating test rides besides), slower
     * than any ride, raced as a player reaches it (their row, its popup's Race, the tickets prompt)
     * and ridden to the finish: the panel ends in the ghost result (RankingGhostResultView) with
     * the friend's best, instead of the rankings, and its challenge opens the lobby, which starts
     * the friend match with them.
     */
    @Test
    public void aRivalsGhostRaceEndsInTheGhostResultWithTheirBest() throws Exception {
        signIn();
        putFriendsRunOnline("1_3", 600f);
        PlayActivity activity = launchWorldOne(3);
        GameController race = rideToFinish(activity);
        RecyclerView list = (RecyclerView) activity.getRankingView().findViewById(R.id.RankingSingleplayer_RankingRecyclerView);
        showAllBikes(activity, list).findViewById(R.id.EndRaceRankingItem_Container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.RaceDialog_Button).performClick();
        raceFromTicketsPrompt(race);

        assertTrue(rideToFinish(activity).isFinished());
        TextView rivalsBest = (TextView) activity.getPanel().findViewById(R.id.RankingGhostResult_PlayerBestTime);
        assertTrue("the ghost result shows", rivalsBest != null && rivalsBest.isShown());
        assertEquals("Ana L.: " + TimeFormatter.formatFloat(600f, false), rivalsBest.getText().toString());
        assertEquals(View.GONE, activity.getRankingView().getVisibility());

        activity.getPanel().findViewById(R.id.RankingGhostResult_SendComment).performClick();
        PlayActivity match = Lobby.next(Lobby.next(activity, MainActivity.class), PlayActivity.class);
        assertEquals(GameController.GameType.MULTI_PLAYER, new ActivityIntents.ExtrasReader(match.getIntent().getExtras()).getGameType());
        assertEquals(FRIEND, MultiplayerManager.getInstance().getMatch().getOpponentId());
    }

    /** A ranking row recycled from a ranked item to the share row (EndRaceRankingViewHolder) no longer reports the old row's tap. */
    @Test
    public void aRowRecycledToTheShareRowDoesNotReportTheOldRowsTap() {
        final List<Integer> taps = new ArrayList<>();
        List<RankingItem> items = new ArrayList<>();
        items.add(new RankingItem(2, 30f, "Ana L.", Bike.BikeType.SUPER, false, true, null, null));
        items.add(new RankingItem(-1, 0f, null, null, false, false, null, null));
        PlayActivity.RankingDataSource rows = new PlayActivity.RankingDataSource(RuntimeEnvironment.getApplication(), null, items, 0xFF000000, taps::add);
        EndRaceRankingViewHolder holder = rows.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        rows.onBindViewHolder(holder, 0);
        rows.onBindViewHolder(holder, 1);

        holder.itemView.findViewById(R.id.EndRaceRankingItem_Container).performClick();
        assertTrue(taps.isEmpty());
    }

    /** The friend's run of the level ("world_phase") in this time on a Super in the online table, as their device's sync leaves it. */
    private static DynamoRankingRepository putFriendsRunOnline(String level, float time) {
        Bike.BikeType bike = Bike.BikeType.SUPER;
        SampleRecording run = new SampleRecording();
        for (int i = 0; i < 50; i++) {
            run.addSample(new PlayerEntry(i * 100, 50, 0));
        }
        DynamoRankingRepository table = new DynamoRankingRepository(PropertyLoader.getInstance().getRankingTableName(),
                MultiplayerManager.getInstance().getAwsClientManager().ddb());
        table.uploadGhost(FRIEND, level, null, time, bike, null);
        table.uploadGhost(FRIEND, String.format("%s_%03d", level, Bike.categoryByType.get(bike).ordinal()), run, time, bike, null);
        return table;
    }

    /** The finish panel's all-bikes tab, once it lists the friend: the friend's row. */
    private static View showAllBikes(PlayActivity activity, RecyclerView list) throws InterruptedException {
        activity.getRankingView().findViewById(R.id.RankingSingleplayer_RankingAllBikes_Top).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(FRAME);
        for (int i = 0; i < 500 && rowOf(list, "Ana Lima") < 0; i++) {
            looper.idleFor(FRAME);
            Thread.sleep(10);
        }
        assertTrue("the friend is listed", rowOf(list, "Ana Lima") >= 0);
        looper.idleFor(FRAME);
        return list.findViewHolderForAdapterPosition(rowOf(list, "Ana Lima")).itemView;
    }

    private static int rowOf(RecyclerView list, String name) {
        for (int i = 0; rows(list) != null && i < rows(list).getItemCount(); i++) {
            if (name.equals(rows(list).getItem(i).getPlayerName())) {
                return i;
            }
        }
        return -1;
    }

    /** Race on the tickets prompt, then the time that the ghost's replay takes to load. */
    private static void raceFromTicketsPrompt(GameController race) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SinglePlayerTicketsDialog);
        dialog.findViewById(R.id.SinglePlayer_Tickets_Dialog_RaceButton).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500 && !race.isRacing(); i++) {
            Thread.sleep(10);
            looper.idleFor(FRAME);
        }
    }

    /**
     * With the prompt switched on and its threshold at no tries (the served config), a
     * three-star finish of world 1, phase 3 asks for a rating (RatingDialog); No thanks is counted,
     * and the next finish of the level asks no more (after one no, the rule waits for the fifth
     * level, or the third of world 4 on).
     */
    @Test
    public void aThreeStarFinishAsksForARatingAndNoThanksCounts() throws Exception {
        ServedConfig.startServer();
        ServedConfig.serve("{\"rating_prompt_enabled\":true,\"rating_prompt_threshold\":0}", "rating_prompt_threshold", 0);
        PlayActivity activity = launchWorldOne(3);
        GameController race = rideToFinish(activity);
        assertEquals(3, race.getStars());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof RatingDialog);
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.Rating_Dialog_NoThanks_Button).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(1, RatingManager.getInstance().getNoCount());

        clickPanelButton(activity, activity.getString(R.string.Play_Retry));
        assertTrue(rideToFinish(activity).isFinished());
        assertTrue("no second prompt", ShadowDialog.getLatestDialog() == prompt);
    }

    private static final String FRIEND = "100000000000002";

    /** Signs in from the lobby's Facebook button and waits for the friends it brings. */
    private static void signIn() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN).getBundle());
        MainActivity lobby = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        lobby.getFragment().getRootView().findViewById(R.id.MultiplayerMain_ButtonLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_Two_Buttons_Button1).performClick();
        Await.until(() -> MultiplayerManager.getInstance().getFriends().containsKey(FRIEND));
    }

    /** The name on the first row of the finish panel's rankings, or null. */
    private static String firstRow(RecyclerView list) {
        return rows(list) == null || rows(list).getItemCount() == 0 ? null : rows(list).getItem(0).getPlayerName();
    }

    private static PlayActivity.RankingDataSource rows(RecyclerView list) {
        return (PlayActivity.RankingDataSource) list.getAdapter();
    }

    /**
     * Throttle held and the rider leaned against the bike's pitch through the top strip (right
     * half forward, left half back) until the race ends.
     */
    public static GameController rideToFinish(PlayActivity activity) {
        GameController race = activity.getController();
        View view = activity.getRaceView();
        float width = Math.max(10, view.getWidth());
        float height = Math.max(10, view.getHeight());
        float[] throttle = {width * 0.9f, height * 0.9f};
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, throttle);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 120 * 60 && race.isRacing(); i++) {
            float pitch = race.getBike().getAngleRadians();
            if (pitch > 0.05f) {
                touch(view, MotionEvent.ACTION_MOVE, down, throttle, new float[] {width * 0.9f, height * 0.1f});
            } else if (pitch < -0.05f) {
                touch(view, MotionEvent.ACTION_MOVE, down, throttle, new float[] {width * 0.1f, height * 0.1f});
            } else {
                touch(view, MotionEvent.ACTION_MOVE, down, throttle);
            }
            looper.idleFor(FRAME);
        }
        return race;
    }

    /** Sends one event carrying every finger given (pointer ids 0, 1, ...). */
    private static void touch(View view, int action, long downTime, float[]... fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0];
            coords[i].y = fingers[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, fingers.length,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pauseStopsTheClockAndRetryStartsAgainFromZero() {
        PlayActivity activity = launchWorldOneLevelOne();
        GameController race = activity.getController();
        holdThrottle(activity.getRaceView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(race.getRaceTime() > 0);

        activity.onBackPressed();
        float pausedAt = race.getRaceTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(GameController.RaceState.PAUSED, race.getState());
        assertEquals(pausedAt, race.getRaceTime(), 0f);
        assertEquals(View.VISIBLE, activity.getPanel().getVisibility());

        clickPanelButton(activity, activity.getString(R.string.Play_Retry));
        assertTrue(race.isRacing());
        assertEquals(0f, race.getRaceTime(), 0f);
        assertEquals(View.GONE, activity.getPanel().getVisibility());
    }

    private static void clickPanelButton(PlayActivity activity, String text) {
        List<View> found = panelViews(activity, text);
        assertFalse("no button " + text, found.isEmpty());
        found.get(0).performClick();
    }

    /** The views on the race's panel that show this text. */
    public static List<View> panelViews(PlayActivity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getPanel().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }
}
