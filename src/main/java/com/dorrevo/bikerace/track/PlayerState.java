package com.dorrevo.bikerace.track;

/** The levels of world 21. */
public class PlayerState
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(21);
    }
}
