package com.dorrevo.bikerace.track;

/** The levels of world 26. */
public class World26Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(26);
    }
}
