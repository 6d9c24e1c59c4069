/*
 * Records the local rider's snapshots for a duel: each call to record builds a snapshot, sends it
 * to the opponent when the connection is open and connected, and appends it to an in-memory list.
 * toJson later serializes that whole list as a JSON array of encoded snapshot strings.
 */
package com.dorrevo.bikerace.duel.ghost;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.duel.PomeloConnection;
import com.dorrevo.bikerace.duel.model.DuelMatch;
import com.dorrevo.bikerace.text.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GhostRecorder {
    private PomeloConnection connection;
    private int requestId;
    private DuelMatch match;
    private ArrayList<GhostSnapshot> frames;

    public GhostRecorder(PomeloConnection connection, DuelMatch match) {
        this.connection = connection;
        this.match = match;
        this.requestId = 0;
        this.frames = new ArrayList<>();
    }

    public void record(BodyState info, Bike.BikeType bikeType, int frameIndex, double time) {
        // The distance field is filled with TimeFormatter.getUptimeMillis(). The snapshot is stored even
        // when it is not sent, so toJson always covers the whole run.
        GhostSnapshot snapshot = new GhostSnapshot().create(info, bikeType, frameIndex, time, TimeFormatter.getUptimeMillis());
        if (connection.isOpen() && connection.isConnected()) {
            sendGhostMessage(snapshot);
        }
        frames.add(snapshot);
    }

    private void sendGhostMessage(GhostSnapshot frame) {
        JSONObject data = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            payload.put("reqId", requestId);
            // Route "e" is the one GhostPlayer's live handler accepts; the snapshot travels as its
            // encode string inside content, while the room and both player names sit at the top
            // level, with player two as tuid and player one as uid.
            payload.put("route", "e");
            payload.put("message", frame.encode());
            data.put("content", payload);

            data.put("tuid", match.getPlayerTwoName());
            data.put("uid", match.getPlayerOneName());
            data.put("roomId", match.getMatchId());
            connection.sendNotification("game.gameHandler.ghostMessage", data);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public String toJson() {
        JSONArray all = new JSONArray();
        // Iterates over a copy of the list, so snapshots recorded after the copy is made are not
        // included.
        List<GhostSnapshot> ghosts = new ArrayList<>(frames);
        for (GhostSnapshot snapshot : ghosts) {
            all.put(snapshot.encode());
        }

        return all.toString();
    }
}
