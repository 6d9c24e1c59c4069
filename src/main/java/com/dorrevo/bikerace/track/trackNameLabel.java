package com.dorrevo.bikerace.track;

/** The levels of world 23. */
public class trackNameLabel
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(23);
    }
}
