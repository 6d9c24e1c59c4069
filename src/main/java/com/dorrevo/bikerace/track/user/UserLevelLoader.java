package com.dorrevo.bikerace.track.user;

import android.content.Context;

import com.dorrevo.bikerace.track.FloatTable;
import com.dorrevo.bikerace.track.Track;
import com.dorrevo.bikerace.track.TrackGeometry;
import com.dorrevo.engine.geometry.Vector2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the user levels from the app's files/userlevels folder, one level a file in name order.
 * A file holds numbers separated by white space: the three-, two- and one-star times in
 * seconds, then the track's points as x y pairs, each a step from the one before. A file that
 * can't be read is skipped.
 */
public class UserLevelLoader
{
    public static ArrayList<FloatTable> load(Context context)
    {
        return load(context, new ArrayList<File>());
    }

    /** As load(context); each file read is added to loaded, so loaded.get(i) holds level i. */
    public static ArrayList<FloatTable> load(Context context, List<File> loaded)
    {
        ArrayList<FloatTable> levels = new ArrayList<FloatTable>();
        for (File file : levelFiles(context))
        {
            try
            {
                String[] numbers = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().split("\\s+");
                Vector2[] points = new Vector2[(numbers.length - 3) / 2];
                for (int i = 0; i < points.length; i++)
                {
                    points[i] = new Vector2(Float.parseFloat(numbers[3 + i * 2]), Float.parseFloat(numbers[4 + i * 2]));
                }
                Track track = new Track();
                TrackGeometry.applyPoints(track, points);
                levels.add(new FloatTable(track, new float[] {Float.parseFloat(numbers[0]), Float.parseFloat(numbers[1]), Float.parseFloat(numbers[2])}));
                loaded.add(file);
            }
            catch (IOException | RuntimeException e)
            {
                // skipped
            }
        }
        UserLevelManager.getInstance().setLevels(levels);
        return levels;
    }

    /** The level files, in name order. */
    public static File[] levelFiles(Context context)
    {
        File[] files = new File(context.getFilesDir(), "userlevels").listFiles();
        if (files == null)
        {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** A level's id and name: its file name without the extension. */
    public static String levelId(File file)
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
