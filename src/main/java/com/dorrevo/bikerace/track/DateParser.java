package com.dorrevo.bikerace.track;

/** The levels of world 14. */
public class DateParser
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(14);
    }
}
