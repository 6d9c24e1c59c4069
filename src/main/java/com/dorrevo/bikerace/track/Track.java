package com.dorrevo.bikerace.track;

import android.graphics.RectF;
import android.util.SparseBooleanArray;

import com.dorrevo.bikerace.Board;

import java.util.ArrayList;

/**
 * An ordered list of Board segments with running bounds. It can be split into x-slices so that
 * region queries only touch nearby segments.
 */
public class Track 
{
    private ArrayList<Board> segments = new ArrayList<Board>();
    /**
     * Bounds start inverted so the first segment overrides every side. Top tracks the largest y
     * and bottom the smallest y. An empty track therefore reports a negative width.
     */
    private RectF bounds = new RectF(9999999, -9999999, -9999999, 9999999);
    private ArrayList<Track> chunks = null;
    
    public Track()
    {
        
    }
    
    public void addSegment(Board segment)
    {
        segments.add(segment);
        updateBounds(segment);
    }
    
    public void insertSegment(Board segment, int position)
    {
        segments.add(position, segment);
        updateBounds(segment);
    }
    
    /**
     * Appends the other track's Board objects themselves, not copies, and widens the bounds for
     * each one.
     */
    public void addSegment(Track track)
    {
        int count = track.getSegmentCount();
        for (int i=0;i<count;i++)
        {
            addSegment(track.segments.get(i));
        }
    }
    
    public RectF getBounds()
    {
        return bounds;
    }
    
    public Board getSegment(int i)
    {
        return segments.get(i);
    }

    public Board getFirstSegment()
    {
        return segments.get(0);
    }

    public Board getLastSegment()
    {
        return segments.get(segments.size() - 1);
    }
    
    public int getSegmentCount()
    {
        return segments.size();
    }
    
    private void updateBounds(Board segment)
    {
        bounds.left     = Math.min(Math.min(bounds.left, segment.start.x), segment.end.x); // use only x values
        bounds.right    = Math.max(Math.max(bounds.right, segment.start.x), segment.end.x); // use only x values
        bounds.top      = Math.max(Math.max(bounds.top, segment.start.y), segment.end.y); // use only y values
        bounds.bottom   = Math.min(Math.min(bounds.bottom, segment.start.y), segment.end.y); // use only y values
    }

    /**
     * Must run before queryChunks, otherwise chunks is still null there.
     */
    void buildChunks()
    {
        chunks = splitIntoChunks(this);
    }

    /**
     * Splits the current Track into a series of Tracks 
     * that are partially composed of the segments from the
     * original Track.
     */
    private static ArrayList<Track> splitIntoChunks(Track track)
    {
        int segCount = track.getSegmentCount();
        
        // The 1.05 factor makes the 100 slices cover 105% of the width, so a segment starting at
        // the right edge still falls inside one. For example, a width of 200 gives slices 2.1
        // wide, covering left to left+210.
        float xWidth = 1.05f * track.bounds.width() / 100.0f;
        float xStart = track.bounds.left;
        float xEnd = xStart + xWidth;

        ArrayList<Track> slices = new ArrayList<Track>(100);
        Track slice;
        SparseBooleanArray isSegmentUsed = new SparseBooleanArray();
        Board seg;

        // initialize this test array
        for (int i = 0; i < segCount; i++)
        {
            isSegmentUsed.put(i, false);
        }
        
        // split the track into 100 vertical slices 
        // whose x - range is xStart ... xEnd
        for (int slicePosition = 0; slicePosition < 100; slicePosition ++)
        {
            slice = new Track();

            // now distribute the track segments into the proper slices
            for (int i = 0; i < segCount; i++)
            {
                seg = track.getSegment(i);
                
                // Each segment goes only into the first slice whose x range contains its a.x. Both
                // slice edges are inclusive, so a shared edge belongs to the earlier slice, and
                // b.x is ignored.
                if (!isSegmentUsed.get(i))
                {
                    if ( (seg.start.x >= xStart) && (seg.start.x <= xEnd) )
                    {
                        slice.addSegment(seg);
                        isSegmentUsed.put(i, true);
                    }
                }
            }

            xStart += xWidth;
            xEnd += xWidth;
            
            if (slice.segments.size() > 0)
            {
                slices.add(slice);
            }            
        }

        // merge neighbouring slices while their combined size stays within the limit
        int i = 0; 
        // A slice under 30 segments absorbs the next one while the sum stays at most 30. For
        // example, sizes 10, 15, 10 merge to 25, 10, and then 35 > 30 stops the merge.
        while (i < slices.size() && (i+1) < slices.size())
        {
            Track currentSlice = slices.get(i);
            int currentSize = currentSlice.getSegmentCount();
            if (currentSize < 30)
            {
                Track nextSlice = slices.get(i+1);
                if (currentSize + nextSlice.getSegmentCount() <= 30)
                {
                    // Merging goes through addSegment, so the merged slice's x bounds grow to
                    // cover the absorbed segments.
                    currentSlice.addSegment(nextSlice);
                    slices.remove(i + 1);
                }
                else
                {
                    // merging is not possible
                    i++;
                }
            }
            else
            {
                i++;
            }
        }
        
        // transform the slices into tracks that have bounds contained
        // into the slice bounds
        int tracksCount = slices.size();
        for (int t = 0; t < tracksCount; t++)
        {
            slice = slices.get(t);
            // use very unrealistic values for buffering in Y
            slice.bounds.top = -99999.9f;
            slice.bounds.bottom = 99999.9f;
        }
        
        return slices;
    }

    /**
     * Seeks the list of track segments and adds them to the result
     * Track object that stands for segments in the bounds area.  
     */
    public void queryChunks(RectF bounds, Track passback)
    {
        final int sliceCount = chunks.size();
        Track hittedTrackChunk;

        // Passback is emptied first so one Track can be reused across queries. Each segment sits
        // in exactly one chunk, so none is added twice.
        passback.segments.clear();
        
        for (int slice = 0; slice < sliceCount; slice++)
        {
            hittedTrackChunk = chunks.get(slice);
            if (RectF.intersects(bounds, hittedTrackChunk.bounds))
            {
                passback.segments.addAll(hittedTrackChunk.segments);
            }
        }
    }
    
}
