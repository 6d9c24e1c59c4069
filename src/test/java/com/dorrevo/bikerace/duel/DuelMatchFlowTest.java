package com.dorrevo.bikerace.duel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.duel.ghost.BodyState;
import com.dorrevo.bikerace.duel.ghost.GhostSnapshot;
import com.dorrevo.bikerace.duel.ghost.MatchListener;
import com.dorrevo.bikerace.duel.ghost.MatchResult;
import com.dorrevo.bikerace.duel.model.DuelDetails;
import com.dorrevo.bikerace.duel.model.DuelHistoryItem;
import com.dorrevo.bikerace.duel.model.DuelMatch;
import com.dorrevo.bikerace.duel.model.DuelPlayer;
import com.dorrevo.bikerace.duel.net.DuelClient;
import com.dorrevo.bikerace.duel.net.MatchmakingListener;
import com.dorrevo.engine.geometry.Vector2;
import com.dorrevo.engine.physics.PhysicsBody;
import com.dorrevo.engine.physics.PhysicsRig;
import com.eldatec.libs.pomelo.client.MessageHandler;
import com.eldatec.libs.pomelo.protocol.PomeloMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import servers.DuelServer;

/**
 * The duel against the game-server stand-in started here: connect through gate and connector, load
 * the lobby, find a match (a bot ghost, since the player is alone), race it, and get the results.
 */
@RunWith(RobolectricTestRunner.class)
public class DuelMatchFlowTest {
    private DuelServer server;
    private DuelClient client;
    private DuelManager2 lobby;
    private final BlockingQueue<DuelPlayer> loaded = new ArrayBlockingQueue<>(16);
    private final DuelManager2.PlayerListener playerListener = new DuelManager2.PlayerListener() {
        @Override
        public void onPlayerUpdated(DuelPlayer player) {
            loaded.offer(player);
        }

        @Override
        public void onPlayerUpdateFailed() {
        }

        @Override
        public void showNotice(String message) {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = DuelServer.start(0);
        server.setBotDelayMs(200);
        server.setCountdownSeconds(0.3);
        server.setBotFinishSeconds(2.0);
        Application app = RuntimeEnvironment.getApplication();
        lobby = DuelManager.getMatchCache();
        lobby.resetState();
        lobby.addListener(playerListener);
        client = new DuelClient("127.0.0.1", server.getPort(), app);
        assertNotNull("lobby loaded after gate and connector", loaded.poll(10, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() throws Exception {
        lobby.removeListener(playerListener);
        if (client != null) {
            client.autoReconnect = false;
            DuelManager.session.disconnect();
        }
        server.shutdown();
    }

    @Test
    public void connectLoadsTheLobby() {
        assertTrue(DuelManager.getInstance().isActive());
        assertEquals(0, lobby.getCoins());
        assertEquals(200, lobby.getCoinsPot());
        assertEquals(0, lobby.getTrophies());
        assertEquals("baby", lobby.getCurrentLeague().getName());
        assertEquals(8, lobby.getLeagues().size());
        assertFalse(lobby.isUnlocked());
        assertEquals(50, lobby.getTrophiesToUnlock());
        assertEquals("en_us", lobby.getLocale());
        assertEquals("us", lobby.getCountryCode());
    }

    @Test
    public void raceTheBotGhostAndWin() throws Exception {
        MatchResult result = race(1.2);
        assertEquals(MatchResult.Outcome.WON, result.getOutcome());
        assertEquals(1.2f, result.getFinalTime(), 0.01f);
        assertEquals(2.0f, result.getOpponentTime(), 0.01f);
        assertEquals(30, result.getRoomSize()); // trophies earned
        assertEquals(20, result.getRankPoints()); // coins earned
        assertEquals(1, result.getLeaguePoints()); // still in the first league

        lobby.updatePlayer(true);
        DuelPlayer after = loaded.poll(5, TimeUnit.SECONDS);
        assertNotNull(after);
        assertEquals(30, after.getTrophies());
        assertEquals(20, after.getCoinsCount());
        assertEquals(1, after.getWinStreak());
        assertEquals(1, after.getListener().getVictoriesCount());
    }

    @Test
    public void slowerThanTheGhostLosesAndTheReplayHasBothGhosts() throws Exception {
        MatchResult result = race(3.5);
        assertEquals(MatchResult.Outcome.LOST, result.getOutcome());
        assertEquals(0, result.getRoomSize()); // no trophies to lose yet
        assertEquals(5, result.getRankPoints());

        final AtomicReference<ArrayList<DuelHistoryItem>> history = new AtomicReference<>();
        final CountDownLatch historyDone = new CountDownLatch(1);
        lobby.requestHistory(new DuelManager2.HistoryCallback() {
            @Override
            public void onHistoryLoaded(ArrayList<DuelHistoryItem> games) {
                history.set(games);
                historyDone.countDown();
            }

            @Override
            public void onHistoryFailed() {
                historyDone.countDown();
            }
        });
        assertTrue(historyDone.await(5, TimeUnit.SECONDS));
        assertEquals(1, history.get().size());
        assertEquals(0, history.get().get(0).getScoreChange());
        assertEquals(3.5f, history.get().get(0).getPlayerScore(), 0.01f);

        Object got = loadReplay(result.getRoomId());
        assertTrue("replay: " + got, got instanceof DuelDetails);
        DuelDetails details = (DuelDetails) got;
        assertEquals(3.5f, details.getPlayerOneTime(), 0.01f);
        assertEquals(2.0f, details.getPlayerTwoTime(), 0.01f);
        assertFalse(details.getPlayerOneItems().isEmpty());
        assertFalse(details.getPlayerTwoItems().isEmpty());
    }

    @Test
    public void unknownReplayIsNotFound() throws Exception {
        assertEquals("not found", loadReplay("no-such-match"));
    }

    @Test
    public void chestsAndUpgradeNeedWhatTheyCost() throws Exception {
        final BlockingQueue<String> outcome = new ArrayBlockingQueue<>(4);
        // no coins yet: the upgrade is refused before any request
        lobby.startUpgrade(new DuelManager2.DuelUpgradeCallback() {
            @Override
            public void onSuccess() {
                outcome.add("upgraded");
            }

            @Override
            public void onFailure() {
                outcome.add("refused");
            }
        }, false);
        assertEquals("refused", outcome.poll(5, TimeUnit.SECONDS));

        // below the trophy limit the free chest stays shut
        lobby.addListener(new DuelManager2.ChestListener() {
            @Override
            public void onChestUpdated(com.dorrevo.bikerace.duel.model.ChestSchedule chest) {
            }

            @Override
            public void onChestCannotOpen() {
                outcome.add("cannot open");
            }

            @Override
            public void onChestUpdateFailed() {
                outcome.add("chest failed");
            }
        });
        lobby.openChest(lobby.player.getListener().getFreeChestType());
        assertEquals("cannot open", outcome.poll(5, TimeUnit.SECONDS));

        // 50 rubies fill the empty 200-coin pot for 20 rubies
        assertEquals(20, lobby.getPotRubyCost());
        lobby.fillPot(new DuelManager2.DuelCoinsCallback() {
            @Override
            public void onSuccess() {
                outcome.add("filled");
            }

            @Override
            public void onFailure() {
                outcome.add("not filled");
            }
        });
        assertEquals("filled", outcome.poll(5, TimeUnit.SECONDS));
        assertEquals(200, lobby.getCoins());
        assertEquals(30, lobby.getRubies());
        assertTrue(lobby.isPotFull());
    }

    /** The replay of this match: its DuelDetails, "not found" or "failed" (null after 5 s). */
    private Object loadReplay(String roomId) throws InterruptedException {
        final BlockingQueue<Object> replay = new ArrayBlockingQueue<>(1);
        lobby.loadReplay(roomId, new DuelManager2.DuelReplayListener() {
            @Override
            public void onReplayLoaded(DuelDetails match) {
                replay.add(match);
            }

            @Override
            public void onReplayNotFound(String message) {
                replay.add("not found");
            }

            @Override
            public void onReplayFailed(String message) {
                replay.add("failed");
            }
        });
        return replay.poll(5, TimeUnit.SECONDS);
    }

    /** Finds a match, races the bot ghost, finishes after finishTime seconds of race time. */
    private MatchResult race(double finishTime) throws Exception {
        final BlockingQueue<DuelMatch> found = new ArrayBlockingQueue<>(1);
        lobby.setMatchListener(new MatchmakingListener() {
            @Override
            public void onDisplayTime(float delay) {
            }

            @Override
            public void onError(String errorMsg, int code) {
            }

            @Override
            public void onMatchFound(DuelMatch match) {
                found.add(match);
            }
        });
        final DuelMatch match = found.poll(10, TimeUnit.SECONDS);
        assertNotNull("match found", match);
        assertFalse(match.getMatchId().isEmpty());

        final PomeloConnection session = DuelManager.session;
        DuelManager.getInstance().setMatchInfo(match);
        assertTrue(DuelManager.getInstance().isCurrentMatch(match.getMatchId()));
        final BlockingQueue<MatchResult> results = new ArrayBlockingQueue<>(1);
        DuelManager.matchClient.addListener(new MatchListener() {
            @Override
            public void onMatchFinished(MatchResult result) {
                results.add(result);
            }

            @Override
            public void onTimeoutTime(double timeout) {
            }

            @Override
            public void onTimedOut() {
            }
        });

        final List<GhostSnapshot> ghostFrames = new CopyOnWriteArrayList<>();
        session.addListener("onMessage", new MessageHandler() {
            @Override
            public void onMessage(PomeloMessage message) {
                try {
                    JSONObject content = message.getBodyJson().getJSONObject("content");
                    ghostFrames.add(new GhostSnapshot().parse(content.getString("message")));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        final CountDownLatch started = new CountDownLatch(1);
        session.addListener("onSyncUpTime", new MessageHandler() {
            @Override
            public void onMessage(PomeloMessage message) {
                try {
                    JSONObject body = message.getBodyJson();
                    session.sendNotification("game.gameHandler.syncUptime", new JSONObject()
                            .put("uid", lobby.getUid()).put("uUpTime", 100.0)
                            .put("sUpTime", body.get("uptime")).put("roomId", match.getMatchId()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        final AtomicReference<JSONObject> start = new AtomicReference<>();
        session.addListener("onMatchStarted", new MessageHandler() {
            @Override
            public void onMessage(PomeloMessage message) {
                start.set(message.getBodyJson());
                started.countDown();
            }
        });
        session.sendNotification("game.gameHandler.playerReady",
                new JSONObject().put("uid", lobby.getUid()).put("roomId", match.getMatchId()));
        assertTrue("match started", started.await(5, TimeUnit.SECONDS));
        assertEquals(100.3, start.get().getDouble("startTime"), 0.001);

        // ride: a few frames, then the finishing one
        long deadline = System.currentTimeMillis() + 5000;
        while (ghostFrames.size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue("the bot ghost is streamed", ghostFrames.size() >= 3);
        assertTrue(ghostFrames.get(2).time > ghostFrames.get(0).time);
        for (int i = 0; i < 3; i++) {
            sendFrame(session, match, i, finishTime * i / 3, false);
        }
        sendFrame(session, match, 3, finishTime, true);

        MatchResult result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("results arrived", result);
        assertEquals(match.getMatchId(), result.getRoomId());
        return result;
    }

    private void sendFrame(PomeloConnection session, DuelMatch match, int index, double time, boolean finished) throws Exception {
        PhysicsRig rig = new PhysicsRig();
        float x = (float) (10 * time);
        rig.add(new PhysicsBody(new Vector2(x, 2f), new Vector2(10f, 0f), 1f, 0f, 0f));
        rig.add(new PhysicsBody(new Vector2(x - 0.8f, 1f), new Vector2(10f, 0f), 1f, 0f, 0f));
        rig.add(new PhysicsBody(new Vector2(x + 0.8f, 1f), new Vector2(10f, 0f), 1f, 0f, 0f));
        BodyState state = new BodyState(rig, true, false, finished, 10f);
        String frame = new GhostSnapshot(state, Bike.BikeType.REGULAR, index, time, x).encode();
        session.sendNotification("game.gameHandler.ghostMessage", new JSONObject()
                .put("content", new JSONObject().put("reqId", index).put("route", "e").put("message", frame))
                .put("tuid", match.getPlayerTwoName()).put("uid", lobby.getUid()).put("roomId", match.getMatchId()));
    }
}
