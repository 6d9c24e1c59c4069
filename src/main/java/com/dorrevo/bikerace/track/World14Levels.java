package com.dorrevo.bikerace.track;

/** The levels of world 14. */
public class World14Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(14);
    }
}
