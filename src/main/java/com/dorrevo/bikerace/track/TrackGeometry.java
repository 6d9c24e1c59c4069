package com.dorrevo.bikerace.track;

import com.dorrevo.bikerace.Board;
import com.dorrevo.engine.geometry.Vector2;

public class TrackGeometry 
{

    /**
     * Appends the points as track segments to an existing track
     * 
     * @param track The track Object to which the segments are added
     * @param points The associated points for the segments
     */ 
    public static void applyPoints(Track track, Vector2 points[])
    {
        // The points are copied so the caller's array is left unchanged when the first point is
        // offset.
        Vector2 [] copiedPoints;
        copiedPoints = new Vector2[points.length];
        
        for(int i = 0; i < points.length; ++i)
        {
            copiedPoints[i] = new Vector2(points[i]);
        }
        
        // Points are relative: the first one is offset from the end of the last segment when one
        // exists, and every later point is a step from the one before.
        if(track.getSegmentCount() > 0)
        {
            copiedPoints[0].add(track.getLastSegment().end); //offset the first point          
            appendPoints(track, copiedPoints);
        }
        else
        {
            appendPoints(track, copiedPoints);
        }
    }
    
    public static void addCurve(Track track, int pieces, Board boardSpec, float smoothness, float angle)
    {
        addScaledCurve(track, pieces, boardSpec, smoothness, angle, 1.0f);
    }
    
    /**
     * @param sheerRatio - scale applied to the curve's y offsets
     */ 
    public static void addScaledCurve(Track track, int pieces, Board boardSpec, float smoothness, float angle, float sheerRatio)
    {
        
        // do a replicate of the board and offset it
        Board segment = new Board(boardSpec); 
        // Works on a copy of boardSpec so the spec stays untouched. The track must already have a
        // segment, or getLastSegment fails.
        segment.start.add(track.getLastSegment().end);
        segment.end.add(track.getLastSegment().end);
        
        addArcSegments(track, pieces, segment, smoothness, angle, sheerRatio);
    }
    
    /**
     * Creates a Board segment - in-line constructor
     */
    public static Board makeSegment(double ax, double ay, double bx, double by)
    {
        return new Board(new Vector2((float)ax, (float)ay), new Vector2((float)bx, (float)by));
    }
    
    
    /**
     * Creates a Board segment - in-line constructor
     */
    public static Board makeSegmentF(float ax, float ay, float bx, float by)
    {
        return new Board(new Vector2(ax, ay), new Vector2(bx, by));
    }

    /**
     * Modifies the last 'maxCorners' segments of the track to create smooth
     * curves between them with the given radius and of maximum angle
     */
    public static void roundCorners(Track track, int maxCorners, float radius, float maxAngle)
    {
        Board prev;
        Board next;
        Vector2 v1 = new Vector2();
        Vector2 v2 = new Vector2();
        
        // Starts maxCorners segments from the end, so maxCorners must not exceed the segment
        // count. The bound is re-read on every pass because inserting an arc grows the track.
        for (int i = track.getSegmentCount() - maxCorners; i < track.getSegmentCount()-1; i++)
        {
            prev = track.getSegment(i);
            next = track.getSegment(i + 1);
            if (prev.end.isEqualTo(next.start))
            {
                // Seems like a corner
                float a = prev.getAngle();
                float angle = next.getAngle() - a;
                
                // Only turns larger than maxAngle, with a small float tolerance, are rounded.
                if ((angle / maxAngle) > 1.00001f)
                {
                    // It is REALLY a corner
                    float l2d = (float)Math.tan(angle / 2.0f) * radius;
                    float maxAngleTan = (float)Math.tan(maxAngle);
                    
                    // Shorten the prev segment
                    v1.set(prev.end).subtract(prev.start);
                    v1.scale(1.0f - l2d / v1.length());
                    prev.end.set(prev.start).add(v1);
                    
                    // shorten the next segment
                    v2.set(next.start).subtract(next.end);
                    v2.scale((float)(1 - l2d * maxAngleTan / (Math.sin(angle) - Math.cos(angle) * maxAngleTan) / v2.length()));
                    next.start.set(next.end).add(v2);
                    
                    // insert a curve segment
                    Board arc = new Board(prev.end, next.start);
                    
                    track.insertSegment(arc, i + 1);
                }
            }
        }
    }
    
    /**
     * points[0] is the start and each later point is a step from the previous end, so n points
     * give n-1 segments. For example, (0,0),(1,0),(0,1) gives (0,0)-(1,0) and (1,0)-(1,1). At
     * least two points are needed.
     */
    private static void appendPoints(Track track, Vector2[] points)
    {
        Vector2 segmentStart = new Vector2();
        Vector2 segmentEnd = new Vector2();
        int maxCount = points.length - 1;

        segmentStart.set(points[0]);

        for (int segment = 0; segment < maxCount - 1; segment++)
        {
            segmentEnd.set(segmentStart).add(points[segment + 1]);
            track.addSegment(new Board(segmentStart, segmentEnd));
            segmentStart.set(segmentEnd);
        }
        
        segmentEnd.set(segmentStart).add(points[maxCount]);
        track.addSegment(new Board(segmentStart, segmentEnd));
    }

    /**
     * Constructs 'segments' track segments forming an arc.
     * The resulting segments are also scaled by 'factor' in Y axis.
     */
    private static void addArcSegments(Track track, int segments, Board segment, float smoothness, float maxAngle, float factor)
    {
        // Each step is a vector of length dx*smoothness whose direction starts at the segment's
        // angle and turns by dx. For example, maxAngle 1, 4 segments and smoothness 2 give steps
        // 0.5 long, turning 0.25 each. Y is scaled by factor, and segment.end matters only through
        // the angle.
        float dx = maxAngle / (float) segments;
        float radius = dx * smoothness;
        float a = segment.getAngle();
        Vector2 points[] = new Vector2[segments + 1];
        
        points[0] = new Vector2(segment.start);
        
        for (int count = 1; count <= segments; count++)
        {
            points[count] = new Vector2((float) (radius * Math.cos(a)), (float) (radius * Math.sin(a) * factor));
            a += dx;
        }

        appendPoints(track, points);
    }

}
