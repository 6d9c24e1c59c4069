/*
 * Shows a looping animation of connection-status images while a connection problem lasts.
 * startAnimation makes the view visible and schedules frameRunnable on the image. That runnable
 * swaps in the next drawable and reposts itself every frameDelay milliseconds. stopAnimation
 * removes the pending callback and hides the view, and the animating flag records which of the two
 * was called last.
 */
package com.dorrevo.bikerace.duel.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xinggang.motofree.R;

public class ConnectionProblemView extends LinearLayout {
    private Context context;

    private int frameIndex;
    ImageView image;

    /**
     * Delay in milliseconds before the first frame and between each later frame.
     */
    private final long frameDelay = 320;
    private boolean animating;

    public ConnectionProblemView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.duel_connection_problem_view, this);
        image = (ImageView)container.findViewById(R.id.Duel_Connection_Problem_Image);

        this.context = context;
        this.frameIndex = 0;
        this.animating = false;
    }

    /**
     * The runnable reposts itself after each frame, so the loop ends only when stopAnimation
     * removes it from the image's queue.
     */
    private Runnable frameRunnable = new Runnable() {

        @Override
        public void run() {
            image.setImageDrawable(getCurrentFrame());
            image.postDelayed(this, frameDelay);
        }
    };

    public void startAnimation() {
        image.postDelayed(frameRunnable,frameDelay);
        this.animating = true;
        this.setVisibility(View.VISIBLE);
    }

    private Drawable getCurrentFrame() {
        // The index advances before a frame is chosen, so the first frame shown is wifi_02. Index
        // 5 hits default and shows wifi_05 again, then 5 > 4 resets it to 0. One loop is
        // 1,2,3,4,5,0, which is six frames or about 1.9 s at 320 ms.
        frameIndex = (frameIndex > 4) ? 0 : (frameIndex + 1);

        switch(frameIndex) {
        case 0: {
            return this.context.getResources().getDrawable(R.drawable.wifi_01);
        }
        case 1: {
            return this.context.getResources().getDrawable(R.drawable.wifi_02);
        }
        case 2: {
            return this.context.getResources().getDrawable(R.drawable.wifi_03);
        }
        case 3: {
            return this.context.getResources().getDrawable(R.drawable.wifi_04);
        }
        case 4: {
            return this.context.getResources().getDrawable(R.drawable.wifi_05);
        }
        default: return this.context.getResources().getDrawable(R.drawable.wifi_05);
        }
    }

    public void stopAnimation() {
        // Removing the callback ends the reposting loop. frameIndex is kept, so a later
        // startAnimation resumes from the next frame in the cycle, not from wifi_01.
        image.removeCallbacks(frameRunnable);
        this.animating = false;
        this.setVisibility(View.GONE);
    }

    public boolean isAnimating() {
        return this.animating;
    }
}
