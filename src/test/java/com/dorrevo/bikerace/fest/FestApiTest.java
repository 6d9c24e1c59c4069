package com.dorrevo.bikerace.fest;

import android.content.Context;

import com.dorrevo.bikerace.Bike;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import servers.FestApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The fest jobs through the program's own classes (ApiClient, PlayerProfile, TournamentManager,
 * FusionManager), built as FestManager joins them, under the app's own BikeRaceApplication, against the
 * fest API stand-in, started here on its own port (servers.properties points fest.api at it).
 */
@RunWith(RobolectricTestRunner.class)
public class FestApiTest {
    private HttpServer server;
    private ApiClient api;
    private FestCatalog catalog;
    private PlayerProfile profile;
    private TournamentManager tournaments;
    private FusionManager fusion;

    @Before
    public void setUp() throws Exception {
        FestApiServer.reset();
        server = FestApiServer.start(FestApiServer.PORT);
        Context context = RuntimeEnvironment.getApplication();
        api = new ApiClient(context);
        api.prepare();
        catalog = new FestCatalog(api);
        profile = new PlayerProfile(context, api, catalog);
        fusion = new FusionManager(api, profile, catalog);
        tournaments = new TournamentManager(api, profile, null, catalog);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("no answer from the fest API", latch.await(10, TimeUnit.SECONDS));
    }

    /** Registers a player named Rider; returns its id. */
    private String register() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> outcome = new AtomicReference<>();
        profile.createPlayer("Rider", null, null, new PlayerProfile.RegistrationCallback() {
            public void onAlreadyRegistered() { outcome.set("already"); done.countDown(); }
            public void onSuccess() { outcome.set("ok"); done.countDown(); }
            public void onError() { outcome.set("error"); done.countDown(); }
        });
        await(done);
        assertEquals("ok", outcome.get());
        return profile.getUserId();
    }

    private String firstBike() {
        return profile.getBikeSlots().get(0).getName();
    }

    private void fetchTournaments() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<FestData[]> available = new AtomicReference<>();
        // As the tournaments screen's refresh does: the cached lists are dropped first.
        tournaments.syncTournaments(new TournamentManager.SyncListener() {
            public void onSuccess(FestData[] a, FestData[] s, FestData[] u) { available.set(a); done.countDown(); }
            public void onFailure() { done.countDown(); }
        });
        await(done);
        assertNotNull(available.get());
    }

    private String join(String tournamentId, String bikeItem) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> joined = new AtomicReference<>("failed");
        tournaments.joinTournament(tournamentId, Bike.BikeType.FEST_COMMON1, bikeItem, new TournamentManager.JoinListener() {
            public void onSuccess(String key) { joined.set(key); done.countDown(); }
            public void onUnclaimed() { joined.set("unclaimed"); done.countDown(); }
            public void onFailure() { done.countDown(); }
        });
        await(done);
        return joined.get();
    }

    private void race(String tournamentId, String trackId, float seconds) throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final AtomicReference<String> start = new AtomicReference<>();
        tournaments.startQualifying(tournamentId, trackId, new TournamentManager.QualifyingResultListener() {
            public void onSuccess() { start.set("ok"); started.countDown(); }
            public void onExpired() { start.set("expired"); started.countDown(); }
            public void onMissing() { start.set("missing"); started.countDown(); }
            public void onUnclaimed() { start.set("unclaimed"); started.countDown(); }
            public void onError() { start.set("error"); started.countDown(); }
        });
        await(started);
        assertEquals("ok", start.get());
        final CountDownLatch finished = new CountDownLatch(1);
        final AtomicReference<Boolean> ok = new AtomicReference<>(false);
        tournaments.finishQualifying(tournamentId, trackId, seconds, new TournamentManager.FinishListener() {
            public void onSuccess() { ok.set(true); finished.countDown(); }
            public void onFailure() { finished.countDown(); }
        });
        await(finished);
        assertTrue(ok.get());
    }

    @Test
    public void registerJoinRaceAndClaim() throws Exception {
        String playerId = register();
        assertEquals("Rider", profile.getName2());
        assertEquals(1, profile.getBikeSlots().size());

        fetchTournaments();
        String bike = firstBike();
        assertEquals("tournament_1", join("tournament_1", bike));

        race("tournament_1", "track_1", 12.5f);

        // The standing of the race is in the tournament's details.
        final CountDownLatch loaded = new CountDownLatch(1);
        tournaments.refreshTournamentData("tournament_1", new TournamentManager.TrackDataListener() {
            public void onLoaded(String key) { loaded.countDown(); }
            public void onFailure(String key) { loaded.countDown(); }
        }, true);
        await(loaded);
        Item standing = tournaments.findTournament("tournament_1").findItemByName(playerId);
        assertNotNull(standing);
        assertEquals(1, standing.getPosition());
        assertEquals(12.5f, standing.getTimeSum(), 0.001f);

        // The tournament ends; the reward is claimed and its bike joins the garage.
        FestApiServer.endTournament("tournament_1");
        fetchTournaments();
        final CountDownLatch claimed = new CountDownLatch(1);
        final AtomicReference<FestReward> reward = new AtomicReference<>();
        tournaments.loadTournamentRewards("tournament_1", new TournamentManager.StateListener() {
            public void onReward(FestReward summary, FestReward detail, Bike.BikeType bikeType, boolean changed,
                                 int level, int gems, boolean seen, int retryPrice, int gemsCount, boolean ad) {
                reward.set(detail);
                claimed.countDown();
            }
            public void onNoReward() { claimed.countDown(); }
            public void onFailure() { claimed.countDown(); }
        }, false, false);
        await(claimed);
        assertNotNull(reward.get());
        assertEquals(FestReward.RewardType.BIKE, reward.get().getRewardType());
        assertEquals(2, FestApiServer.slotItemIds(playerId).size());
    }

    @Test
    public void joiningWithRewardsUnclaimedIsRefused() throws Exception {
        String playerId = register();
        fetchTournaments();
        join("tournament_1", firstBike());
        race("tournament_1", "track_1", 10f);
        FestApiServer.endTournament("tournament_1");
        String other = FestApiServer.giveBike(playerId, "2_R", 0);
        assertEquals("unclaimed", join("tournament_2", other));
    }

    private String powerUp(String base, String... items) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> outcome = new AtomicReference<>();
        fusion.powerUpFusion(base, items, false, new FusionManager.PowerUpCallback() {
            public void onSuccess(FestRank result) { outcome.set("ok"); done.countDown(); }
            public void onSlotsUnavailable() { outcome.set("slots"); done.countDown(); }
            public void onItemErrors(FestRank[] bad) { outcome.set("items"); done.countDown(); }
            public void onError() { outcome.set("error"); done.countDown(); }
        });
        await(done);
        return outcome.get();
    }

    @Test
    public void powerUpAddsTheFusionEnergyAndUsesTheItemsUp() throws Exception {
        String playerId = register();
        String base = firstBike();
        String fodder = FestApiServer.giveBike(playerId, "1_R", 0);
        assertEquals("ok", powerUp(base, fodder));
        // A level-1 tier-1 bike gives 5 xp.
        assertEquals(5, FestApiServer.xpOf(playerId, base));
        List<String> left = FestApiServer.slotItemIds(playerId);
        assertEquals(1, left.size());
        assertEquals(base, left.get(0));
    }

    @Test
    public void powerUpRules() throws Exception {
        String playerId = register();
        String base = firstBike();
        // Nothing to fuse.
        assertEquals("slots", powerUp(base));
        // The base cannot be fused into itself, nor an item the player does not own.
        assertEquals("items", powerUp(base, base));
        assertEquals("items", powerUp(base, "item_not_mine"));
        // A bike riding in a running tournament needs the suspension accepted.
        fetchTournaments();
        String rider = FestApiServer.giveBike(playerId, "1_R", 0);
        assertEquals("tournament_1", join("tournament_1", rider));
        assertEquals("items", powerUp(base, rider));
        // A bike at its top level takes no more xp.
        String top = FestApiServer.giveBike(playerId, "1_A", 100);
        String spare = FestApiServer.giveBike(playerId, "1_G", 0);
        assertEquals("items", powerUp(top, spare));
        assertEquals(0, FestApiServer.xpOf(playerId, base));
    }
}
