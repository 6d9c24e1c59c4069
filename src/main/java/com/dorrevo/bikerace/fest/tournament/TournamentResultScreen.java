/*
 * Shows the player's result for one finished tournament and runs the chest-reward claim. The
 * constructor looks up the tournament by key and registers tournamentListener with the tournament
 * manager, and onLoadBundle fills the ranking view and the ten-slot prize bar from the
 * tournament's items. Tapping the chest button, which is shown only once the tournament has
 * expired and no claim is running, syncs member rewards when the tournament has no URL and then
 * asks the manager to load rewards. The manager reports back through tournamentListener. A reward
 * syncs the profile and may show a level-up, after which LevelUpHandler shows the won bike or part
 * with a ChestRetryDialog offering a retry paid in gems or by rewarded video, while failures and
 * empty results show a dialog and redraw the screen.
 */
package com.dorrevo.bikerace.fest.tournament;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.HolidayEvents;
import com.dorrevo.bikerace.achievements.AchievementTracker;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.ads.AdManager;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.fest.FestData;
import com.dorrevo.bikerace.fest.FestCategory;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestReward;
import com.dorrevo.bikerace.fest.GroupEntry;
import com.dorrevo.bikerace.fest.Item;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.fest.TournamentManager;
import com.dorrevo.bikerace.fest.dialogs.GenericButtonsDialog;
import com.dorrevo.bikerace.fest.mode.FestModeManager;
import com.dorrevo.bikerace.fest.mode.TournamentsMode;
import com.dorrevo.bikerace.fest.mode.FestScreen.UiAction;
import com.dorrevo.bikerace.fest.views.PlayerLevelUpAnimationView;
import com.dorrevo.bikerace.fest.views.PlayersRankView;
import com.dorrevo.bikerace.fest.views.SelectionBoxAnimation;
import com.xinggang.motofree.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Inherits the activity, rootView and viewManager fields that every method here uses.
 */
public class TournamentResultScreen extends TournamentsMode {

    /**
     * Slot i of the prize bar uses circleContainerIds[i], circleTextIds[i] and boxIds[i].
     * updatePrizeBar indexes all three per-slot view arrays up to boxCount, so the arrays must
     * stay the same length.
     */
    private static final int[] circleContainerIds = new int[]{
            R.id.Fest_Mode_Result_Circle_Container_1,
            R.id.Fest_Mode_Result_Circle_Container_2,
            R.id.Fest_Mode_Result_Circle_Container_3,
            R.id.Fest_Mode_Result_Circle_Container_4,
            R.id.Fest_Mode_Result_Circle_Container_5,
            R.id.Fest_Mode_Result_Circle_Container_6,
            R.id.Fest_Mode_Result_Circle_Container_7,
            R.id.Fest_Mode_Result_Circle_Container_8,
            R.id.Fest_Mode_Result_Circle_Container_9,
            R.id.Fest_Mode_Result_Circle_Container_10
    };

    private static final int[] circleTextIds = new int[]{
            R.id.Fest_Mode_Result_Circle_Text_1,
            R.id.Fest_Mode_Result_Circle_Text_2,
            R.id.Fest_Mode_Result_Circle_Text_3,
            R.id.Fest_Mode_Result_Circle_Text_4,
            R.id.Fest_Mode_Result_Circle_Text_5,
            R.id.Fest_Mode_Result_Circle_Text_6,
            R.id.Fest_Mode_Result_Circle_Text_7,
            R.id.Fest_Mode_Result_Circle_Text_8,
            R.id.Fest_Mode_Result_Circle_Text_9,
            R.id.Fest_Mode_Result_Circle_Text_10
    };

    private static final int[] boxIds = new int[]{
            R.id.Fest_Mode_Result_Box_1,
            R.id.Fest_Mode_Result_Box_2,
            R.id.Fest_Mode_Result_Box_3,
            R.id.Fest_Mode_Result_Box_4,
            R.id.Fest_Mode_Result_Box_5,
            R.id.Fest_Mode_Result_Box_6,
            R.id.Fest_Mode_Result_Box_7,
            R.id.Fest_Mode_Result_Box_8,
            R.id.Fest_Mode_Result_Box_9,
            R.id.Fest_Mode_Result_Box_10
    };

    /**
     * Ten slots. A reward probability is scaled by this to get both the blue chest count and the
     * slot index, e.g. 0.3 gives 3 chests.
     */
    private static final int boxCount = boxIds.length;

    private FestData tournament;
    private PlayersRankView rankView;

    private TextView titleText;
    private TextView subtitleText;
    private TextView boxInfoText;
    private View chestButton;

    private View prizeBarFill;
    private TextView[] circleTexts = new TextView[circleTextIds.length];
    private View[] circleContainers = new View[circleContainerIds.length];
    private ImageView[] boxImages = new ImageView[boxIds.length];
    /**
     * Set by checkTop1Achievement just before a reward load and read by onReward. Every listener
     * callback leaves it false, so the unlock is tried at most once per claim.
     */
    private boolean showTop1Achievement = false;
    /**
     * True from the chest tap until a failure or no-reward callback. While it is set, onLoadBundle
     * keeps the chest button hidden, so a redraw during a claim doesn't offer the chest again.
     */
    private boolean chestOpened = false;
    /**
     * Also handed to the superclass; kept here for showGemOffer in the gem-purchase retry.
     */
    private FestModeManager resultCallback;
    
    /**
     * Registers the listener before the lookup. When the key is not found it calls onBackPressed
     * but still returns normally with tournament null, and onLoadBundle handles that case by
     * calling viewManager.canGoBack().
     */
    public TournamentResultScreen(String tournamentKey, FestActivity activity, FestModeManager resultCallback) {
        super(activity, resultCallback);
        this.resultCallback = resultCallback;
        TournamentManager manager = FestManager.getInstance().getTournamentsManager();
        manager.setStateListener(tournamentListener);
        tournament = manager.findTournament(tournamentKey);
        if (tournament == null) activity.onBackPressed();
    }

    /**
     * Reads the tournament field rather than its argument. The flag is set only when the player's
     * item is at position 1 and the SUPER_BOWL holiday event is active. Without an item, or in any
     * other case, the flag keeps its current value.
     */
    private void checkTop1Achievement(FestData tourn){
        PlayerProfile p = FestManager.getInstance().getPlayerProfile();
        Item item = tournament.findItemByPlayerId(p.getUserId());
        if (item != null) {
            int ranking = item.getPosition();
            if (ranking == 1 && HolidayEvents.isHolidayActive(activity, Bike.BikeType.SUPER_BOWL)){
                showTop1Achievement = true;
            }
        }
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.fest_mode_tournaments_result;
    }

    /**
     * Looks up every view from rootView once and caches it, then attaches the chest listener.
     * updatePrizeBar relies on the three per-slot arrays being filled here.
     */
    @Override
    protected void initViews() {
        this.rankView = (PlayersRankView) rootView.findViewById(R.id.Fest_Mode_Tournaments_Track_Rank);
        titleText = (TextView) rootView.findViewById(R.id.Fest_Mode_Result_Title);
        subtitleText = (TextView) rootView.findViewById(R.id.Fest_Mode_Result_Subtitle);
        boxInfoText = (TextView) rootView.findViewById(R.id.Fest_Mode_Result_Number_Box_Info_Text);
        chestButton = rootView.findViewById(R.id.Fest_Mode_Result_Open_Chest_Button);
        chestButton.setOnClickListener(chestClickListener);

        prizeBarFill = rootView.findViewById(R.id.Fest_Mode_Result_Prize_Bar_Fill);

        for (int i = 0; i < circleTextIds.length; i++)
            circleTexts[i] = (TextView) rootView.findViewById(circleTextIds[i]);

        for (int i = 0; i < circleContainerIds.length; i++)
            circleContainers[i] = rootView.findViewById(circleContainerIds[i]);

        for (int i = 0; i < boxIds.length; i++)
            boxImages[i] = (ImageView) rootView.findViewById(boxIds[i]);
    }

    /**
     * Shared by the chest tap and the gem retry, which both pass it to loadTournamentRewards; the
     * constructor also installs it as the manager's state listener.
     */
    private TournamentManager.StateListener tournamentListener = new TournamentManager.StateListener() {
        @Override
        public void onReward(FestReward oldReward, FestReward newReward, Bike.BikeType partType, boolean show, int infoResId, int infoIdx, boolean flash,
                              int requiredCount, int currentCount, boolean canRetry) {

            FestManager.getInstance().getTournamentsManager().clearPendingUpdate();
            final FestManager festManager = FestManager.getInstance();
            final PlayerProfile p = festManager.getPlayerProfile();
            String userId = p.getUserId();
            Item item = tournament.findItemByPlayerId(userId);
            // Number of chests won, the reward probability scaled to ten slots: 0.35 gives (int)
            // 3.5 = 3. A player with no item gets 1.
            final int tierResultNumber = item != null ? (int) (item.getRewardProbability() * boxCount) : 1;

            if (oldReward != null && (oldReward.getRewardType() == FestReward.RewardType.BIKE || partType != null)) {
                festManager.getCatalog().getBikeInfo(oldReward.getBike());
            }

            // onReward's flash argument, not its show argument, becomes the handler's show field.
            // The handler runs either when the level-up animation hides or directly in the UI step
            // below.
            final LevelUpHandler handler = new LevelUpHandler(oldReward, newReward, partType, tierResultNumber, flash, requiredCount, currentCount, canRetry);

            // The profile sync runs alongside the UI step below, which doesn't wait for it. On
            // success it updates only the HUD, the badge and, when show is set, the level-up
            // economy analytics; failure and unauthorized results are ignored.
            p.syncProfile(new PlayerProfile.SyncCallback() {
                @Override
                public void onSuccess() {
                    activity.refreshHud();
                    activity.updateBadge(0);
                    if (show) {
                        AnalyticsTracker analytics = AnalyticsTracker.getInstance();
                        analytics.trackRubyEconomy(AnalyticsTracker.RubyEconomyKind.LEVEL_UP, infoIdx, p.getGems());
                        analytics.trackStaminaEconomy(AnalyticsTracker.StaminaEconomyKind.LEVEL_UP, p.getStamina());
                    }
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onUnauthorized() {
                }
            });

            // With show set, the level-up animation gets the handler as its hide listener, so the
            // chest selection follows the animation. Otherwise the selection is shown at once
            // through onHidden.
            new UiAction() {
                @Override
                public void execute() {
                    if (show) {
                        activity.showLevelUp(infoResId, infoIdx, handler);
                    } else {
                        handler.onHidden();
                    }
                }
            }.runSafely();

            // Unlocks only after the reward has been handed to the UI, then clears the flag so a
            // later callback cannot unlock it a second time.
            if (showTop1Achievement) {
                AchievementTracker.getInstance((Context) activity).unlockAchievement("AchievTournamentsTop1");
                showTop1Achievement = false;
            }
        }

        @Override
        public void onFailure() {
            // Reset first, so that the onLoadBundle call made after the dialog shows the chest
            // button again for an expired tournament.
            chestOpened = false;
            new UiAction() {
                @Override
                public void execute() {
                    FestManager.getInstance().getTournamentsManager().clearPendingUpdate();
                    if (activity != null) {
                        activity.setLoading(false);
                        activity.hideAnimations();
                        GenericDialog dialog = new GenericDialog(activity, activity.getString(R.string.Fest_Tournament_Failed_Claim_Reward), activity.getString(R.string.General_OK),
                                new GenericDialog.ActionListener() {
                                    @Override
                                    public void onAction() {
                                        new UiAction() {
                                            @Override
                                            public void execute() {
                                                activity.refreshHud();
                                                // On a failed claim, OK refreshes the HUD, returns
                                                // to the main view and redraws this screen. The
                                                // no-reward path below only redraws.
                                                openMain();
                                                onLoadBundle(null);
                                            }
                                        }.runSafely();
                                    }
                                });
                        dialog.show();
                    }
                }
            }.runSafely();
            // Cleared so that an achievement checked for this failed claim is not unlocked by a
            // later reward.
            showTop1Achievement = false;
        }

        @Override
        public void onNoReward() {
            chestOpened = false;
            new UiAction() {
                @Override
                public void execute() {
                    FestManager.getInstance().getTournamentsManager().clearPendingUpdate();
                    if (activity != null) {
                        activity.setLoading(false);
                        activity.hideAnimations();
                        GenericDialog dialog = new GenericDialog(activity, activity.getString(R.string.Fest_Tournament_Failed_Claim_NotAvailable), activity.getString(R.string.General_OK),
                                new GenericDialog.ActionListener() {
                                    @Override
                                    public void onAction() {
                                        new UiAction() {
                                            @Override
                                            public void execute() {
                                                onLoadBundle(null);
                                            }
                                        }.runSafely();
                                    }
                                }
                            );
                        dialog.show();
                    }
                }
            }.runSafely();
            showTop1Achievement = false;
        }
    };

    /**
     * Holds onReward's data until the level-up animation hides, or until onReward calls onHidden
     * directly, and then shows what the chest gave.
     */
    private class LevelUpHandler implements PlayerLevelUpAnimationView.HideListener
    {
        FestReward oldReward;
        FestReward newReward;
        Bike.BikeType partType;
        int tierResultNumber;
        boolean show;
        int requiredCount;
        int currentCount;
        boolean canRetry;

        public LevelUpHandler(FestReward oldReward, FestReward newReward, Bike.BikeType partType, int tierResultNumber, boolean show, int requiredCount, int currentCount, boolean canRetry)
        {
            this.oldReward = oldReward;
            this.newReward = newReward;
            this.partType = partType;
            this.tierResultNumber = tierResultNumber;
            this.show = show;
            this.requiredCount = requiredCount;
            this.currentCount = currentCount;
            this.canRetry = canRetry;
        }

        @Override
        public void onHidden() {

            // Handed to the selection view as its box click binder, which can show the retry offer
            // through setClickListener.
            ChestRetryDialog d = new ChestRetryDialog(requiredCount, currentCount, canRetry);

            final SelectionBoxAnimation.DismissListener listener = new SelectionBoxAnimation.DismissListener() {
                @Override
                public void onDismiss() {
                    // Closing the selection returns to the main view.
                    openMain();
                }
            };

            // Loading was turned on by the chest tap and is turned off here, just before the
            // selection appears.
            activity.setLoading(false);

            // Without an old reward, the new reward is shown with the third flag true; otherwise
            // the old reward is shown with it false. A bike goes to showSelectionBox with its
            // catalog info, and anything else goes to showSelectionPart with the part the catalog
            // finds by bike and part.
            if (this.oldReward == null) {
                if (newReward.getRewardType() == FestReward.RewardType.BIKE) {
                    activity.showSelectionBox(FestManager.getInstance().getCatalog().getBikeInfo(newReward.getBike()), tierResultNumber, true, show, listener, d);
                } else {
                    activity.showSelectionPart(FestManager.getInstance()
                                    .getCatalog()
                                    .findPartOfBike("", newReward.getBike(), newReward.getPart()),
                            partType, tierResultNumber, true, show, listener, d);
                }
            } else {
                if (oldReward.getRewardType() == FestReward.RewardType.BIKE) {
                    activity.showSelectionBox(FestManager.getInstance().getCatalog().getBikeInfo(oldReward.getBike()), tierResultNumber, false, show, listener, d);
                } else {
                    activity.showSelectionPart(FestManager.getInstance()
                                    .getCatalog()
                                    .findPartOfBike("", oldReward.getBike(), oldReward.getPart()),
                            partType, tierResultNumber, false, show, listener, d);
                }
            }
        }
    }
    /**
     * Hides the button and marks the claim as started before any network call, so neither a second
     * tap nor a redraw can start another claim while this one runs.
     */
    private View.OnClickListener chestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            chestOpened = true;
            chestButton.setVisibility(View.INVISIBLE);

            final TournamentManager manager = FestManager.getInstance().getTournamentsManager();
            activity.setLoading(true);

            // A tournament with a URL loads its rewards directly. One without a URL first syncs
            // member rewards and loads them only if that sync succeeds.
            if (tournament.getUrl() != null){

                // Set before the load starts: its success callback, on another thread, reads the flag.
                checkTop1Achievement(tournament);
                manager.loadTournamentRewards(tournament.getKey(), tournamentListener, false, false);
                
            } else {
                
                manager.syncMemberRewards(new TournamentManager.RewardSyncListener() {
                    @Override
                    public void onFailure() {
                        // A failed sync undoes the claim state and, after OK, redraws the screen
                        // so an expired tournament shows the chest button again.
                        chestOpened = false;
                        if (activity != null) {
                            activity.setLoading(false);
                            GenericDialog dialog = new GenericDialog(activity, activity.getString(R.string.Fest_Tournament_Failed_Claim_NotAvailable), activity.getString(R.string.General_OK),
                                    new GenericDialog.ActionListener() {

                                        @Override
                                        public void onAction() {
                                            new UiAction() {
                                                @Override
                                                public void execute() {
                                                    onLoadBundle(null);
                                                }
                                            }.runSafely();
                                        }
                                    }
                                );
                            dialog.show();
                        }
                    }
                    @Override
                    public void onSuccess() {
                        // Same order as the URL branch: the flag is set first, then the load
                        // starts.
                        checkTop1Achievement(tournament);
                        manager.loadTournamentRewards(tournament.getKey(), tournamentListener, false, false);
                    }
                });
            }
        }
    };

    /**
     * Retry offer for the chest, carrying the gem cost and gem count from onReward.
     * canRetryWithVideo chooses between a video button and a gem-purchase button.
     */
    private class ChestRetryDialog implements SelectionBoxAnimation.BoxClickBinder {
        GenericButtonsDialog dialog;
        int requiredCount;
        int currentCount;
        boolean canRetryWithVideo;

        public ChestRetryDialog(int requiredCount, int currentCount, boolean canRetryWithVideo) {
            this.requiredCount = requiredCount;
            this.currentCount = currentCount;
            this.canRetryWithVideo = canRetryWithVideo;
        }

        /**
         * Builds and shows the dialog once the selection view binds its listener. That listener
         * serves as the Cancel button and as the builder's general click listener.
         */
        @Override
        public void setClickListener(View.OnClickListener clickListener) {
            final TournamentManager manager = FestManager.getInstance().getTournamentsManager();
            final AdManager adManager = AdManager.getInstance();

            View.OnClickListener purchaseListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-reads the gem balance at tap time, so gems bought through the offer count
                    // on the next tap. With 30 gems and a cost of 50, the offer asks for 20 and
                    // the dialog stays open.
                    currentCount = FestManager.getInstance().getPlayerProfile().getGems();
                    if (currentCount >= requiredCount) {
                        dialog.dismiss();
                        // Among the calls shown, only this gem retry passes true as the third
                        // argument to loadTournamentRewards.
                        manager.loadTournamentRewards(tournament.getKey(), tournamentListener, true, false);
                    } else {
                        resultCallback.showGemOffer(requiredCount - currentCount);
                    }
                }
            };

            View.OnClickListener retryWithVideoListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // After a watched video, marks a pending update for this tournament and drops
                    // the registered action.
                    Runnable rewardRunnable = new Runnable() {
                        @Override
                        public void run() {
                            FestManager.getInstance().getTournamentsManager().setPendingUpdate(tournament.getKey(), true, true);
                            adManager.clearRewardAction("Tournaments_VideoRetryReward");
                            
                        }
                    };
                    
                    // If the video fails, puts the manager back into loading and drops the action
                    // as well.
                    Runnable failedRunnable = new Runnable() {
                        @Override
                        public void run() {
                            FestManager.getInstance().getTournamentsManager().setLoading(true);
                            adManager.clearRewardAction("Tournaments_VideoRetryReward");
                        }
                    };

                    // Describes a retry game of this tournament that returns to the current
                    // activity; the ad manager receives it along with the video request.
                    Bundle loadGameBundle = new ActivityIntents.ExtrasBuilder()
                            .withTournamentId(tournament.getKey())
                            .withReturnToActivity(activity.getClass())
                            .withGameType(GameController.GameType.TOURNAMENT)
                            .setRetry(true)
                            .getBundle();
                    
                    // The dialog closes and the reward action is registered under its key before
                    // the video is requested, so the action is already in place when the video
                    // runs.
                    dialog.dismiss();
                    adManager.setRewardAction(rewardRunnable, "Tournaments_VideoRetryReward");
                    adManager.showRewardedVideo(activity, loadGameBundle, failedRunnable);
                }
            };

            GenericButtonsDialog.Builder builder = new GenericButtonsDialog.Builder(activity);
            builder.setText(
                    activity.getString(R.string.Fest_Chest_Empty_Title),
                    null,
                    activity.getString(R.string.Fest_Chest_Empty_Retry)
            );

            // The video button is offered only when retrying with video is allowed and a video is
            // available. Its label fills the format with an empty string, while the purchase label
            // shows the gem cost.
            if (canRetryWithVideo && adManager.isVideoAvailable()){

                builder.setButton(
                        1,
                        false,
                        false,
                        String.format(activity.getString(R.string.Fest_Collect_Retry_Try_Again), ""),
                        retryWithVideoListener,
                        true);

            } else {
                builder.setButton(
                        1,
                        false,
                        true,
                        String.format(activity.getString(R.string.Fest_Collect_Retry_Try_Again), String.valueOf(requiredCount)),
                        purchaseListener,
                        true);
            }

            // Button 2 and the dialog as a whole both call the selection view's listener.
            builder.setButton(2, false, false, "CANCEL", clickListener, false);
            builder.setClickListener(clickListener);
            
            dialog = builder.build();
            // Button 1 starts out enabled.
            dialog.setButtonEnabled(1, true);
            dialog.show();
        }
    }

    @Override
    protected boolean isDelayedLoad() {
        return false;
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.Fest_Mode_Tournament_Result);
    }

    /**
     * Redraws the whole screen. The bundle is never read, and this class calls the method with
     * null after its dialogs close.
     */
    @Override
    public void onLoadBundle(Bundle bundle) {
        if (tournament == null) {
            viewManager.canGoBack();
        } else {
            String title = activity.getString(R.string.Fest_Tournament_Result_Ranking_Title); 
            Item[] items = tournament.getItems();
            FestCategory[] groups = tournament.getGroups();
            rankView.showTournamentRanking(title, groups, items, false);

            // The chest is offered only after the tournament has expired and while no claim is
            // running.
            if (tournament.isExpired() && !chestOpened) {
                chestButton.setVisibility(View.VISIBLE);
            } else {
                chestButton.setVisibility(View.INVISIBLE);
            }

            updatePrizeBar();
        }
    }

    /**
     * Fills the prize bar from reward probabilities: the fill weight, the chest images and the ten
     * rank circles. A player without an item is drawn with weight 0.1, which gives one chest.
     */
    private void updatePrizeBar() {
        String userId = FestManager.getInstance().getPlayerProfile().getUserId();
        Item item = tournament.findItemByPlayerId(userId);

        float weight = item != null ? item.getRewardProbability() : 0.1F;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) prizeBarFill.getLayoutParams();
        layoutParams.weight = weight;
        prizeBarFill.setLayoutParams(layoutParams);

        // With weight 0.35 the text gets (int) 3.5 = 3, which matches the number of blue chests
        // drawn below.
        boxInfoText.setText(activity.getString(R.string.Fest_Box_Of_10, (int) (boxCount * weight)));

        // The currently-in title is shown only when the player's group has an entry with used
        // attempts.
        if (item != null && hasActiveRace(item.getPlayerId())) {
            titleText.setText(R.string.Fest_Tournament_Result_You_Are_Currently_In);
            subtitleText.setText(activity.getString(R.string.Fest_Tournament_Result_Place, toOrdinal(item.getPosition())));
        } else {
            titleText.setText(R.string.Fest_Tournament_Result_You_Are_Not_Raced);
            subtitleText.setText(activity.getString(R.string.Fest_Tournament_Result_Place_Not_Raced));
        }

        // This local shadows the static field, which is why the loops spell out
        // TournamentResultScreen.boxCount. Slots from this index on show empty chests.
        int boxCount = (int) (TournamentResultScreen.boxCount * weight);
        for (int i = 0; i < TournamentResultScreen.boxCount; i++) {
            if (i < boxCount) {
                boxImages[i].setImageResource(R.drawable.prize_chest_blue);
            } else {
                boxImages[i].setImageResource(R.drawable.fest_prize_chest_empty);
            }                
        }

        // One slot per box on the prize bar; -1 marks a slot without a rank marker
        List<Integer> orderedPlaces = new LinkedList<Integer>();
        for (int i = 0; i < TournamentResultScreen.boxCount; i++)
            orderedPlaces.add(-1);

        Item[] festItems = tournament.getItems();
        int festItemsCount = festItems.length;
        // Walks the places from 1 to the number of items, looking each one up by its position.
        for (int i = 0; i < festItemsCount; i++) {
            int place = i + 1;
            Item festItem = tournament.findItemByPosition(place);
            if(festItem != null && festItem.isRewardEligible()) {
                // Slot index from the probability: 0.35 gives 3 - 1 = 2, the third circle, and
                // anything below 0.1 gives -1, which is clamped to 0. Only the best-placed
                // eligible item claims a slot; later items with the same index are skipped.
                int idx = (int) (festItem.getRewardProbability() * TournamentResultScreen.boxCount) - 1;
                idx = idx > 0 ? idx : 0;
                if (orderedPlaces.get(idx) == -1) {
                    // remove with an int argument removes by index, so together with add this
                    // replaces the value in the slot.
                    orderedPlaces.remove(idx);
                    orderedPlaces.add(idx, place);
                }
            }
        }
        
        // The player's own place overwrites its slot whether or not the player is eligible, even
        // when a better place already holds that slot.
        if (item != null)
        {
            int ranking = item.getPosition();
            int i = (int) (item.getRewardProbability() * TournamentResultScreen.boxCount) - 1;
            i = i > 0 ? i : 0;
            orderedPlaces.remove(i);
            orderedPlaces.add(i, ranking);
        }

        for(int i = 0; i < TournamentResultScreen.boxCount; i++) {
            // The comparison unboxes the Integer, so -1 is matched by value.
            if (orderedPlaces.get(i) != -1) {
                Integer ord = orderedPlaces.get(i);
                circleContainers[i].setVisibility(View.VISIBLE);
                circleContainers[i].setBackgroundResource(prizeBarDrawable(ord));
                circleTexts[i].setText(toOrdinal(ord));
            } else {
                circleContainers[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onHideContent() {
    }

    @Override
    public void onShowContent() {
    }

    /**
     * True when any entry in the player's group has a non-zero attempt count, not only the
     * player's own entry. No group gives false.
     */
    private boolean hasActiveRace(String playerId) {
        FestCategory group = tournament.findGroupByPlayerId(playerId);
        if (group != null) {
            GroupEntry[] entries = group.getEntries();
            for (GroupEntry entry : entries) {
                if (entry.getUsedAttempts() != 0) return true;
            }
        }
        return false;
    }

    /**
     * Ranks ending in 11, 12 or 13 (mod 100) take th, and other ranks take the suffix of their
     * last digit: 1 gives 1st, 22 gives 22nd, 112 gives 112th and 101 gives 101st.
     */
    private String toOrdinal(int rank) {
        String suffix;
        String[] suffixes =
                new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
        switch (rank % 100) {
        case 11:
        case 12:
        case 13:
            suffix = "th";
            break;
        default:
            suffix = suffixes[rank % 10];
        }
        return rank + suffix;
    }

    /**
     * Places 1, 2 and 3 have their own drawables; any other value, including 4 and above, uses the
     * fourth-place drawable.
     */
    private int prizeBarDrawable(int ord) {
        int result;
        switch (ord) {
        case 1:
            result = R.drawable.fest_prize_bar_1st;
            break;
        case 2:
            result = R.drawable.fest_prize_bar_2nd;
            break;
        case 3:
            result = R.drawable.fest_prize_bar_3rd;
            break;
        default:
            result = R.drawable.fest_prize_bar_4th;
            break;
        }
        return result;
    }
}
