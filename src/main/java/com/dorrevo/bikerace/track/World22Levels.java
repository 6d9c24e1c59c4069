package com.dorrevo.bikerace.track;

/** The levels of world 22. */
public class World22Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(22);
    }
}
