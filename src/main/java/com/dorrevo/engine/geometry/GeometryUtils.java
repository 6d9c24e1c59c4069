package com.dorrevo.engine.geometry;

import android.content.SharedPreferences;

public class GeometryUtils {

    /**
     * Shared scratch vectors reused by every call, so these methods must not run on several
     * threads at once.
     */
    private static Vector2 tempA = new Vector2();
    private static Vector2 tempB = new Vector2();
    private static Vector2 tempC = new Vector2();
    // Temp variables for functions that return Vector2s.
    private static Vector2 result = new Vector2();
    private static Vector2 edge = new Vector2();
    private static Vector2 offset = new Vector2();

    /**
     * Returns the cross product of (b - a) and (c - b). Its sign tells on which side of
     * segment ab the point c lies; zero means the points are aligned.
     */
    public static float orientation(Vector2 a, Vector2 b, Vector2 c) {
        tempA.set(b).subtract(a);
        tempB.set(c).subtract(b);
        return tempA.cross(tempB);
    }

    /**
     * Test if segments ab and cd cross each other. Returns true if so, false
     * otherwise.
     */
    public static boolean segmentsIntersect(Vector2 a, Vector2 b, Vector2 c, Vector2 d) {
        // Opposite signs put each segment's ends on both sides of the other. Zero is allowed, so
        // touching or shared endpoints count as crossing.
        return orientation(a, b, c) * orientation(a, b, d) <= 0 && orientation(c, d, a) * orientation(c, d, b) <= 0;
    }

    /**
     * Return the point of segment bc that is nearest to a.
     * @param a - The point to project
     * @param b - The first end-point of the segment
     * @param c - The second end-point of the segment
     * @return - The nearest point; the same shared instance is overwritten by every call
     */
    public static Vector2 closestPointOnSegment(Vector2 a, Vector2 b, Vector2 c) {
        edge.set(c).subtract(b);
        offset.set(a).subtract(c);
        // Negative when a lies before c along the edge, positive when a lies past c.
        float flip = edge.dot(offset);
        offset.set(a).subtract(b);
        // The signs differ only when a projects strictly between b and c. For example, b=(0,0),
        // c=(4,0), a=(1,3) gives (1,0). A zero-length segment falls through to b.
        if (edge.dot(offset) * flip < 0) {
            result.set(offset.projectOnto(edge, tempC)).add(b);
        } else if (flip > 0) {
            result.set(c);
        } else {
            result.set(b);
        }
        return result;
    }

    public static void commitInBackground(final SharedPreferences prefs) {
        // The commit runs on a new thread so the caller does not wait for it. A null prefs does
        // nothing.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                if(prefs!=null) prefs.edit().commit();
            }
        });
        t.start();
    }
}
