package com.dorrevo.bikerace.track;

/** The levels of world 13. */
public class World13Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(13);
    }
}
