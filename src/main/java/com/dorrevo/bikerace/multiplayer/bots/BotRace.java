/*
 * Holds one downloaded bot run: the bike type, its finishing time and the recorded samples a
 * replay is drawn from.
 */
package com.dorrevo.bikerace.multiplayer.bots;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.multiplayer.SampleRecording;

class BotRace {
    public final Bike.BikeType type;
    public final float time;
    public final SampleRecording samples;

    BotRace(Bike.BikeType type, float time, SampleRecording samples) {
        this.type = type;
        this.time = time;
        this.samples = samples;
    }
}
