/*
 * Shows a horizontally scrolling pair of ranking lists, best times and same category, after a
 * race, or a prompt to play multiplayer instead. setupShouldPlayMultiplayer and setupTabs choose
 * which container is visible. setupTabs also shows the loading state and wires the tab clicks, and
 * setRankings is expected afterwards, when the lists arrive, to hide the loader and attach the
 * current tab's list. Both lists and the current tab live in fields shared by the tab handlers,
 * setRankings and clear, which disposes the lists.
 */
package com.dorrevo.bikerace.ranking.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.PlayActivity;
import com.xinggang.motofree.R;

public class RankingSinglePlayerHorizontalView extends RelativeLayout {
    private View loggedInContainer;
    private View loggedOffContainer;

    private RecyclerView bestItemsRecycler;

    /**
     * Both lists stay null until setRankings and again after clear. A null list is treated like an
     * empty one when choosing empty-state text.
     */
    private PlayActivity.RankingListData bestTimesRanking = null;
    private PlayActivity.RankingListData sameCategoryRanking = null;
    /**
     * Decides which list setRankings attaches. It defaults to best times until setupTabs or a tab
     * click changes it.
     */
    private RankingSinglePlayerView.RankingTab currentTab = RankingSinglePlayerView.RankingTab.BEST_TIMES;

    private View loadingContainer;
    /**
     * tab1 and tab2 are switched between VISIBLE and INVISIBLE by the tab handlers, while the
     * click listeners sit on inactiveTab1 and inactiveTab2.
     */
    private View tab1;
    private View tab2;
    private View inactiveTab1;
    private View inactiveTab2;
    private TextView errorMessageText;
    private TextView bestItemsEmptyText;
    private TextView categoryEmptyText;

    public RankingSinglePlayerHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.ranking_singleplayer_horizontal, this);

        loggedOffContainer = findViewById(R.id.Play_Won_RankingLoggedOffContainer);
        loggedInContainer = findViewById(R.id.Play_Won_RankingLoggedInContainer);
        bestItemsRecycler = findViewById(R.id.Play_Won_RankingBestItemsContainer);
        tab1 = findViewById(R.id.Play_Won_RankingTab1);
        tab2 = findViewById(R.id.Play_Won_RankingTab2);
        inactiveTab1 = findViewById(R.id.Play_Won_RankingInnactiveTab1);
        inactiveTab2 = findViewById(R.id.Play_Won_RankingInnactiveTab2);
        loadingContainer = findViewById(R.id.Play_Won_RankingLoadingContainer);
        bestItemsEmptyText = findViewById(R.id.Play_Won_RankingBestItemsEmptyText);
        categoryEmptyText = findViewById(R.id.Play_Won_RankingCategoryItemsEmptyText);
        errorMessageText = findViewById(R.id.Play_RankingErrorMessage);
    }

    /**
     * Switches to the logged-off container, removes the ranking container from layout with GONE,
     * and routes the multiplayer button to listener.
     */
    public void setupShouldPlayMultiplayer(OnClickListener listener) {
        loggedOffContainer.setVisibility(VISIBLE);
        loggedInContainer.setVisibility(GONE);

        findViewById(R.id.Play_Won_Ranking_MultiplayerButton).setOnClickListener(listener);
    }

    /**
     * Call before setRankings. It shows the loader and hides the error and empty texts, which
     * setRankings then sets again. Each tab click stores the tab, swaps the recycler to that tab's
     * list, and only then notifies listener.
     */
    public void setupTabs(RankingSinglePlayerView.RankingTab defaultTab, final RankingSinglePlayerView.RankingTabListener listener) {
        loggedInContainer.setVisibility(VISIBLE);
        loggedOffContainer.setVisibility(GONE);

        loadingContainer.setVisibility(VISIBLE);
        errorMessageText.setVisibility(INVISIBLE);
        bestItemsEmptyText.setVisibility(INVISIBLE);
        categoryEmptyText.setVisibility(INVISIBLE);

        // Only records the tab. Tab clicks below also update this field, so setRankings picks
        // the list by the tab last selected.
        currentTab = defaultTab;

        inactiveTab1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTab = RankingSinglePlayerView.RankingTab.BEST_TIMES;
                showBestTimesTab();
                listener.onTabSelected(RankingSinglePlayerView.RankingTab.BEST_TIMES);
            }
        });

        inactiveTab2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTab = RankingSinglePlayerView.RankingTab.SAME_CATEGORY;
                showSameCategoryTab();
                listener.onTabSelected(RankingSinglePlayerView.RankingTab.SAME_CATEGORY);
            }
        });
    }

    /**
     * Shows the best-times marker and list. Passing false to swapAdapter keeps the current item
     * views for the new adapter to rebind. The empty text is GONE when the list has items and
     * VISIBLE when it is null or empty, and the other tab's empty text is hidden with INVISIBLE.
     */
    private void showBestTimesTab() {
        tab1.setVisibility(VISIBLE);
        tab2.setVisibility(INVISIBLE);
        categoryEmptyText.setVisibility(INVISIBLE);

        bestItemsRecycler.swapAdapter(bestTimesRanking, false);

        if ((bestTimesRanking != null) && (bestTimesRanking.getItemCount() > 0)) {
            bestItemsEmptyText.setVisibility(GONE);
        } else {
            bestItemsEmptyText.setVisibility(VISIBLE);
        }
    }

    /**
     * Mirror of showBestTimesTab for the same-category list, marker and empty text.
     */
    private void showSameCategoryTab() {
        tab1.setVisibility(INVISIBLE);
        tab2.setVisibility(VISIBLE);
        bestItemsEmptyText.setVisibility(INVISIBLE);

        bestItemsRecycler.swapAdapter(sameCategoryRanking, false);

        if ((sameCategoryRanking != null) && (sameCategoryRanking.getItemCount() > 0)) {
            categoryEmptyText.setVisibility(GONE);
        } else {
            categoryEmptyText.setVisibility(VISIBLE);
        }
    }

    /**
     * Stores both lists, hides the loader and sets the empty-state texts: a list with items gets a
     * blank text, and a null or empty list gets its empty-list message. Only the current tab's
     * text is made visible, so a blank one shows nothing. Example: 12 best times, no category
     * list, tab BEST_TIMES gives a blank visible best text and a category text holding the empty
     * message, still invisible until that tab is chosen.
     */
    public void setRankings(Context context, PlayActivity.RankingListData bestTimesRanking, PlayActivity.RankingListData sameCategoryRanking) {
        this.bestTimesRanking = bestTimesRanking;
        this.sameCategoryRanking = sameCategoryRanking;

        loadingContainer.setVisibility(GONE);

        // Both lists null is treated as a load failure: the error message is shown and both empty
        // texts are blanked.
        if ((bestTimesRanking == null) && (sameCategoryRanking == null)) {
            errorMessageText.setVisibility(VISIBLE);

            bestItemsEmptyText.setText(""); // Clear texts
            categoryEmptyText.setText("");
        } else {
            if ((bestTimesRanking != null) && (bestTimesRanking.getItemCount() > 0)) {
                bestItemsEmptyText.setText("");
            } else {
                bestItemsEmptyText.setText(R.string.RankingBestEmptyList);
            }

            if ((sameCategoryRanking != null) && (sameCategoryRanking.getItemCount() > 0)) {
                categoryEmptyText.setText("");
            } else {
                categoryEmptyText.setText(R.string.RankingCategoryEmptyList);
            }

            if (currentTab == RankingSinglePlayerView.RankingTab.BEST_TIMES) {
                bestItemsEmptyText.setVisibility(VISIBLE);
                categoryEmptyText.setVisibility(INVISIBLE);
            } else {
                bestItemsEmptyText.setVisibility(INVISIBLE);
                categoryEmptyText.setVisibility(VISIBLE);
            }
        }

        // The recycler gets the current tab's list, which may be null.
        setupRecycler(context, currentTab == RankingSinglePlayerView.RankingTab.BEST_TIMES ? bestTimesRanking : sameCategoryRanking);
    }

    /**
     * Replaces the layout manager with a fresh horizontal one on each call and keeps up to 20
     * off-screen item views cached.
     */
    private void setupRecycler(Context context, RecyclerView.Adapter adapter) {
        LinearLayoutManager llm;

        llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        bestItemsRecycler.setLayoutManager(llm);
        bestItemsRecycler.setHasFixedSize(true);

        bestItemsRecycler.setAdapter(adapter);

        bestItemsRecycler.setItemViewCacheSize(20);
        bestItemsRecycler.setDrawingCacheEnabled(true);
        bestItemsRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    /**
     * Releases both lists with clear and then dispose, and drops the references. Passing true to
     * swapAdapter recycles the existing item views as the adapter is removed.
     */
    public void clear() {
        if (bestTimesRanking != null) {
            bestTimesRanking.clear();
            bestTimesRanking.dispose();
        }

        if (sameCategoryRanking != null) {
            sameCategoryRanking.clear();
            sameCategoryRanking.dispose();
        }

        bestTimesRanking = null;
        sameCategoryRanking = null;

        bestItemsRecycler.swapAdapter(null, true);
    }
}
