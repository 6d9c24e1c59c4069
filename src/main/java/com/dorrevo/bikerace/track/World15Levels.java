package com.dorrevo.bikerace.track;

/** The levels of world 15. */
public class World15Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(15);
    }
}
