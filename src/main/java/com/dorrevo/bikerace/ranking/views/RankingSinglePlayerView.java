/*
 * Shows a vertical ranking list with best-times and same-category tabs, a tinted header, and
 * invite and refresh buttons. It also plays the end-of-race animation that lifts the player's row
 * and moves it to a new rank. setData stores both data sources and attaches the current tab's one,
 * and tab clicks swap the adapter and record the tab. animateStartUp, createFloatingItem,
 * ScrollIdleListener and animateInsert run the rank change together: a floating copy of the row is
 * added to the root view, the list scrolls if the target is above the visible rows, and the copy
 * flies to the target and is inserted there. The caller's listener then hears either the end or a
 * cancel.
 */
package com.dorrevo.bikerace.ranking.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.ranking.RankingEntry;
import com.dorrevo.engine.graphics.TextureCache;
import com.xinggang.motofree.R;

public class RankingSinglePlayerView extends RelativeLayout {
    private static String TAG = "RANKINGVIEW";

    /**
     * Selects which data source the list shows; currentTab starts at SAME_CATEGORY in this view.
     */
    public enum RankingTab {
        BEST_TIMES,
        SAME_CATEGORY
    }

    public interface RankingTabListener {
        void onTabSelected(RankingSinglePlayerView.RankingTab tab);
    }

    public interface ItemClickListener {
        void onItemClick(RankingEntry rankingEntry, View view);
    }

    private RecyclerView recyclerView;
    /**
     * Both sources are null until setData and again after clearData.
     */
    private PlayActivity.RankingDataSource bestTimesData = null;
    private PlayActivity.RankingDataSource sameCategoryData = null;
    private RankingTab currentTab = RankingTab.SAME_CATEGORY;

    private TextView inviteButton;
    private ImageView refreshButton;
    private ImageView headerBackground;

    private View bestTimesTab;
    private View sameCategoryTab;
    private View loadingView;

    public RankingSinglePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ranking_singleplayer, this);

        recyclerView = (RecyclerView)findViewById(R.id.RankingSingleplayer_RankingRecyclerView);
        loadingView = findViewById(R.id.RankingSingleplayer_Loading);
        bestTimesTab = findViewById(R.id.RankingSingleplayer_RankingAllBikes_Top);
        sameCategoryTab = findViewById(R.id.RankingSingleplayer_RankingSameAbilities_Top);
        inviteButton = (TextView) findViewById(R.id.RankingSingleplayer_RankingInviteButton);
        refreshButton = (ImageView) findViewById(R.id.RankingSingleplayer_RankingRefreshButton);
        headerBackground = (ImageView)findViewById(R.id.RankingSingleplayer_RankingHeaderBackground);
    }

    /**
     * Applies one color to the invite text and, as a color filter, to the header image and the
     * refresh icon.
     */
    public void setColor(int color) {
        inviteButton.setTextColor(color);

        headerBackground.setColorFilter(color);

        refreshButton.setColorFilter(color);
    }

    /**
     * Records the default tab without highlighting it or swapping adapters. The highlight changes
     * only on clicks, which update the view before notifying listener.
     */
    public void setTabListener(RankingTab defaultTab, final RankingTabListener listener) {
        currentTab = defaultTab;

        bestTimesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectBestTimesTab();
                listener.onTabSelected(RankingTab.BEST_TIMES);
            }
        });

        sameCategoryTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSameCategoryTab();
                listener.onTabSelected(RankingTab.SAME_CATEGORY);
            }
        });
    }

    /**
     * Does nothing if the layout has no invite button. Otherwise it adds press feedback on top of
     * the click listener: the button shrinks to 95% on down and returns to full size on up, or
     * once a move leaves its bounds. onTouch returns false so the click listener still receives
     * the events.
     */
    public void setInviteButtonListener(OnClickListener listener) {
        if (inviteButton != null) {
            inviteButton.setOnClickListener(listener);

            inviteButton.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            inviteButton.setScaleX(0.95f);
                            inviteButton.setScaleY(0.95f);

                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            inviteButton.setScaleX(1.0f);
                            inviteButton.setScaleY(1.0f);

                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            // Event coordinates are relative to the button while its bounds are in
                            // parent coordinates, so the touch point is shifted by left and top
                            // first. For example, left 100 and x -5 give 95, which is outside a
                            // rect starting at 100, so the scale resets.
                            Rect rect = new Rect(inviteButton.getLeft(), inviteButton.getTop(), inviteButton.getRight(), inviteButton.getBottom());
                            int x = inviteButton.getLeft() + (int)event.getX();
                            int y = inviteButton.getTop() + (int)event.getY();

                            if(!rect.contains(x, y)) {
                                inviteButton.setScaleX(1.0f);
                                inviteButton.setScaleY(1.0f);
                            }

                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Same press feedback as the invite button, applied to the refresh icon.
     */
    public void setRefreshButtonListener(OnClickListener listener) {
        if (refreshButton != null) {
            refreshButton.setOnClickListener(listener);

            refreshButton.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            refreshButton.setScaleX(0.95f);
                            refreshButton.setScaleY(0.95f);

                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            refreshButton.setScaleX(1.0f);
                            refreshButton.setScaleY(1.0f);

                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            Rect rect = new Rect(refreshButton.getLeft(), refreshButton.getTop(), refreshButton.getRight(), refreshButton.getBottom());
                            int x = refreshButton.getLeft() + (int)event.getX();
                            int y = refreshButton.getTop() + (int)event.getY();

                            if(!rect.contains(x, y)) {
                                refreshButton.setScaleX(1.0f);
                                refreshButton.setScaleY(1.0f);
                            }

                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Highlights best times, clears the other tab's background and shows that tab's data. Passing
     * false to swapAdapter keeps the current item views for the new adapter to rebind.
     */
    private void selectBestTimesTab() {
        bestTimesTab.setBackgroundColor(Color.parseColor("#1A000000"));
        sameCategoryTab.setBackground(null);

        recyclerView.swapAdapter(bestTimesData, false);

        currentTab = RankingTab.BEST_TIMES;
    }

    /**
     * Mirror of selectBestTimesTab for the same-category tab.
     */
    private void selectSameCategoryTab() {
        bestTimesTab.setBackground(null);
        sameCategoryTab.setBackgroundColor(Color.parseColor("#1A000000"));

        recyclerView.swapAdapter(sameCategoryData, false);

        currentTab = RankingTab.SAME_CATEGORY;
    }

    /**
     * Pairs with setData, which hides this loading view again.
     */
    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
    }

    /**
     * Hides the loader and attaches the source for currentTab, which may be null. If either source
     * is missing, the whole view is drawn at 20% alpha.
     */
    public void setData(Context context, PlayActivity.RankingDataSource bestTimesData, PlayActivity.RankingDataSource sameCategoryData) {
        this.bestTimesData = bestTimesData;
        this.sameCategoryData = sameCategoryData;

        loadingView.setVisibility(GONE);

        if ((bestTimesData == null) || (sameCategoryData == null)) {
            setAlpha(0.2f);
        }

        setupRecycler(context, currentTab == RankingTab.BEST_TIMES ? bestTimesData : sameCategoryData);
    }

    /**
     * A new vertical layout manager replaces the old one on every call, and up to 20 off-screen
     * item views stay cached.
     */
    private void setupRecycler(Context context, final RecyclerView.Adapter adapter) {
        LinearLayoutManager llm;

        llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);

        recyclerView.setAdapter(adapter);

        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    /**
     * The position is capped at the last item index, so 30 with 25 items becomes 24.
     */
    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(Math.min(position, recyclerView.getAdapter().getItemCount() - 1));
    }

    /**
     * Relies on the LinearLayoutManager installed by setupRecycler; offset is the pixel gap
     * between the item's top edge and the list's top edge.
     */
    public void scrollToPositionWithOffset(int position, int offset) {
        ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, offset);
    }

    /**
     * Acts only when the row at position is on screen as an EndRaceRankingViewHolder. A missing
     * holder or another holder type throws inside the try and is only logged.
     */
    public void playItemAnimation(int position) {
        try {
            EndRaceRankingViewHolder holder = (EndRaceRankingViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            holder.rotateArrow();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the rank-change animation for the row at startI, moving to finalI. If that row has no
     * on-screen holder, endListener gets onAnimationCancel(null) and nothing else happens.
     * Otherwise animateInsert later calls endListener.onAnimationEnd(null).
     */
    public void animateStartUp(final Context context, TextureCache textureCache, int textColor, final PlayActivity.RankingDataSource tabData, final int startI, final int finalI, final Animator.AnimatorListener endListener) {
        Log.d(TAG, "startUpAnimation: startI: " + startI + "; finalI: " + finalI + "; count: " + tabData.getItemCount());

        RecyclerView.ViewHolder playerHolder = recyclerView.findViewHolderForAdapterPosition(startI);

        if ((playerHolder == null) || (playerHolder.itemView == null)) {
            endListener.onAnimationCancel(null);
            return;
        }

        final View view = playerHolder.itemView;

        // The 1200 ms move duration makes the other rows slide slowly while the copy is inserted.
        // animateInsert puts back a default animator at the end.
        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setMoveDuration(1200);
        recyclerView.setItemAnimator(animator);

        int width = view.getWidth();
        int height = view.getHeight();
        int[] location = new int[2];
        view.getLocationInWindow(location);

        // This copy of the entry at startI is both what the floating view shows and what is later
        // inserted at finalI.
        final RankingItem copyItem = new RankingItem(tabData.getItem(startI));

        final View floatingItem = createFloatingItem(context, textureCache, textColor, copyItem, location[0], location[1], width, height);

        // Removo item auxiliar da posição
        tabData.detachItem(startI);

        // Clears any listener left on the recycler's own property animator.
        recyclerView.animate().setListener(null);

        Handler handler = new Handler();
        // Runs 400 ms later, after the floating copy's 200 ms scale-up has finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int firstVisibleI = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                Log.d(TAG, "startUpAnimation: postDelayed: firstVisibleI: " + firstVisibleI + "; finalI: " + finalI);

                // If the target is not above the first visible row, insertion starts at once.
                // Otherwise the list smooth-scrolls to one row above the target, floored at 0, and
                // ScrollIdleListener starts the insert when scrolling stops. Example: finalI 5
                // with first visible 12 scrolls to 4.
                if (finalI >= firstVisibleI) {
                    Log.d(TAG, "startUpAnimation: postDelayed: startInsertA");

                    animateInsert(tabData, floatingItem, copyItem, startI, finalI, endListener);
                } else {
                    int scrollTo = Math.max(finalI - 1, 0);

                    Log.d(TAG, "startUpAnimation: postDelayed: scrollTo: " + scrollTo);

                    recyclerView.addOnScrollListener(new ScrollIdleListener(tabData, floatingItem, copyItem, startI, finalI, endListener));
                    recyclerView.smoothScrollToPosition(scrollTo);
                }
            }
        }, 400);
    }

    /**
     * Flies the floating copy to the on-screen position of row finalI and swaps it into the list.
     * If finalI has no holder, the target is the copy's own window position shifted up 10 px.
     */
    private void animateInsert(final PlayActivity.RankingDataSource tabData, final View floatingItem, final RankingItem copyItem, final int startI, final int finalI, final Animator.AnimatorListener endListener) {
        Log.d(TAG, "startInsertA: startI: " + startI + "; finalI: " + finalI + "; count: " + tabData.getItemCount());

        RecyclerView.ViewHolder finalHolder = recyclerView.findViewHolderForAdapterPosition(finalI);

        int finalX, finalY;                // Posição final

        int[] location = new int[2];

        if (finalHolder == null) {
            floatingItem.getLocationInWindow(location);
            location[1] -= 10;

            Log.d(TAG, "startInsertA: INVALID holder: finalX: " + location[0] + "; finalY: " + location[1]);
        } else {
            finalHolder.itemView.getLocationInWindow(location);

            Log.d(TAG, "startInsertA: valid holder: finalX: " + location[0] + "; finalY: " + location[1]);
        }

        finalX = location[0];
        finalY = location[1];

        // After a 200 ms delay the copy moves over 600 ms. The insert happens when this move
        // starts, so the list opens the gap while the copy is still travelling.
        floatingItem.animate().x(finalX).y(finalY).setStartDelay(200).setDuration(600).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Log.d(TAG, "startInsertA: floatingItem: animationStart");

                // For rank 0 the list is first pinned to its top so the new first row is in view.
                if (finalI == 0) {
                    ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                }

                tabData.insertItem(finalI, copyItem);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Log.d(TAG, "startInsertA: floatingItem: animationEnd");

                floatingItem.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The row at startI + 1 is removed as the copy settles. If insertItem
                        // shifts later rows down by one, an insert at a finalI no greater than
                        // startI leaves the startI row at that index: for example, startI 7 and
                        // finalI 3 remove index 8.
                        tabData.removeItem(startI + 1);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Clears this listener, then detaches the copy from the root view it was
                        // added to.
                        floatingItem.animate().setListener(null);

                        ((ViewGroup)floatingItem.getParent()).removeView(floatingItem);

                        // A plain DefaultItemAnimator drops the 1200 ms move duration set in
                        // animateStartUp.
                        recyclerView.setItemAnimator(new DefaultItemAnimator());

                        endListener.onAnimationEnd(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {}

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                }).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        }).start();
    }

    /**
     * Clears and disposes both sources and drops them. Passing true to swapAdapter recycles the
     * current item views as the adapter is removed.
     */
    public void clearData() {
        if (bestTimesData != null) {
            bestTimesData.clear();
            bestTimesData.dispose();
        }

        if (sameCategoryData != null) {
            sameCategoryData.clear();
            sameCategoryData.dispose();
        }

        bestTimesData = null;
        sameCategoryData = null;

        recyclerView.swapAdapter(null, true);
    }

    /**
     * A touch listener returning true consumes every touch, so the list cannot be scrolled or
     * tapped until enableTouch replaces it with one returning false.
     */
    public void disableTouch() {
        recyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    public void enableTouch() {
        recyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
    }

    /**
     * Builds a standalone ranking row bound by the same view holder class as the list. It is sized
     * to and placed over the original row, then scaled up to 1.2 over 200 ms; animateInsert later
     * scales it back and removes it.
     */
    private View createFloatingItem(Context context, TextureCache textureCache, int textColor, RankingItem item, final float startX, final float startY, int width, int height) {
        View floatingView = LayoutInflater.from(context).inflate(R.layout.end_race_ranking_item, null);

        FontHelper.applyFonts(context, floatingView);

        final EndRaceRankingViewHolder floatingHolder = new EndRaceRankingViewHolder(context, floatingView, textColor);

        floatingHolder.bind(context, item, textureCache, null);
        floatingHolder.resetBackground();

        // Adiciono no root para animar
        ((ViewGroup)getRootView()).addView(floatingView);

        // Padroniza tamanho
        floatingView.getLayoutParams().width = width;
        // These layout params exist only because addView ran first: the view was inflated with no
        // parent, so it had none until the root view supplied defaults.
        floatingView.getLayoutParams().height = height;

        // Seta posição inicial
        floatingView.setX(startX);
        // startX and startY are window coordinates from getLocationInWindow, applied as positions
        // inside the root view.
        floatingView.setY(startY);

        // Item auxiliar a partir desta posicao
        floatingView.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200).start();

        return floatingView;
    }

    /**
     * Runs animateInsert once scrolling reaches SCROLL_STATE_IDLE.
     */
    private class ScrollIdleListener extends RecyclerView.OnScrollListener {
        /**
         * Holds the arguments animateInsert needs, captured when the scroll is started.
         */
        private PlayActivity.RankingDataSource tabData = null;
        private View floatingItem = null;
        private RankingItem copyItem = null;
        private int startIndex = 0;
        private int targetIndex = 0;
        private Animator.AnimatorListener endListener = null;

        public ScrollIdleListener(PlayActivity.RankingDataSource tabData, View floatingItem, RankingItem copyItem, int startIndex, int targetIndex, Animator.AnimatorListener endListener) {
            this.tabData = tabData;
            this.floatingItem = floatingItem;
            this.copyItem = copyItem;
            this.startIndex = startIndex;
            this.targetIndex = targetIndex;
            this.endListener = endListener;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only the first idle state after the scroll triggers the insert. Removing the
            // listener stops later scrolls from starting it again.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                Log.d(TAG, "scrollListener: onScrollChanged ");

                animateInsert(tabData, floatingItem, copyItem, startIndex, targetIndex, endListener);

                recyclerView.removeOnScrollListener(this);
            }

            super.onScrollStateChanged(recyclerView, newState);
        }
    }
}
