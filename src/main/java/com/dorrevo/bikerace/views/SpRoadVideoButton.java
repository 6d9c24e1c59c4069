/*
 * Defines a video button whose press feedback scales it to 90% while touched, and which can loop
 * two decorative animations. setButtonListener shows the button, forwards clicks and adds the
 * touch feedback. If wiring the listeners fails, the error is logged and the button is hidden.
 * startArrowAnimation slides the arrows sideways forever, and startRotationAnimation wobbles the
 * button forever. Each start call creates and starts a new animator.
 */
package com.dorrevo.bikerace.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.xinggang.motofree.R;

public class SpRoadVideoButton extends RelativeLayout {

    private View button;
    private View arrows;

    public SpRoadVideoButton(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public SpRoadVideoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View base = inflater.inflate(R.layout.sp_road_video_view, this);
        button = base.findViewById(R.id.SpRoadBox_Container);
        // The arrows view is cast to ImageView but stored as a plain View, which is all the
        // animators need.
        arrows = (ImageView) base.findViewById(R.id.SpRoadBikeBoxVideo_Arrows);
    }

    public void setButtonListener(final OnClickListener buttonListener) {
        try {
            button.setVisibility(VISIBLE);
            button.setOnClickListener(buttonListener);
            // The touch listener scales button directly rather than the view it receives, and both
            // refer to the same view here.
            button.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            button.setScaleX(0.9f);
                            button.setScaleY(0.9f);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            button.setScaleX(1);
                            button.setScaleY(1);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            Rect viewRect = new Rect(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());
                            // The touch point is converted to parent coordinates before the bounds
                            // check. Dragging off the button restores full size, while the click
                            // listener still decides whether a release counts as a click.
                            if (!viewRect.contains(button.getLeft() + (int) event.getX(), button.getTop() + (int) event.getY())) {
                                button.setScaleX(1);
                                button.setScaleY(1);
                            }
                            break;
                    }
                    // Returning false lets the button's normal click handling run after this
                    // listener.
                    return false;
                }
            });
        } catch (Exception e){
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "setVideo", e);
            button.setVisibility(GONE);
        }
    }

    public void startArrowAnimation(){
        if(arrows != null) {
            // The slide distance is 16.42% of the arrows' layout width, truncated to an int. For
            // example, a width of 100 gives 16.42, which becomes 16 px.
            int finalPos = (int) (arrows.getLayoutParams().width * 0.1642f);
            ObjectAnimator oa = ObjectAnimator.ofFloat(arrows, "translationX", new float[]{0, finalPos});
            oa.setDuration(700);
            // RESTART with INFINITE jumps back to 0 after each 700 ms pass at constant speed, so
            // the arrows keep sliding in the same direction.
            oa.setRepeatMode(ValueAnimator.RESTART);
            oa.setRepeatCount(ValueAnimator.INFINITE);
            oa.setInterpolator(new com.easing.interpolators.EaseInterpolator(com.easing.interpolators.EaseType.LINEAR));
            oa.start();
        }
    }

    public void startRotationAnimation(){
        if(arrows != null) {
            // The button itself rotates between -0.5 and 0.5 degrees. REVERSE makes each 100 ms
            // pass swing back the other way, which produces a continuous wobble.
            ObjectAnimator oa = ObjectAnimator.ofFloat(button, "rotation", new float[]{-0.5f, 0.5f});
            oa.setDuration(100);
            oa.setRepeatMode(ValueAnimator.REVERSE);
            oa.setRepeatCount(ValueAnimator.INFINITE);
            oa.setInterpolator(new com.easing.interpolators.EaseInterpolator(com.easing.interpolators.EaseType.BACK_IN_OUT));
            oa.start();
        }
    }

}
