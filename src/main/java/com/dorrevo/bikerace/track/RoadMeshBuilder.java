/*
 * Turns a track's boards into one textured triangle strip: each board becomes a quad between the
 * board and a copy shifted sideways by the road width, and every quad goes into a single Mesh of a
 * new Model.
 */
package com.dorrevo.bikerace.track;

import android.graphics.RectF;

import com.dorrevo.bikerace.Board;
import com.dorrevo.engine.geometry.Vector2;
import com.dorrevo.engine.graphics.Segment;
import com.dorrevo.engine.graphics.Texture;
import com.dorrevo.engine.render.Mesh;
import com.dorrevo.engine.render.Model;

import java.util.ArrayList;

public class RoadMeshBuilder
{
    protected Texture material = null;
    /**
     * Sideways width of each quad; the offset vector is scaled to this length.
     */
    protected float roadWidth = 0.05f;
    
    public RoadMeshBuilder(Texture textureMaterial)
    {
        material = textureMaterial;
    }
    
    public void setRoadWidth(float width)
    {
        roadWidth = width;
    }
    
    public Model buildMesh(Object source)
    {
        // The source must be a FloatTable, or this cast throws ClassCastException.
        Track track = ((FloatTable)source).getTrack();
        Model mesh = new Model(); 
        int segCount = track.getSegmentCount();
        ArrayList<Segment> triangleStrip = new ArrayList<Segment>();
        Vector2 offset = new Vector2();
        Segment current;
        // Each board spans the whole region: left edge at its start, right edge at its end, top on
        // the board and bottom on the offset side.
        RectF uv = material.getRegion();
        Board nextBoard = null;
        Board currentBoard;
        
        for (int i = 0; i < segCount; i++)
        {
            currentBoard = track.getSegment(i);
            if (i < segCount - 1)
            {
                nextBoard = track.getSegment(i + 1);
            }
            
            // The offset is end-to-start turned a quarter turn and cut to roadWidth, e.g. a board
            // from (0,0) to (2,0) with width 0.05 gives an offset 0.05 long at right angles to it.
            offset.set(currentBoard.start).subtract(currentBoard.end);
            if(offset.y > 0);
            offset.rotate((float) Math.PI / 2f);
            offset.normalize();
            offset.scale(roadWidth);
            
            // 1st triangle
            current = new Segment(new Vector2(currentBoard.start), new Vector2(uv.left, uv.top));
            triangleStrip.add(current);

            current = new Segment(new Vector2(currentBoard.start).add(offset), new Vector2(uv.left, uv.bottom));
            triangleStrip.add(current);

            current = new Segment(new Vector2(currentBoard.end), new Vector2(uv.right, uv.top));
            triangleStrip.add(current);
            
            // 2nd
            current = new Segment(new Vector2(currentBoard.end).add(offset), new Vector2(uv.right, uv.bottom));
            // The vertices start, start+offset, end and end+offset form two triangles in the
            // strip.
            triangleStrip.add(current);
            
            // When two segments do not join, the last vertex is repeated and nextBoard.start is added.
            // This makes zero-area triangles, so the gap is not filled while everything stays in
            // one strip.
            if ((nextBoard != null) && !currentBoard.end.isEqualTo(nextBoard.start))
            {
                // make a degenerate triangle and start a new strip
                triangleStrip.add(current);
                current = new Segment(new Vector2(nextBoard.start), new Vector2(uv.left, uv.top));
                triangleStrip.add(current);
            }
        }
        
        // Joins and degenerate vertices included, the whole track goes into one Mesh; an empty
        // track passes an empty list.
        mesh.addMesh(new Mesh(triangleStrip, material));
        return mesh;
    }  
}
