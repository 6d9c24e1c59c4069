package com.dorrevo.bikerace.track;

/** The levels of world 2. */
public class LevelCatalog
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(2);
    }
}
