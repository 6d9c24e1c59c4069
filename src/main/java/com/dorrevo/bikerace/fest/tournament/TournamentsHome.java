/*
 * Builds the tournaments tab, with one card per unclaimed, subscribed and available tournament,
 * and routes taps to results, info pages, the garage or bike selection. Loading a bundle without a
 * known tournament id shows loading and runs RequestTournamentsTask, unless the tutorial is
 * running. The sync result comes back through onSuccess or onFailure, which queue
 * RefreshAfterLoadTask or RefreshCardsTask to call syncCards, and a success also schedules
 * refreshRunnable. Joining goes from an available card through the tournament dialog and bike
 * selection to joinTournament, whose outcome reaches joinListener. Card views are only ever added,
 * and surplus ones are hidden.
 */
package com.dorrevo.bikerace.fest.tournament;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.fest.FestCatalog;
import com.dorrevo.bikerace.fest.FestData;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.FestSorter;
import com.dorrevo.bikerace.fest.FestTutorial;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.fest.TournamentManager;
import com.dorrevo.bikerace.fest.dialogs.BikeSelectionDialog;
import com.dorrevo.bikerace.fest.dialogs.FestTournamentSelectionDialog;
import com.dorrevo.bikerace.fest.dialogs.GarageFullDialogLauncher;
import com.dorrevo.bikerace.fest.mode.FestModeManager;
import com.dorrevo.bikerace.fest.mode.TournamentsMode;
import com.dorrevo.bikerace.fest.views.TournamentCardView;
import com.dorrevo.bikerace.fest.views.TournamentCardView.OnCardClickListener;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TournamentsHome extends TournamentsMode implements TournamentManager.SyncListener {

    /**
     * Card rows looked up in initViews; addCardView puts odd-numbered cards in the top row and
     * even-numbered ones in the bottom row.
     */
    private LinearLayout topRow;
    private LinearLayout bottomRow;

    /**
     * Handles a pick in the tournament dialog. When the manager reports a ready tournament, the
     * screen reloads through onLoadBundle(null) instead of opening bike selection.
     */
    private FestTournamentSelectionDialog.TournamentListener selectionListener = new FestTournamentSelectionDialog.TournamentListener() {
        @Override
        public void onSelect(FestData tournament) {
            if (tournamentManager.hasReadyTournament()) {
                TournamentsHome.this.onLoadBundle(null);
                return;
            }
            // Both lists come from the same requirements. Bikes passing filterDefinitions are offered as
            // compatible, and those passing only filterDefinitionsByRules are shown as
            // incompatible.
            ArrayList<FestRank> eligible = FestSorter.filterDefinitions(tournament.getRequirements());
            ArrayList<FestRank> ineligible = FestSorter.filterDefinitionsByRules(tournament.getRequirements());
            // The listener keeps the tournament key, so the bike chosen later is joined to this
            // tournament.
            RaceEntryListener raceEntryListener = new RaceEntryListener(tournament.getKey());
            showEligibilityDialog(eligible, ineligible, raceEntryListener);
        }

        @Override
        public void onClose() {
        }
    };

    /**
     * Receives the outcome of the joinTournament call made by RaceEntryListener. Each case wraps
     * its UI work in a UiAction started with runIfCurrent. The failure and unclaimed cases close
     * the dialogs, show an error and clear the loading indicator that was set before joining.
     */
    private TournamentManager.JoinListener joinListener = new TournamentManager.JoinListener() {
        @Override
        public void onFailure() {
            new UiAction() {
                @Override
                public void execute() {
                    dismissDialogs();

                    GenericDialog dialog = new GenericDialog(
                            activity,
                            activity.getString(R.string.Fest_Tournament_Failed_To_Register),
                            activity.getString(R.string.General_OK),
                            null);
                    dialog.show();
                    activity.setLoading(false);
                }
            }.runIfCurrent();
        }

        @Override
        public void onSuccess(final String id) {
            new UiAction() {
                @Override
                public void execute() {
                    dismissDialogs();

                    tournamentManager.findTournament(id).getCount();
                    openInfo(id);

                    final PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
                    // The profile is re-synced after joining. Only when that sync succeeds is the
                    // current mode refreshed and the profile's stamina sent to analytics; sync
                    // failures are ignored.
                    profile.syncProfile(new PlayerProfile.SyncCallback() {
                        @Override
                        public void onSuccess() {
                            viewManager.refreshCurrentMode();
                            AnalyticsTracker.getInstance().trackStaminaEconomy(AnalyticsTracker.StaminaEconomyKind.JOIN, profile.getStamina());
                        }

                        @Override
                        public void onFailure() {
                        }

                        @Override
                        public void onUnauthorized() {
                        }
                    });
                }
            }.runIfCurrent();

            // This call sits outside the UiAction, so the join is reported to analytics on this
            // callback's thread whatever runIfCurrent does with the action.
            AnalyticsTracker.getInstance().trackJoinTournament(activity, tournamentManager.findTournament(id));
        }

        // Follows the same flow as onFailure; only the message string differs.
        @Override
        public void onUnclaimed() {
            new UiAction() {
                @Override
                public void execute() {
                    dismissDialogs();

                    GenericDialog dialog = new GenericDialog(
                            activity,
                            activity.getString(R.string.Fest_Tournament_Failed_To_Register_Unclaimed),
                            activity.getString(R.string.General_OK),
                            null);
                    dialog.show();
                    activity.setLoading(false);
                }
            }.runIfCurrent();
        }
    };

    /**
     * Offers a garage-full dialog with three choices: upgrade a chosen bike, buy a slot tier or
     * open the garage. The bike slots are copied into a new list, so the sort below reorders only
     * this copy.
     */
    public void showGarageFullDialog(final PlayerProfile profile) {
        ArrayList<FestRank> bikes = new ArrayList<FestRank>(profile.getBikeSlots());
        // Highest ranked bikes first
        Collections.sort(bikes, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                FestRank bike1 = (FestRank) lhs;
                FestRank bike2 = (FestRank) rhs;
                return compareRanks(bike1, bike2);
            }

            // Sorts descending by category, then by level, then by rarity. Bikes equal on
            // all three keep their relative order.
            public int compareRanks(FestRank r1, FestRank r2) {

                // Example: categories 3 and 2 return -1, which puts the category-3 bike first.
                // With equal categories, levels 5 and 7 return 1, which puts the level-7 bike
                // first.
                int category1 = r1.getCategory();
                int category2 = r2.getCategory();
                if (category1 > category2) {
                    return -1;
                } else if (category1 < category2) {
                    return 1;
                }

                int level1 = r1.getLevel();
                int level2 = r2.getLevel();
                if (level1 > level2) {
                    return -1;
                } else if (level1 < level2) {
                    return 1;
                }

                int rarity1 = r1.getRarity();
                int rarity2 = r2.getRarity();
                if (rarity1 > rarity2) {
                    return -1;
                } else if (rarity1 < rarity2) {
                    return 1;
                }

                return 0;
            }
        });
        // First bike that can still be upgraded; otherwise the last one in the list
        FestRank target = null;
        for (Iterator iterator = bikes.iterator(); iterator.hasNext(); ) {
            target = (FestRank) iterator.next();
            // Example: a bike at level 3 with a level count of 5 ends the search, while one at 5
            // of 5 is passed over.
            if (target.getLevel() < target.getLevelCount()) {
                break;
            }
        }
        // target stays null only when the profile has no bike slots, and in that case no dialog is
        // shown.
        if (target != null) {

            final String bikeId = target.getName();
            // Tapping the bike option opens the garage with the bike's name under the
            // BIKE_ID_MOTOPOWERUP key.
            View.OnClickListener bikeListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    args.putString("BIKE_ID_MOTOPOWERUP", bikeId);
                    viewManager.showGarage(args);
                }
            };
            PlayerProfile.SlotPrice[] slots = profile.getSlotPrices();
            int freeSlots = profile.getSlotCount() - profile.getReservedSlots();
            // Takes the second price tier when the first tier's size is below slot count minus
            // reserved slots, and the first tier otherwise. For example, 10 slots with 8 reserved
            // gives 2, so a first tier of size 1 selects slots[1]. The array needs a first entry,
            // plus a second whenever that branch is taken.
            PlayerProfile.SlotPrice slot = slots[slots[0].size < freeSlots ? 1 : 0];
            GarageFullDialogLauncher dialog = new GarageFullDialogLauncher(
                    activity, profile.getReservedSlots(),
                    profile.getSlotCount(), slot.size,
                    slot.price,
                    bikeListener,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A bought slot triggers a profile re-sync, and a successful sync
                            // refreshes the HUD. Insufficient gems, errors and sync failures do
                            // nothing here.
                            profile.buySlot(slot, new PlayerProfile.BuySlotCallback() {
                                @Override
                                public void onSuccess(int price) {
                                    profile.syncProfile(new PlayerProfile.SyncCallback() {
                                        @Override
                                        public void onSuccess() {
                                            activity.refreshHud();
                                        }

                                        @Override
                                        public void onFailure() {
                                        }

                                        @Override
                                        public void onUnauthorized() {
                                        }
                                    });
                                }

                                @Override
                                public void onInsufficientGems() {
                                }

                                @Override
                                public void onError() {
                                }
                            });
                        }
                    }, showGarageListener
            );
            dialog.show();
        }
    }

    /**
     * Opens the garage with no arguments. runOnUiThread runs it at once when already on the UI
     * thread and posts it there from any other thread.
     */
    private View.OnClickListener showGarageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewManager.showGarage(null);
                }
            });
        }
    };

    /**
     * Only the subscribed list is passed on, so the refresh timer follows the earliest subscribed
     * expiry. syncCards rereads all three lists from the manager anyway.
     */
    @Override
    public void onSuccess(FestData[] unclaimed, FestData[] subscribed, FestData[] available) {
        new RefreshAfterLoadTask(this, subscribed).runSafely();
    }

    /**
     * A failed sync still rebinds the cards from the manager's current lists but schedules no
     * refresh, so the refresh cycle stops until another sync succeeds.
     */
    @Override
    public void onFailure() {
        new RefreshCardsTask(this).runSafely();
    }

    /**
     * Grows the card list to at least the combined size of the three tournament lists, treating
     * null lists as empty, then binds. Example: with 4 built cards and 1 unclaimed, 2 subscribed
     * and 3 available, 6 are expected, so two cards are added. With only 3 expected, nothing is
     * added and bindCards hides the fourth card.
     */
    final void syncCards() {
        FestData[] unclaimed = tournamentManager.getUnclaimed();
        if (unclaimed == null) {
            unclaimed = new FestData[0];
        }
        FestData[] mine = tournamentManager.getSubscribed();
        if (mine == null) {
            mine = new FestData[0];
        }
        FestData[] available = tournamentManager.getAvailable();
        if (available == null) {
            available = new FestData[0];
        }

        int alreadyBuilt = cards.size();
        int currentTotal = unclaimed.length + mine.length;
        int expectedTotal = currentTotal + available.length;
        if (expectedTotal > alreadyBuilt) {
            for (int i = alreadyBuilt; i < expectedTotal; i++) {
                addCardView();
            }
        }
        bindCards();
    }

    /**
     * Returns unclaimed tournaments with active ones first, then by ascending count.
     * Collections.sort is stable, so entries tied on both keep the manager's order.
     */
    private FestData[] getUnclaimedTournaments() {
        FestData[] tournaments = tournamentManager.getUnclaimed();
        if (tournaments == null) {
            tournaments = new FestData[0];
        }
        ArrayList<FestData> list = new ArrayList<FestData>();
        for (FestData festData : tournaments) {
            list.add(festData);
        }
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                FestData tournament1 = (FestData) lhs;
                FestData tournament2 = (FestData) rhs;
                return compareUnclaimed(tournament1, tournament2);
            }

            // Example: an active entry with count 5 comes before an inactive one with count 1. Of
            // two active entries with counts 2 and 7, the one with 2 comes first.
            public int compareUnclaimed(FestData r1, FestData r2) {
                boolean active1 = r1.isActive();
                boolean active2 = r2.isActive();
                if (active1 && !active2) {
                    return -1;
                } else if (!active1 && active2) {
                    return 1;
                }

                int count1 = r1.getCount();
                int count2 = r2.getCount();
                if (count1 < count2) {
                    return -1;
                } else if (count1 > count2) {
                    return 1;
                }

                return 0;
            }
        });
        // toArray fills the given array when it is large enough, and here it is exactly the list's
        // size. The array from getUnclaimed is therefore returned, now in sorted order.
        return list.toArray(tournaments);
    }

    /**
     * Orders subscribed tournaments by the same rule as the unclaimed list, active first and then
     * lower count. The returned array is the one getSubscribed gave, reordered.
     */
    private FestData[] getSubscribedTournaments() {
        FestData[] tournaments = tournamentManager.getSubscribed();
        if (tournaments == null) {
            tournaments = new FestData[0];
        }
        ArrayList<FestData> list = new ArrayList<FestData>();
        for (FestData festData : tournaments) {
            list.add(festData);
        }
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                FestData tournament1 = (FestData) lhs;
                FestData tournament2 = (FestData) rhs;
                return compareSubscribed(tournament1, tournament2);
            }

            public int compareSubscribed(FestData r1, FestData r2) {
                boolean active1 = r1.isActive();
                boolean active2 = r2.isActive();
                if (active1 && !active2) {
                    return -1;
                } else if (!active1 && active2) {
                    return 1;
                }

                int count1 = r1.getCount();
                int count2 = r2.getCount();
                if (count1 < count2) {
                    return -1;
                } else if (count1 > count2) {
                    return 1;
                }

                return 0;
            }
        });
        return list.toArray(tournaments);
    }

    /**
     * Sorts available tournaments first by entry state ordinal, which follows the declaration
     * order of RequirementState's constants, then active first, then lower count. getEntryState
     * runs both bike filters again on every comparison.
     */
    private FestData[] getAvailableTournaments() {
        FestData[] tournaments = tournamentManager.getAvailable();
        if (tournaments == null) {
            tournaments = new FestData[0];
        }
        ArrayList<FestData> list = new ArrayList<FestData>();
        for (FestData festData : tournaments) {
            list.add(festData);
        }
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                FestData tournament1 = (FestData) lhs;
                FestData tournament2 = (FestData) rhs;
                return compareAvailable(tournament1, tournament2);
            }

            public int compareAvailable(FestData r1, FestData r2) {

                int s1 = getEntryState(r1).ordinal();
                int s2 = getEntryState(r2).ordinal();
                if (s1 < s2) {
                    return -1;
                } else if (s1 > s2) {
                    return 1;
                }

                boolean active1 = r1.isActive();
                boolean active2 = r2.isActive();
                if (active1 && !active2) {
                    return -1;
                } else if (!active1 && active2) {
                    return 1;
                }

                int count1 = r1.getCount();
                int count2 = r2.getCount();
                if (count1 < count2) {
                    return -1;
                } else if (count1 > count2) {
                    return 1;
                }

                return 0;
            }
        });
        return list.toArray(tournaments);
    }

    /**
     * Fills the cards in order with sorted unclaimed, then subscribed, then available tournaments,
     * and hides the rest. Example: with 2 unclaimed, 1 subscribed, 2 available and 7 cards, cards
     * 0-1 are unclaimed, card 2 is subscribed, cards 3-4 show available entries 0-1, and cards 5-6
     * are GONE. Unclaimed and subscribed cards are always bound as MET; only available cards get a
     * computed entry state and availableListener.
     */
    private void bindCards() {
        FestCatalog catalog = FestManager.getInstance().getCatalog();
        FestData[] unclaimedData = getUnclaimedTournaments();
        FestData[] subscribedData = getSubscribedTournaments();
        FestData[] availableData = getAvailableTournaments();

        for (int i = 0; i < cards.size(); i++) {
            if (i < unclaimedData.length) {
                cards.get(i).setVisibility(View.VISIBLE);
                cards.get(i).bind(unclaimedData[i], TournamentManager.TournamentStatus.UNCLAIMED, catalog, unclaimedListener, emptyListener,
                        TournamentCardView.RequirementState.MET);
            } else if (i >= unclaimedData.length && i < unclaimedData.length + subscribedData.length) {
                cards.get(i).setVisibility(View.VISIBLE);
                cards.get(i).bind(subscribedData[i - unclaimedData.length], TournamentManager.TournamentStatus.SUBSCRIBED, catalog, subscribedListener, emptyListener,
                        TournamentCardView.RequirementState.MET);
            } else if (i >= unclaimedData.length + subscribedData.length && i < unclaimedData.length + subscribedData.length + availableData.length) {
                cards.get(i).setVisibility(View.VISIBLE);
                FestData data = availableData[i - unclaimedData.length - subscribedData.length];
                cards.get(i).bind(data, TournamentManager.TournamentStatus.AVAILABLE, catalog, availableListener, emptyListener,
                        getEntryState(data));
            } else {
                cards.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Appends one card to the list and to a row. initViews must already have found both rows.
     */
    private void addCardView() {
        // The dimension is already in pixels and is truncated to int.
        int margin = (int) activity.getResources().getDimension(R.dimen.Fest_HomeMode_margin_horizontal);
        TournamentCardView card = new TournamentCardView(activity, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The list size before adding is 0 for the first card and 1 for the second, so only the
        // first card in each row gets a left margin. Every card gets a right margin.
        params.leftMargin = cards.size() <= 1 ? margin : 0;
        params.rightMargin = margin;
        card.setLayoutParams(params);
        cards.add(card);
        // Cards alternate between the top and bottom rows
        if (cards.size() % 2 == 1) {
            topRow.addView(card);
        } else {
            bottomRow.addView(card);
        }
    }

    /**
     * Holds every card view built so far, in binding order. addCardView grows it and nothing here
     * removes from it, so bindCards walks all of them.
     */
    private List<TournamentCardView> cards = new ArrayList<TournamentCardView>();
    /**
     * Handles a tap on an available card, checking in this order. A ready tournament reloads the
     * screen. Too little stamina opens the refill dialog. A slot count above reserved slots opens
     * the garage-full dialog. Otherwise the tournament selection dialog opens. An unknown id skips
     * the stamina check.
     */
    private OnCardClickListener availableListener = new OnCardClickListener() {
        @Override
        public void onCardClick(TournamentCardView card) {
            if (tournamentManager.hasReadyTournament()) {
                TournamentsHome.this.onLoadBundle(null);
                return;
            }
            PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
            FestData festData = tournamentManager.findTournament(card.getTournamentId());
            if (festData != null && profile.getStamina() < festData.getLimit()) {
                // Example: a limit of 10 with 4 stamina asks for a refill of 6.
                int refund = festData.getLimit() - profile.getStamina();
                viewManager.showRefillDialog(true, refund);
            } else if (profile.getSlotCount() > profile.getReservedSlots()) {
                showGarageFullDialog(profile);
            } else {
                showTournamentDialog(festData, selectionListener);
            }
        }
    };

    /**
     * Handles a tap on a subscribed card. A ready tournament reloads the screen, a slot count
     * above reserved slots opens the garage-full dialog, and otherwise the tournament's info page
     * opens.
     */
    private OnCardClickListener subscribedListener = new OnCardClickListener() {
        @Override
        public void onCardClick(TournamentCardView card) {
            final PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
            if (tournamentManager.hasReadyTournament()) {
                TournamentsHome.this.onLoadBundle(null);
            } else {
                if (profile.getSlotCount() > profile.getReservedSlots()) {
                    showGarageFullDialog(profile);
                } else {
                    openInfo(card.getTournamentId());
                }
            }
        }
    };

    /**
     * Unclaimed cards open the tournament's results, unless a ready tournament reloads the screen
     * first.
     */
    private OnCardClickListener unclaimedListener = new OnCardClickListener() {
        @Override
        public void onCardClick(TournamentCardView card) {
            if (tournamentManager.hasReadyTournament()) {
                onLoadBundle(null);
            } else {
                openResults(card.getTournamentId());
            }
        }
    };

    /**
     * No-op handler passed as every card's second click listener.
     */
    private OnCardClickListener emptyListener = new OnCardClickListener() {
        @Override
        public void onCardClick(TournamentCardView card) {
        }
    };

    /**
     * Dialogs opened by this screen. They are kept so dismissDialogs can close them before a new
     * one opens, after join results and when content is shown.
     */
    private BikeSelectionDialog bikeSelectionDialog = null;
    private FestTournamentSelectionDialog tournamentDialog = null;

    /**
     * Package-private so RequestTournamentsTask can reach it. It is taken from the FestManager
     * singleton when the screen is constructed.
     */
    TournamentManager tournamentManager = FestManager.getInstance().getTournamentsManager();
    private FestTutorial tutorial = FestManager.getInstance().getTutorial();

    public TournamentsHome(FestActivity activity, FestModeManager modeManager) {
        super(activity, modeManager);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fest_mode_tournaments_home;
    }

    @Override
    protected boolean isDelayedLoad() {
        return false;
    }

    /**
     * Must run before any addCardView call, because that method adds cards to these two rows.
     */
    @Override
    protected void initViews() {
        topRow = (LinearLayout) rootView.findViewById(R.id.Fest_Mode_Tournaments_Home_Card_Container_Top);
        bottomRow = (LinearLayout) rootView.findViewById(R.id.Fest_Mode_Tournaments_Home_Card_Container_Bottom);
        FontHelper.applyFontsPadded(activity, rootView);
    }

    /**
     * Stops card countdowns and removes any pending refreshRunnable post, so no sync starts while
     * the screen is hidden.
     */
    @Override
    public void onHideContent() {
        resetCards();
        rootView.removeCallbacks(refreshRunnable);
    }

    /**
     * A tournament_id that the manager finds opens that tournament's info page directly, and the
     * id is removed from args before they are passed on. A missing or unknown id falls back to
     * showing loading and requesting the list; the request is skipped while the tutorial runs. The
     * tab is updated in every case.
     */
    @Override
    public void onLoadBundle(Bundle args) {
        FestData tournament = null;
        if (args != null) {
            String key = args.getString("tournament_id");
            if (key != null) {
                tournament = tournamentManager.findTournament(key);
                args.remove("tournament_id");
            }
            args.getInt("tournament_track_world", -1);
            args.getInt("tournament_track_level", -1);
        }

        if (tournament == null) {
            activity.setLoading(true);
            if (!tutorial.isInProgress()) {
                new RequestTournamentsTask(this).runSafely();
            }
        } else {
            openInfoPage(tournament.getKey(), args);
        }
        activity.updateTabs(FestModeManager.Mode.TOURNAMENTS);
    }

    /**
     * Resets the screen: countdowns are stopped, leftover dialogs closed and any pending refresh
     * removed. A new refresh is scheduled only after the next successful sync.
     */
    @Override
    public void onShowContent() {
        resetCards();
        dismissDialogs();
        rootView.removeCallbacks(refreshRunnable);
    }

    /**
     * Stops the countdown on every card, hidden ones included.
     */
    public void resetCards() {
        for (TournamentCardView card : cards) {
            card.stopCountdown();
        }
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.Fest_Mode_Tournaments);
    }

    /**
     * Replaces any open dialog with bike selection, priced with the profile's bike reuse price;
     * the listener handles the chosen bike.
     */
    private void showEligibilityDialog(ArrayList<FestRank> compatible,
                                       ArrayList<FestRank> incompatible,
                                       BikeSelectionDialog.BikeSelectionListener listener) {
        dismissDialogs();
        PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
        bikeSelectionDialog = new BikeSelectionDialog(activity, compatible, incompatible, listener, profile.getBikeReusePrice());
        bikeSelectionDialog.show();
    }

    /**
     * Replaces any open dialog with the tournament selection dialog for this tournament.
     */
    private void showTournamentDialog(FestData tournament, FestTournamentSelectionDialog.TournamentListener tournamentListener) {
        dismissDialogs();
        tournamentDialog = new FestTournamentSelectionDialog(activity, tournament, tournamentListener);
        tournamentDialog.show();
    }

    /**
     * Each reference is cleared after dismissing, so a later call won't dismiss the same dialog
     * again.
     */
    private void dismissDialogs() {
        if (bikeSelectionDialog != null) {
            bikeSelectionDialog.dismiss();
            bikeSelectionDialog = null;
        }
        if (tournamentDialog != null) {
            tournamentDialog.dismiss();
            tournamentDialog = null;
        }
    }

    /**
     * Package-private so RefreshAfterLoadTask can post it. It shows loading and requests a sync
     * with this screen as listener. If the sync ends in onSuccess, RefreshAfterLoadTask schedules
     * the next run, so each successful sync leads to another.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            activity.setLoading(true);
            tournamentManager.syncTournaments(TournamentsHome.this);
        }
    };

    /**
     * Returns MET when some bike passes filterDefinitions, NOT_AVAILABLE when none does but some
     * pass filterDefinitionsByRules, and NOT_MET otherwise. For example, 0 and 2 matches give
     * NOT_AVAILABLE.
     */
    private TournamentCardView.RequirementState getEntryState(FestData tournament) {
        TournamentCardView.RequirementState state = TournamentCardView.RequirementState.NOT_MET;
        if (FestSorter.filterDefinitions(tournament.getRequirements()).size() > 0) {
            state = TournamentCardView.RequirementState.MET;
        } else if (FestSorter.filterDefinitionsByRules(tournament.getRequirements()).size() > 0) {
            state = TournamentCardView.RequirementState.NOT_AVAILABLE;
        }
        return state;
    }

    /**
     * Joins the stored tournament with the bike picked in the selection dialog; the outcome goes
     * to joinListener.
     */
    private class RaceEntryListener implements BikeSelectionDialog.BikeSelectionListener {

        private String tournamentId;

        public RaceEntryListener(String tournamentId) {
            this.tournamentId = tournamentId;
        }

        @Override
        public void onBikeSelected(final FestRank bike) {
            new UiAction() {
                @Override
                public void execute() {
                    // Loading is turned on here, and joinListener's failure paths turn it off.
                    activity.setLoading(true);
                    tournamentManager.joinTournament(tournamentId, bike.getDefinition().getBike(), bike.getName(), joinListener);
                }
            }.runIfCurrent();
        }

        @Override
        public void onBikeAgain(final FestRank bike) {
            // Joins the same way as onBikeSelected, but only when the player has at least one gem.
            // With no gems it opens a one-gem offer and doesn't join.
            PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
            int gemCount = profile.getGems();
            if (gemCount >= 1) {
                new UiAction() {
                    @Override
                    public void execute() {
                        activity.setLoading(true);
                        tournamentManager.joinTournament(tournamentId, bike.getDefinition().getBike(), bike.getName(), joinListener);
                    }
                }.runIfCurrent();
            } else {
                viewManager.showSingleGemOffer(1);
            }
        }

        @Override
        public void onCancel() {
        }
    }
}
