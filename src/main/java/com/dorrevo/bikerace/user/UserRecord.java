package com.dorrevo.bikerace.user;

import com.dorrevo.bikerace.Bike.BikeType;

import java.util.EnumSet;
import java.util.Set;

/** What the game keeps about one player: the bikes unlocked while signed in under that id. */
public class UserRecord {
    private final String userId;
    private final EnumSet<BikeType> unlockedBikes = EnumSet.noneOf(BikeType.class);

    public UserRecord(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public synchronized Set<BikeType> getUnlockedBikes() {
        EnumSet<BikeType> copy = EnumSet.noneOf(BikeType.class);
        copy.addAll(unlockedBikes);
        return copy;
    }

    synchronized boolean addUnlockedBike(BikeType bike) {
        return unlockedBikes.add(bike);
    }
}
