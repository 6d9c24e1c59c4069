package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.Bike;

public class FestCategory {
    private String name;
    private String title;
    private Bike.BikeType kind;
    private GroupEntry[] entries;
    private String key;

    FestCategory(String name, String title, Bike.BikeType kind, String key, GroupEntry[] entries) {
        this.name = name;
        this.title = title;
        this.entries = entries;
        this.kind = kind;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public GroupEntry[] getEntries() {
        return entries;
    }

    public String getKey() {
        return key;
    }

    public GroupEntry findEntryByKey(String key) {
        for (GroupEntry entry : entries)
            if (entry.getTrackName().equals(key))
                return entry;

        return null;
    }
}
