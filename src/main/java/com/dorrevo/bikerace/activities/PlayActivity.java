package com.dorrevo.bikerace.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.bikeunlock.BikeUnlockManager;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.BestResultResolver;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.RatingManager;
import com.dorrevo.bikerace.achievements.AchievementTracker;
import com.dorrevo.bikerace.ads.AdManager;
import com.dorrevo.bikerace.bonus.BonusRewards;
import com.dorrevo.bikerace.dialogs.ExtraLifeDialog;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.dialogs.RatingDialog;
import com.dorrevo.bikerace.dialogs.SinglePlayerTicketsDialog;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.ghost.BodyState;
import com.dorrevo.bikerace.duel.ghost.GhostPlayer;
import com.dorrevo.bikerace.duel.ghost.GhostRecorder;
import com.dorrevo.bikerace.duel.ghost.GhostSnapshot;
import com.dorrevo.bikerace.duel.ghost.MatchListener;
import com.dorrevo.bikerace.duel.model.DuelDetails;
import com.dorrevo.bikerace.duel.model.DuelMatch;
import com.dorrevo.bikerace.duel.views.DuelActivity;
import com.dorrevo.bikerace.duel.views.DuelEndMatchView;
import com.dorrevo.bikerace.duel.views.DuelStartMatchView;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.StatusCallback;
import com.dorrevo.bikerace.fest.TournamentManager;
import com.dorrevo.bikerace.multiplayer.ChatConfig;
import com.dorrevo.bikerace.multiplayer.Match;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.multiplayer.PathRecorder;
import com.dorrevo.bikerace.multiplayer.ReplayCursor;
import com.dorrevo.bikerace.multiplayer.SampleRecording;
import com.dorrevo.bikerace.multiplayer.bots.BotManager;
import com.dorrevo.bikerace.multiplayer.rooms.RoomGhost;
import com.dorrevo.bikerace.multiplayer.rooms.RoomInfo;
import com.dorrevo.bikerace.multiplayer.rooms.RoomsManager;
import com.dorrevo.bikerace.multiplayer.rooms.views.ExtraTimeDialog;
import com.dorrevo.bikerace.multiplayer.rooms.views.MRResultView;
import com.dorrevo.bikerace.multiplayer.rooms.views.MRRoomActivity;
import com.dorrevo.bikerace.physics.PhysicsCallback;
import com.dorrevo.bikerace.ranking.RankingEntry;
import com.dorrevo.bikerace.ranking.RankingManager;
import com.dorrevo.bikerace.ranking.views.EndRaceRankingViewHolder;
import com.dorrevo.bikerace.ranking.views.FriendCardViewHolder;
import com.dorrevo.bikerace.ranking.views.RankingGhostResultView;
import com.dorrevo.bikerace.ranking.views.RankingItem;
import com.dorrevo.bikerace.ranking.views.RankingSinglePlayerView;
import com.dorrevo.bikerace.share.dialogs.ShareDialogFactory;
import com.dorrevo.bikerace.share.dialogs.SharePopupDialog;
import com.dorrevo.bikerace.testdrive.TestDriveManager;
import com.dorrevo.bikerace.tickets.TicketManager;
import com.dorrevo.bikerace.text.TimeFormatter;
import com.dorrevo.bikerace.track.FloatTable;
import com.dorrevo.bikerace.track.Level;
import com.dorrevo.bikerace.track.RoadMeshBuilder;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.dorrevo.bikerace.views.MultiplayerChatDisplay;
import com.dorrevo.bikerace.views.SpRoadVideoButton;
import com.dorrevo.engine.geometry.Vector2;
import com.dorrevo.engine.graphics.BitmapLoader;
import com.dorrevo.engine.graphics.Color2;
import com.dorrevo.engine.graphics.GlRenderer;
import com.dorrevo.engine.graphics.MatrixStack;
import com.dorrevo.engine.graphics.Texture;
import com.dorrevo.engine.graphics.TextureCache;
import com.dorrevo.engine.physics.PhysicsBody;
import com.dorrevo.engine.physics.PhysicsRig;
import com.dorrevo.engine.render.Mesh;
import com.dorrevo.engine.render.Model;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The race screen. It reads the world, phase (1-based) and game type its caller put in the
 * extras, builds the level (WorldRegistry), the player's current bike and a GameController, and
 * runs the race on the UI thread in steps of the real time while a GLSurfaceView draws it through
 * GlRenderer. Touch: the right half of the screen accelerates and the left half brakes; the top
 * strip leans, back on its left and forward on its right.
 * <p>
 * Single player: the best time so far rides along as a ghost (BestResultResolver, ReplayCursor)
 * and the run is recorded (PathRecorder). A finish stores the time and replay (BestResultResolver),
 * the stars (GameProgress.updateBikeScore) and unlocks the next phase; "next" goes on through the
 * bonus round (BonusRewards), the interstitial or straight to the next phase. A crash offers a
 * retry. The finish panel shows the local and online rankings (RankingManager) and shares the best
 * time (ShareDialogFactory); a row's popup (SharePopupDialog) shares it too or offers the rider's
 * ghost to race (SinglePlayerTicketsDialog, TicketManager's cooldown), a SINGLE_PLAYER_RANKING race
 * that ends in RankingGhostResultView. A finish may ask for a rating (RatingManager, RatingDialog).
 * A friend match (MultiplayerManager.getMatch) races the opponent's run
 * of the turn as the ghost when they raced first (or, the turn over, rides along to watch it),
 * shows their comment on the panels, and hands a finish or a crash, with the comment written on
 * its panel, to the match when the panel is left;
 * raced second, the turn's result is counted by BotManager's rule and shown. A room's race sends
 * its time to the turn (RoomsManager); a room's race or replay rides with the turn's fastest
 * ghost. A duel streams its run to the opponent and rides their live ghost (the duel section); a
 * tournament race sends its time through TournamentManager. The other game types race the level of
 * their extras the same way and hand back to their own screens, which finish them.
 */
public class PlayActivity extends BaseActivity implements GameController.RaceListener {

    /** Told which button of a ticket prompt was pressed; the dialog closes after it. */
    public interface TicketsDialogListener {
        void onButtonClicked(SinglePlayerTicketsDialog dialog);
    }

    /** Longest step of one tick; a longer pause (a stall, the app in the background) is cut to it. */
    private static final float MAX_STEP = 0.05f;
    private static final long TICK_MILLIS = 16;
    /** How long the bike tumbles on screen before the crash panel shows. */
    private static final long CRASH_PANEL_DELAY = 1000;
    /** Share of the screen height, from the top, that leans instead of driving. */
    private static final float LEAN_STRIP = 0.3f;
    /** Height of the visible world, in track units. */
    private static final float VIEW_HEIGHT = 5.0f;
    /** Rows of each end-race ranking list. */
    private static final int MAX_RANKING_ENTRIES = 25;

    private int world;
    private int phase;
    private GameController.GameType gameType;
    private ActivityIntents.ExtrasReader extras;

    private FloatTable level;
    private int roadTextureRes;
    private Bike.BikeType bikeType;
    private Bike bike;
    private GameController controller;

    private PathRecorder recorder;
    private SampleRecording ghostRecording;
    private ReplayCursor ghostCursor;
    private Bike ghostBike;
    private float bestTime = -1;
    private int crashes = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ticking = false;
    private long lastTick;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };
    private final Runnable showCrashPanel = new Runnable() {
        @Override
        public void run() {
            showCrashed();
        }
    };

    private FrameLayout root;
    private GLSurfaceView raceView;
    private TextView timeText;
    private Button pauseButton;
    private LinearLayout panel;
    private TextView panelTitle;
    private TextView panelDetail;
    private LinearLayout panelButtons;
    private RankingSinglePlayerView rankingView;
    private TextureCache textureCache;
    /** The ranking rival whose ghost a SINGLE_PLAYER_RANKING race runs, and the panel that ends it. */
    private RankingEntry rival;
    private RankingGhostResultView ghostResultView;

    /** What the GL thread draws: poses copied from the UI thread under this lock. */
    private final Object poseLock = new Object();
    private final float[] bikePose = new float[3];
    private final float[] ghostPose = new float[3];
    private boolean ghostVisible = false;
    /** The bike the road gave at the last finish, until the panel tells of it. */
    private Bike.BikeType roadBike;
    /** A friend match's run (time negative after a crash), sent with the comment when the panel is left. */
    private SampleRecording matchRun;
    private float matchTime;
    /** Where the player writes the comment that goes with the friend match's run. */
    private EditText commentInput;

    /** Duel: the run streamed to the opponent, their ghost (a replay: both runs), the replay's clock. */
    private GhostRecorder duelRecorder;
    private GhostPlayer duelGhost;
    private GhostPlayer duelOwnReplay;
    private int duelFrame = 0;
    private float duelReplayTime = -1;
    private double duelReplayEnd;

    // ---- BaseActivity ----

    @Override
    protected View getRootView() {
        return root;
    }

    @Override
    protected BitmapCache.BackgroundId createBackground() {
        return null;
    }

    @Override
    protected boolean shouldRefreshOnStart() {
        return false;
    }

    @Override
    protected boolean onLinkSelected(String link) {
        return false;
    }

    /** Back pauses a running race; back again (or on a panel) leaves the race. */
    @Override
    protected void closeCurrentScreen() {
        if (controller != null && controller.isRacing()) {
            pauseRace();
        } else {
            leave();
        }
    }

    // ---- life cycle ----

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        extras = new ActivityIntents.ExtrasReader(getIntent().getExtras());
        // Only FestActivity.startRace (the TOURNAMENT game types) writes the track world and level.
        world = extras.getTrackWorld(extras.getWorldSelected());
        phase = extras.getTrackLevel(extras.getPhaseSelected());
        gameType = extras.getGameType();

        try {
            Level worldLevels = WorldRegistry.createLevel(world, this);
            if (worldLevels == null) {
                throw new IllegalArgumentException("Unknown world: " + world);
            }
            level = worldLevels.getLevel(phase - 1);
            roadTextureRes = worldLevels.pickTexture(true);

            bikeType = raceBike();
            bike = Bike.createForType(bikeType, new Vector2(0, 0));
            controller = new GameController(level, bike);
            controller.setListener(this);
        } catch (RuntimeException e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
            controller = null;
            leave();
            return;
        }

        buildViews();
        loadGhost();
        if (!startDuel()) {
            startRace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (raceView != null) {
            raceView.onResume();
        }
        startTicking();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTicking();
        if (controller != null && controller.isRacing()) {
            pauseRace();
        }
        if (raceView != null) {
            raceView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        stopTicking();
        handler.removeCallbacks(showCrashPanel);
        stopDuel();
        super.onDestroy();
    }

    /** The race of this screen, for the tests of its rules. */
    public GameController getController() {
        return controller;
    }

    /** The view that takes the driver's touches. */
    public View getRaceView() {
        return raceView;
    }

    /** The end-race rankings of the finish panel. */
    RankingSinglePlayerView getRankingView() {
        return rankingView;
    }

    /** The result or pause panel (GONE while racing). */
    public View getPanel() {
        return panel;
    }

    // ---- the race ----

    private boolean isSinglePlayer() {
        return gameType == GameController.GameType.SINGLE_PLAYER
                || gameType == GameController.GameType.SINGLE_PLAYER_RANKING;
    }

    private void startRace() {
        handler.removeCallbacks(showCrashPanel);
        recorder = new PathRecorder();
        controller.start();
        if (ghostBike != null) {
            ghostBike.reset(controller.getStart());
        }
        hidePanel();
        if (isSinglePlayer()) {
            AnalyticsTracker.getInstance().trackStartLevel(world, phase, bikeType,
                    GameProgress.getInstance().getBikeBestScore(world, phase));
        }
        lastTick = SystemClock.uptimeMillis();
        copyPoses();
    }

    private void startTicking() {
        if (!ticking && controller != null) {
            ticking = true;
            lastTick = SystemClock.uptimeMillis();
            handler.postDelayed(tick, TICK_MILLIS);
        }
    }

    private void stopTicking() {
        ticking = false;
        handler.removeCallbacks(tick);
    }

    private void onTick() {
        if (!ticking) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        float dt = Math.min(MAX_STEP, (now - lastTick) / 1000f);
        lastTick = now;
        if (dt > 0) {
            boolean racing = controller.isRacing();
            controller.update(dt);
            if (racing && recorder != null) {
                recorder.record(bike, controller.getRaceTime());
            }
            if (ghostCursor != null && controller.getState() != GameController.RaceState.PAUSED) {
                ghostCursor.placeBike(controller.getRaceTime(), ghostBike);
            }
            copyPoses();
            timeText.setText(TimeFormatter.formatFloat(controller.getRaceTime(), false));
            tickDuel(dt);
        }
        handler.postDelayed(tick, TICK_MILLIS);
    }

    private void copyPoses() {
        synchronized (poseLock) {
            bikePose[0] = (bike.rearWheel.position.x + bike.frontWheel.position.x) / 2;
            bikePose[1] = (bike.rearWheel.position.y + bike.frontWheel.position.y) / 2;
            bikePose[2] = bike.getAngleDegrees();
            ghostVisible = ghostBike != null;
            if (ghostVisible) {
                ghostPose[0] = (ghostBike.rearWheel.position.x + ghostBike.frontWheel.position.x) / 2;
                ghostPose[1] = (ghostBike.rearWheel.position.y + ghostBike.frontWheel.position.y) / 2;
                ghostPose[2] = ghostBike.getAngleDegrees();
            }
        }
    }

    private void pauseRace() {
        controller.pause();
        showPanel(getString(R.string.Play_Paused), null);
        addPanelButton(getString(R.string.Play_Resume), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel();
                lastTick = SystemClock.uptimeMillis();
                controller.resume();
            }
        });
        addRetryButton();
        addLeaveButton();
    }

    /**
     * Single player: the ghost of the best run so far, from the local records or the ranking. A
     * friend match: the opponent's run of this turn and their comment, when they raced first.
     */
    private void loadGhost() {
        Match match = MultiplayerManager.getInstance().getMatch();
        if (gameType == GameController.GameType.MULTI_PLAYER && match != null && match.getPlayerReplay() != null) {
            useGhost(match.getPlayerReplay(), match.getPlayerTime());
            String comment = match.getOpponentComment();
            if (comment != null && !comment.isEmpty()) {
                MultiplayerChatDisplay chat = new MultiplayerChatDisplay(this, null);
                chat.setPlayers(match.getOpponentId(), match.getOpponentName(), comment,
                        match.getOwnerId(), MultiplayerManager.getInstance().getPlayerName(), null);
                panel.addView(chat, 2);
            }
        }
        loadRoomGhost();
        if (!isSinglePlayer()) {
            return;
        }
        try {
            BestResultResolver resolver = new BestResultResolver(this);
            bestTime = resolver.getBestValue(world - 1, phase - 1);
            SampleRecording best = resolver.getBestResult(world - 1, phase - 1);
            if (bestTime > 0 && best != null && best.getNumSamples() > 0) {
                useGhost(best, bestTime);
            }
        } catch (RuntimeException e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "loadGhost", e);
            ghostBike = null;
            ghostCursor = null;
        }
    }

    @Override
    public void onFinished(float time, int stars) {
        if (isSinglePlayer()) {
            keepResult(time, stars);
        } else if (gameType == GameController.GameType.MULTI_PLAYER) {
            keepMatchRun(time, time);
        } else if (gameType == GameController.GameType.MULTIPLAYER_ROOM) {
            sendRoomRace(time);
        } else if (gameType == GameController.GameType.TOURNAMENT) {
            sendQualifying(time);
        }
        endDuelRun(time, false);
        showFinished(time, stars);
        offerRoad();
        showMatchResult();
        askRating(time, stars);
    }

    @Override
    public void onCrashed(float time) {
        crashes++;
        if (isSinglePlayer()) {
            AnalyticsTracker.getInstance().trackDiedOnSinglePlayerLevel(world, phase, bikeType, bike.getTorsoPosition());
            GameProgress.getInstance().incrementDeathCount();
            BikeUnlockManager.getInstance().reportLevelLost();
        } else if (gameType == GameController.GameType.MULTI_PLAYER) {
            keepMatchRun(time, -time);
        }
        AchievementTracker.getInstance(this).increment("AchievDieXTimes", 1);
        endDuelRun(time, true);
        handler.postDelayed(showCrashPanel, CRASH_PANEL_DELAY);
    }

    /** Stores the time and replay, the stars, and unlocks the next phase of the world. */
    private void keepResult(float time, int stars) {
        SampleRecording recording = recorder.finish(bike, time);
        try {
            new BestResultResolver(this).submit(world - 1, phase - 1, recording, time, bikeType);
        } catch (RuntimeException e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "submit", e);
        }
        if (bestTime < 0 || time < bestTime) {
            bestTime = time;
        }
        GameProgress progress = GameProgress.getInstance();
        progress.updateBikeScore(world, phase, stars, true);
        if (phase < WorldRegistry.getUserLevelLimit(world)) {
            progress.clearBikeFlag(world, phase + 1, true);
        }
        progress.incrementRaceCount();
        // New stars move the bike-unlock road on; a finished road has no bike left to win. The
        // road keeps the stars of the classic worlds only (loadTrackStars): the player's own
        // levels (world 999) don't move it.
        BikeUnlockManager unlockManager = BikeUnlockManager.getInstance();
        if (world != CustomLevelsActivity.WORLD_ID && !unlockManager.allBikesUnlocked()) {
            roadBike = unlockManager.unlockBikeForTrack(world, phase, stars);
            unlockManager.reportLevelWon();
        }
        AnalyticsTracker.getInstance().trackWonLevel(world, phase, stars, time, bikeType);
    }

    /** The test drive's bike while its trial runs in single player, else the player's own. */
    private Bike.BikeType raceBike() {
        TestDriveManager testDrive = TestDriveManager.getInstance();
        if (isSinglePlayer() && testDrive.isEnabled() && testDrive.getCurrentBike() != null) {
            return testDrive.getCurrentBike();
        }
        Bike.BikeType own = GameProgress.getInstance().getCurrentBike();
        return own != null ? own : Bike.BikeType.REGULAR;
    }

    /** The ghost riding along this race, or null. */
    Bike getGhost() {
        return ghostBike;
    }

    /**
     * Races the level again with the best-time ghost, loaded as a new race loads it; on the bike
     * of now, so a test drive that ended meanwhile gives the player's own bike back.
     */
    private void retry() {
        if (raceBike() != bikeType) {
            startActivityAndFinish(new Intent(getIntent()), R.anim.hold, R.anim.hold);
            return;
        }
        if (isSinglePlayer()) {
            gameType = GameController.GameType.SINGLE_PLAYER;
            loadGhost();
        }
        startRace();
    }

    /**
     * Single player, at a finish or a crash: the bike-unlock road tells which bike the finish won
     * and, once the player may ask for one, offers a spin by rewarded video.
     */
    private void offerRoad() {
        final BikeUnlockManager road = BikeUnlockManager.getInstance();
        if (!isSinglePlayer() || road.allBikesUnlocked()) {
            return;
        }
        road.reportRaceEnd();
        showRoadBike(roadBike);
        roadBike = null;
        if (road.canRequestBike()) {
            final SpRoadVideoButton spin = new SpRoadVideoButton(this, null);
            spin.setButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    spin.setVisibility(View.GONE);
                    rewardByVideo("SPRoad_Spin", new Runnable() {
                        @Override
                        public void run() {
                            showRoadBike(road.spinBike());
                        }
                    });
                }
            });
            spin.startArrowAnimation();
            spin.startRotationAnimation();
            panelButtons.addView(spin);
        }
    }

    /** Tells the player on the panel which bike the road gave; nothing when none. */
    private void showRoadBike(Bike.BikeType won) {
        if (won != null) {
            panelDetail.append((panelDetail.length() > 0 ? "\n" : "") + getString(R.string.Play_RoadBikeWon, won.getName(this)));
            panelDetail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A friend match: the run goes to the match with the player's comment, off the UI thread
     * (storage), once. Raced second, the turn's result is counted (BotManager's rule: the second
     * racer wins equal times, a crash's negative time loses to a finish and ties with a crash);
     * then the games are loaded again, so the lobby shows them and a bot can answer.
     */
    private void sendRace() {
        final Match match = MultiplayerManager.getInstance().getMatch();
        final SampleRecording recording = matchRun;
        if (match == null || recording == null) {
            return;
        }
        matchRun = null;
        final float time = matchTime;
        final String comment = commentInput != null ? commentInput.getText().toString().trim() : "";
        // The extra life spent, this run was the last life.
        if (match.getPlayerReplay() != null && !extras.getMultiplayerExtraLife()
                && BotManager.compareResult(time, match.getPlayerTime()) == GameController.MatchResult.WIN) {
            AchievementTracker.getInstance(this).increment("AchievMultiplayerWinsLastLife", 1);
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    GameController.MatchResult result = match.getPlayerReplay() == null
                            ? GameController.MatchResult.SENT : BotManager.compareResult(time, match.getPlayerTime());
                    match.addRace(bikeType, time, recording, comment.isEmpty() ? null : comment, MultiplayerManager.getInstance().getPlayerName());
                    BotManager.applyResult(result, match);
                    MultiplayerManager.getInstance().refreshGames();
                } catch (RuntimeException e) {
                    AnalyticsTracker.getInstance().logErrorWithMessage(PlayActivity.class.getName(), "sendRace", e);
                }
            }
        }.start();
    }

    /**
     * Keeps a friend match's finished or crashed run for sendRace (a crash is sent as a negative
     * time); a run that watches the last turn's result is not kept.
     */
    private void keepMatchRun(float raceTime, float sentTime) {
        Match match = MultiplayerManager.getInstance().getMatch();
        if (matchRun == null && match != null && match.isPlayerTurn()) {
            matchRun = recorder.finish(bike, raceTime);
            matchTime = sentTime;
            AchievementTracker.getInstance(this).increment("AchievBackFlipMulti", controller.getBackFlips());
        }
    }

    /**
     * A friend match's panel: the turn's result when the friend raced first (else that the run
     * waits for them), and the comment input for the friend.
     */
    private void showMatchResult() {
        Match match = MultiplayerManager.getInstance().getMatch();
        if (gameType != GameController.GameType.MULTI_PLAYER || match == null || matchRun == null) {
            return;
        }
        String result;
        if (match.getPlayerReplay() == null) {
            result = getString(R.string.Play_MatchSent, match.getOpponentName());
        } else {
            switch (BotManager.compareResult(matchTime, match.getPlayerTime())) {
                case WIN:
                    result = getString(R.string.Play_MatchWon, match.getOpponentName());
                    break;
                case LOSE:
                    result = getString(R.string.Play_MatchLost, match.getOpponentName());
                    break;
                default:
                    result = getString(R.string.Play_MatchTie, match.getOpponentName());
                    break;
            }
        }
        panelDetail.setText(panelDetail.getVisibility() == View.VISIBLE ? panelDetail.getText() + "\n" + result : result);
        panelDetail.setVisibility(View.VISIBLE);
        if (commentInput == null) {
            commentInput = new EditText(this);
            commentInput.setHint(R.string.RankingFacebookSendComment2);
            commentInput.setSingleLine(true);
            commentInput.setTextColor(Color.WHITE);
            commentInput.setHintTextColor(Color.LTGRAY);
        }
        if (commentInput.getParent() == null) {
            panel.addView(commentInput, panel.indexOfChild(panelButtons), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * A room's race: the time and run go to the turn through RoomsManager's TurnStarter, which
     * keeps the run as the player's ghost of the turn.
     */
    private void sendRoomRace(float time) {
        try {
            RoomsManager rooms = RoomsManager.getInstance();
            RoomInfo turn = rooms.prepareTurn(extras.getMRRoomId(), extras.getMRTurnId(), extras.getMRSeasonId());
            rooms.getTurnStarter().startTurn(turn, recorder.finish(bike, time), time, null, handler, this);
        } catch (RuntimeException e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "sendRoomRace", e);
        }
    }

    /** A room's race or replay: the fastest ghost of the turn that the room has loaded rides along. */
    private void loadRoomGhost() {
        if (gameType != GameController.GameType.MULTIPLAYER_ROOM && gameType != GameController.GameType.MULTIPLAYER_ROOM_REPLAY) {
            return;
        }
        try {
            RoomGhost fastest = null;
            for (RoomGhost ghost : RoomsManager.getInstance().prepareTurn(extras.getMRRoomId(), extras.getMRTurnId(), extras.getMRSeasonId()).getGhosts()) {
                if (ghost.getPlayers() != null && (fastest == null || ghost.getScore() < fastest.getScore())) {
                    fastest = ghost;
                }
            }
            if (fastest != null) {
                useGhost(new SampleRecording(fastest.getPlayers()), fastest.getScore());
            }
        } catch (RuntimeException e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "loadRoomGhost", e);
        }
    }

    /** A room's race result (MRResultView), made at the first finish or crash. */
    private MRResultView roomResult;

    /**
     * A room's race ends in MRResultView (a crash with time 0, no valid run): the turn's ranking
     * (showResult takes the turn id and the season id where it names the player and the round),
     * Next back to the room, Retry to race again.
     */
    private void showRoomResult(float time) {
        if (roomResult == null) {
            roomResult = new MRResultView(this, null);
            roomResult.setPlayOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leave();
                }
            });
            roomResult.setRetryOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    roomResult.setVisibility(View.GONE);
                    retry();
                }
            });
            root.addView(roomResult, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        pauseButton.setVisibility(View.GONE);
        roomResult.showResult(extras.getMRRoomId(), extras.getMRTurnId(), extras.getMRSeasonId(), time, gameType);
        handler.removeCallbacks(roomRetryTimer);
        roomRetryTimer.run();
    }

    /**
     * The room result's Retry: enabled while the attempt's playable window is open
     * (RoomsManager.hasOutstandingTurn), its time left shown each second. Once it is over and the
     * room gives more time (canRequestTurn), ExtraTimeDialog offers it: Get it opens the room with
     * its MRShowVideoExtraTime extra, where the rewarded video extends the window.
     */
    private final Runnable roomRetryTimer = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || roomResult.getVisibility() != View.VISIBLE) {
                return;
            }
            RoomsManager rooms = RoomsManager.getInstance();
            boolean open = rooms.hasOutstandingTurn(extras.getMRRoomId());
            roomResult.setRetryEnabled(open);
            roomResult.setRetryTimer(TimeFormatter.formatRemaining(rooms.getRoomSnapshot().findRoom(extras.getMRRoomId())
                    .getCurrentAttempt().getPlayableWindowEndsAt()), gameType);
            if (open) {
                handler.postDelayed(this, 1000);
            } else if (rooms.canRequestTurn(extras.getMRRoomId())) {
                new ExtraTimeDialog(PlayActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PlayActivity.this, MRRoomActivity.class);
                        intent.putExtras(new ActivityIntents.ExtrasBuilder().withMRRoomId(extras.getMRRoomId())
                                .withMRForceUpdateLandingInfo(true).withMRShowVideoExtraTime(true).getBundle());
                        startActivityAndFinish(intent, R.anim.hold, R.anim.hold);
                    }
                }).show();
            }
        }
    };

    // ---- panels ----

    private void showFinished(float time, int stars) {
        if (gameType == GameController.GameType.MULTIPLAYER_ROOM) {
            showRoomResult(time);
            return;
        }
        StringBuilder detail = new StringBuilder(getString(R.string.Play_Time, TimeFormatter.formatFloat(time, false)));
        detail.append('\n').append(getString(R.string.Play_Stars, stars));
        if (isSinglePlayer() && bestTime > 0) {
            detail.append('\n').append(getString(R.string.Play_YourBestTime, TimeFormatter.formatFloat(bestTime, false)));
        }
        showPanel(getString(R.string.Play_Finished), detail.toString());
        if (isSinglePlayer()) {
            addPanelButton(getString(R.string.Play_Next), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goNext();
                }
            });
            addRetryButton();
            addPanelButton(getString(R.string.Play_Share), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareBestTime();
                }
            });
            if (gameType == GameController.GameType.SINGLE_PLAYER_RANKING) {
                showGhostResult(time);
            } else {
                loadRankings();
            }
        }
        addLeaveButton();
    }

    // ---- rankings, share and a faster rider's ghost ----

    /** All bikes and same category, from RankingManager (cache, then the online table). */
    private void loadRankings() {
        rankingView.setVisibility(View.VISIBLE);
        rankingView.showLoading();
        try {
            RankingManager.getInstance().loadRankings(world - 1, phase - 1, bikeType, MAX_RANKING_ENTRIES,
                    new RankingManager.RankingsListener() {
                        @Override
                        public void onRankingsLoaded(final List<RankingEntry> all, final List<RankingEntry> sameCategory) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showRankings(all, sameCategory);
                                }
                            });
                        }
                    });
        } catch (RuntimeException e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "loadRankings", e);
        }
    }

    /** RankingManager's lists on the finish panel (called on the UI thread, maybe more than once). */
    private void showRankings(List<RankingEntry> all, List<RankingEntry> sameCategory) {
        if (panel.getVisibility() != View.VISIBLE || rankingView.getVisibility() != View.VISIBLE) {
            return;
        }
        BestResultResolver resolver = new BestResultResolver(this);
        rankingView.setData(this,
                rankingData(all, resolver.getBestValue(world - 1, phase - 1)),
                rankingData(sameCategory, resolver.getBestValueFor(world - 1, phase - 1, bikeType)));
    }

    /**
     * One list: the player's best is always in it, as their row's time when the table has an older
     * one or as a row of its own when it has none (it may not have it yet), ranked by time,
     * then a share-and-retry row. A tap on a faster rider offers their ghost.
     */
    private RankingDataSource rankingData(List<RankingEntry> entries, float playerBest) {
        String playerId = RankingManager.getInstance().resolvePlayerId();
        final List<RankingEntry> ranked = new ArrayList<RankingEntry>();
        boolean hasPlayer = false;
        if (entries != null) {
            for (RankingEntry entry : entries) {
                if (entry.getBestTime() != null && entry.getBestTime() > 0) {
                    if (isPlayer(entry) && playerBest > 0 && playerBest < entry.getBestTime()) {
                        entry.setBestTime(playerBest);
                    }
                    ranked.add(entry);
                    hasPlayer |= isPlayer(entry);
                }
            }
        }
        if (!hasPlayer && playerBest > 0) {
            String name = MultiplayerManager.getInstance().getPlayerName();
            ranked.add(new RankingEntry(null, name != null ? name : getString(R.string.Play_You), playerId, bikeType, playerBest));
        }
        Collections.sort(ranked, RankingManager.getInstance().new BestTimeComparator());
        List<RankingItem> items = new ArrayList<RankingItem>();
        for (int i = 0; i < ranked.size(); i++) {
            RankingEntry entry = ranked.get(i);
            items.add(new RankingItem(i + 1, entry.getBestTime(), entry.getPlayerName(), entry.getBike(), isPlayer(entry), entry.isFriend(), null, null));
        }
        items.add(new RankingItem(-1, playerBest, null, bikeType, false, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retry();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareBestTime();
                    }
                }));
        if (textureCache == null) {
            textureCache = new TextureCache(this);
        }
        return new RankingDataSource(this, textureCache, items, Color.BLACK, new EndRaceRankingViewHolder.OnPositionClickListener() {
            @Override
            public void onPositionClick(int index) {
                RecyclerView list = (RecyclerView) rankingView.findViewById(R.id.RankingSingleplayer_RankingRecyclerView);
                new SharePopupDialog(PlayActivity.this, list.findViewHolderForAdapterPosition(index).itemView, ranked.get(index),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shareBestTime();
                            }
                        },
                        new RankingSinglePlayerView.ItemClickListener() {
                            @Override
                            public void onItemClick(RankingEntry entry, View view) {
                                offerGhost(entry);
                            }
                        }).show();
            }
        });
    }

    /** The player's own entry: under the profile id or, without one, the guest id. */
    private static boolean isPlayer(RankingEntry entry) {
        String id = entry.getPlayerId();
        return id != null && (id.equals(RankingManager.getInstance().resolvePlayerId())
                || id.equals(MultiplayerManager.getInstance().getPlayerId()));
    }

    /** The share dialog of the best time (ShareDialogFactory): the track's and the player's names, with their link. */
    private void shareBestTime() {
        String link = MultiplayerManager.getInstance().getShareLink();
        String name = MultiplayerManager.getInstance().getPlayerName();
        ShareDialogFactory.createBestTimeDialog(this, link != null ? link : "",
                getString(R.string.Play_ShareTrack, WorldRegistry.getWorldName(this, world), phase),
                name != null ? name : ChatConfig.getInstance(this).getGuestName()).show();
    }

    /**
     * Another rider's ghost: the tickets prompt. Racing takes a ticket when tickets are on
     * (TicketManager), and none while the last one cools down.
     */
    private void offerGhost(final RankingEntry rival) {
        if (isPlayer(rival)) {
            return;
        }
        final TicketManager tickets = TicketManager.getInstance();
        new SinglePlayerTicketsDialog(this, false, tickets.isEnabled(), true, null, new TicketsDialogListener() {
            @Override
            public void onButtonClicked(SinglePlayerTicketsDialog dialog) {
                if (tickets.isEnabled()) {
                    if (tickets.getRemainingMillis() > 0) {
                        return;
                    }
                    tickets.recordTimestamp();
                }
                RankingManager.getInstance().fetchReplay(rival.getPlayerId(), world - 1, phase - 1, rival.getBike(),
                        rival.getBestTime(), new RankingManager.ReplayListener() {
                            @Override
                            public void onMissing() {
                            }

                            @Override
                            public void onLoaded(final SampleRecording replay) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        raceGhost(rival, replay);
                                    }
                                });
                            }
                        });
            }
        }, null).show();
    }

    /** Races again with a ranking rival's run as the ghost: a SINGLE_PLAYER_RANKING race. */
    void raceGhost(RankingEntry rival, SampleRecording replay) {
        if (replay.getNumSamples() > 0) {
            this.rival = rival;
            gameType = GameController.GameType.SINGLE_PLAYER_RANKING;
            useGhost(replay, rival.getBestTime());
            startRace();
        }
    }

    /**
     * The end of a rival's ghost race (RankingGhostResultView): their best and the player's. A
     * beaten rival is challenged to a friend match (the lobby opened with the newgame link), whose
     * race takes the comment; Multiplayer opens the lobby, Replay races the level again as Retry
     * does, Play races the rival's ghost again.
     */
    private void showGhostResult(float time) {
        if (ghostResultView == null) {
            ghostResultView = new RankingGhostResultView(this, null);
            panel.addView(ghostResultView, panel.indexOfChild(panelButtons), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ghostResultView.setVisibility(View.VISIBLE);
        final RankingEntry raced = rival;
        ghostResultView.bindPlayResult(raced.getPlayerId(), MultiplayerManager.getInstance().isLoggedIn(), raced.getPlayerName(),
                time < raced.getBestTime(), raced.getBestTime(), raced.getBike(), bestTime, null,
                new RankingGhostResultView.CommentListener() {
                    @Override
                    public void onSendComment(String playerId, float yourTime) {
                        Intent challenge = new Intent(Intent.ACTION_VIEW, Uri.parse("bikerace://newgame?id=" + playerId),
                                PlayActivity.this, MainActivity.class);
                        challenge.putExtras(new ActivityIntents.ExtrasBuilder().withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN).getBundle());
                        startActivityAndFinish(challenge, R.anim.hold, R.anim.hold);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent lobby = new Intent(PlayActivity.this, MainActivity.class);
                        lobby.putExtras(new ActivityIntents.ExtrasBuilder().withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN).getBundle());
                        startActivityAndFinish(lobby, R.anim.hold, R.anim.hold);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retry();
                    }
                },
                new RankingGhostResultView.GhostPlayListener() {
                    @Override
                    public void onPlay(String playerName, float time, float playerTime, Bike.BikeType bikeType) {
                        offerGhost(raced);
                    }
                });
    }

    /**
     * RatingManager's rules after a finish: the level (phase) is the progress, a single player
     * finish a win (a friend match's turn its result) and its stars the event, in its world, after
     * the single player races so far (AnalyticsTracker). When they say so, RatingDialog asks;
     * Rate opens the store page.
     */
    private void askRating(float time, int stars) {
        Match match = MultiplayerManager.getInstance().getMatch();
        GameController.MatchResult result = isSinglePlayer() ? GameController.MatchResult.WIN
                : gameType == GameController.GameType.MULTI_PLAYER && match != null && match.getPlayerReplay() != null
                ? BotManager.compareResult(time, match.getPlayerTime()) : null;
        final RatingManager rating = RatingManager.getInstance();
        if (result == null || !(rating.shouldPromptAfterMatch(phase, result) || (isSinglePlayer()
                && rating.shouldPromptAfterEvent(phase, world, stars, AnalyticsTracker.getInstance().getSingleRaces())))) {
            return;
        }
        AnalyticsTracker.getInstance().trackRatingDisplayed();
        new RatingDialog(this, getString(R.string.Rating_Title), getString(R.string.Rating_SubTitle), getString(R.string.Rating_Content),
                getString(R.string.Rating_NoThanks), getString(R.string.Rating_RateIt),
                new GenericDialog.ActionListener() {
                    @Override
                    public void onAction() {
                        rating.onRatedNo();
                    }
                },
                new GenericDialog.ActionListener() {
                    @Override
                    public void onAction() {
                        rating.onRatedYes();
                        openStore();
                    }
                }).show();
    }

    private void useGhost(SampleRecording replay, float time) {
        ghostRecording = replay;
        ghostBike = Bike.createGhost(new Vector2(controller.getStart()));
        ghostCursor = new ReplayCursor(replay, time);
    }

    private void showCrashed() {
        if (gameType == GameController.GameType.MULTIPLAYER_ROOM) {
            showRoomResult(0);
            return;
        }
        showPanel(getString(R.string.Play_Crashed), null);
        if (gameType == GameController.GameType.MULTI_PLAYER) {
            showMatchResult();
            if (extras.getMultiplayerExtraLife() && extras.getShowMultiplayerExtraLifeVideo()) {
                new ExtraLifeDialog(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryWithVideo();
                    }
                }, bikeType).show();
            }
        } else if (isSinglePlayer() || gameType == GameController.GameType.TOURNAMENT_PRACTICE) {
            addRetryButton();
        }
        addLeaveButton();
        offerRoad();
    }

    private void showPanel(String title, String detail) {
        panelTitle.setText(title);
        panelDetail.setText(detail == null ? "" : detail);
        panelDetail.setVisibility(detail == null ? View.GONE : View.VISIBLE);
        panelButtons.removeAllViews();
        rankingView.setVisibility(View.GONE);
        if (ghostResultView != null) {
            ghostResultView.setVisibility(View.GONE);
        }
        panel.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
    }

    private void hidePanel() {
        panel.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void addPanelButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        panelButtons.addView(button);
    }

    private void addRetryButton() {
        addPanelButton(getString(R.string.Play_Retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
    }

    private void addLeaveButton() {
        addPanelButton(getString(R.string.Play_Menu), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });
    }

    // ---- tournament ----

    /**
     * A tournament race: the time and run go to the tournament (TournamentManager's listener),
     * which reloads the standings the server computed. A failed send offers to send it again.
     */
    private void sendQualifying(float time) {
        final TournamentManager tournaments = FestManager.getInstance().getTournamentsManager();
        try {
            tournaments.getListener().onMatchFound(tournaments.getQualifyingState(extras.getQualifyingTournamentId()),
                    recorder.finish(bike, time), time, new StatusCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    offerSendAgain(tournaments);
                                }
                            });
                        }
                    });
        } catch (RuntimeException e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "sendQualifying", e);
        }
    }

    /** A button on the finish panel that sends the failed time again (retryPending). */
    private void offerSendAgain(final TournamentManager tournaments) {
        addPanelButton(getString(R.string.Play_SendAgain), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelButtons.removeView(v);
                tournaments.retryPending();
            }
        });
    }

    // ---- where to go next ----

    /**
     * After a single player finish: the bonus round when it is awarded, else the interstitial when
     * ads are allowed, else the next phase (or the world's level selection after its last phase).
     */
    private void goNext() {
        int nextPhase = phase + 1;
        Intent intent = new Intent();
        if (BonusRewards.tryAward(this, crashes, GameProgress.getInstance().getTotalStars())) {
            intent.setClass(this, BonusRoundActivity.class);
            intent.putExtras(new ActivityIntents.ExtrasBuilder()
                    .withWorldSelected(world)
                    .withPhaseSelected(phase)
                    .getBundle());
        } else if (AdManager.getInstance().isInterstitialAllowed()) {
            intent.setClass(this, InterstitialActivity.class);
            intent.putExtras(new ActivityIntents.ExtrasBuilder()
                    .withWorldSelected(world)
                    .withPhaseSelected(nextPhase)
                    .withCallingActivity(PlayActivity.class)
                    .getBundle());
        } else if (nextPhase > WorldRegistry.getUserLevelLimit(world)) {
            intent.setClass(this, LevelSelectionActivity.class);
            intent.putExtras(new ActivityIntents.ExtrasBuilder().withWorldSelected(world).getBundle());
        } else {
            intent.setClass(this, PlayActivity.class);
            intent.putExtras(new ActivityIntents.ExtrasBuilder()
                    .withWorldSelected(world)
                    .withPhaseSelected(nextPhase)
                    .withGameType(GameController.GameType.SINGLE_PLAYER)
                    .withIntentCreationTimeNow()
                    .getBundle());
        }
        startActivityAndFinish(intent, R.anim.hold, R.anim.hold);
    }

    /** Plays a rewarded video over this screen; its reward runs the action, else the player is told there is no video. */
    private void rewardByVideo(final String tag, Runnable reward) {
        final AdManager ads = AdManager.getInstance();
        ads.setRewardAction(reward, tag);
        ads.showVideoAd(this, new Runnable() {
            @Override
            public void run() {
                ads.clearRewardAction(tag);
                showDialogById(BaseActivity.DialogId.NO_VIDEO_AD_AVAILABLE.ordinal());
            }
        });
    }

    /** Multiplayer extra life: once a rewarded video has paid, this race again without the extra life. */
    private void retryWithVideo() {
        final Intent again = new Intent(this, PlayActivity.class);
        again.putExtras(new ActivityIntents.ExtrasBuilder()
                .withWorldSelected(world)
                .withPhaseSelected(phase)
                .withGameType(gameType)
                .withMultiplayerGameId(extras.getMultiplayerGameId())
                .withMultiplayerTryNumber(extras.getMultiplayerTryNumber() + 1)
                .withMultiplayerExtraLife(false)
                .withIntentCreationTimeNow()
                .getBundle());
        rewardByVideo("Multiplayer_ExtraLife", new Runnable() {
            @Override
            public void run() {
                startActivityAndFinish(again, R.anim.hold, R.anim.hold);
            }
        });
    }

    /** Back to the screen of this game type. */
    private void leave() {
        Intent intent = new Intent();
        ActivityIntents.ExtrasBuilder builder = new ActivityIntents.ExtrasBuilder();
        switch (gameType != null ? gameType : GameController.GameType.SINGLE_PLAYER) {
            case MULTI_PLAYER:
                sendRace();
                intent.setClass(this, MainActivity.class);
                builder.withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN);
                break;
            case MULTIPLAYER_ROOM:
            case MULTIPLAYER_ROOM_REPLAY:
                intent.setClass(this, MRRoomActivity.class);
                builder.withMRRoomId(extras.getMRRoomId()).withMRForceUpdateLandingInfo(true);
                break;
            case TOURNAMENT:
            case TOURNAMENT_PRACTICE:
            case TOURNAMENT_REPLAY:
                intent.setClass(this, FestActivity.class);
                builder.withQualifyingTournamentId(extras.getQualifyingTournamentId());
                break;
            case DUEL:
            case DUEL_REPLAY:
                intent.setClass(this, DuelActivity.class);
                break;
            default:
                intent.setClass(this, LevelSelectionActivity.class);
                builder.withWorldSelected(world);
                break;
        }
        intent.putExtras(builder.getBundle());
        startActivityAndFinish(intent, R.anim.hold, R.anim.hold);
    }

    // ---- duel ----

    /**
     * A duel (DuelManager's match): the intro (DuelStartMatchView) until the start time the lobby
     * was given, then the race, streamed frame by frame (GhostRecorder) while the opponent's live
     * frames ride along as the ghost (GhostPlayer). A replay (DuelManager.matchRecord) rides both
     * recorded runs. False for the other game types, which start at once.
     */
    private boolean startDuel() {
        if (gameType == GameController.GameType.DUEL_REPLAY && DuelManager.matchRecord != null) {
            DuelDetails record = DuelManager.matchRecord;
            duelOwnReplay = new GhostPlayer(record.getPlayerOneItems(), bikeType, 0, duelTimes, 1, 0, level.getTrack());
            duelGhost = new GhostPlayer(record.getPlayerTwoItems(), Bike.BikeType.REGULAR, 1, duelTimes, 1, 0, level.getTrack());
            duelReplayTime = 0;
            duelReplayEnd = Math.max(lastFrameTime(record.getPlayerOneItems()), lastFrameTime(record.getPlayerTwoItems()));
            return true;
        }
        DuelMatch duelMatch = gameType == GameController.GameType.DUEL ? DuelManager.getInstance().getMatchInfo() : null;
        if (duelMatch == null || DuelManager.session == null) {
            return false;
        }
        duelRecorder = new GhostRecorder(DuelManager.session, duelMatch);
        duelGhost = new GhostPlayer(DuelManager.session, duelTimes, 1, level.getTrack());
        if (DuelManager.matchClient != null) {
            DuelManager.matchClient.addListener(duelResults);
        }
        final DuelStartMatchView duelStartView = new DuelStartMatchView(this, null);
        root.addView(duelStartView, root.indexOfChild(panel), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        duelStartView.setMatch(duelMatch, new Runnable() {
            @Override
            public void run() {
                duelStartView.setVisibility(View.GONE);
            }
        });
        handler.postAtTime(startDuelRace, extras.getDuelStartTime());
        return true;
    }

    private final Runnable startDuelRace = new Runnable() {
        @Override
        public void run() {
            startRace();
        }
    };

    /** The opponent's race time, as their frames are simulated; the race screen shows only its own. */
    private final PhysicsCallback duelTimes = new PhysicsCallback() {
        @Override
        public void onTime(double time) {
        }
    };

    /** The server's result: kept for the lobby (which reloads the player) and shown over the race. */
    private final MatchListener duelResults = new MatchListener() {
        @Override
        public void onMatchFinished(final com.dorrevo.bikerace.duel.ghost.MatchResult result) {
            DuelManager.matchResult = result;
            DuelManager.getLobby().invalidateCache();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    DuelEndMatchView endView = new DuelEndMatchView(PlayActivity.this, null);
                    root.addView(endView, root.indexOfChild(panel), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    endView.setMatchResult(result);
                }
            });
        }

        @Override
        public void onTimeoutTime(double timeout) {
        }

        @Override
        public void onTimedOut() {
        }
    };

    /**
     * Each tick of a duel: the player's frame goes out while racing and the opponent's latest
     * pose is shown; a replay moves both runs on its own clock and ends with the menu after the
     * longer one.
     */
    private void tickDuel(float dt) {
        if (duelRecorder != null && controller.isRacing()) {
            recordDuelFrame(controller.getRaceTime(), true, false, false);
        }
        float time = controller.getRaceTime();
        if (duelOwnReplay != null && duelReplayTime >= 0) {
            duelReplayTime += dt;
            time = duelReplayTime;
            timeText.setText(TimeFormatter.formatFloat(time, false));
            synchronized (poseLock) {
                placePose(duelOwnReplay.getPose(time), bikePose);
            }
            if (time > duelReplayEnd) {
                duelReplayTime = -1;
                showPanel(getString(R.string.Play_Finished), null);
                addLeaveButton();
            }
        }
        if (duelGhost != null) {
            synchronized (poseLock) {
                ghostVisible = placePose(duelGhost.getPose(time), ghostPose);
            }
        }
    }

    private static double lastFrameTime(List<GhostSnapshot> frames) {
        return frames.isEmpty() ? 0 : frames.get(frames.size() - 1).time;
    }

    /** The player's bike now, as one frame of the duel: finished and crashed frames end the run. */
    private void recordDuelFrame(float time, boolean alive, boolean crashed, boolean finished) {
        PhysicsRig rig = new PhysicsRig();
        rig.add(bike.rig.getTorsoCopy());
        rig.add(bike.rig.getRearWheelCopy());
        rig.add(bike.rig.getFrontWheelCopy());
        float speed = bike.rearWheel.velocity.length();
        duelRecorder.record(new BodyState(rig, alive, crashed, finished, speed), bikeType, duelFrame++, time);
    }

    /** The finish (or crash) of the player's duel run goes to the server as the run's last frame. */
    private void endDuelRun(float time, boolean crashed) {
        if (duelRecorder != null) {
            recordDuelFrame(time, !crashed, crashed, !crashed);
        }
    }

    /** The wheels' middle and rear-minus-front angle of a rig, as the race draws a bike; false without one. */
    private static boolean placePose(PhysicsRig rig, float[] pose) {
        PhysicsBody rear = rig != null ? rig.getRearWheel() : null;
        PhysicsBody front = rig != null ? rig.getFrontWheel() : null;
        if (rear == null || front == null) {
            return false;
        }
        pose[0] = (rear.position.x + front.position.x) / 2;
        pose[1] = (rear.position.y + front.position.y) / 2;
        pose[2] = (float) Math.toDegrees(Math.atan2(rear.position.y - front.position.y, rear.position.x - front.position.x));
        return true;
    }

    /** Lets go of the opponent's frames when the race screen closes; the result still reaches the lobby. */
    private void stopDuel() {
        handler.removeCallbacks(startDuelRace);
        if (duelRecorder != null) {
            DuelManager.session.removeListener("onMessage");
        }
    }

    // ---- views and input ----

    private void buildViews() {
        root = new FrameLayout(this);

        raceView = new GLSurfaceView(this);
        raceView.setRenderer(new RaceRenderer(level, roadTextureRes, bikeType.getDrawableRes()));
        raceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                readTouches(v, event);
                return true;
            }
        });
        root.addView(raceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        timeText = new TextView(this);
        timeText.setTextColor(Color.WHITE);
        timeText.setTextSize(24);
        timeText.setPadding(24, 12, 24, 12);
        root.addView(timeText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        pauseButton = new Button(this);
        pauseButton.setText(R.string.Play_Pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller.isRacing()) {
                    pauseRace();
                }
            }
        });
        root.addView(pauseButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setBackgroundColor(0xCC000000);
        panel.setPadding(48, 24, 48, 24);
        panel.setClickable(true);
        panelTitle = new TextView(this);
        panelTitle.setTextColor(Color.WHITE);
        panelTitle.setTextSize(28);
        panelTitle.setGravity(Gravity.CENTER);
        panel.addView(panelTitle);
        panelDetail = new TextView(this);
        panelDetail.setTextColor(Color.WHITE);
        panelDetail.setTextSize(18);
        panelDetail.setGravity(Gravity.CENTER);
        panel.addView(panelDetail);
        rankingView = new RankingSinglePlayerView(this, null);
        // A tab shows its list of setData (the view swaps it in); nothing else follows the choice.
        rankingView.setTabListener(RankingSinglePlayerView.RankingTab.SAME_CATEGORY, new RankingSinglePlayerView.RankingTabListener() {
            @Override
            public void onTabSelected(RankingSinglePlayerView.RankingTab tab) {
            }
        });
        rankingView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRankings();
            }
        });
        rankingView.setInviteButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteFriends();
            }
        });
        panel.addView(rankingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        panelButtons = new LinearLayout(this);
        panelButtons.setOrientation(LinearLayout.HORIZONTAL);
        panelButtons.setGravity(Gravity.CENTER);
        panel.addView(panelButtons);
        panel.setVisibility(View.GONE);
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setContentView(root);
    }

    /**
     * Every finger down counts: the top strip leans (left half back, right half forward), below it
     * the right half accelerates and the left half brakes. The lifting finger of an UP event no
     * longer counts.
     */
    private void readTouches(View v, MotionEvent event) {
        if (controller == null) {
            return;
        }
        int action = event.getActionMasked();
        int lifted = -1;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            lifted = event.getActionIndex();
        }
        boolean accelerate = false;
        boolean brake = false;
        float lean = 0;
        if (action != MotionEvent.ACTION_CANCEL) {
            float width = v.getWidth();
            float height = v.getHeight();
            for (int i = 0; i < event.getPointerCount(); i++) {
                if (i == lifted) {
                    continue;
                }
                boolean right = event.getX(i) >= width / 2;
                if (event.getY(i) < height * LEAN_STRIP) {
                    lean += right ? 1 : -1;
                } else if (right) {
                    accelerate = true;
                } else {
                    brake = true;
                }
            }
        }
        controller.setAccelerating(accelerate);
        controller.setBraking(brake);
        controller.setLean(lean);
    }

    /**
     * Draws the track's road mesh (RoadMeshBuilder) and the bike's sprite, with the ghost's behind
     * it, following the bike. World y points up; the view shows VIEW_HEIGHT units of height.
     */
    private class RaceRenderer implements GLSurfaceView.Renderer {
        private final FloatTable track;
        private final int roadRes;
        private final int bikeRes;
        private final GlRenderer renderer = new GlRenderer();
        private final MatrixStack projection = new MatrixStack();
        private final MatrixStack modelView = new MatrixStack();
        private final Color2 sky = new Color2(0.55f, 0.8f, 1.0f);
        private final Color2 ghostTint = new Color2(0.5f, 0.5f, 0.5f, 0.5f);
        private final RectF bikeRect = new RectF(-0.35f, 0.45f, 0.35f, -0.05f);
        private final float[] pose = new float[3];
        private final float[] ghost = new float[3];
        private Model road;
        private Texture bikeTexture;
        private float aspect = 1;

        RaceRenderer(FloatTable track, int roadRes, int bikeRes) {
            this.track = track;
            this.roadRes = roadRes;
            this.bikeRes = bikeRes;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            renderer.init();
            renderer.setClearColor(sky);
            try {
                Bitmap roadBitmap = BitmapLoader.loadResource(getResources(), roadRes);
                RoadMeshBuilder builder = new RoadMeshBuilder(renderer.createTexture(roadBitmap));
                builder.setRoadWidth(0.5f);
                road = builder.buildMesh(track);
                bikeTexture = renderer.createTexture(BitmapFactory.decodeResource(getResources(), bikeRes));
            } catch (RuntimeException e) {
                AnalyticsTracker.getInstance().logErrorWithMessage(PlayActivity.class.getName(), "onSurfaceCreated", e);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            renderer.setViewport(new Rect(0, 0, width, height));
            renderer.setScreenSize(new Vector2(width, height));
            aspect = height > 0 ? (float) width / height : 1;
            float halfHeight = VIEW_HEIGHT / 2;
            android.opengl.Matrix.orthoM(projection.getMatrix(), 0, -halfHeight * aspect, halfHeight * aspect, -halfHeight, halfHeight, -1, 1);
            renderer.loadProjection(projection);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            boolean drawGhost;
            synchronized (poseLock) {
                System.arraycopy(bikePose, 0, pose, 0, 3);
                System.arraycopy(ghostPose, 0, ghost, 0, 3);
                drawGhost = ghostVisible;
            }
            renderer.clear(true, false);

            // The camera keeps the bike a third of the way in from the left.
            float cameraX = pose[0] + VIEW_HEIGHT * aspect / 6;
            float cameraY = pose[1] + VIEW_HEIGHT / 8;

            modelView.setIdentity();
            modelView.translate(-cameraX, -cameraY, 0);
            renderer.loadModelView(modelView);
            if (road != null) {
                for (Mesh mesh : road.getMeshes()) {
                    renderer.drawMesh(mesh);
                }
            }
            if (drawGhost) {
                drawBike(ghost, cameraX, cameraY, ghostTint);
            }
            drawBike(pose, cameraX, cameraY, null);
            renderer.flush();
        }

        private void drawBike(float[] at, float cameraX, float cameraY, Color2 tint) {
            if (bikeTexture == null) {
                return;
            }
            modelView.setIdentity();
            modelView.translate(at[0] - cameraX, at[1] - cameraY, 0);
            modelView.rotate(at[2], 0, 0, 1);
            renderer.loadModelView(modelView);
            renderer.drawTextureTinted(bikeRect, bikeTexture, tint);
        }
    }

    // ---- end-of-race rankings ----

    /**
     * The items of one ranking list and the operations the ranking views run on them. A detached
     * item stays in its place as an empty row (position 0) until it is removed.
     */
    abstract static class RankingAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        protected Context context;
        protected TextureCache textureCache;
        protected final ArrayList<RankingItem> items = new ArrayList<RankingItem>();

        RankingAdapter(Context context, TextureCache textureCache, List<RankingItem> items) {
            this.context = context;
            this.textureCache = textureCache;
            if (items != null) {
                this.items.addAll(items);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public RankingItem getItem(int index) {
            return items.get(index);
        }

        /** Leaves an empty row where the item was. */
        public void detachItem(int index) {
            RankingItem empty = new RankingItem(items.get(index));
            empty.clear();
            items.set(index, empty);
            notifyItemChanged(index);
        }

        public void insertItem(int index, RankingItem item) {
            items.add(index, item);
            notifyItemInserted(index);
        }

        public void removeItem(int index) {
            items.remove(index);
            notifyItemRemoved(index);
        }

        public void clear() {
            int count = items.size();
            items.clear();
            notifyItemRangeRemoved(0, count);
        }

        /** Lets go of the screen's context and textures; the list is of no further use. */
        public void dispose() {
            context = null;
            textureCache = null;
        }
    }

    /** The end-race ranking list (RankingSinglePlayerView): one EndRaceRankingViewHolder a row. */
    public static class RankingDataSource extends RankingAdapter<EndRaceRankingViewHolder> {
        private final int textColor;
        private final EndRaceRankingViewHolder.OnPositionClickListener clickListener;

        public RankingDataSource(Context context, TextureCache textureCache, List<RankingItem> items, int textColor,
                EndRaceRankingViewHolder.OnPositionClickListener clickListener) {
            super(context, textureCache, items);
            this.textColor = textColor;
            this.clickListener = clickListener;
        }

        @Override
        public EndRaceRankingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.end_race_ranking_item, parent, false);
            return new EndRaceRankingViewHolder(parent.getContext(), view, textColor);
        }

        @Override
        public void onBindViewHolder(EndRaceRankingViewHolder holder, int position) {
            holder.bind(context != null ? context : holder.itemView.getContext(), items.get(position), textureCache, clickListener);
        }
    }

    /** The horizontal ranking strip (RankingSinglePlayerHorizontalView): one FriendCardViewHolder a card. */
    public static class RankingListData extends RankingAdapter<FriendCardViewHolder> {

        public RankingListData(Context context, TextureCache textureCache, List<RankingItem> items) {
            super(context, textureCache, items);
        }

        @Override
        public FriendCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.play_ranking_friend_card, parent, false);
            return new FriendCardViewHolder(parent.getContext(), view);
        }

        @Override
        public void onBindViewHolder(FriendCardViewHolder holder, int position) {
            holder.bind(context != null ? context : holder.itemView.getContext(), items.get(position), textureCache);
        }
    }
}
