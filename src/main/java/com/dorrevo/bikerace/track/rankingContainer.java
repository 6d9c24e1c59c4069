package com.dorrevo.bikerace.track;

/** The levels of world 3. */
public class rankingContainer
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(3);
    }
}
