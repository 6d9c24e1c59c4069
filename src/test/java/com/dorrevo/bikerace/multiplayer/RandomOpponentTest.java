package com.dorrevo.bikerace.multiplayer;

import android.content.Context;

import com.amazonaws.local.LocalAwsStore;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.codec.FrameCodec;
import com.dorrevo.bikerace.multiplayer.bots.BotManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import servers.BotsCdnServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Random opponents: the SQS matchmaking queue (AWS stand-in's local store), new players matched
 * with bots from the bots CDN stand-in, and a bot answering its turn through BotManager.
 */
@RunWith(RobolectricTestRunner.class)
public class RandomOpponentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer cdn;
    private Context context;

    @Before
    public void setUp() throws Exception {
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
        context = RuntimeEnvironment.getApplication();
        BotsCdnServer.clear();
        cdn = BotsCdnServer.start(BotsCdnServer.PORT);
    }

    @After
    public void tearDown() {
        if (cdn != null) {
            cdn.stop(0);
        }
    }

    private static class Result implements MatchQueue.MatchCallback {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> outcome = new AtomicReference<>();

        @Override
        public void onMatched(String opponentId, String name) {
            outcome.set("matched:" + opponentId + ":" + name);
            done.countDown();
        }

        @Override
        public void onNoOpponent() {
            outcome.set("none");
            done.countDown();
        }

        @Override
        public void onLimitExceeded() {
            outcome.set("limit");
            done.countDown();
        }

        String await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return outcome.get();
        }
    }

    private MatchQueue queue(boolean newUser) {
        context.getSharedPreferences("com.topfregames.bikerace.MultiplayerRandom", 0).edit()
                .putBoolean("IS_NOVO_USUARIO", newUser).commit();
        BotManager bots = new BotManager(context, MultiplayerManager.getInstance().getMatchStorage(), AppRemoteConfig.getInstance());
        return new MatchQueue(context, MultiplayerManager.getInstance().getAwsClientManager().sqs(),
                AppRemoteConfig.getInstance(), bots.getDownloader());
    }

    private static int queued() {
        int count = 0;
        for (MatchQueue.Queue2 q : AppRemoteConfig.getInstance().getMultiplayerQueues()) {
            count += LocalAwsStore.update("sqs", q.name, content -> content.size());
        }
        return count;
    }

    @Test
    public void theSecondSearcherIsMatchedWithThePlayerWaitingInTheQueue() throws Exception {
        MatchQueue queue = queue(false);
        Result first = new Result();
        queue.findMatch("p1", 3, 100, false, first);
        assertEquals("none", first.await());

        // The first player is put in the queue on a thread of its own.
        long until = System.currentTimeMillis() + 10000;
        while (queued() == 0 && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        Result second = new Result();
        queue.findMatch("p2", 3, 100, false, second);
        assertEquals("matched:p1:null", second.await());
    }

    @Test
    public void aNewPlayerGetsABotWhileBotMatchesRemain() throws Exception {
        MatchQueue queue = queue(true);
        context.getSharedPreferences("mrq", 0).edit().putInt("br", 1).commit();
        Result first = new Result();
        queue.findMatch("n1", 1, 0, false, first);
        String outcome = first.await();
        assertTrue(outcome, outcome.startsWith("matched:#"));
        assertEquals(0, context.getSharedPreferences("mrq", 0).getInt("br", -1));

        // No bot match left: the queue is searched (and it is empty).
        Result second = new Result();
        queue.findMatch("n1", 1, 0, false, second);
        assertEquals("none", second.await());
    }

    @Test
    public void aBotAnswersItsTurnAndStartsTheNext() throws Exception {
        List<PlayerEntry> frames = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            frames.add(new PlayerEntry(i * 10, 0, 0));
        }
        String races = "{\"races\":[{\"time\":99.0,\"data\":\"" + FrameCodec.encode(frames) + "\"},"
                + "{\"time\":5.0,\"data\":\"" + FrameCodec.encode(frames) + "\"}]}";
        for (int level = 1; level <= Match.LEVEL_COUNT; level++) {
            BotsCdnServer.put("1_" + level + ".json", races);
        }
        Match mine = Match.create("h1", "Human", "#1", "Rider Bot");
        SampleRecording path = new SampleRecording(frames);
        mine.addRace(Bike.BikeType.REGULAR, 30f, path, null, "Human");
        assertTrue(BotManager.isBotMatch(mine));

        BotManager bots = new BotManager(context, MultiplayerManager.getInstance().getMatchStorage(), AppRemoteConfig.getInstance());
        bots.queueResponses(Collections.singletonList(mine));

        long until = System.currentTimeMillis() + 10000;
        Match now = new Match(mine.getMatchId(), "h1");
        while (now.getRound() < 1 || now.getState() != Match.MatchState.READY) {
            assertTrue("the bot did not answer", System.currentTimeMillis() < until);
            Thread.sleep(100);
            now = new Match(mine.getMatchId(), "h1");
        }
        // With no points yet the bot takes a slower race than the human's 30 s, so it loses turn 1,
        // then races first on turn 2.
        assertEquals(1, now.getPlayerWins());
        assertEquals(0, now.getOpponentWins());
        float toBeat = now.getPlayerTime();
        assertTrue("time " + toBeat, toBeat == 99f || toBeat == 5f);
        assertEquals(20, now.getPlayerReplay().getNumSamples());
    }
}
