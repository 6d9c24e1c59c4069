package com.dorrevo.bikerace.track;

/** The levels of world 25. */
public class World25Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(25);
    }
}
