/*
 * Shows the player's recent duels as a horizontally scrolling list paired with a header strip,
 * both fed from one game list requested through the duel lobby. onCreateView looks up the views,
 * starts the history request and pads the list; the callback builds both adapters on the first
 * result and refills them on later ones. Scrolling the list fades items and highlights the
 * matching header, and tapping a header scrolls the list, so the two strips stay in step through
 * onListScrolled. onStop detaches the adapters and onStart reattaches them; lifecycle exceptions
 * are logged and swallowed, while Errors are logged and rethrown.
 */
package com.dorrevo.bikerace.duel.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.ScreenMetrics;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.activities.BaseFacebookFragment;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.activities.BitmapCache;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.duel.DuelHeaderAdapter;
import com.dorrevo.bikerace.duel.DuelHistoryAdapter;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.DuelLobby;
import com.dorrevo.bikerace.duel.DuelSelectionListener;
import com.dorrevo.bikerace.duel.model.DuelHistoryItem;
import com.xinggang.motofree.R;

import java.util.ArrayList;

public class DuelHistoryFragment extends BaseFacebookFragment implements DuelSelectionListener, DuelLobby.DuelEventListener {

    /**
     * The hosting activity cast to DuelActivity; handed to the history adapter as its host.
     */
    private DuelActivity duelHost;
    private DuelHistoryAdapter historyAdapter;
    private ImageView backButton;
    /**
     * Lobby taken from DuelManager that serves the history request.
     */
    private DuelLobby historyLoader;
    private TextView emptyText;
    /**
     * Horizontal list padding in pixels, set by setItemPadding and reused by onListScrolled for
     * item fading.
     */
    private float itemPadding;
    private RecyclerView historyList;
    private RecyclerView headerList;
    /**
     * Both adapters stay null until the first history result arrives.
     */
    private DuelHeaderAdapter headerAdapter;


    @Override
    public void onStart() {
        try {
            super.onStart();
            // Adapters exist only after the first history result; before that, loadHistory
            // attaches them itself when the result comes in.
            if (historyAdapter != null) {
                historyList.setAdapter(historyAdapter);
                headerList.setAdapter(headerAdapter);
            }
        } catch (Exception e) {
            // Exceptions end here after logging, so the lifecycle goes on; Errors are logged and
            // rethrown below.
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onStart", e);
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onStart", e);
            throw (e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Foreground is signalled here only if the window already has focus; otherwise
            // onWindowFocusChanged signals it once focus arrives while resumed.
            BikeRaceApplication app = (BikeRaceApplication)baseFacebookActivity.getApplication();
            if (baseFacebookActivity.hasWindowFocus()) app.getMusicManager().resumeMusic();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onResume", e);
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onResume", e);
            throw (e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Music resumes only when focus arrives while the activity is resumed; together with the
        // check in onResume, this covers either order of the two events.
        if ((this.baseFacebookActivity != null) && (this.baseFacebookActivity.isActivityResumed()) && hasFocus) {
            BikeRaceApplication app = (BikeRaceApplication)baseFacebookActivity.getApplication();
            app.getMusicManager().resumeMusic();
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onPause", e);
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onPause", e);
            throw (e);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            // Adapters are detached here but kept in their fields, so onStart or a later history
            // load attaches them again.
            historyList.setAdapter(null);
            headerList.setAdapter(null);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onStop", e);
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onStop", e);
            throw (e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onDestroy", e);
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onDestroy", e);
            throw (e);
        }
    }

    @Override
    public void closeScreen() {
        // Replaces this screen with the main duel fragment in the Duel_Root container; does
        // nothing once the activity reference is gone.
        if(this.baseFacebookActivity != null) {
            DuelMainFragment fragment = new DuelMainFragment();
            this.baseFacebookActivity.showFragment(R.id.Duel_Root, fragment);
        }
    }

    @Override
    public View getRootView() {
        // Returns the inner history root, not the inflated root view itself.
        return rootView.findViewById(R.id.Duel_History_Root);
    }

    @Override
    public BitmapCache.BackgroundId getBackgroundType() {
        return BitmapCache.BackgroundId.DUEL;
    }

    @Override
    public Dialog createDialog(final int dialogId) {
        Dialog dialog = null;

        // Both listeners end in closeScreen, since close simply delegates to action.
        GenericDialog.ActionListener action = new GenericDialog.ActionListener() {
            @Override
            public void onAction() {
                closeScreen();
            }
        };

        GenericDialog.CloseListener close = new GenericDialog.CloseListener() {
            @Override
            public void onClose() {
                action.onAction();
            }
        };

        // A dialog is built only while attached to an activity; otherwise null is returned.
        if ((this.baseFacebookActivity != null) && (isAdded())) {
            // Dialog ids are compared as ordinals of BaseActivity.DialogId; the failed-replay id
            // gets a single OK button here, and any other id goes to the base class.
            if (dialogId == BaseActivity.DialogId.DUEL_FAILED_REPLAY.ordinal()) {
                dialog = new GenericDialog(
                        this.baseFacebookActivity,
                        String.format(getString(R.string.Duel_Failed_Replay)),
                        String.format(getString(R.string.General_OK)),
                        null,
                        null,
                        false);
            } else {
                dialog = super.createDialog(dialogId);
            }
        }
        if (dialog != null) {
            // Once dismissed, the id is handed to the activity's removeDialog, so the dialog is
            // not kept for that id.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (baseFacebookActivity != null) {
                        baseFacebookActivity.removeDialog(dialogId);
                    }
                }
            });
        }
        return dialog;
    }

    @Override
    public boolean shouldOverrideUrl(String action) {
        return false;
    }

    @Override
    public boolean handlesOpenApp() {
        return false;
    }

    @Override
    public boolean handlesCloseApp() {
        return false;
    }

    @Override
    public void onOpenApp() {
    }

    @Override
    public void onCloseApp() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base fragment's onCreateView relies on the inflated root view.
        rootView = inflater.inflate(R.layout.duel_history_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        try {

            // The cast needs a DuelActivity host; a ClassCastException here reaches the catch
            // below, which backs out of the screen.
            duelHost = (DuelActivity)baseFacebookActivity;

            historyLoader = DuelManager.getInstance().getLobby();

            backButton = (ImageView)rootView.findViewById(R.id.Duel_History_Back_Button);
            historyList = (RecyclerView)rootView.findViewById(R.id.Duel_History_MainRecyclerView);
            headerList = (RecyclerView)rootView.findViewById(R.id.Duel_History_HeaderRecyclerView);
            historyList.setItemAnimator(new DefaultItemAnimator());
            emptyText = (TextView)rootView.findViewById(R.id.Duel_History_EmptyText);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeScreen();
                }
            });

            baseFacebookActivity.setDefaultLayoutFont(rootView.findViewById(R.id.Duel_History_Root));

            // The request only starts here; the views it touches are filled in later from the
            // callback on the UI thread.
            loadHistory();

            setItemPadding();
        } catch(Exception ex) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onCreate", ex);
            if(this.baseFacebookActivity != null) {
                this.baseFacebookActivity.onBackPressed();
            }
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
            throw (e);
        }
        return rootView;
    }

    // Pads the list so the first and last items can be scrolled to the screen center.
    private void setItemPadding() {
        ScreenMetrics screenScaler = new ScreenMetrics(baseFacebookActivity);
        int duelItemWidth = (int)getResources().getDimension(R.dimen.Duel_History_Item_Width);
        // Integer division halves the item width; e.g. if scaleWidth(0.5f) returns 540 and the
        // item width is 301, the padding is 540 - 150 = 390 pixels on each side.
        itemPadding = screenScaler.scaleWidth(0.5f) - (duelItemWidth/2);
        historyList.setPadding((int)itemPadding, 0, (int)itemPadding, 0);
    }

    private void loadHistory() {
        // Both outcomes post their view changes with runOnUiThread, so they run on the UI thread
        // whichever thread delivers the callback.
        historyLoader.requestHistory(new DuelLobby.HistoryCallback() {
            @Override
            public void onHistoryLoaded(final ArrayList<DuelHistoryItem> games) {
                baseFacebookActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // An empty list shows the no-matches text but still goes on to create or
                        // refill the adapters.
                        if(games.size() > 0) {
                            emptyText.setVisibility(View.GONE);
                        }
                        else {
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText(" No recent matches available! ");
                        }

                        // The first result creates both adapters over the same games list and
                        // registers the scroll listener once; later results only replace items, so
                        // listeners do not pile up.
                        if(historyAdapter == null) {
                            ScreenMetrics scaler = new ScreenMetrics(baseFacebookActivity);
                            historyAdapter = new DuelHistoryAdapter(baseFacebookActivity, games, duelHost);
                            historyAdapter.setScrollDistance(scaler.scaleWidth(0.5f));
                            headerAdapter = new DuelHeaderAdapter(baseFacebookActivity, games,DuelHistoryFragment.this);
                            historyList.setOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                    super.onScrolled(recyclerView, dx, dy);
                                    onListScrolled(dx);
                                }
                            });
                        }
                        else {
                            historyAdapter.setItems(games);
                            headerAdapter.setItems(games);
                        }

                        // Attaching on every result also restores adapters that onStop cleared.
                        historyList.setAdapter(historyAdapter);
                        headerList.setAdapter(headerAdapter);
                    }
                });
            }

            @Override
            public void onHistoryFailed() {
                // On failure only the empty text is shown; a list from an earlier load stays in
                // place.
                baseFacebookActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(" No recent matches available! ");
                    }
                });
            }
        });
    }

    @Override
    public void onConnectionProblem() {
        // Connection loss makes the list unclickable until onConnectionStabilized restores it.
        setListClickable(false);
    }

    @Override
    public void onConnectionStabilized() {
        setListClickable(true);
    }

    @Override
    public void onAppOutdated() {
        ((DuelActivity)baseFacebookActivity).notifyAppOutdated();
    }

    @Override
    public void onMaintenance() {

    }

    public void setListClickable(final boolean clickable) {
        // Does nothing when detached; the change is posted so it runs on the UI thread whichever
        // thread calls this.
        if(baseFacebookActivity != null) {
            baseFacebookActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    historyList.setClickable(clickable);
                }
            });
        }
    }

    // Updates item fading for the visible range and highlights the header of the most visible item.
    public void onListScrolled(int dx) {

        int firstVisible = ((LinearLayoutManager)historyList.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisible = ((LinearLayoutManager)historyList.getLayoutManager()).findLastVisibleItemPosition();

        // Horizontal scroll offset in pixels, passed to updateAlpha together with the padding.
        int offset = historyList.computeHorizontalScrollOffset();

        // The loop also passes the position just after the last visible one to updateAlpha.
        for(int i = firstVisible; i <= lastVisible + 1; i++) {
            historyAdapter.updateAlpha(itemPadding, offset, i);
        }

        // A result of -1 falls back to the first header.
        int newIndex = historyAdapter.findMostVisible(firstVisible, lastVisible);
        if(newIndex == -1) {
            newIndex = 0;
        }

        highlightHeaderItem(newIndex);



    }

    public void highlightHeaderItem(int index) {

        LinearLayoutManager layoutManager = (LinearLayoutManager)headerList.getLayoutManager();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();

        // Only visible headers change: the chosen index gets full alpha, the rest 0.4; e.g. index
        // 2 with headers 1 to 4 visible leaves 1, 3 and 4 at 0.4.
        for(int i = firstVisible; i <= lastVisible; i++) {
            headerAdapter.updateAlpha(i, i == index ? 1.f : 0.4f);
        }

        // Asks the header list's layout manager to smooth-scroll to index, bringing the
        // highlighted header into view.
        layoutManager.smoothScrollToPosition(historyList,null, index);

    }

    @Override
    public void onHeaderClick(int index) {
        LinearLayoutManager layoutManager = (LinearLayoutManager)historyList.getLayoutManager();
        // The scroll this starts fires onScrolled, which runs onListScrolled and so re-highlights
        // the header of the item now most visible.
        layoutManager.smoothScrollToPosition(historyList,null, index);
    }
}
