package com.dorrevo.bikerace.track;

/** The levels of world 18. */
public class World18Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(18);
    }
}
