package com.dorrevo.bikerace.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class SlowRecyclerView extends RecyclerView {

    public SlowRecyclerView(Context context) {
        super(context);
    }

    public SlowRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlowRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The layout manager must implement CardLayoutProvider or the cast throws. The chosen span is
     * clamped to 0 through getAdapter().getItemCount() - 1 before smoothScrollToPosition is called, and this always returns true.
     */
    @Override
    public boolean fling(int velocityX, int velocityY) {
        CardLayoutProvider lm = (CardLayoutProvider) getLayoutManager();
        int currentSpan = getChildAdapterPosition(lm.getView());
        int span = lm.layoutSpan(currentSpan, velocityX, velocityY);
        smoothScrollToPosition(Math.max(0, Math.min(getAdapter().getItemCount() - 1, span)));
        return true;
    }
}
