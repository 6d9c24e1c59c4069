/*
 * Captures the default display size once, at construction, and scales it by a factor, truncating
 * toward zero: width 1080 with factor 0.33 gives 356.
 */
package com.dorrevo.bikerace;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenMetrics {
    private Point size;

    public ScreenMetrics(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        size = new Point(0,0);
        // Size is read only here, so later resizes are not reflected.
        wm.getDefaultDisplay().getSize(size);
    }

    public int getWidth() {
        return size.x;
    }

    public int getHeight() {
        return size.y;
    }

    public int scaleWidth(float factor) {
        return (int)(getWidth() * factor);
    }

    public int scaleHeight(float factor) {
        return (int)(getHeight() * factor);
    }
}
