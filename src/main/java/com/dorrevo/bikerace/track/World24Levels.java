package com.dorrevo.bikerace.track;

/** The levels of world 24. */
public class World24Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(24);
    }
}
