package com.dorrevo.bikerace.multiplayer.rooms;

import static com.dorrevo.bikerace.multiplayer.rooms.RoomsFlowTest.createRoom;
import static com.dorrevo.bikerace.multiplayer.rooms.RoomsFlowTest.raceToFinish;
import static com.dorrevo.bikerace.multiplayer.rooms.RoomsFlowTest.tapWhenEnabled;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.activities.VideoActivity;
import com.dorrevo.bikerace.ads.ServedVideo;
import com.dorrevo.bikerace.multiplayer.Lobby;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.multiplayer.rooms.views.ExtraTimeDialog;
import com.dorrevo.bikerace.multiplayer.rooms.views.MRRoomActivity;
import com.sun.net.httpserver.HttpServer;
import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramSocket;
import java.time.Duration;

import servers.NtpServer;
import servers.RoomsApiServer;

/**
 * A room's attempt window that runs out while the player is on a race's result. The network time
 * comes from its stand-in and runs on with the main looper's clock, which the other tests' rooms
 * would then be behind, so this test has a class of its own (each class runs in a fresh JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsExtraTimeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private DatagramSocket networkTime;

    @Before
    public void setUp() throws Exception {
        System.setProperty("aws.local.dir", folder.newFolder("aws").getPath());
        RoomsApiServer.reset();
        server = RoomsApiServer.start(RoomsApiServer.PORT);
        networkTime = NtpServer.start(NtpServer.PORT);
    }

    @After
    public void tearDown() {
        server.stop(0);
        networkTime.close();
        MultiplayerManager.getInstance().clearSession();
    }

    /**
     * A race crashed, and the player stays on its result until the attempt's window is over:
     * ExtraTimeDialog's Get it opens the room, whose rewarded video extends the window, and the
     * race that follows is the turn's own, its time in the turn's ranking.
     */
    @Test
    public void aWatchedVideoExtendsTheWindowForTheTurnsRace() throws Exception {
        ServedVideo.ready("{" + ServedVideo.VIDEOS_ON + "}");
        MRRoomActivity room = createRoom("Crew", "Ana Lima");
        tapWhenEnabled(room, R.id.MR_Room_Race_Button);
        PlayActivity crash = Lobby.next(room, PlayActivity.class);
        assertTrue(Lobby.rideToCrash(crash).isCrashed());
        // The player waits on the result, a second at a time, until the window is over.
        for (int s = 0; s < 2 * RoomsApiServer.WINDOW_SECONDS && OnScreen.dialog(ExtraTimeDialog.class) == null; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        OnScreen.dialog(ExtraTimeDialog.class).findViewById(R.id.ExtraTimeDialog_GetItBtn).performClick();
        MRRoomActivity later = Lobby.next(crash, MRRoomActivity.class);
        // The video plays over the video screen, which the player is back on once it is watched.
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(later).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        video.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        raceToFinish(Lobby.next(video.get(), PlayActivity.class));
    }
}
