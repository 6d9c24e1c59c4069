/*
 * Runs a timed, persisted offer of rewards whose contents come from a Random seeded with the
 * offer's start time, so the same start time gives the same picks while game progress is
 * unchanged. init creates the single instance and calls refresh, which rereads remote config,
 * restarts the offer once its duration has run out and fills the item list from bikes, World Cup
 * parts, gems, coins and featured tracks according to the stage. select records the current seed;
 * advance later replays it to rebuild the list, runs every item's reward action, raises the stage
 * and restarts. Start time, last refresh time, stage and selection are kept in SharedPreferences.
 */
package com.dorrevo.bikerace.telesena;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.imagecache.featured.FeaturedTracks;
import com.dorrevo.bikerace.worldcup.CupCatalog;
import com.dorrevo.bikerace.worldcup.CupEvents;
import com.dorrevo.bikerace.worldcup.CupItemKey;
import com.dorrevo.bikerace.worldcup.WorldCupManager;
import com.dorrevo.bikerace.worldcup.WorldCupPrices;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.engine.geometry.GeometryUtils;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

public class TeleSenaManager {

	/**
	 * One name is drawn per build, and it is the first draw from the seeded Random, so the name is
	 * fixed for a given start time.
	 */
	private static final String[] saleNames = new String[] {
		"WONDER BOOSTER PACK",
		"EXCLUSIVE OFFER",
		"RUBY ANNIVERSARY SALE",
		"DIAMOND SPECIAL SALE",
		"GOLD ANNIVERSARY SALE",
		"SPECIAL CELEBRATION OFFER",
	};

	private static final int[] backgroundResIds = new int[] {
		R.drawable.tele_sena_bg1,
		R.drawable.tele_sena_bg2,
		R.drawable.tele_sena_bg3,
		R.drawable.tele_sena_bg4,
		R.drawable.tele_sena_bg5,
	};

	/**
	 * Created once by init; getInstance throws while this is null and initialized is false.
	 */
	private static TeleSenaManager instance = null;
	private static boolean initialized = false;

	private boolean enabled;
	private long refreshIntervalMillis;
	private long durationMillis;
	/**
	 * NtpTime milliseconds when the current offer began; the default of 0 from empty preferences
	 * makes the first refresh treat the offer as expired.
	 */
	private long startTime;
	/**
	 * Written only by refreshIfDue; the default of 0 makes the first check due at once.
	 */
	private long lastRefreshTime;
	/**
	 * Starts at 0 and selects which stage-specific bike group buildItems adds; advance raises it
	 * by one up to 3.
	 */
	private int stage;

	// Seed and index saved when an item is selected
	private long savedSeed;
	private int selectedIndex;

	private SharedPreferences prefs = null;
	private AppRemoteConfig remoteConfig = null;

	/**
	 * getItems returns this same list, so restart's clear is seen by any holder, while refresh and
	 * advance put a new list here.
	 */
	private ArrayList<Item> items = new ArrayList<Item>();
	private ArrayList<Runnable> listeners = new ArrayList<Runnable>();
	private String saleName;
	private int backgroundResId;
	private final Context context;
	private Random random;
	private ItemFactory itemFactory;

	private TeleSenaManager(final Context context) {
		this.prefs = context.getSharedPreferences("com.dorrevo.bikerace.telesena", Context.MODE_PRIVATE);
		this.remoteConfig = AppRemoteConfig.getInstance();

		this.context = context;
		this.random = new Random();
		this.itemFactory = new ItemFactory();

		this.enabled = false;
		this.refreshIntervalMillis = this.remoteConfig.getTeleSenaRefreshIntervalMillis();
		this.durationMillis = this.remoteConfig.getTeleSenaDurationMillis();

		loadState();

		// Seeding after loadState ties the first build to the stored start time, so a relaunch
		// during the same offer rebuilds the same list.
		this.random.setSeed(this.startTime);
	}

	public static TeleSenaManager getInstance() {
		synchronized (TeleSenaManager.class) {
			if (null == instance && false == initialized) {
				throw new IllegalStateException("Call init() first");
			}
			return instance;
		}
	}

	public static void init(Context context) {
		synchronized (TeleSenaManager.class) {
			if (instance == null) {
				instance = new TeleSenaManager(context);
				// Fills the list, or first restarts if the stored offer has expired; further init
				// calls do nothing because instance is already set.
				instance.refresh();
			}
		}
	}

	/**
	 * Rereads config on each call and does nothing more while the offer is disabled.
	 */
	public void refresh() {
		this.enabled = this.remoteConfig.isTeleSenaEnabled();
		this.refreshIntervalMillis = this.remoteConfig.getTeleSenaRefreshIntervalMillis();
		this.durationMillis = this.remoteConfig.getTeleSenaDurationMillis();

		if (this.enabled) {
			boolean expired = false;
			// Example: a startTime of 0 gives a huge elapsed time, remaining time 0, so a new
			// offer starts now.
			if (this.getRemainingTime() <= 0) {
				expired = true;
				this.restart();
			}

			// Built only when empty, that is after a restart or on first load, so an offer that
			// has not expired keeps its list across refreshes.
			if (this.items.isEmpty()) {
				this.items = this.buildItems(this.stage);
			}

			// Listeners run after the rebuild so they see the new list.
			if (expired) {
				this.runListeners();
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Retorna o tempo restante em milisegundos.
	 */
	public long getRemainingTime() {
		long timeSinceStart = NtpTime.currentTime().getTime() - this.startTime;
		// Example: duration 3,600,000 and a start 1,000,000 ms ago give 2,600,000; once past the
		// duration the result is clamped to 0.
		return Math.max(this.durationMillis - timeSinceStart, 0);
	}

	/**
	 * Reseeds and empties the list without rebuilding it; the next refresh rebuilds from this same
	 * seed. Persists state, including the selection.
	 */
	public void restart() {
		this.startTime = NtpTime.currentTime().getTime();
		this.random.setSeed(this.startTime);
		this.items.clear();
		this.saveState();
	}

	public ArrayList<Item> getItems() {
		return items;
	}

	public String getSaleName() {
		return saleName;
	}

	public int getBackgroundResId() {
		return backgroundResId;
	}

	/**
	 * Returns true at most once per refresh interval while enabled, recording the time and saving
	 * state; it does not rebuild items itself. Example: interval 600,000 and a last refresh
	 * 700,000 ms ago give true.
	 */
	public boolean refreshIfDue() {
		boolean refreshed = false;

		long currentTimeMillis = NtpTime.currentTime().getTime();
		long timeSinceLastRefresh = currentTimeMillis - this.lastRefreshTime;
		if (this.enabled && timeSinceLastRefresh >= this.refreshIntervalMillis) {
			refreshed = true;
			this.lastRefreshTime = NtpTime.currentTime().getTime();
			this.saveState();
		}

		return refreshed;
	}

	public int getStage() {
		return stage;
	}

	/**
	 * Null is ignored; the same runnable may be added twice and then runs twice.
	 */
	public void addListener(Runnable runnable) {
		if (runnable != null) {
			this.listeners.add(runnable);
		}
	}

	public void removeListener(Runnable runnable) {
		if (runnable != null) {
			// Removes one occurrence of the runnable.
			this.listeners.remove(runnable);
		}
	}

	public void select(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		// The current start time is the seed the shown list was built from, so advance can rebuild
		// the same picks as long as eligibility has not changed.
		this.savedSeed = this.startTime;
		this.saveSelection();
	}

	public void advance(int selectedIndex) {
		// Reads the seed back from preferences, so a selection made before a relaunch still
		// applies; if nothing was saved the seed is 0.
		this.loadSelection();
		this.random.setSeed(this.savedSeed);
		this.items.clear();
		// Rebuilt at the current stage, before the stage is raised.
		this.items = this.buildItems(this.stage);
		// Runs the action of every item in the rebuilt list.
		this.claimItems(this.items);
		// Example: stage 2 becomes 3, and stage 3 stays 3.
		this.stage = Math.min(this.stage + 1, 3);
		// Cleared before restart so that saveState writes the zeroed selection.
		this.savedSeed = 0;
		this.selectedIndex = 0;
		this.restart();
	}

	/**
	 * Each step draws from the shared Random in this fixed order; reordering or adding a draw
	 * changes which items a seed yields, and advance depends on the order matching to replay a
	 * selection. The result holds at most 13 items: one per bike group, up to six parts, then
	 * gems, coins and featured tracks.
	 */
	private ArrayList<Item> buildItems(int stage) {
		this.saleName = pickSaleName();
		this.backgroundResId = pickBackground();
		ArrayList<Item> items = new ArrayList<Item>();

		ArrayList<CupItemKey> primaryTracks = new ArrayList<CupItemKey>();
		ArrayList<CupItemKey> secondaryTracks = new ArrayList<CupItemKey>();

		// Stage 0 adds no stage group, and every stage above 2 uses the country group.
		if (stage == 1) {
			items.addAll(ghostAndGoldItems());
		} else if (stage == 2) {
			items.addAll(superAndUltraItems());
		} else if (stage > 2) {
			items.addAll(worldCupCountryItems());
		}

		items.addAll(holidayItems());
		items.addAll(worldCupTeamItems());
		items.addAll(vehicleItems());

		this.collectEligibleTracks(primaryTracks, secondaryTracks);
		// Up to 4 low-price parts and 2 high-price parts; fewer are returned when not enough are
		// eligible.
		ArrayList<CupItemKey> primary = pickRandomTracks(primaryTracks, 4, null);
		ArrayList<CupItemKey> secondary = pickRandomTracks(secondaryTracks, 2, primary);

		items.addAll(this.toItems(primary));
		items.addAll(this.toItems(secondary));

		items.addAll(gemsItem());
		items.addAll(coinsItem());
		items.addAll(featuredItem());

		return items;
	}

	private String pickSaleName() {
		int index = this.random.nextInt(saleNames.length);
		return saleNames[index];
	}

	private int pickBackground() {
		int index = this.random.nextInt(backgroundResIds.length);
		return backgroundResIds[index];
	}

	private ArrayList<Item> ghostAndGoldItems() {
		Bike.BikeType[] bikeTypes = new Bike.BikeType[] {
			Bike.BikeType.GHOST,
			Bike.BikeType.GOLD
		};
		// Each group yields at most one bike, and none when every bike in it fails the
		// isBikeAvailable check in createVehicleItem.
		return this.pickItems(bikeTypes, 1);
	}

	private ArrayList<Item> superAndUltraItems() {
		Bike.BikeType[] bikeTypes = new Bike.BikeType[] {
			Bike.BikeType.SUPER,
			Bike.BikeType.ULTRA
		};
		return this.pickItems(bikeTypes, 1);
	}

	private ArrayList<Item> worldCupCountryItems() {
		Bike.BikeType[] bikeTypes = new Bike.BikeType[] {
			Bike.BikeType.WORLDCUP_AUSTRALIA,
			Bike.BikeType.WORLDCUP_ITALY,
			Bike.BikeType.WORLDCUP_BRAZIL,
			Bike.BikeType.WORLDCUP_ENGLAND,
			Bike.BikeType.WORLDCUP_USA
		};

		return this.pickItems(bikeTypes, 1);
	}

	private ArrayList<Item> holidayItems() {
		Bike.BikeType[] bikeTypes = new Bike.BikeType[] {
			Bike.BikeType.HALLOWEEN,
			Bike.BikeType.SANTA,
			Bike.BikeType.EASTER,
			Bike.BikeType.SUPER_BOWL,
			Bike.BikeType.JULY_FOURTH,
		};

		return this.pickItems(bikeTypes, 1);
	}

	private ArrayList<Item> worldCupTeamItems() {
		Bike.BikeType[] bikeTypes = new Bike.BikeType[] {
			Bike.BikeType.WORLDCUP_NETHERLANDS,
			Bike.BikeType.WORLDCUP_FRANCE,
			Bike.BikeType.WORLDCUP_GERMANY,
			Bike.BikeType.WORLDCUP_SPAIN,
			Bike.BikeType.WORLDCUP_JAPAN,
			Bike.BikeType.WORLDCUP_BELGIUM,
			Bike.BikeType.WORLDCUP_MEXICO,
			Bike.BikeType.WORLDCUP_ARGENTINA
		};

		return this.pickItems(bikeTypes, 1);
	}

	private ArrayList<Item> vehicleItems() {
		Bike.BikeType[] bikeTypes = new Bike.BikeType[] {
			Bike.BikeType.NINJA,
			Bike.BikeType.COP,
			Bike.BikeType.RETRO,
			Bike.BikeType.BRONZE,
			Bike.BikeType.SILVER,
			Bike.BikeType.GIRL,
			Bike.BikeType.ACROBATIC,
			Bike.BikeType.BEAT,
			Bike.BikeType.SPAM,
			Bike.BikeType.ZOMBIE,
			Bike.BikeType.ARMY
		};

		return this.pickItems(bikeTypes, 1);
	}

	/**
	 * Keeps the bikes the factory builds an item for, shuffles them with the seeded Random and
	 * takes the first count. Example: 11 vehicle types with 3 eligible and count 1 give one of
	 * those 3.
	 */
	private ArrayList<Item> pickItems(Bike.BikeType[] bikeTypes, int count) {
		ArrayList<Item> eligibleItems = new ArrayList<Item>();

		for (int i = 0; i < bikeTypes.length; ++i) {
			Item item = this.itemFactory.createVehicleItem(bikeTypes[i]);
			if (item != null) {
				eligibleItems.add(item);
			}
		}

		// The number of draws grows with the number of eligible bikes, so a change in progress
		// also shifts every later pick made from this seed.
		Collections.shuffle(eligibleItems, this.random);

		ArrayList<Item> result = new ArrayList<Item>();
		for (int i = 0; i < eligibleItems.size() && i < count; ++i) {
			result.add(eligibleItems.get(i));
		}

		return result;
	}

	/**
	 * Works on a LinkedList copy so the caller's list is left unchanged; removeAll drops excluded
	 * keys by equals. Example: 3 eligible keys and count 4 return all 3 in shuffled order.
	 */
	private ArrayList<CupItemKey> pickRandomTracks(ArrayList<CupItemKey> eligibleItems, int count, ArrayList<CupItemKey> excludedItems) {
		ArrayList<CupItemKey> picked = new ArrayList<CupItemKey>();

		LinkedList<CupItemKey> temp = new LinkedList<CupItemKey>(eligibleItems);
		if (excludedItems != null) {
			temp.removeAll(excludedItems);
		}

		Collections.shuffle(temp, this.random);
		while (picked.size() < count && !temp.isEmpty()) {
			picked.add(temp.removeFirst());
		}

		return picked;
	}

	private ArrayList<Item> toItems(ArrayList<CupItemKey> cupItemKeys) {
		ArrayList<Item> items = new ArrayList<Item>();

		for (CupItemKey cupItemKey : cupItemKeys) {
			Item item = this.itemFactory.createWorldCupItem(cupItemKey);
			if (item != null) {
				items.add(item);
			}
		}

		return items;
	}

	/**
	 * Sorts parts into price bands read from remote config, skipping a part that is already
	 * claimed or whose cup bike fails isBikeAvailable. The low band is checked first, so a price
	 * in both bands goes to primary. Example: low 10–50 and high 100–200 put price 30 in primary
	 * and 150 in secondary, and drop 75.
	 */
	private void collectEligibleTracks(ArrayList<CupItemKey> primary, ArrayList<CupItemKey> secondary) {
		final int lowMin = this.remoteConfig.getWorldCupLowMin();
		final int lowMax = this.remoteConfig.getWorldCupLowMax();
		final int highMin = this.remoteConfig.getWorldCupHighMin();
		final int highMax = this.remoteConfig.getWorldCupHighMax();

		GameProgress gp = GameProgress.getInstance();
		CupCatalog cupCatalog = new CupCatalog(gp);

		for (Map.Entry<CupItemKey, Integer> entry : WorldCupPrices.prices.entrySet()) {
			final boolean claimed = cupCatalog.isClaimed(entry.getKey());
			final boolean notOwned = !gp.isBikeAvailable(entry.getKey().getCup());
			if (claimed || notOwned) {
				continue;
			}

			int price = entry.getValue();
			if (price >= lowMin && price <= lowMax) {
				primary.add(entry.getKey());
			} else if (price >= highMin && price <= highMax) {
				secondary.add(entry.getKey());
			}
		}
	}

	private ArrayList<Item> gemsItem() {
		ArrayList<Item> items = new ArrayList<Item>();

		// nextInt(12) gives 0 to 11, so 1 to 12 gems.
		int gemsAmount = this.random.nextInt(12) + 1;
		Item item = this.itemFactory.createGemsItem(gemsAmount);
		if (item != null) {
			items.add(item);
		}

		return items;
	}

	private ArrayList<Item> coinsItem() {
		ArrayList<Item> items = new ArrayList<Item>();

		// nextInt(41) gives 0 to 40, so 20 to 60 coins.
		int amount = this.random.nextInt(41) + 20;
		Item item = this.itemFactory.createCoinsItem(amount);
		if (item != null) {
			items.add(item);
		}

		return items;
	}

	private ArrayList<Item> featuredItem() {
		ArrayList<Item> items = new ArrayList<Item>();

		// 10 to 20 tracks.
		int amount = this.random.nextInt(11) + 10;
		Item item = this.itemFactory.createFeaturedItem(amount);
		if (item != null) {
			items.add(item);
		}

		return items;
	}

	private void claimItems(ArrayList<Item> items) {
		if (null != items) {
			// Called once before any reward action runs.
			GameProgress.getInstance().resetBikeFlags();
			for (Item item : items) {
				item.runAction();
			}
		}
	}

	/**
	 * Runs the listeners in the order they were added.
	 */
	private void runListeners() {
		for (Runnable listener : this.listeners) {
			if (listener != null) {
				listener.run();
			}
		}
	}

	/**
	 * Turns each reward into an Item with an uppercase label and an action that applies the reward
	 * only when run; building an item changes no game state.
	 */
	private class ItemFactory {
		public Item createVehicleItem(final Bike.BikeType bikeType) {
			Item item = null;

			final GameProgress gameProgress = GameProgress.getInstance();
			// Returns null unless isBikeAvailable is true, which is how pickItems filters the
			// groups.
			final boolean alreadyUnlocked = !gameProgress.isBikeAvailable(bikeType);

			if (!alreadyUnlocked) {
				String label;
				// World Cup bikes take their name from CupEvents, all other bikes from their type.
				if (bikeType.isWorldCup()) {
					label = CupEvents.getBikeName(context, bikeType).toUpperCase();
				} else {
					label = bikeType.getName(context).toUpperCase();
				}

				Runnable action = new Runnable() {
					@Override
					public void run() {
						ItemFactory.this.claimVehicle(bikeType);
					}
				};
				item = new Item(bikeType.getDrawableRes(), label, action);
			}

			return item;
		}

		public Item createWorldCupItem(final CupItemKey cupItemKey) {
			final Bike.BikeType cup = cupItemKey.getCup();
			final String bikeName = CupEvents.getBikeName(context, cup);
			final String cupItemName = CupEvents.getPartName(context, cupItemKey);
			final int icon = CupEvents.getPartImageResource(cupItemKey, true);

			final String label = (bikeName + " " + cupItemName).toUpperCase();
			Runnable action = new Runnable() {
				@Override
				public void run() {
					ItemFactory.this.claimWorldCupTrack(cupItemKey);
				}
			};
			return new Item(icon, label, action);
		}

		public Item createGemsItem(final int amount) {
			Runnable action = new Runnable() {
				@Override
				public void run() {
					ItemFactory.this.awardGems(amount);
				}
			};

			final String label = amount + " GEMS ";
			return new Item(R.drawable.wc_gem2, label, action);
		}

		public Item createCoinsItem(final int amount) {
			Runnable action = new Runnable() {
				@Override
				public void run() {
					ItemFactory.this.awardCoins(amount);
				}
			};

			final String label = amount + " COINS ";
			return new Item(R.drawable.wc_coins, label, action);
		}

		public Item createFeaturedItem(final int amount) {
			Runnable action = new Runnable() {
				@Override
				public void run() {
					ItemFactory.this.grantFeaturedTracks(amount);
				}
			};

			final String label = amount + " USER CREATED FEATURED TRACKS ";
			return new Item(R.drawable.presente_pequeno, label, action);
		}

		private void claimVehicle(Bike.BikeType bikeType) {
			GameProgress gameProgress = GameProgress.getInstance();
			// Checks isBikeAvailable again when run, because progress can change between building
			// the item and claiming it; the claimed bike also becomes the current one.
			if (gameProgress.isBikeAvailable(bikeType)) {
				gameProgress.unlockBike(bikeType);
				gameProgress.setCurrentBike(bikeType);
			}
		}

		private void claimWorldCupTrack(CupItemKey cupItemKey) {
			final GameProgress gameProgress = GameProgress.getInstance();
			WorldCupManager worldCupManager = WorldCupManager.getInstance();
			// A bike that the collection reports as unlocked is unlocked in GameProgress only
			// while isBikeAvailable holds.
			CupCatalog.BikeUnlockListener listener = new CupCatalog.BikeUnlockListener() {
				@Override
				public void onBikeUnlocked(Bike.BikeType bikeType) {
					if (gameProgress.isBikeAvailable(bikeType)) {
						gameProgress.unlockBike(bikeType);
					}
				}
			};

			worldCupManager.getCollection().claim(cupItemKey, listener);
		}

		private void awardGems(final int amount) {
			GameProgress.getInstance().addPurchasedGems(amount);
		}

		private void awardCoins(final int amount) {
			GameProgress.getInstance().addCoins(amount);
		}

		private void grantFeaturedTracks(final int amount) {
			FeaturedTracks featuredTracks = new FeaturedTracks(context);
			featuredTracks.grant(amount);
		}
	}

	/**
	 * Missing keys default to 0, so a first run counts as expired and starts at stage 0.
	 */
	private void loadState() {
		this.startTime = this.prefs.getLong("KX38Z", 0);
		this.lastRefreshTime = this.prefs.getLong("FZZVJ", 0);
		this.stage = this.prefs.getInt("WJZ1K", 0);
		loadSelection();
	}

	/**
	 * Writes with apply and then calls commitInBackground, and also saves the selection so both
	 * sets are written together.
	 */
	private void saveState() {
		SharedPreferences.Editor editor = this.prefs.edit();
		if (editor != null) {
			editor.putLong("KX38Z", this.startTime);
			editor.putLong("FZZVJ", this.lastRefreshTime);
			editor.putInt("WJZ1K", this.stage);
			editor.apply();
			GeometryUtils.commitInBackground(this.prefs);

			saveSelection();
		}
	}

	private void loadSelection() {
		this.savedSeed = this.prefs.getLong("DR55J", 0);
		this.selectedIndex = this.prefs.getInt("UVID7", 0);
	}

	private void saveSelection() {
		SharedPreferences.Editor editor = this.prefs.edit();
		if (editor != null) {
			editor.putLong("DR55J", this.savedSeed);
			editor.putInt("UVID7", this.selectedIndex);
			editor.apply();
			GeometryUtils.commitInBackground(this.prefs);
		}
	}

	/**
	 * One offered reward: an icon, a label and an action; runAction does nothing when the action
	 * is null.
	 */
	public class Item {
		private int iconResId;
		private String label;
		private Runnable action;

		public Item(int iconResId, String label, Runnable action) {
			this.iconResId = iconResId;
			this.label = label;
			this.action = action;
		}

		public int getIconResId() {
			return iconResId;
		}

		public String getLabel() {
			return label;
		}

		public void runAction() {
			if (this.action != null) {
				this.action.run();
			}
		}
	}
}
