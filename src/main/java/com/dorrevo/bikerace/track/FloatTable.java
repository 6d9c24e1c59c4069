package com.dorrevo.bikerace.track;

import com.dorrevo.engine.geometry.Vector2;

import java.util.Random;

/**
 * One level: its track, which starts at the first segment's start and finishes at the last
 * segment's end, and the times under which a finish earns three, two or one star.
 */
public class FloatTable
{
    /** Levels in each world. */
    static final int LEVELS_PER_WORLD = 8;

    private final Track track;
    private final float[] starTimes;

    /** starTimes holds the three-, two- and one-star limits in seconds, in rising order. */
    public FloatTable(Track track, float[] starTimes)
    {
        this.track = track;
        this.starTimes = starTimes;
        track.buildChunks();
    }

    public Track getTrack()
    {
        return track;
    }

    public float[] getStarTimes()
    {
        return starTimes;
    }

    /** The stars that a finish in the given time earns: 3, 2 or 1, or 0 over every limit. */
    public int getStars(float seconds)
    {
        for (int i = 0; i < starTimes.length; i++)
        {
            if (seconds <= starTimes[i])
            {
                return starTimes.length - i;
            }
        }
        return 0;
    }

    /** The x at which a rider finishes. */
    public float getFinishX()
    {
        return track.getLastSegment().end.x;
    }

    /**
     * Builds the levels of one world, the track data having none of its own: a flat start, hills
     * that grow higher, steeper and more numerous with the world's place in the game and the
     * level's place in the world, and a flat finish. The same world always gives the same tracks.
     */
    static FloatTable[] buildWorld(int worldId)
    {
        int order = 0;
        for (int i = 0; i < WorldRegistry.classicLevelIds.length; i++)
        {
            if (WorldRegistry.classicLevelIds[i] == worldId)
            {
                order = i;
            }
        }
        FloatTable[] levels = new FloatTable[LEVELS_PER_WORLD];
        for (int level = 0; level < LEVELS_PER_WORLD; level++)
        {
            levels[level] = buildLevel(new Random(worldId * 100 + level), order * LEVELS_PER_WORLD + level);
        }
        return levels;
    }

    private static FloatTable buildLevel(Random random, int difficulty)
    {
        Track track = new Track();
        int hills = 3 + difficulty / 16;
        int steps = 8;
        Vector2[] points = new Vector2[2 + hills * steps + 1];
        points[0] = new Vector2(0, 0);
        points[1] = new Vector2(12, 0);
        int p = 2;
        for (int hill = 0; hill < hills; hill++)
        {
            float width = 10 + random.nextFloat() * 6;
            float height = (0.5f + difficulty * 0.012f) * (0.6f + 0.8f * random.nextFloat());
            float lastY = 0;
            for (int s = 1; s <= steps; s++)
            {
                float y = (float) (height * Math.sin(Math.PI * s / steps));
                points[p++] = new Vector2(width / steps, y - lastY);
                lastY = y;
            }
        }
        points[p] = new Vector2(12, 0);
        TrackGeometry.applyPoints(track, points);

        float length = track.getLastSegment().end.x - track.getFirstSegment().start.x;
        float threeStars = length / 7.0f;
        return new FloatTable(track, new float[] {threeStars, threeStars * 1.3f, threeStars * 1.7f});
    }
}
