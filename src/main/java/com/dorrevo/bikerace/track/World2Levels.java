package com.dorrevo.bikerace.track;

/** The levels of world 2. */
public class World2Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(2);
    }
}
