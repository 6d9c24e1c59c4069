/*
 * Draws the text view's normal content on a canvas rotated 10 degrees counterclockwise.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class RotatedTextView extends AppCompatTextView {
    public RotatedTextView(Context context) {
        super(context);
    }

    public RotatedTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The rotation pivots on the canvas origin, the view's top-left corner. The save and
        // restore pair keeps the rotation from affecting any drawing that happens after this view.
        canvas.rotate(-10);
        super.onDraw(canvas);
        canvas.restore();
    }
}
