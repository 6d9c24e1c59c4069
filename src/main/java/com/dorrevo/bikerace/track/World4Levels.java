package com.dorrevo.bikerace.track;

/** The levels of world 4. */
public class World4Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(4);
    }
}
