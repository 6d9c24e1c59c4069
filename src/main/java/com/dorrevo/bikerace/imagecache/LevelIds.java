package com.dorrevo.bikerace.imagecache;

import android.content.Context;

import com.dorrevo.bikerace.track.user.UserLevelLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the user levels (world 999), by zero-based index: the level's file name in the app's
 * files/userlevels folder (the order UserLevelLoader reads them in), without its extension. Before
 * load, or for an index past the files, the id is "999_" plus the one-based index.
 */
public class LevelIds {
    private static final LevelIds instance = new LevelIds();

    private List<String> ids = new ArrayList<String>();

    private LevelIds() {
    }

    public static LevelIds getInstance() {
        return instance;
    }

    /** Reads the user levels' file names. */
    public synchronized void load(Context context) {
        List<String> found = new ArrayList<String>();
        for (File f : UserLevelLoader.levelFiles(context)) {
            found.add(UserLevelLoader.levelId(f));
        }
        ids = found;
    }

    public synchronized String getLevelId(int index) {
        if (index >= 0 && index < ids.size()) {
            return ids.get(index);
        }
        return "999_" + (index + 1);
    }
}
