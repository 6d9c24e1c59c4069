/*
 * Keeps one world's prepared FloatTable levels, hands them out by index with a range check, and
 * returns one of two texture resource ids chosen by a flag.
 */
package com.dorrevo.bikerace.track;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds one world's prepared levels and the two texture resources that pickTexture returns.
 */
public class Level
{
    protected ArrayList<FloatTable> levels = null;
    private int textureRes = -1;
    private int secondTextureRes = -1;
    private int worldId = 0;

    /**
     * A null list throws IllegalArgumentException. The texture resources are stored without any check.
     */
    public Level(int id, ArrayList<FloatTable> preparedLevels, int textureRes, int secondTextureRes)
    {
        if(preparedLevels != null)
        {
            worldId = id;
            this.textureRes = textureRes;
            this.secondTextureRes = secondTextureRes;
            levels = preparedLevels;
        }
        else
        {
            throw new IllegalArgumentException("Levels cannot be null!");
        }
    }
    
    public Level(int id, FloatTable[] preparedLevels, int textureRes, int secondTextureRes)
    {
        // The array's elements are copied into a new ArrayList, so later writes to the caller's
        // array do not reach this level list; a null array throws NullPointerException here,
        // before the null-list check runs.
        this(id, new ArrayList<FloatTable>(Arrays.asList(preparedLevels)), textureRes, secondTextureRes);
    }
        
    public FloatTable getLevel(int index)
    {
        // Valid indexes run from 0 to size-1; with three levels, both 3 and -1 throw.
        if (index < levels.size() && index >= 0)
        {
            return levels.get(index);
        }
        
        throw new IllegalArgumentException("Invalid value: " + index); 
    }
    
    public int pickTexture(boolean random )
    {
        // true returns textureRes and false returns secondTextureRes; the flag alone makes the
        // choice.
        if (random)
        {
            return textureRes;
        }
        else
        {
            return secondTextureRes;
        }
    }
}
