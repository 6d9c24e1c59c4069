/*
 * Drives the festival garage screen, which shows one grid in three modes: the player's own chests,
 * bikes and parts; a selection picker over those items; or a list of catalog bike types. Each load
 * either opens a bike's info or power-up screen from the bundle, syncs the profile before filling
 * the grid, or rebuilds from cached data; populateSlots turns the data into GarageSlotModel rows
 * and a single GarageAdapter shows them. A second flow claims tournament rewards. The claim
 * listener fills rewardQueue, loadTournamentRewards answers through TournamentCallback, and
 * LevelUpRewardHandler shows the prize. After the player dismisses it, the next queued tournament
 * loads, until the queue is empty.
 */
package com.dorrevo.bikerace.fest.garage;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.HolidayEvents;
import com.dorrevo.bikerace.achievements.AchievementTracker;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.ads.AdManager;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.fest.FestBikePart;
import com.dorrevo.bikerace.fest.FestCatalog;
import com.dorrevo.bikerace.fest.FestCollection;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.FestReward;
import com.dorrevo.bikerace.fest.FestSorter;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.fest.TournamentManager;
import com.dorrevo.bikerace.fest.dialogs.AddSlotsDialogLauncher;
import com.dorrevo.bikerace.fest.dialogs.GenericButtonsDialog;
import com.dorrevo.bikerace.fest.dialogs.OpenChestDialog;
import com.dorrevo.bikerace.fest.dialogs.RubyOfferDialog;
import com.dorrevo.bikerace.fest.garage.tournaments.TournamentEntry;
import com.dorrevo.bikerace.fest.mode.BaseFestMode;
import com.dorrevo.bikerace.fest.mode.FestModeManager;
import com.dorrevo.bikerace.fest.views.GarageSlotModel;
import com.dorrevo.bikerace.fest.views.GarageSlotViewHolder;
import com.dorrevo.bikerace.fest.views.PlayerLevelUpAnimationView;
import com.dorrevo.bikerace.fest.views.SelectionBoxAnimation;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class GarageScreen extends BaseFestMode  implements PlayerProfile.SyncCallback{
	
	/**
	 * Changes which items populateSlots builds, how clicks on them behave, and which title
	 * getTitle returns. Only DEFAULT adds the add-slot and catalog tiles, and only DEFAULT syncs
	 * the profile on load.
	 */
	public enum GarageMode {
		DEFAULT,
		CUSTOM,
		CATALOG,
		
	}
	
	/**
	 * Set by checkSuperBowl when a tournament placed first while the holiday is active. onReward
	 * reads it after showing that reward and clears it. onNoReward and onFailure clear it without
	 * unlocking anything.
	 */
	private boolean superBowlPending = false;
	
	/**
	 * Chosen by setCustomSelection or setCatalogSelection before loading. Click listeners read it
	 * when a click arrives, not when they are built, so a later mode change also changes how
	 * existing tiles respond.
	 */
	private GarageMode mode = GarageMode.DEFAULT;
	/**
	 * Items already picked in CUSTOM mode. buildDefaultSlots removes them from the grid using
	 * equals, so they need an equals that matches the profile's own slot objects.
	 */
	private List<FestRank> customBikes;
	private List<FestBikePart> customIncompleteBikes;
	private SlotSelection selectionListener;
	
	/**
	 * Used only by getTitle. Values 0 to 5 each pick a catalog title; any other value leaves the
	 * title empty.
	 */
	private int catalogStars;
	
	/**
	 * Orders bikes by category, highest first, then by rarity, highest first, then by higher
	 * ordinal first. It returns 0 only for the same BikeType, so the order is total. Every
	 * comparison looks both bikes up in the catalog, so getBikeInfo must not return null for any
	 * bike being sorted.
	 */
	private static final Comparator<BikeType> BIKE_RANK_COMPARATOR = new Comparator<BikeType>() {
		@Override
		public int compare(BikeType o1, BikeType o2) {
			FestCatalog catalogManager = FestManager.getInstance().getCatalog();
			FestRank.FestDefinition bikeRank1 = catalogManager.getBikeInfo(o1);
			FestRank.FestDefinition bikeRank2 = catalogManager.getBikeInfo(o2);
			int pos1 = o1.ordinal();
			int pos2 = o2.ordinal();
			
			// first criterion: category
			int rank1 = bikeRank1.getCategory();
			int rank2 = bikeRank2.getCategory();
			
			if (rank1 > rank2) {
				return -1;
			} else if (rank1 < rank2) {
				return +1;
			}

            // second criterion: rarity
            rank1 = bikeRank1.getRarity();
            rank2 = bikeRank2.getRarity();

            if (rank1 > rank2) {
                return -1;
            } else if (rank1 < rank2) {
                return +1;
            }
			
			// third criterion: catalog order
			if (pos1 > pos2) {
				return -1;
			} else if (pos1 < pos2) {
				return +1;
			}
			return 0;
		}
	};

	
	/**
	 * Sorted in place by buildCatalogSlots, so the caller's list passed to setCatalogSelection is
	 * reordered too.
	 */
	private List<BikeType> catalogBikes = new ArrayList<BikeType>();
	/**
	 * Holds the tournaments whose rewards are still to be shown. The head is the entry whose
	 * rewards are being loaded: callers only peek at it with getFirst, and onReward removes it
	 * with pop once the answer arrives.
	 */
	private LinkedList<TournamentEntry> rewardQueue = new LinkedList<TournamentEntry>();
	
	public GarageScreen(FestActivity activity, FestModeManager manager) {
		super(activity, manager);
		// Field initializers run after super() and before the rest of the constructor, so
		// tournamentCallback is already built when it is registered here.
		TournamentManager tournamentsManager = FestManager.getInstance().getTournamentsManager();
		tournamentsManager.setStateListener(tournamentCallback);
	}

	/**
	 * Runs after the profile sync started by showDefaultFleet. It records every owned bike as
	 * collected before rebuilding the grid, so a later catalog view shows them as already
	 * collected.
	 */
	@Override
	public void onSuccess() {
		new UiAction() {
			@Override
			public void execute() {
				FestCollection mgr = FestManager.getInstance().getCollection();	
				for (FestRank bikeSlot : festModel.getBikeSlots()) {
					mgr.markCollected(bikeSlot.getBike());
				}	
				refreshGarage();
				activity.refreshHud();
				activity.setLoading(false);
			}
		}.runSafely();	
	}

	/**
	 * Ends the loading state and leaves the grid as it was; no retry is offered.
	 */
	@Override
	public void onFailure() {
		new UiAction() {
			@Override
			public void execute() {
				activity.setLoading(false);
			}
		}.runSafely();
	}

	@Override
	public void onUnauthorized() {
		onFailure();
	}
	
	
	/**
	 * Only a first place counts. The flag stays set until a callback of the tournament currently
	 * being claimed clears it.
	 */
	private void checkSuperBowl(int levelNumber){
		
		if(levelNumber != 1){
			return;
		}
		if(HolidayEvents.isHolidayActive(activity, BikeType.SUPER_BOWL)){
			superBowlPending = true;
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fest_mode_garage_home;
	}

	
	/**
	 * Does nothing when the profile has no slot prices. Otherwise it reads two price entries, so
	 * the array must hold at least two.
	 */
	private View.OnClickListener addSlotClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			AddSlotsDialogLauncher buySlotsDialog;
			final PlayerProfile.SlotPrice[] prices = festModel.getSlotPrices();
			if (prices != null) {
				buySlotsDialog = new AddSlotsDialogLauncher(activity, festModel.getReservedSlots(), festModel.getSlotCount(), 
						prices[0].size, prices[0].price, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The gems still missing are computed at click time. For example,
								// a price of 50 with 20 gems gives 30, which onInsufficientGems
								// uses to pick a gem pack.
								festModel.buySlot(prices[0], new SlotPurchaseListener(prices[0].price - festModel.getGems()));
							}
						}, prices[1].size, prices[1].price, new View.OnClickListener() {				
							@Override
							public void onClick(View v) {
								festModel.buySlot(prices[1], new SlotPurchaseListener(prices[1].price - festModel.getGems()));
							}
						});
				buySlotsDialog.show();
			}		
		}
	};
	
	private View.OnClickListener catalogClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pushCatalogIndex();
		}
	};

    /**
     * Given to OpenChestDialog together with claimClickListener, so a chest tile can either open
     * the tournaments or start claiming.
     */
    private View.OnClickListener reloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showTournaments();
        }
    };

	private TournamentCallback tournamentCallback = new TournamentCallback();
	
	/**
	 * Starts claiming: it fetches the pending tournament list and loads the rewards of the first
	 * entry. Each later entry is loaded after the previous reward is dismissed, in
	 * LevelUpRewardHandler.
	 */
	private View.OnClickListener claimClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final TournamentManager tournamentsManager = FestManager.getInstance().getTournamentsManager();
				activity.setLoading(true);
				tournamentsManager.fetchTournamentList(new TournamentManager.TournamentListListener() {
					
					@Override
					public void onFailure() {		
						activity.setLoading(false);
						// The dialog is posted to the UI thread, and pressing OK reloads the
						// garage with no bundle.
						activity.runOnUiThread(new Runnable() {	
							@Override
							public void run() {
								GenericDialog.ActionListener listener = new GenericDialog.ActionListener() {
									@Override
									public void onAction() {
										new UiAction() {
											@Override
											public void execute() {
												onLoadBundle(null);
											}
										}.runSafely();
									}	
								};
								GenericDialog dialog = new GenericDialog(activity, activity.getString(R.string.Fest_Tournament_Failed_Claim_NotAvailable), 
										activity.getString(R.string.General_OK), listener);
								dialog.show();
							}
						});
					}
					
					@Override
					public void onLoaded(TournamentEntry[] rewards) {
						activity.setLoading(false);
						// Replaces any older queue. The array must hold at least one entry,
						// because getFirst throws NoSuchElementException on an empty list.
						rewardQueue = new LinkedList<TournamentEntry>( Arrays.asList(rewards));
						// Only a peek: onReward pops this same entry once its rewards arrive.
						TournamentEntry rewardStep = rewardQueue.getFirst();
						checkSuperBowl(rewardStep.getPlacement());
						tournamentsManager.loadTournamentRewards(rewardStep.getId(), tournamentCallback, false, false);
					}
				});				
			}
	};
	
	
	/**
	 * Handles the answer to each loadTournamentRewards call. onReward shows one tournament's
	 * prize; onNoReward and onFailure show a dialog and then reload the screen.
	 */
	public class TournamentCallback implements TournamentManager.StateListener {

		@Override
		public void onReward(final FestReward levelReward, final FestReward nextLevelReward, 
				final BikeType levelPrimaryBike, 
				final boolean showReward, final int levelPrimaryBikePoints, final int rubies,
				final boolean isFinalLevel, final int stars, 
				final int pointsRequiredForNewLevel, final boolean isMoreRecentMode) {
			
			
			// The pending update is cleared first on every outcome, including the path where the
			// queue is empty and nothing is shown.
			TournamentManager tournamentsManager = FestManager.getInstance().getTournamentsManager();
			tournamentsManager.clearPendingUpdate();
			
			// If the reward queue is empty, reload the pending tournaments
			if ( rewardQueue.isEmpty() && isFinalLevel) {
				
				// Only reached on a final level with nothing queued, so the stored track list
				// refills the queue.
				TournamentEntry[] rewards = tournamentsManager.getTrackList();
				if (rewards != null) {
					rewardQueue = new LinkedList<TournamentEntry>(Arrays.asList(rewards));
					// drop the entries beyond the pending count
					while (rewardQueue != null && rewardQueue.size() > (tournamentsManager.getTrackCount() + 1)) {
						// Items are dropped from the front until trackCount + 1 remain. For
						// example, 5 entries with a trackCount of 2 leave the last 3.
						rewardQueue.pop();
					}
				}

			}

			// When the queue is still empty, the call has done nothing beyond clearing the pending
			// update.
			if (!rewardQueue.isEmpty()) {
				
				TournamentEntry nextTournament = rewardQueue.pop();
				// trackCount drops by one for each tournament taken from the queue, which keeps
				// the trim above in step with what is left.
				tournamentsManager.setTrackCount(tournamentsManager.getTrackCount() - 1); 

				// The profile sync runs while the level-up is shown, not before it. Its failure
				// callbacks do nothing, so the HUD can stay stale after a failed sync.
				final PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
				final int rewardIndex = nextTournament.getPlacement();
				float[] tournamentRewards = nextTournament.getRewards();
				final String tournamentId = nextTournament.getId();
				// The placement is 1-based and picks the reward entry; the value is scaled by 10
				// and truncated. For example, placement 1 with rewards {0.5, 0.2} gives 5. A
				// placement of 0, or one past the end of the array, would throw.
				final int tournamentStars = (int) (tournamentRewards[rewardIndex-1] * 10f);
				// Generate the callback of the level up animation
				final PlayerLevelUpAnimationView.HideListener levelUpCallback = new LevelUpRewardHandler(levelReward, 
																								   nextLevelReward, 
																								   levelPrimaryBike, 
																								   tournamentStars, 
																								   isFinalLevel, 
																								   stars, 
																								   pointsRequiredForNewLevel, 
																								   isMoreRecentMode, 
																								   tournamentId);
				
				// After the profile sync, refresh the header and track the economy
				profile.syncProfile(new PlayerProfile.SyncCallback() {

					@Override
					public void onSuccess() {
						activity.refreshHud();
						activity.updateBadge(0);
						if (showReward) {
                            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                            tracker.trackRubyEconomy(AnalyticsTracker.RubyEconomyKind.LEVEL_UP, rubies, profile.getGems());
                            tracker.trackStaminaEconomy(AnalyticsTracker.StaminaEconomyKind.LEVEL_UP, profile.getStamina());
						}
					}

					@Override
					public void onFailure() {
					}

					@Override
					public void onUnauthorized() {
					}
				});

				// When showReward is false the animation is skipped and onHidden is called
				// directly, so the prize box and the queue still advance.
				new UiAction() {
					@Override
					public void execute() {
						if (showReward) {
							activity.showLevelUp(levelPrimaryBikePoints, rubies, levelUpCallback);
						} else {
							levelUpCallback.onHidden();
						}
					}
				}.runSafely();
				// The achievement unlocks after the reward is scheduled, and the flag is then
				// cleared so one first place unlocks it once.
				if(superBowlPending){
					AchievementTracker.getInstance(activity).unlockAchievement("AchievTournamentsTop1");
					superBowlPending = false;
				}
			}
		}

		@Override
		public void onNoReward() {
			new UiAction() {
				@Override
				public void execute() {
					FestManager.getInstance().getTournamentsManager().clearPendingUpdate();
					activity.setLoading(false);
					activity.hideAnimations();

					GenericDialog.ActionListener listener = new GenericDialog.ActionListener() {
						@Override
						public void onAction() {
							new UiAction(){
								@Override
								public void execute() {
									onLoadBundle(null);
								}
							}.runSafely();
						}	
					};
					GenericDialog dialog = new GenericDialog(activity, activity.getString(R.string.Fest_Tournament_Failed_Claim_NotAvailable), 
							activity.getString(R.string.General_OK), listener);
					dialog.show();
				}
			}.runSafely();
			superBowlPending = false;
		}

		@Override
		public void onFailure() {
			new UiAction() {
				@Override
				public void execute() {
					FestManager.getInstance().getTournamentsManager().clearPendingUpdate();
					activity.setLoading(false);
					activity.hideAnimations();
					GenericDialog.ActionListener listener = new GenericDialog.ActionListener() {	
						@Override
						public void onAction() {
							new UiAction() {
								@Override
								public void execute() {
									activity.resetTournamentState();
									// On a claim failure, the tournament state is reset and the
									// tournaments shown before the garage restarts.
									showTournaments();
									onLoadBundle(null);
								}
							}.runSafely();
						}
					};
					GenericDialog dialog = new GenericDialog(activity, activity.getString(R.string.Fest_Tournament_Failed_Claim_Reward), 
							activity.getString(R.string.General_OK), listener);
					dialog.show();
				}
			}.runSafely();
			superBowlPending = false;
		}
	}
	
	/**
	 * Built once and never replaced. Later rebuilds swap its rows through replaceSlots.
	 */
	private RecyclerView garageRecycler = null;
	private GarageAdapter slotAdapter = null;
	
	/**
	 * Set in initViews. The slot builders and click listeners read it, so initViews must run
	 * before any of them.
	 */
	PlayerProfile festModel;

	private TextView selectedBikesText = null;
	
	@Override
	protected void initViews() {
		// The views are looked up once per root view. updateSelectedText needs selectedBikesText,
		// so it depends on this having run.
		festModel = FestManager.getInstance().getPlayerProfile();
		garageRecycler = (RecyclerView)rootView.findViewById(R.id.Fest_Mode_Garage_RecyclerView);
		selectedBikesText = (TextView)rootView.findViewById(R.id.Fest_GarageMode_BikesSelectedText);
	}
	
	/**
	 * Switches to CUSTOM. Both lists may be null or empty, which removes nothing from the grid.
	 * The listener decides which tiles start selected and handles toggles.
	 */
	public void setCustomSelection(List<FestRank> selectedBikes, List<FestBikePart> incompleteBikes, SlotSelection selectionListener) {
		this.mode = GarageMode.CUSTOM;
		customBikes = selectedBikes;
		customIncompleteBikes = incompleteBikes;
		this.selectionListener = selectionListener;
	}

    /**
     * Switches to CATALOG. stars only picks the title; the list is used as given and is not
     * filtered.
     */
    public void setCatalogSelection(List<BikeType> bikeList, int stars) {
    	this.mode = GarageMode.CATALOG;
    	catalogStars = stars;
    	catalogBikes = bikeList;
    }
	
	@Override
	protected boolean isDelayedLoad() {
		return false;
	}

	@Override
	public void onHideContent() {
		
	}

	@Override
	public void onLoadBundle(Bundle extras) {
		// The MotoInfo id wins over the power-up id when both are present. An id that findBikeSlot
		// cannot resolve falls through to the normal grid.
		FestRank moveAnimBike = null;
		FestRank powerUpAnimBike = null;
		
		// Try to determine if the screen is being started with animations for one of the bike boxes
		if (extras != null) {
			String bikeId = extras.getString("BIKE_ID_MOTOINFO");
			if (bikeId == null) {
				moveAnimBike = null;
			} else {
				moveAnimBike = FestManager.getInstance().getPlayerProfile().findBikeSlot(bikeId);
			}
			bikeId = extras.getString("BIKE_ID_MOTOPOWERUP");
			if (bikeId != null) {
				powerUpAnimBike = FestManager.getInstance().getPlayerProfile().findBikeSlot(bikeId);
			} 
		}

		if (moveAnimBike != null) {
    		pushMotoInfo(moveAnimBike);
		} else if (powerUpAnimBike != null) {
			pushPowerUp(powerUpAnimBike);
		} else {
			// Only DEFAULT syncs the profile first; it fills the grid in onSuccess. The other
			// modes rebuild at once from the profile as it is.
			if (mode == GarageMode.DEFAULT) { 
				showDefaultFleet();
			} else {
				refreshGarage();
			}
		}
	}
	
	/**
	 * Slots are built before the recycler is set up, so the adapter exists when setupRecycler
	 * attaches it.
	 */
	final void refreshGarage() {
		populateSlots();
		setupRecycler();
	}

	@Override
	public void onShowContent() {
		
	}

	/**
	 * Syncs the player profile; the garage is filled once the sync succeeds
	 */
	private void showDefaultFleet() {
		activity.setLoading(true);
		new UiAction() {
			@Override
			public void execute() {
				FestManager.getInstance().getPlayerProfile().syncProfile(GarageScreen.this);
			}
		}.runSafely();
	}
	
	@Override
	public String getTitle() {
		String title = "";
		PlayerProfile playerProfile = FestManager.getInstance().getPlayerProfile();
		int playerBikeCount = playerProfile.getSlotCount();
		int maxBikes = playerProfile.getReservedSlots();
		
		// The title is "" when the mode has no matching branch or catalogStars is outside 0 to 5.
		if (mode == GarageMode.CUSTOM) {
			title = activity.getString(R.string.Fest_Mode_Garage_Select);
		} else if (mode == GarageMode.CATALOG) {
			switch (catalogStars) {
				case 0: {
					title = activity.getString(R.string.Fest_Mode_Garage_Catalog_List_AllBikes);
					break;
				}

				case 1: {
					title = activity.getString(R.string.Fest_Mode_Garage_Catalog_List_1Star);
					break;
				}

				case 2: {
					title = activity.getString(R.string.Fest_Mode_Garage_Catalog_List_2Star);
					break;
				}

				case 3: {
					title = activity.getString(R.string.Fest_Mode_Garage_Catalog_List_3Star);
					break;
				}

				case 4: {
					title = activity.getString(R.string.Fest_Mode_Garage_Catalog_List_4Star);
					break;
				}

				case 5: {
					title =activity.getString(R.string.Fest_Mode_Garage_Catalog_List_5Star);
					break;
				}

			}
		} else if (mode == GarageMode.DEFAULT) {
			// Formats the owned slot count and the reserved slot count into the title, for example
			// 7 and 6.
			title = activity.getString(R.string.Fest_Mode_Garage_Default, playerBikeCount, maxBikes);
		}
		return title;
	}
	
	@Override
	public int getBackgroundColor() {
		PlayerProfile playerProfile = FestManager.getInstance().getPlayerProfile();
		int playerBikeCount = playerProfile.getSlotCount();
		int maxBikes = playerProfile.getReservedSlots();
		
		// The screen turns red when the player owns more slots than are reserved, for example 7
		// owned and 6 reserved. buildDefaultSlots also leaves the extra tiles unhighlighted in
		// that case.
		if (mode == GarageMode.DEFAULT && (playerBikeCount > maxBikes)) {
			return activity.getResources().getColor(R.color.red_fest_mode);
		} else {
			return super.getBackgroundColor();
		}
	}
	
	private void updateSelectedText(boolean shouldShow, int selectedCount) {
		if (shouldShow) {
			selectedBikesText.setVisibility(View.VISIBLE);
			// The count is appended to the string with a trailing space. For example, 3 selected
			// gives the label text followed by "3 ".
			selectedBikesText.setText(activity.getText(R.string.Fest_Mode_Garage_BikesSelected) + Integer.toString(selectedCount) + " ");
		} else {
			selectedBikesText.setVisibility(View.GONE);
		}
	}
	
	private void populateSlots() {
		switch  (mode) {
			case CUSTOM: {
				buildDefaultSlots();
				// The selected count is read again on each rebuild, and is 0 when there is no
				// listener.
				updateSelectedText(true, selectionListener != null ? selectionListener.getSelectedCount() : 0);
				break;
			}
			case CATALOG: {
				buildCatalogSlots();
				updateSelectedText(false, 0);
				break;
			}
			default: {
				buildDefaultSlots();
				updateSelectedText(false, 0);
				break;
			}
		}
	}
	
	
	/**
	 * Rows are laid out as chests, then bikes, then parts, then empty tiles, up to the reserved
	 * count. For example, 6 reserved slots, 1 chest, 2 bikes and 1 part give indices 0 chest, 1 to
	 * 2 full, 3 part and 4 to 5 empty. DEFAULT then adds two tiles, for 8 rows in all.
	 */
	private void buildDefaultSlots() {
		// sort bike lists to present them:
		List<FestRank> bikes = new ArrayList<FestRank>(festModel.getBikeSlots());
		FestSorter.sortDefinitions(bikes);
		
		// remove pre-selected bikes
		if (customBikes != null && !customBikes.isEmpty()) {
			// Removal uses equals and drops every matching entry from the copy; the profile's own
			// list is not touched.
			bikes.removeAll(customBikes);
		}

		// sort incomplete bikes list to present them:
		List<FestBikePart> incompletes = new ArrayList<FestBikePart>(festModel.getPartSlots());
		FestSorter.sortParts(incompletes);
		
		// remove pre-selected incomplete bikes
		if (customIncompleteBikes != null && !customIncompleteBikes.isEmpty()) {
			incompletes.removeAll(customIncompleteBikes);
		}
		
		List<PlayerProfile.Chest> chests = new ArrayList<PlayerProfile.Chest>(festModel.getChests());
		// set total slots to be rendered
		int maxBikeSlots = festModel.getReservedSlots();
		// The empty tiles come from this count: any index past the last item falls through every
		// branch and stays EMPTY with no listener.
		int slots = maxBikeSlots;
		// when there are more bikes than slots, show all the items
		if (festModel.getSlotCount() > maxBikeSlots) {
			// When the player owns more than the reserved count, the grid grows to fit every item
			// and has no empty tiles.
			slots = bikes.size() + incompletes.size() + chests.size();
		}
	
		// The two extra places leave room for the add-slot and catalog tiles that DEFAULT appends.
		List<GarageSlotModel> slotModels = new ArrayList<GarageSlotModel>(slots + 2);
		int slotIndex = 0;
		
		// in custom mode, do not show pending chests
		if (mode == GarageMode.CUSTOM) {
			// The chest indices are skipped, but the loop still ends at slots. CUSTOM therefore
			// builds chests.size() fewer rows, and its first row is a bike.
			slotIndex = chests.size();
		}
		// first, add waiting chests
		for ( ; slotIndex < slots; slotIndex++) {
			GarageSlotModel.SlotState state = GarageSlotModel.SlotState.EMPTY;
			View.OnClickListener listener = null;
			
			int chestRarity = 0;
			boolean isBikeChest = false;
			int categoryId = 0;
			FestRank bikeSlot = null;
			FestBikePart incomplete = null;
			boolean showSelectionBox = false;
			boolean initiallySelected= false;
			
			if (slotIndex < chests.size()) { // a chest
				final PlayerProfile.Chest chest = chests.get(slotIndex);
				state = GarageSlotModel.SlotState.CHEST;
				chestRarity = chest.getRarity();
				isBikeChest = chest.isBike();
				categoryId = chest.getCategoryId();
				listener = new View.OnClickListener() {
					@Override
					public void onClick(android.view.View view) {
						OpenChestDialog dialog    = new OpenChestDialog(activity, chest, reloadClickListener, claimClickListener);
						dialog.show();
					}
				};
			} else if ((chests.size() <= slotIndex && slotIndex < (chests.size() + bikes.size()))) {
				// then add bike slots
				state = GarageSlotModel.SlotState.FULL;
				bikeSlot = bikes.get(slotIndex - chests.size());
				// The listener stores the row's position in slotModels, not slotIndex. The two
				// differ in CUSTOM, where chest indices are skipped, and the adapter addresses
				// rows by this position.
				listener = new FullSlotClickListener(bikeSlot, slotModels.size());
				if (mode == GarageMode.CUSTOM) {
					showSelectionBox = true;
					if (this.selectionListener != null) {
						initiallySelected = this.selectionListener.canSelectBike(bikeSlot);
					}
				}
				
			} else if (chests.size() + bikes.size() <= slotIndex && slotIndex < (chests.size() + bikes.size() + incompletes.size())) {
				// finally, add incompletes slot
				state = GarageSlotModel.SlotState.INCOMPLETE;
				// The part index subtracts both earlier groups. For example, 1 chest and 2 bikes
				// put the first part at slotIndex 3, which reads incompletes[0].
				incomplete = incompletes.get(slotIndex - (chests.size() + bikes.size() ));
				listener = new IncompleteSlotClickListener(incomplete, slotModels.size());
				showSelectionBox = (mode == GarageMode.CUSTOM);
				if (mode == GarageMode.CUSTOM) {
					showSelectionBox = true;
					if (this.selectionListener != null) {
						initiallySelected = this.selectionListener.canSelectIncompleteBike(incomplete);
					}
				}
			}
			
			boolean shouldHighlight = false;
			// in custom mode every slot is highlighted, in default mode only the slots within the limit
			if (mode == GarageMode.CUSTOM) {
				shouldHighlight = true;
			} else {
				// In DEFAULT or CATALOG, indices below the reserved count are highlighted.
				// Overflow tiles shown when the player owns more than that stay dim.
				shouldHighlight = (maxBikeSlots > slotIndex);
			}
			slotModels.add(new GarageSlotModel(state, listener, chestRarity, isBikeChest, categoryId, bikeSlot, incomplete, shouldHighlight, showSelectionBox, initiallySelected));
		}
		// Both tiles sit after every item, at the end of the horizontal grid.
		if (mode == GarageMode.DEFAULT) {
			slotModels.add(new GarageSlotModel(GarageSlotModel.SlotState.ADD_SLOT, addSlotClickListener, 0, false, 0, (BikeType)null, null, true, false, false));
			slotModels.add(new GarageSlotModel(GarageSlotModel.SlotState.CATALOG, catalogClickListener, 0, false, 0, (BikeType)null, null, true, false, false));
		}

		// The adapter is created once, and later builds swap its rows. setupRecycler attaches it
		// only when the recycler has no adapter yet.
		if (slotAdapter == null) {
			slotAdapter = new GarageAdapter(slotModels);
		} else {
			slotAdapter.replaceSlots(slotModels);
		}
	}

	private void buildCatalogSlots() {
		// BIKE_RANK_COMPARATOR puts the highest category first, so the reversed order lists the
		// lowest category first, then the lowest rarity, then the lower ordinal. For
		// example, categories 3 and 5 sort as 3, 5. The sort works in place on the list passed
		// to setCatalogSelection.
		Collections.sort(catalogBikes, Collections.reverseOrder(BIKE_RANK_COMPARATOR));
		
		// Catalog rows never hold chests, parts or empty tiles; each entry in catalogBikes becomes
		// one FULL tile.
		List<GarageSlotModel> slotModels = new ArrayList<GarageSlotModel>(catalogBikes.size());
		FestCollection collection = FestManager.getInstance().getCollection();
		for (int slotIndex = 0; slotIndex < catalogBikes.size(); slotIndex++) {
			View.OnClickListener listener;
			GarageSlotModel.SlotState state;
			BikeType bikeType = catalogBikes.get(slotIndex);
			state = GarageSlotModel.SlotState.FULL;
			listener = new BikeClickListener(bikeType);
			// Passed in the highlight position, so bikes not yet collected are highlighted and
			// collected ones are dimmed.
			boolean isEnabled = !collection.isCollected(catalogBikes.get(slotIndex));
			slotModels.add(new GarageSlotModel(state, listener, 0, false, 0, bikeType, null, isEnabled, false, false));
		}
		if (slotAdapter == null) {
			slotAdapter = new GarageAdapter(slotModels);
		} else {
			slotAdapter.replaceSlots(slotModels);
		}
		// Called on every catalog rebuild, right after the rows are swapped.
		viewManager.refreshCurrentMode();
	}

	private void setupRecycler() {
		if (garageRecycler != null && garageRecycler.getAdapter() == null) {
			// Two spans with HORIZONTAL orientation gives two rows that scroll sideways. The
			// adapter check above means this setup runs once per recycler.
			GridLayoutManager layoutManager = new GridLayoutManager(activity.getApplicationContext(), 2, GridLayoutManager.HORIZONTAL, false);
			garageRecycler.setLayoutManager(layoutManager);
			garageRecycler.setHasFixedSize(true);
			garageRecycler.setAdapter(slotAdapter);
			garageRecycler.setItemViewCacheSize(20);
			garageRecycler.setDrawingCacheEnabled(true);
			garageRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		}
	}

	/**
	 * The CUSTOM-mode selection owner. The toggle methods return the tile's new selected state,
	 * and the canSelect methods give the state a tile starts in when the grid is built.
	 */
	public interface SlotSelection {
		int getSelectedCount();
		boolean toggleBike(FestRank bikeSlot);
		boolean toggleIncompleteBike(FestBikePart bike);
		boolean canSelectBike(FestRank bikeSlot);
		boolean canSelectIncompleteBike(FestBikePart bike);
	}
	
	/**
	 * Handles part tiles. In DEFAULT it opens the part info; in CUSTOM it toggles the selection;
	 * in CATALOG it does nothing.
	 */
	private class IncompleteSlotClickListener implements View.OnClickListener {

		private FestBikePart incompleteBike = null;
		private int slotIndex = -1;
		
		public IncompleteSlotClickListener(FestBikePart bikePart, int index) {
			incompleteBike = bikePart;
			slotIndex = index;
		}
		
		@Override
		public void onClick(View v) {
			if (incompleteBike == null) {
				return;
			}
			switch(mode) {
			case DEFAULT: {
				pushPartInfo(incompleteBike.getBike());
				break;
			}
			case CUSTOM: {
				boolean selectResult = false;
				if (selectionListener != null) {
					selectResult = selectionListener.toggleIncompleteBike(incompleteBike);
					// The index is checked against the current adapter. A listener left from an
					// older build can point past the end after the rows shrink, and is then
					// ignored.
					if (slotAdapter != null && slotIndex >= 0 && slotIndex < slotAdapter.getItemCount()) {
						slotAdapter.setSlotSelected(slotIndex, selectResult);
						// The selection is stored in the model before notifyItemChanged, so the
						// rebind reads the new state.
						slotAdapter.notifyItemChanged(slotIndex);
						updateSelectedText(true, selectionListener.getSelectedCount());
					}
				} 
				break;
			}
			default: {
				break;
			}

			}
			
		}
	} 
	
	/**
	 * Mirrors IncompleteSlotClickListener for whole bikes. In DEFAULT it opens the bike's info
	 * instead of the part info.
	 */
	private class FullSlotClickListener implements View.OnClickListener {

		private FestRank fullBike = null;
		private int slotIndex = -1;
		
		public FullSlotClickListener(FestRank bikeSlot, int index) {
			fullBike = bikeSlot;
			slotIndex = index;
		}
		
		@Override
		public void onClick(View v) {
			if (fullBike == null) {
				return;
			}
			switch(mode) {
			case DEFAULT: {
				pushMotoInfo(fullBike);
				break;
			}
			case CUSTOM: {
				boolean selectResult = false;
				if (selectionListener != null) {
					selectResult = selectionListener.toggleBike(fullBike);
					if (slotAdapter != null && slotIndex >= 0 && slotIndex < slotAdapter.getItemCount()) {
						slotAdapter.setSlotSelected(slotIndex, selectResult);
						slotAdapter.notifyItemChanged(slotIndex);
						updateSelectedText(true, selectionListener.getSelectedCount());
					}
				} 
				break;
			}
			default: {
				break;
			}

			}
			
		}
	}
	
	/**
	 * Used only for catalog tiles; opens the details of the bike type regardless of mode.
	 */
	private class BikeClickListener implements View.OnClickListener {

		private BikeType bike = null;
		
		public BikeClickListener(BikeType bikeType) {
			bike = bikeType;
		}
		
		@Override
		public void onClick(View v) {
			if (bike != null) {
				GarageScreen.this.pushCatalogDetails(bike);
			}
		}
	};
	
	// --------------------------------------------------------------
	
	public class GarageAdapter extends RecyclerView.Adapter {

		private List<GarageSlotModel> slots;
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Every row uses the same layout, so viewType is ignored.
			return inflateSlot(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindSlot((GarageSlotViewHolder) holder, position);
		}

		public GarageAdapter(List<GarageSlotModel> rows) {
			this.slots = rows;
		}
		
		public GarageSlotViewHolder inflateSlot(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.fest_garage_slot, parent, false);
            activity.setDefaultLayoutFont(v);
            return new GarageSlotViewHolder(v);			
		}

		public void bindSlot(GarageSlotViewHolder holder, int position) {
			GarageSlotModel row = slots.get(position);
            // The screen's mode is read at bind time, so a holder bound after a mode change shows
            // the new mode.
            holder.bind(activity.getApplicationContext(), mode, row);
		}
		
		@Override
		public int getItemCount() {
			if (slots != null) {
				return slots.size();
			} else {
				return 0;
			}
		}

		/**
		 * The old list is cleared before the new one is taken. Passing the list the adapter
		 * already holds would therefore empty it.
		 */
		public void replaceSlots(List<GarageSlotModel> newSlots) {
			if (slots != null) {
				slots.clear();
			}
			this.slots = newSlots;
            notifyDataSetChanged();
		}

		public void setSlotSelected(int slotIndex, boolean selected) {
			if (this.slots != null && slotIndex >= 0 && slotIndex < slots.size()) {
				slots.get(slotIndex).setSelected(selected);
			}
		}
		
	}

	
	/**
	 * Answers one slot purchase. gemsNeeded is fixed when the button is pressed and is used only
	 * when gems run short.
	 */
	private class SlotPurchaseListener implements PlayerProfile.BuySlotCallback {

		private int gemsNeeded;
		
		public SlotPurchaseListener(int gemsq) {
			gemsNeeded = gemsq;
		}
		
		@Override
		public void onError() {
			new UiAction() {	
				@Override
				public void execute() {
					(new GenericDialog(activity, activity.getString(R.string.Fest_Slot_Buy_Fail_Text), activity
							.getString(R.string.General_OK), null)).show();
				}
			}.runSafely();
		}

		@Override
		public void onInsufficientGems() {
			new UiAction() {
				@Override
				public void execute() {
					// Gem packs are looked up by these ids. The first must exist, because its
					// count is read without a null check; the second may be missing.
					PlayerProfile.RubyDescriptor festGem0 = festModel.getRubyDescriptor("gempack1");
					PlayerProfile.RubyDescriptor festGem1 = festModel.getRubyDescriptor("gempack2");
					String festGemId = null;
					int gemPackPrice;
					// The pack is chosen by the shortfall. For example, 30 missing with a first
					// pack of 50 offers the first pack, while 60 missing offers the second pack's
					// count, or the first's if the second is absent.
					if (gemsNeeded < festGem0.getGemsCount()) {
						gemPackPrice = festGem0.getGemsCount();
						festGemId = activity.getString(R.string.Shop_Item_Fest_0GemID);
					} else {
						gemPackPrice = festGem1 != null ? festGem1.getGemsCount() : festGem0.getGemsCount();
						festGemId = activity.getString(R.string.Shop_Item_Fest_1GemID);
					}
					final String gemPackId = festGemId;
					RubyOfferDialog offerDialog = new RubyOfferDialog(activity, gemsNeeded, gemPackPrice, 
							new View.OnClickListener() {							
								@Override
								public void onClick(View v) {
									activity.requestPurchase(gemPackId, "NotEnoughRubiesPopup");
								}
							});
					offerDialog.show();
				}
			}.runSafely();
		}

		@Override
		public void onSuccess(int selectedSlotIndex) {
			new UiAction() {						
				@Override
				public void execute() {
					refreshGarage();
				}
			}.runSafely();	
		}
	};
	
	/**
	 * Builds the retry dialog shown from the prize box. It pays either with rubies, by comparing
	 * requiredCount to the current gems, or with a rewarded video when retryAvailable holds and a
	 * video is ready.
	 */
	private class RetryDialogHandler implements SelectionBoxAnimation.BoxClickBinder {

		private final String bikeId;
		int requiredCount;
		int ownedCount;
		boolean retryAvailable;
		GenericButtonsDialog retryDialog;

		public RetryDialogHandler(String bikeId, int requiredCount, int ownedCount, 
				boolean retryAvailable) {
			this.bikeId = bikeId;
			this.requiredCount = requiredCount;
			this.ownedCount = ownedCount;
			this.retryAvailable = retryAvailable;
		}
		
		/**
		 * The given action backs both the cancel button and the dialog's own click listener.
		 */
		@Override
		public void setClickListener(final View.OnClickListener action) {
			// Shows a dialog offering to retry, paid with rubies or with a video
			final TournamentManager tournamentsManager = FestManager.getInstance().getTournamentsManager();
			final AdManager adManager = AdManager.getInstance();
			View.OnClickListener retryButtonListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Gems are read again on each press, so rubies bought through the offer count
					// on the next try.
					ownedCount = FestManager.getInstance().getPlayerProfile().getGems();
					if (ownedCount >= requiredCount) {
						
						// With enough gems the dialog closes and the same tournament's rewards
						// reload with the third flag true, unlike the false used on the claim
						// path. Otherwise the shortfall is offered; for example, 10 required and 4
						// owned offers 6.
						retryDialog.dismiss();

						// Retry the tournament
						tournamentsManager.loadTournamentRewards(bikeId, tournamentCallback, true, false);
					} else {
						// Ask the user to buy rubies to replay.
						viewManager.showGemOffer(requiredCount - ownedCount);
					}
				}	
			};
			View.OnClickListener videoRetryListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Runs once the video's reward is granted: it marks the tournament as pending
					// an update and removes the reward action stored under this key.
					final Runnable afterRewardAction = new Runnable() {
						@Override
						public void run() {
							FestManager.getInstance().getTournamentsManager().setPendingUpdate(bikeId, true, true);
							adManager.clearRewardAction("Tournaments_VideoRetryReward");
						}
					};
					// Runs after the ad itself and only sets the tournaments as loading. It clears
					// the same key.
					final Runnable afterAdAction = new Runnable() {
						@Override
						public void run() {
							FestManager.getInstance().getTournamentsManager().setLoading(true);
							adManager.clearRewardAction("Tournaments_VideoRetryReward");
						}
					};
					// The bundle carries the tournament id, the calling activity, the game type
					// and the retry and rewarded-video flags for the screen launched through the
					// ad.
					Bundle bundle = new ActivityIntents.ExtrasBuilder()
						.withTournamentId(bikeId)
						.withCallingActivity(activity.getClass())
						.withGameType(GameController.GameType.TOURNAMENT).setRetry(true).withRewardedVideoAd(true).getBundle();

					retryDialog.dismiss();
					
					// The reward action must be registered before the video is shown so the key is
					// in place when the reward arrives.
					adManager.setRewardAction(afterRewardAction, "Tournaments_VideoRetryReward");
					adManager.showRewardedVideo(activity, bundle, afterAdAction);
				}
			};
			
			final GenericButtonsDialog.Builder builder = new GenericButtonsDialog.Builder(activity);				
			builder.setText(activity.getString(R.string.Fest_Chest_Empty_Title), null, activity
					.getString(R.string.Fest_Chest_Empty_Retry));
			// The video button fills the "%s" in the label with nothing, while the ruby button
			// fills it with the cost.
			if (retryAvailable && adManager.isVideoAvailable()) {
				builder.setButton(1, false, false, String.format(activity.getString(R.string.Fest_Collect_Retry_Try_Again), ""), videoRetryListener, true);
			} else {
				builder.setButton(1, false, true, String.format(activity.getString(R.string.Fest_Collect_Retry_Try_Again), "" + requiredCount), retryButtonListener, true);
			}
			builder.setButton(2, false, false, "CANCEL", action, false);
			builder.setClickListener(action);
			retryDialog = builder.build();
			retryDialog.setButtonEnabled(1, true);
			
			retryDialog.show();
			
		}
	}
	
	/**
	 * Runs when the level-up animation hides, or at once when it is skipped. It shows the prize
	 * box and decides what loads after the prize is dismissed.
	 */
	private class LevelUpRewardHandler implements PlayerLevelUpAnimationView.HideListener {

		FestReward currentReward;
		FestReward nextReward;
		BikeType bike;
		int level;
		boolean showAnimation;
		int slotIndex;
		int stars;
		boolean isFinalLevel;
		String levelName;
		
		/**
		 * Arguments are taken by position. From onReward, level gets the tournament stars,
		 * showAnimation gets isFinalLevel, slotIndex gets stars, stars gets
		 * pointsRequiredForNewLevel, isFinalLevel gets isMoreRecentMode, and levelName gets the
		 * tournament id.
		 */
		public LevelUpRewardHandler(FestReward rctReward, FestReward nextReward, 
				BikeType bike, int levelUpRewardAmount, boolean showLevelUp, int slotIndex
				, int stars, boolean isFinalLevel, String levelName) {
			currentReward = rctReward;
			this.nextReward = nextReward;
			this.bike = bike;
			level = levelUpRewardAmount;
			showAnimation = showLevelUp;
			this.slotIndex = slotIndex;
			this.stars = stars;
			this.isFinalLevel = isFinalLevel;
			this.levelName = levelName;
		}

		@Override
		public void onHidden() {
			// Generate a handler if the player wants to retry the level
			RetryDialogHandler retryHandler = new RetryDialogHandler(levelName, slotIndex, stars, isFinalLevel);
			
			// Generate the action to be performed after player dismisses current level up + chests animation(s)
			SelectionBoxAnimation.DismissListener dismissListener = new SelectionBoxAnimation.DismissListener() {
				
				@Override
				public void onDismiss() {
					// The queue is read when the prize is dismissed, after onReward has already
					// popped the current entry.
					activity.setLoading(true);
					// Placing showAnimation first, which holds isFinalLevel, means the claim flow
					// runs again and fetches a fresh tournament list. Otherwise the screen goes
					// back to the tournaments.
					if (rewardQueue.isEmpty()) {
						if (showAnimation) {
							claimClickListener.onClick(null);
						} else {
							// No more tournaments to be shown, switch back to the tournaments
							showTournaments();		
						}
					} else {
						// Load the rewards of the next tournament in the queue
						TournamentEntry nextTournament = rewardQueue.getFirst();	
						// Only a peek; the matching onReward pops it. The super bowl check runs
						// first so the flag is set for that tournament.
						checkSuperBowl(nextTournament.getPlacement());
						FestManager.getInstance().getTournamentsManager().loadTournamentRewards(nextTournament.getId(), tournamentCallback, false, false);
					}
				}
			};
			
			// Loading ends before the prize box opens, and onDismiss turns it back on for the next
			// step.
			activity.setLoading(false);
			
			// Detect if the player has some reward(s)
			if (currentReward == null) {
				// With no current reward the next reward is shown instead, with the flag set to
				// true, so nextReward must not be null then. Any type other than BIKE is treated
				// as a part of the reward's bike.
				if (nextReward.getRewardType() == FestReward.RewardType.BIKE) {
					activity.showSelectionBox(FestManager.getInstance().getCatalog().getBikeInfo(nextReward.getBike()), level, true, 
							showAnimation, dismissListener, retryHandler);
				} else {
					activity.showSelectionPart(FestManager.getInstance().getCatalog().findPartOfBike("", nextReward.getBike(), nextReward.getPart()), bike, 
							level, true, showAnimation, dismissListener, retryHandler);
				}

		    // Current level up has a reward 
			} else if (currentReward.getRewardType() == FestReward.RewardType.BIKE) {
					activity.showSelectionBox(FestManager.getInstance().getCatalog().getBikeInfo(currentReward.getBike()), level, false, 
						showAnimation, dismissListener, retryHandler);
			} else {
				activity.showSelectionPart(FestManager.getInstance().getCatalog().findPartOfBike("", currentReward.getBike(), currentReward.getPart()), bike, 
						level, false, showAnimation, dismissListener, retryHandler);
			}
		}
	}
}
