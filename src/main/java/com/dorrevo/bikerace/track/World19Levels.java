package com.dorrevo.bikerace.track;

/** The levels of world 19. */
public class World19Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(19);
    }
}
