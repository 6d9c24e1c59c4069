package com.dorrevo.bikerace.track;

/** The levels of world 8. */
public class World8Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(8);
    }
}
