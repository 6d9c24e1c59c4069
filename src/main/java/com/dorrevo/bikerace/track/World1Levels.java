package com.dorrevo.bikerace.track;

/** The levels of world 1. */
public class World1Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(1);
    }
}
