package com.dorrevo.bikerace.track;

/** The levels of world 26. */
public class trackTitleLabel
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(26);
    }
}
