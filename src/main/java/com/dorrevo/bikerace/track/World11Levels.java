package com.dorrevo.bikerace.track;

/** The levels of world 11. */
public class World11Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(11);
    }
}
