package com.dorrevo.bikerace;

import android.content.Context;

import com.dorrevo.bikerace.multiplayer.SampleRecording;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * The player's own best results on this device: for each level the best time overall and the best
 * time on each bike, each with its replay and the bike that made it. A time below 0 means no entry
 * (that is what getValue answers for a level without one). The records are kept in a file of the
 * app's own and written again after every change.
 */
public class LocalRecords {
    private static final String FILE_NAME = "local_records.dat";
    private static LocalRecords instance;

    private final File file;
    private HashMap<String, Entry> entries;

    private LocalRecords(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
        entries = load(file);
    }

    /** The records of this app (one store for every context of the app). */
    public static synchronized LocalRecords forContext(Context context) {
        File dir = context.getFilesDir();
        if (instance == null || !instance.file.getParentFile().equals(dir)) {
            instance = new LocalRecords(context);
        }
        return instance;
    }

    public synchronized float getValue(int worldId, int levelId) {
        Entry entry = entries.get(key(worldId, levelId, null));
        return entry == null ? -1f : entry.time;
    }

    public synchronized float getValueFor(int worldId, int levelId, Bike.BikeType bike) {
        Entry entry = entries.get(key(worldId, levelId, bike));
        return entry == null ? -1f : entry.time;
    }

    /** The replay of the best time, or null. */
    public synchronized SampleRecording getRecord(int worldId, int levelId) {
        Entry entry = entries.get(key(worldId, levelId, null));
        return entry == null ? null : entry.recording;
    }

    public synchronized SampleRecording getRecordFor(int worldId, int levelId, Bike.BikeType bike) {
        Entry entry = entries.get(key(worldId, levelId, bike));
        return entry == null ? null : entry.recording;
    }

    /** The bike of the best time, or null. */
    public synchronized Bike.BikeType getBestBike(int worldId, int levelId) {
        Entry entry = entries.get(key(worldId, levelId, null));
        return entry == null ? null : entry.bike;
    }

    public synchronized Bike.BikeType getBestBike(int worldId, int levelId, Bike.BikeType bike) {
        Entry entry = entries.get(key(worldId, levelId, bike));
        return entry == null ? null : entry.bike;
    }

    /** Stores the level's best time overall. */
    public synchronized void storeResult(int worldId, int levelId, SampleRecording recording, float time, Bike.BikeType bike) {
        storeResult(worldId, levelId, recording, time, bike, false);
    }

    /** Stores the level's best time overall, or on this bike when perBike. */
    public synchronized void storeResult(int worldId, int levelId, SampleRecording recording, float time, Bike.BikeType bike, boolean perBike) {
        Entry entry = new Entry();
        entry.time = time;
        entry.bike = bike;
        entry.recording = recording == null ? null : new SampleRecording(recording);
        entries.put(key(worldId, levelId, perBike ? bike : null), entry);
        save();
    }

    private static String key(int worldId, int levelId, Bike.BikeType bike) {
        return worldId + "/" + levelId + (bike == null ? "" : "/" + bike.name());
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Entry> load(File file) {
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (HashMap<String, Entry>) in.readObject();
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logError(e);
            }
        }
        return new HashMap<String, Entry>();
    }

    // Written to a temporary file that then replaces the old one, so a failed write keeps it
    private void save() {
        File tmp = new File(file.getParentFile(), FILE_NAME + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(entries);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(e);
            return;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
        }
    }

    private static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;
        float time;
        Bike.BikeType bike;
        SampleRecording recording;
    }
}
