/*
 * Holds an ordered, serializable list of PlayerEntry samples; the copying constructors and
 * getSamples copy the list itself but share the entries.
 */
package com.dorrevo.bikerace.multiplayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SampleRecording implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<PlayerEntry> bikePositions = null;

    public SampleRecording() {
        bikePositions = new ArrayList<PlayerEntry>();
    }

    public SampleRecording(SampleRecording other) {
        bikePositions = new ArrayList<PlayerEntry>(other.bikePositions);
    }

    public SampleRecording(List<PlayerEntry> samples) {
        bikePositions = new ArrayList<PlayerEntry>(samples);
    }

    public void addSample(PlayerEntry playerEntry) {
        bikePositions.add(playerEntry);
    }

    /**
     * Does nothing on an empty list instead of throwing.
     */
    public void removeLastSample() {
        if (bikePositions.size() > 0) {
            bikePositions.remove(bikePositions.size() - 1);
        }
    }

    public PlayerEntry getSample(int index) {
        return bikePositions.get(index);
    }

    /**
     * Throws IndexOutOfBoundsException when there are no samples.
     */
    public PlayerEntry getLastSample() {
        return bikePositions.get(bikePositions.size() - 1);
    }

    public int getNumSamples() {
        return bikePositions.size();
    }

    /**
     * Callers get a separate list, so adding to or removing from it leaves this recording
     * unchanged.
     */
    public ArrayList<PlayerEntry> getSamples() {
        return new ArrayList<PlayerEntry>(bikePositions);
    }

    public void clear() {
        bikePositions.clear();
    }

}
