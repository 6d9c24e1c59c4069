package com.dorrevo.bikerace.track;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds one world's prepared levels and the two indices that pickIndex returns.
 */
public class Level
{
    protected ArrayList<FloatTable> levels = null;
    private int startIndex = -1;
    private int endIndex = -1;
    private int worldId = 0;

    /**
     * A null list throws IllegalArgumentException. The indices are stored without any range check.
     */
    public Level(int id, ArrayList<FloatTable> preparedLevels, int startIndexR, int endIndexR)
    {
        if(preparedLevels != null)
        {
            worldId = id;
            startIndex = startIndexR;
            endIndex = endIndexR;
            levels = preparedLevels;
        }
        else
        {
            throw new IllegalArgumentException("Levels cannot be null!");
        }
    }
    
    public Level(int id, FloatTable[] preparedLevels, int startIndexR, int endIndexR)
    {
        this(id, new ArrayList<FloatTable>(Arrays.asList(preparedLevels)), startIndexR, endIndexR);
    }
        
    public FloatTable getLevel(int index)
    {
        // Valid indices are 0 to size-1. Any other value throws IllegalArgumentException.
        if (index < levels.size() && index >= 0)
        {
            return levels.get(index);
        }
        
        throw new IllegalArgumentException("Invalid value: " + index); 
    }
    
    public int pickIndex(boolean random )
    {
        if (random)
        {
            return startIndex;
        }
        else
        {
            return endIndex;
        }
    }
}
