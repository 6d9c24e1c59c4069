package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.Bike;

public class FestSummary {
    private String id;
    private String name;
    private int rank;
    private int count;
    private String description;
    private String imageUrl;
    private Bike track;
    private LapResult[] entries;

    FestSummary(String id, String name, int rank, int count, String description, String imageUrl, Bike track, LapResult[] entries) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.count = count;
        this.description = description;
        this.imageUrl = imageUrl;
        this.track = track;
        this.entries = entries;
    }

    public int getCount() {
        return count;
    }

    public LapResult[] getEntries() {
        return entries;
    }

    public Bike getTrack() {
        return track;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getRank() {
        return rank;
    }
}
