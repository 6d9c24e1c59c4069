package com.dorrevo.bikerace.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SnapToCenterLayoutManager extends LinearLayoutManager implements CardLayoutProvider {

    /**
     * Smooth scroller that aligns the center of the target view with the center of the box,
     * shifted by twice the offset.
     */
    private static class SnapScroller extends LinearSmoothScroller {

        int offset = 0;

        SnapScroller(Context context, int offset) {
            super(context);
            this.offset = offset;
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // snapPreference is ignored. For a box of 0..1000, a view of 100..300 and an offset of
            // 10, the result is 500 - 200 + 20 = 320.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2) + offset * 2;
        }

    }

    /**
     * Extra shift applied when snapping and when measuring a child's length.
     */
    int offset = 0;

    /**
     * @param offset 0 for a centered view; otherwise the snap position is shifted by twice this value.
     */
    public SnapToCenterLayoutManager(Context context, int orientation, boolean reverse, int offset) {
        super(context, orientation, reverse);
        this.offset = offset;
    }

    public SnapToCenterLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new SnapScroller(recyclerView.getContext(), offset);
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override
    public View getView() {
        // Ties keep the earliest child. With no children this returns null.
        float childCenterSmallestDistance = 0;
        View child = null;
        float center = getWidth()/ 2f;

        // Find the view with smallest distance to the center
        for (int i = 0; i < getChildCount(); i++) {
            View cur = getChildAt(i);
            float left = getDecoratedLeft(cur);
            float right = getDecoratedRight(cur);
            float childCenterDistance = Math.abs(center - (right + left) / 2f);
            if (child == null || childCenterDistance < childCenterSmallestDistance) {
                childCenterSmallestDistance = childCenterDistance;
                child = cur;
            }
        }

        return child;
    }

    @Override
    public int layoutSpan(int currentSpan, int velX, int velY) {

        // With no children the result is 0, not currentSpan.
        int span = 0;
        if (getChildCount() > 0) {
            // Length of one child including the offset
            View child = getChildAt(0);
            int childLength = getDecoratedRight(child) - getDecoratedLeft(child);
            // offset is counted twice here, matching the shift used when snapping.
            childLength += offset*2;

            // Based on velocity, find the next span
            int multiplier = (velX >= 0) ? 1 : -1;
            // Distance to stop from velX at a deceleration of 30000, from v²/2a; velX 6000 gives
            // 36000000 / 60000 = 600.
            float distance = -(velX*velX)/(2*-30000f);
            // Adds half a child so the result rounds to the nearest whole child. With length 300:
            // (600 + 150) / 300 = 2.5, truncated to 2 spans ahead.
            span = multiplier*(int)((distance + (childLength/2))/ childLength) + currentSpan;
        }

        return span;
    }

}
