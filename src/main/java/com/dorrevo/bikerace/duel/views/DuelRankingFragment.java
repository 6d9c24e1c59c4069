/*
 * Shows the duel leaderboard with friends, country and global filters. onCreateView finds the
 * header views, filter buttons, Facebook login button, lock text and RecyclerView and attaches
 * their listeners. onResume, and later onSessionLoaded, call performFacebookLogin. When the lobby
 * is unlocked it shows the spinner and asks the lobby for rankings; otherwise it shows the
 * formatted lock message. rankingListener stores the three lists in shared fields, works out the
 * player's place among friends and then fires the global filter. Each filter builds a fresh
 * EntryAdapter over one of those lists, and applyFilter swaps it in on the UI thread together with
 * the position label.
 */
package com.dorrevo.bikerace.duel.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.activities.BaseFacebookFragment;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.activities.BitmapCache;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.DuelLobby;
import com.dorrevo.bikerace.duel.model.RankingEntry;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.facebook.FacebookUser;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.List;

public class DuelRankingFragment extends BaseFacebookFragment implements DuelLobby.DuelEventListener {
    private DuelLobby duelLobby;
    private SharedPreferences preferences;
    /**
     * Set when the Facebook button starts a login. On the next onResume, a true value makes the
     * fragment leave for the main duel screen instead of reloading rankings.
     */
    private boolean facebookPending = false;

    private TextView positionValue = null;
    private TextView filterCountry = null;
    private TextView filterFriends = null;
    private TextView filterCountryButton = null;
    private TextView filterGlobal = null;
    private TextView lockText = null;
    /**
     * The lock view's text as inflated, kept as a format pattern. performFacebookLogin always
     * formats from this copy, so repeated calls never format text that was already formatted.
     */
    private String lockPattern = null;
    private View facebookButton = null;

    private RecyclerView rankingList = null;

    /**
     * Stay null until rankingListener receives data. EntryAdapter reports zero items for a null
     * list, so a filter applied before loading shows an empty list.
     */
    ArrayList<RankingEntry> globalEntries = null;
    ArrayList<RankingEntry> countryEntries = null;
    ArrayList<RankingEntry> friendEntries = null;

    /**
     * 1-based place of the player in friendEntries. If the player id is not in a list of 5
     * friends, the search runs off the end and this becomes 6.
     */
    private int myPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout goes into the shared rootView field before the base class call, and
        // everything below reads views from it.
        rootView = inflater.inflate(R.layout.duel_ranking_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // Any Exception during setup is logged and the activity's back action runs, which leaves
        // the screen. An Error is logged and rethrown.
        try {
            DuelManager duelManager = DuelManager.getInstance();
            this.duelLobby = duelManager.getLobby();

            baseFacebookActivity.setDefaultLayoutFont(rootView.findViewById(R.id.Duel_Ranking_Root));

            preferences = baseFacebookActivity.getSharedPreferences("festloginp", Context.MODE_PRIVATE);

            rootView.findViewById(R.id.DuelRanking_Header_BackButton).setOnClickListener(backListener);

            positionValue = (TextView) rootView.findViewById(R.id.DuelRanking_Header_PositionValue);
            positionValue.setVisibility(View.GONE);

            filterCountry = (TextView) rootView.findViewById(R.id.DuelRanking_Header_FilterCountry);
            String countryCode = this.duelLobby.getCountryCode();
            // A missing or empty lobby country code is shown as "--" on the country filter.
            if (countryCode == null || countryCode.isEmpty()) {
                countryCode = "--";
            }

            filterCountry.setText(" " + countryCode.toUpperCase() + " ");

            filterFriends = (TextView) rootView.findViewById(R.id.DuelRanking_Header_FilterFriends);
            // This is the same view id as filterCountry, so both fields point to one view.
            // highlightFilter compares clicked views against this field.
            filterCountryButton = (TextView) rootView.findViewById(R.id.DuelRanking_Header_FilterCountry);
            filterGlobal = (TextView) rootView.findViewById(R.id.DuelRanking_Header_FilterGlobal);

            filterFriends.setOnClickListener(friendsFilterListener);
            filterCountryButton.setOnClickListener(countryFilterListener);
            filterGlobal.setOnClickListener(globalFilterListener);

            facebookButton = rootView.findViewById(R.id.DuelRanking_ButtonFacebook);
            // The button hides itself, marks the login as pending and starts the account login.
            // When the fragment resumes afterwards, onResume sees facebookPending and returns to
            // the main duel screen.
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setFacebookVisible(false);
                    facebookPending = true;
                    DuelManager duelManager = DuelManager.getInstance();
                    duelManager.accountManager.startLogin();
                }
            });

            lockText = (TextView) rootView.findViewById(R.id.DuelRanking_LockText);
            // Read before any setText on lockText, so the pattern is the text from the layout.
            lockPattern = lockText.getText().toString();
            rankingList = (RecyclerView) rootView.findViewById(R.id.DuelRanking_RecyclerView);

            setupRecycler();
        } catch (Exception exception) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onCreate", exception);
            if (baseFacebookActivity != null)
                baseFacebookActivity.onBackPressed();
        } catch (Error error) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", error);
            throw error;
        }

        return rootView;
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
        } catch (Exception exception) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onStart", exception);
        } catch (Error error) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onStart", error);
            throw error;
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            // A pending Facebook login closes the screen. In every other case music resumes only
            // if the window already has focus, and rankings are reloaded or the lock is shown.
            if (facebookPending) {
                closeScreen();
            } else {
                BikeRaceApplication application = (BikeRaceApplication) baseFacebookActivity.getApplication();
                if (baseFacebookActivity.hasWindowFocus()) {
                    application.getMusicManager().resumeMusic();
                }

                performFacebookLogin();
            }
        } catch (Exception exception) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onResume", exception);
        } catch (Error error) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onResume", error);
            throw error;
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
        } catch (Exception exception) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onPause", exception);
        } catch (Error error) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onPause", error);
            throw error;
        }

    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            // The adapter is detached on stop. A new one is only set when a filter is applied
            // again, for example after a reload in onResume.
            rankingList.setAdapter(null);
        } catch (Exception exception) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onStop", exception);
        } catch (Error error) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onStop", error);
            throw error;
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
        } catch (Exception exception) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onDestroy", exception);
        } catch (Error error) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onDestroy", error);
            throw error;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (baseFacebookActivity != null && baseFacebookActivity.isActivityResumed() && hasFocus) {
            final BikeRaceApplication application = (BikeRaceApplication) baseFacebookActivity.getApplication();
            application.getMusicManager().resumeMusic();
        }
    }

    @Override
    public Dialog createDialog(final int dialogId) {
        GenericDialog.ActionListener reloadAction = new GenericDialog.ActionListener() {
            @Override
            public void onAction() {
                closeScreen();
            }
        };


        Dialog dialog = null;
        // Only the ranking-update failure dialog is built here; every other id goes to the base
        // class.
        if (dialogId == BaseActivity.DialogId.DUEL_FAILED_TO_UPDATE_RANKING.ordinal()) {
            dialog = new GenericDialog(baseFacebookActivity, String.format(getString(R.string.Duel_Failed_To_Update_Ranking)), String.format(getString(R.string.General_OK)), null);
        } else {
            dialog = super.createDialog(dialogId);
        }

        if (dialog != null) {
            // Every dialog returned, including the base class's, is removed from the activity by
            // its id when it is dismissed.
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
    public void onSessionLoaded(FacebookUser user) {
        // A null user skips storing the result, but the reload on the UI thread below still runs.
        if (user != null) {
            DuelManager duelManager = DuelManager.getInstance();
            duelManager.setResult(user);
        }

        if (baseFacebookActivity != null) {
            baseFacebookActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    performFacebookLogin();
                }
            });
        }
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        return false;
    }

    @Override
    public View getRootView() {
        return rootView.findViewById(R.id.Duel_Ranking_Root);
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
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public BitmapCache.BackgroundId getBackgroundType() {
        return BitmapCache.BackgroundId.DUEL;
    }

    @Override
    public void closeScreen() {
        // This reuses the back button's handler with a null view, which the handler never reads.
        backListener.onClick(null);
    }

    /*
     * Events
     */

    private final OnClickListener backListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Navigation needs the host activity. If the fragment is detached, the click does
            // nothing.
            if (baseFacebookActivity != null) {
                DuelMainFragment fragment = new DuelMainFragment();
                baseFacebookActivity.showFragment(R.id.Duel_Root, fragment);
            }
        }
    };

    private final OnClickListener friendsFilterListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Runs first so the friends tab is highlighted whatever prompt is chosen below.
                highlightFilter(v);

                boolean facebookLogged = isFacebookLoggedIn();
                boolean locked = !duelLobby.isUnlocked();
                boolean showFacebook = !facebookLogged;
                boolean showLock = locked;

                // A non-empty friend list overrides both prompts. Otherwise the Facebook prompt
                // takes priority over the lock text when both apply.
                if (friendEntries == null || friendEntries.size() <= 0) {
                    showFacebook = !facebookLogged;
                    showLock = locked;
                } else {
                    showFacebook = false;
                    showLock = false;
                }

                if (showFacebook) {
                    lockText.setVisibility(View.GONE);
                    setFacebookVisible(true);
                } else if (showLock) {
                    lockText.setVisibility(View.VISIBLE);
                    setFacebookVisible(false);
                } else {
                    lockText.setVisibility(View.GONE);
                    setFacebookVisible(false);
                }

                // The friend list is shown in every case, using myPosition from the last load, or
                // 0 before any load, which displays as " -- ".
                EntryAdapter adapter = new EntryAdapter(friendEntries);
                applyFilter(adapter, myPosition);
            } catch (Exception exception) {
                AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "filterFriendsListener", exception);
            }
        }
    };

    private final OnClickListener countryFilterListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                highlightFilter(v);
                // When locked, only the lock text appears; the current adapter and position label
                // are left as they are.
                if (!duelLobby.isUnlocked()) {
                    lockText.setVisibility(View.VISIBLE);
                } else {
                    EntryAdapter myAdapter = new EntryAdapter(countryEntries);
                    // The country and global places come from the lobby, not from searching the
                    // lists as the friends filter does.
                    long position = duelLobby.getCountryPosition();
                    applyFilter(myAdapter, position);
                }
            } catch (Exception exception) {
                AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "filterCountryListener", exception);
            }
        }
    };

    private final OnClickListener globalFilterListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                highlightFilter(v);
                if (!duelLobby.isUnlocked()) {
                    lockText.setVisibility(View.VISIBLE);
                } else {
                    EntryAdapter myAdapter = new EntryAdapter(globalEntries);
                    long position = duelLobby.getGlobalPosition();
                    applyFilter(myAdapter, position);
                }
            } catch (Exception exception) {
                AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "filterGlobalListener", exception);
            }
        }
    };

    /*
     * Other methods
     */

    private void highlightFilter(View button) {
        // Both colours share the RGB FFD7AE and differ only in alpha: 0x38 for the selected tab,
        // 0x13 for the others.
        final int highlightColor = 0x38FFD7AE;
        final int normalColor = 0x13FFD7AE;
        if (baseFacebookActivity != null) {
            // Chosen by reference comparison, so a view that is not one of the three tabs leaves
            // all of them in the normal colour.
            final int friendsBackground = button == filterFriends ? highlightColor : normalColor;
            final int countryBackground = button == filterCountryButton ? highlightColor : normalColor;
            final int globalBackground = button == filterGlobal ? highlightColor : normalColor;

            // Also hides the Facebook button. The friends filter calls this first and then decides
            // whether to show the button again.
            baseFacebookActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setFacebookVisible(false);
                    filterFriends.setBackgroundColor(friendsBackground);
                    filterCountryButton.setBackgroundColor(countryBackground);
                    filterGlobal.setBackgroundColor(globalBackground);
                }
            });
        }
    }

    /**
     * Called from onResume and, through runOnUiThread, from onSessionLoaded.
     */
    private synchronized void performFacebookLogin() {

        if (duelLobby.isUnlocked()) {
            lockText.setVisibility(View.GONE);
            showLoading();
            // Asynchronous; the results arrive in rankingListener, which hides the spinner by way
            // of applyFilter, or directly on failure.
            duelLobby.loadRankings(rankingListener);
        } else {
            lockText.setVisibility(View.VISIBLE);
            // The unlock count is formatted into the lock text using the view's original text as
            // the pattern.
            String content = lockPattern;
            content = String.format(content, duelLobby.getTrophiesToUnlock());
            lockText.setText(content);
            // While locked, the global listener only highlights the global tab and shows the lock
            // text. No list is loaded.
            globalFilterListener.onClick(filterGlobal);
        }
    }

    private final DuelLobby.RankingListener rankingListener = new DuelLobby.RankingListener() {
        @Override
        public void onRankingsLoaded(ArrayList<RankingEntry> global, ArrayList<RankingEntry> country, ArrayList<RankingEntry> friend) {
            globalEntries = global;
            countryEntries = country;
            friendEntries = friend;

            int pos = 0;
            // Linear search of the friend list by the lobby's player id. A match at index 2 gives
            // myPosition 3.
            while (pos < friend.size() && !friend.get(pos).getPlayerId().equals(duelLobby.getPlayerId())) {
                pos++;
            }
            myPosition = pos + 1;
            // After every load the global ranking is the tab shown first.
            globalFilterListener.onClick(filterGlobal);
        }

        @Override
        public void onRankingsFailed() {
            // On failure only the spinner is hidden. The stored lists and the current adapter stay
            // as they were.
            hideLoading();
        }
    };

    /**
     * Each filter click creates a new instance. onCreateViewHolder and onBindViewHolder delegate
     * to createHolder and bindHolder. Each holder gets the lobby's league list and is bound with
     * the activity and its entry.
     */
    public class EntryAdapter extends RecyclerView.Adapter {
        private List<RankingEntry> entries;

        public EntryAdapter(List<RankingEntry> elements) {
            entries = elements;
        }

        public RankingViewHolder createHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View root = inflater.inflate(R.layout.duel_ranking_entry, viewGroup, false);
            // The app's default font is applied to each row when it is inflated, as onCreateView
            // does for the screen.
            baseFacebookActivity.setDefaultLayoutFont(root);

            return new RankingViewHolder(root, duelLobby.getLeagues());
        }

        public void bindHolder(RankingViewHolder rankingViewHolder, int itemPosition) {
            RankingEntry data = entries.get(itemPosition);
            rankingViewHolder.bind(baseFacebookActivity, data, null);
        }

        @Override
        public int getItemCount() {
            return entries != null ? entries.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindHolder((RankingViewHolder) viewHolder, position);
        }
    }

    private void setupRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(baseFacebookActivity, OrientationHelper.VERTICAL, false);
        rankingList.setLayoutManager(layoutManager);
        // Rows are kept in a 20-item view cache with high-quality drawing cache to reduce
        // rebinding while scrolling.
        rankingList.setHasFixedSize(true);
        // The list starts empty until the first filter supplies an adapter.
        rankingList.setAdapter(null);
        rankingList.setItemViewCacheSize(20);
        rankingList.setDrawingCacheEnabled(true);
        rankingList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    private void showLoading() {
        // Does nothing when the loading view is missing or the fragment has no activity. Otherwise
        // the visibility change is posted to the UI thread, so callbacks on other threads can use
        // it.
        final View loading = rootView.findViewById(R.id.DuelRanking_Loading);
        if (loading != null && baseFacebookActivity != null) {
            baseFacebookActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void hideLoading() {
        final View loading = rootView.findViewById(R.id.DuelRanking_Loading);
        if (loading != null && baseFacebookActivity != null) {
            baseFacebookActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * On the UI thread this hides the spinner, installs the adapter and shows the position label.
     * A position of 0 or less shows " -- "; 12 shows " 12 ".
     */
    private void applyFilter(final EntryAdapter adapter, final long position) {
        try {
            baseFacebookActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading();

                    rankingList.setAdapter(adapter);
                    positionValue.setVisibility(View.VISIBLE);
                    if (position <= 0) {
                        positionValue.setText(" -- ");
                    } else {
                        positionValue.setText(" " + position + " ");
                    }
                }
            });
        } catch (Exception exception) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "applyFilter", exception);
        }
    }

    @Override
    public void onConnectionProblem() {

    }

    @Override
    public void onConnectionStabilized() {
        // Only the spinner is cleared; rankings are not reloaded here.
        hideLoading();
    }

    @Override
    public void onAppOutdated() {
        // Assumes the host activity is a DuelActivity. A different host would fail the cast.
        DuelActivity duelActivity = (DuelActivity)this.baseFacebookActivity;
        duelActivity.notifyAppOutdated();
    }

    @Override
    public void onMaintenance() {

    }

    private boolean isFacebookLoggedIn() {
        // Logged in only when the id saved under "afbid" equals the multiplayer manager's current
        // player id. A missing saved id, or no multiplayer login, gives false.
        String savedId = preferences.getString("afbid", null);

        MultiplayerManager multiplayerManager = MultiplayerManager.getInstance();
        String loggedId = multiplayerManager.isLoggedIn() ? multiplayerManager.getPlayerId() : null;

        return savedId != null && savedId.equals(loggedId);
    }

    private void setFacebookVisible(boolean visible) {
        int value = visible ? View.VISIBLE : View.GONE;
        facebookButton.setVisibility(value);
    }
}
