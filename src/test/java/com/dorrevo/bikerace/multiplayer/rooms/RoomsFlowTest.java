package com.dorrevo.bikerace.multiplayer.rooms;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import servers.RoomsApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Rooms through the program's own classes (RoomGroup, RoomGroup2, Season, Turn, RoomAttempt over
 * ApiClient) against the rooms API stand-in started here (servers.properties points "rooms" at it):
 * create a room, add a member, race the turn, read the turn ranking; and the attempt window rules.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsFlowTest {
    private HttpServer server;
    private Context context;
    private ApiClient api;

    @Before
    public void setUp() throws Exception {
        RoomsApiServer.reset();
        server = RoomsApiServer.start(RoomsApiServer.PORT);
        context = RuntimeEnvironment.getApplication();
        api = new ApiClient(context);
        api.start();
    }

    @After
    public void tearDown() {
        api.shutdown();
        if (server != null) {
            server.stop(0);
        }
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("no answer from the rooms stand-in", latch.await(10, TimeUnit.SECONDS));
    }

    private RoomGroup2 signInAndCreateRoom(String playerId, String name, String roomName) throws Exception {
        RoomGroup player = new RoomGroup(context, api, playerId, name, null);
        final CountDownLatch login = new CountDownLatch(1);
        final AtomicInteger loggedIn = new AtomicInteger();
        player.login(new RoomGroup.LoginCallback() {
            @Override
            public void onSuccess() {
                loggedIn.set(1);
                login.countDown();
            }

            @Override
            public void onFailure() {
                login.countDown();
            }
        });
        await(login);
        assertEquals(1, loggedIn.get());
        assertTrue(player.isJoined());

        final CountDownLatch created = new CountDownLatch(1);
        final AtomicReference<RoomGroup2> room = new AtomicReference<>();
        player.createRoom(roomName, new RoomGroup.RoomCallback() {
            @Override
            public void onRoomCreated(RoomGroup2 newRoom) {
                room.set(newRoom);
                created.countDown();
            }

            @Override
            public void onFailure() {
                created.countDown();
            }
        });
        await(created);
        assertNotNull(room.get());
        return room.get();
    }

    private RoomGroup2 refresh(RoomGroup2 room) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<RoomGroup2> out = new AtomicReference<>();
        room.refresh(new RoomGroup2.GroupCallback() {
            @Override
            public void onSuccess(RoomGroup2 group) {
                out.set(group);
                done.countDown();
            }

            @Override
            public void onError(int code, String message) {
                done.countDown();
            }
        });
        await(done);
        assertNotNull(out.get());
        return out.get();
    }

    private static class Result implements RoomAttempt.AttemptListener {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger status = new AtomicInteger();

        @Override
        public void onSuccess() {
            status.set(200);
            done.countDown();
        }

        @Override
        public void onFailure(int statusCode, String message) {
            status.set(statusCode);
            done.countDown();
        }
    }

    @Test
    public void ownerCreatesARoomAddsAFriendRacesAndLeadsTheTurn() throws Exception {
        RoomGroup2 room = signInAndCreateRoom("u1", "Uno", "Crew");
        assertEquals("Crew", room.getGroupName());

        final CountDownLatch added = new CountDownLatch(1);
        final AtomicReference<List<RoomEntry>> members = new AtomicReference<>();
        room.addMembers(Collections.singletonMap("u2", "Dos"), new RoomGroup2.MembersListCallback() {
            @Override
            public void onSuccess(List<RoomEntry> list) {
                members.set(list);
                added.countDown();
            }

            @Override
            public void onFailure() {
                added.countDown();
            }
        });
        await(added);
        assertNotNull(members.get());
        assertEquals(1, members.get().size());

        room = refresh(room);
        Season season = room.getSeason();
        assertNotNull(season);
        assertEquals(7, season.getNumberOfTurns());
        Turn turn = season.getLastTurn();
        assertNotNull(turn);
        RoomAttempt attempt = room.getCurrentAttempt();
        assertNotNull("every member has an attempt on the current turn", attempt);
        assertEquals(RoomAttempt.AttemptState.READY, attempt.getState());

        Result started = new Result();
        attempt.start(started);
        await(started.done);
        assertEquals(200, started.status.get());
        assertEquals(RoomAttempt.AttemptState.ACTIVE, attempt.getState());

        Result finished = new Result();
        attempt.finish(31.5, finished);
        await(finished.done);
        assertEquals(200, finished.status.get());
        assertEquals(31.5, attempt.getBestTime(), 0.001);

        final CountDownLatch turnLoaded = new CountDownLatch(1);
        turn.refresh(new Turn.TurnCallback() {
            @Override
            public void onSuccess() {
                turnLoaded.countDown();
            }

            @Override
            public void onFailure() {
                turnLoaded.countDown();
            }
        });
        await(turnLoaded);
        assertEquals(1, turn.getResults().size());
        assertEquals("u1", turn.getResults().get(0).getPlayer().getId());
        assertEquals(31.5f, turn.getResults().get(0).getBestTime(), 0.001f);
        assertTrue(turn.isCurrentChampion("u1"));
    }

    @Test
    public void theWindowCanBeExtendedOnceASession() throws Exception {
        RoomGroup2 room = refresh(signInAndCreateRoom("u3", "Tres", "Solo"));
        RoomAttempt attempt = room.getCurrentAttempt();
        Result started = new Result();
        attempt.start(started);
        await(started.done);
        assertTrue(attempt.isPlayable());

        Result extended = new Result();
        attempt.extend(extended);
        await(extended.done);
        assertEquals(200, extended.status.get());
        // No extension left: extend sends nothing.
        assertTrue(!attempt.isPlayable());
    }
}
