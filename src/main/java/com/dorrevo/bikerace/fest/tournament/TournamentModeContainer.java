/*
 * Hosts a tournament's info and results tabs side by side in a snapping horizontal scroll view and
 * drives their data loading. onLoadBundle schedules a dialog for the moment the tournament
 * expires, picks the tab and calls refreshTournaments. refreshTournaments either asks the
 * tournaments manager to refetch, with this object as listener, or within 30 seconds of the last
 * fetch only reloads the tabs after a pause. After a fetch, onLoaded or onFailure(String) runs,
 * and updateTabs adds the tab views on its first call and reloads them on later calls before
 * scrolling to the current tab. onSuccess and onFailure() handle the reward sync, starting a
 * refetch or showing an error dialog.
 */
package com.dorrevo.bikerace.fest.tournament;

import android.os.Bundle;

import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.fest.FestData;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.fest.TournamentManager;
import com.dorrevo.bikerace.fest.mode.FestModeManager;
import com.dorrevo.bikerace.fest.mode.TournamentsMode;
import com.dorrevo.bikerace.views.CustomSnappingHorizontalScrollView;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

public class TournamentModeContainer extends TournamentsMode
                implements TournamentManager.TrackDataListener, TournamentManager.RewardSyncListener {

    /**
     * Declaration order matches the tabs array, with INFO at index 0 and RESULTS at 1, because
     * onLoadBundle turns a tab index into a tab through values().
     */
    public static enum TournamentTab {
        INFO, RESULTS
    }

    /**
     * Starting at -1 makes the first refreshTournaments call always fetch, since any current time
     * is greater than 29,999 ms.
     */
    private long lastFetchTime = -1;
    /**
     * True when the tournament had already expired at construction; then RESULTS is forced as the
     * tab and onLoadBundle schedules no finished dialog.
     */
    boolean startsInPast = true;

    /**
     * Only the first onLoadBundle turns the loading indicator on before refreshTournaments; later
     * ones turn it off first.
     */
    private boolean firstLoad = true;
    private TournamentsMode[] tabs = new TournamentsMode[2];
    private CustomSnappingHorizontalScrollView trackScrollView;
    private TournamentTab currentTab;
    /**
     * Bundle from the most recent fetching refresh, handed to each tab's onLoadBundle when
     * updateTabs reloads them; the info tab reads and removes its world and level keys from it.
     */
    private Bundle savedState = null;
    FestData tournament;

    public TournamentModeContainer(String tournamentKey, TournamentTab tab,
                    FestActivity activity, FestModeManager manager) {
        super(activity, manager);
        TournamentInfoView infoTab =
                        new TournamentInfoView(tournamentKey, activity, manager, this);
        TournamentResultScreen resultsTab =
                        new TournamentResultScreen(tournamentKey, activity, manager);

        tabs[0] = infoTab;
        tabs[1] = resultsTab;

        tournament =
                        FestManager.getInstance()
                                        .getTournamentsManager()
                                        .findTournament(tournamentKey);

        // Expiry is compared with NtpTime's current time here, as it is for every time check in
        // this class.
        startsInPast = tournament.getExpiresAt() < NtpTime.currentTime().getTime();

        if (startsInPast) {
            currentTab = TournamentTab.RESULTS;
        } else {
            currentTab = tab;
        }
    }

    @Override
    public void onSuccess() {
        new UiAction() {

            @Override
            public void execute() {
                // After a reward sync the tournament counts as past, so a later onLoadBundle
                // schedules no finished dialog. The refetch reports back through onLoaded or
                // onFailure(String).
                startsInPast = true;
                activity.setLoading(true);
                FestManager.getInstance().getTournamentsManager()
                                .refreshTournamentData(tournament.getKey(),
                                                TournamentModeContainer.this, true);
            }
        }.runIfCurrent();
    }

    @Override
    public void onFailure() {
        new UiAction() {

            @Override
            public void execute() {
                activity.setLoading(false);
                (new GenericDialog(activity, activity
                                .getString(R.string.Fest_Tournament_Failed_To_Retrieve_Details),
                                activity.getString(R.string.General_OK),
                                new GenericDialog.ActionListener() {
                                    @Override
                                    public void onAction() {
                                        new UiAction() {
                                            @Override
                                            public void execute() {
                                                viewManager.canGoBack();
                                            }
                                        }.runSafely();
                                    }
                                })).show();
            }
        }.runSafely();
    }

    @Override
    public void onLoaded(final String key) {
        new UiAction() {

            @Override
            public void execute() {
                // Track standings are loaded before loading ends and the tabs update, so the
                // reloaded tabs already have them.
                FestManager.getInstance().getTournamentsManager().loadTrackStandings(key);
                activity.setLoading(false);
                updateTabs();
            }
        }.runIfCurrent();
    }

    @Override
    public void onFailure(String key) {
        new UiAction() {
            @Override
            public void execute() {
                activity.setLoading(false);
                (new GenericDialog(activity,
                                activity
                                                .getString(R.string.Fest_Tournament_Failed_To_Retrieve_Details),
                                activity.getString(R.string.General_OK),
                                new GenericDialog.ActionListener() {
                                    @Override
                                    public void onAction() {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                viewManager.canGoBack();
                                            }
                                        });
                                    }
                                })).show();
            }
        }.runSafely();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fest_mode_tournaments_container;
    }

    @Override
    protected void initViews() {
        this.trackScrollView =
                        (CustomSnappingHorizontalScrollView) this.rootView
                                        .findViewById(R.id.Fest_Mode_Container_Mode_Container);
    }

    @Override
    public boolean isDelayedLoad() {
        return false;
    }

    @Override
    public void onHideContent() {
        // Drops a pending finished dialog so it cannot pop up while this screen is hidden, then
        // lets each tab hide too.
        trackScrollView.removeCallbacks(finishedDialogRunnable);
        for (TournamentsMode tab : tabs) {
            tab.onHideContent();
        }
    }

    /**
     * Shown when the tournament runs out while this screen is up; OK returns to the main view.
     * onShowContent and onHideContent drop any pending post of it.
     */
    private Runnable finishedDialogRunnable = new Runnable() {
        @Override
        public void run() {
            (new GenericDialog(activity, activity
                            .getString(R.string.Fest_Mode_Tournament_Finished_Dialog),
                            activity.getString(R.string.General_OK),
                            new GenericDialog.ActionListener() {
                                @Override
                                public void onAction() {
                                    openMain();
                                }
                            })).show();
        }
    };

    @Override
    public void onLoadBundle(Bundle bundle) {
        if (!startsInPast) {
            // Example: if expiry is 90,000 ms after now, the dialog is posted 90 seconds later; if
            // expiry has already passed, it is posted at once.
            long delay = tournament.getExpiresAt() - NtpTime.currentTime().getTime();
            if (delay > 0) {
                trackScrollView.postDelayed(finishedDialogRunnable, delay);
            } else {
                trackScrollView.post(finishedDialogRunnable);
            }
        }

        activity.setLoading(firstLoad);
        firstLoad = false;

        int tabIndex = 0;

        // For a stale tournament, the tab comes from the player's own item instead of the one
        // the constructor chose.
        if (tournament.isStale()) {
            PlayerProfile playerProfile = FestManager.getInstance().getPlayerProfile();
            // The player's item must give an index of 0 or 1 to map onto TournamentTab.values();
            // that tab replaces the one chosen in the constructor.
            tabIndex = tournament.findItemByPlayerId(playerProfile.getUserId()).getTabIndex();
            currentTab = TournamentTab.values()[tabIndex];
        }

        refreshTournaments(bundle);
    }

    public void refreshTournaments(Bundle bundle) {
        // Refetch at most every 30 seconds; otherwise only reload the tabs after a short delay.
        if (NtpTime.currentTime().getTime() > lastFetchTime + (30 * 1000)) {
            // Example: after a fetch at 100,000 ms, a call at 120,000 ms only waits 3 seconds and
            // reloads the tabs, while a call at 130,001 ms fetches again.
            this.lastFetchTime = NtpTime.currentTime().getTime();
            // Only a fetching refresh stores the bundle, so the delayed branch reloads the tabs
            // with whatever bundle was saved before.
            savedState = bundle;
            activity.setLoading(true);
            FestManager.getInstance().getTournamentsManager()
                            .refreshTournamentData(tournament.getKey(), this, true);
        } else {
            activity.setLoading(true);
            trackScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.setLoading(false);
                    updateTabs();
                }
            }, 3000);
        }
    }

    /**
     * On the first call the scroll view has no items, so each tab's view is created with
     * showView(null) and added in tabs order. Later calls keep those views and run each tab's
     * onLoadBundle with savedState. After 500 ms the view scrolls back for INFO or forward for
     * RESULTS; with two items that lands on the first or the second tab.
     */
    final void updateTabs() {
        if (trackScrollView.getNumItems() <= 0) {
            for (TournamentsMode tab : tabs) {
                trackScrollView.addItem(tab.showView(null));
            }
        } else {
            for (TournamentsMode tab : tabs) {
                tab.onLoadBundle(savedState);
            }
        }

        // The scroll is posted after a delay rather than made directly, so it runs only once the
        // delay has passed after the views were added or reloaded.
        trackScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                new UiAction() {

                    @Override
                    public void execute() {
                        if (currentTab == TournamentTab.INFO) {
                            trackScrollView.scrollToPrevious();
                        } else {
                            trackScrollView.scrollToNext();
                        }
                    }
                }.runSafely();
            }
        }, 500);
    }

    @Override
    public void onShowContent() {
        // Each tab's onShowContent is forwarded after any pending finished dialog has been
        // dropped.
        trackScrollView.removeCallbacks(finishedDialogRunnable);

        for (TournamentsMode tab : tabs) {
            tab.onShowContent();
        }
    }

    @Override
    protected String getTitle() {
        return activity.getString(R.string.Fest_Mode_Tournament_TournamentInfo);
    }

}
