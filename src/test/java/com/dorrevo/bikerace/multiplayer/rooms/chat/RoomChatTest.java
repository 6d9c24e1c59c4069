package com.dorrevo.bikerace.multiplayer.rooms.chat;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.multiplayer.rooms.ChatDialog;
import com.dorrevo.bikerace.multiplayer.rooms.RoomsFlowTest;
import com.dorrevo.bikerace.multiplayer.rooms.views.MRRoomActivity;
import com.dorrevo.clock.NtpTime;
import com.sun.net.httpserver.HttpServer;
import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import servers.RoomsApiServer;

/**
 * The room's chat over the real broker (mosquitto on 127.0.0.1:1883, started beside the tests):
 * a message written in the chat of a new room goes out to the room's topic and comes back into
 * the chat's list, and a member's message that arrives while the chat is open shows in it too,
 * both on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomChatTest {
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
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void aMessageWrittenInTheRoomsChatShowsInIt() throws Exception {
        MRRoomActivity room = RoomsFlowTest.createRoom("Chatters", "Ana Lima");
        Await.until(() -> ChatRoomManager.getInstance().isConnected());
        RoomsFlowTest.tapWhenEnabled(room, R.id.Chat_Button);
        Dialog chat = ShadowDialog.getLatestDialog();
        assertTrue("the chat opened", chat instanceof ChatDialog && chat.isShowing());
        // The window manager focuses the shown chat, which slides its panel in; Robolectric gives
        // a dialog no focus.
        chat.onWindowFocusChanged(true);

        ((EditText) chat.findViewById(R.id.Chat_EditText)).setText("hello crew");
        chat.findViewById(R.id.Chat_Send_Btn).performClick();
        Await.until(() -> RoomsFlowTest.texts(chat.getWindow(), R.id.ChatItem_Message).contains("hello crew"));
        assertTrue(RoomsFlowTest.texts(chat.getWindow(), R.id.ChatItem_Message).toString(),
                RoomsFlowTest.texts(chat.getWindow(), R.id.ChatItem_Message).contains("hello crew"));

        // Ana, on her own device, writes to the room's topic over the broker.
        String groupId = new ActivityIntents.ExtrasReader(room.getIntent().getExtras()).getMRRoomId();
        MqttRoomClient ana = new MqttRoomClient(room, "100000000000002_" + groupId, "", null);
        ana.connect();
        long now = NtpTime.currentTime().getTime();
        ana.publish(new ChatMessage(Long.toString(now), "see you on track", now, "Ana Lima", "100000000000002").toString(),
                "br/rooms/" + groupId + "/general");
        Await.until(() -> RoomsFlowTest.texts(chat.getWindow(), R.id.ChatItem_Message).contains("see you on track"));
        ana.disconnect();
        assertTrue(RoomsFlowTest.texts(chat.getWindow(), R.id.ChatItem_Message).toString(),
                RoomsFlowTest.texts(chat.getWindow(), R.id.ChatItem_Message).contains("see you on track"));
        View line = OnScreen.withId(chat.getWindow().getDecorView(), R.id.ChatItem_Message).stream()
                .filter(v -> "see you on track".equals(((TextView) v).getText().toString().trim())).findFirst().get();
        Rect seen = new Rect();
        assertTrue(((TextView) line).getText() + " on screen", line.isShown() && line.getGlobalVisibleRect(seen) && seen.height() == line.getHeight());
    }
}
