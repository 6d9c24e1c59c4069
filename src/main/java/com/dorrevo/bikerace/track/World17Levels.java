package com.dorrevo.bikerace.track;

/** The levels of world 17. */
public class World17Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(17);
    }
}
