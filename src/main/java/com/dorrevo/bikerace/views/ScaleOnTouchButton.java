/*
 * Defines a layout container that shrinks to a configurable scale while it is pressed and returns
 * to full size on release, on cancel, or when the finger slides outside its bounds. The press
 * scale defaults to 0.92 and can be overridden by the pressedScale XML attribute, which is read
 * once during construction.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorrevo.bikerace.AnalyticsTracker;

public class ScaleOnTouchButton extends RelativeLayout {

    private float pressedScale;

    public ScaleOnTouchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleOnTouchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pressedScale = 0.92f;
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // The touch listener is attached before the null check, so the scaling works even when the
        // view is built without attributes.
        setOnTouchListener(new TouchListener());
        if (attrs == null) {
            return;
        }
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, com.custom.views.R.styleable.ScaleOnTouchButton, 0, 0);
        try {
            // If the attribute is absent, the 0.92 default stays.
            pressedScale = a.getFloat(com.custom.views.R.styleable.ScaleOnTouchButton_pressedScale, pressedScale);
        } catch (Exception e){
            // A failure while reading the attribute is logged, and the existing pressedScale value
            // is kept.
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "init", e);
        } finally {
            // The TypedArray is recycled in every case, including after an exception.
            a.recycle();
        }
    }

    private class TouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setScaleX(pressedScale);
                    v.setScaleY(pressedScale);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setScaleX(1);
                    v.setScaleY(1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    Rect viewRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    // event.getX and event.getY are relative to the view, so adding getLeft and
                    // getTop converts them to parent coordinates for the comparison. For example,
                    // with left at 100 and width 200, a touch at x 250 maps to 350, which is
                    // outside [100,300), so the scale resets.
                    if (!viewRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int)event.getY())) {
                        v.setScaleX(1);
                        v.setScaleY(1);
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling and
            // click listeners still run.
            return false;
        }
    }

}
