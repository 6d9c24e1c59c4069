package com.dorrevo.bikerace.multiplayer.rooms;

import android.content.Context;
import android.os.Handler;

import com.dorrevo.bikerace.multiplayer.SampleRecording;

/**
 * Submits the time of a finished race to a room.
 */
public interface TurnStarter {

    /**
     * In RoomsManager, handler is where error dialogs get posted, and turnListener may be null.
     */
    void startTurn(final RoomInfo roomInfo,
                   final SampleRecording samples,
                   final float time,
                   final TurnListener turnListener,
                   final Handler handler,
                   final Context context);

}
