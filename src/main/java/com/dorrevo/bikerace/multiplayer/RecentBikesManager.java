/*
 * Tracks up to six most recently used bikes and persists them in a private SharedPreferences file.
 * The singleton is built by init and must exist before getInstance, which otherwise throws. The
 * constructor loads the saved list and registers a listener on GameProgress that moves each
 * changed bike to the front, trims the list and saves it. getBikeList merges that list with the
 * current bike and the special bikes for the selector, while isLocked and unlockBike decide which
 * entries may become the current bike through GameProgress.
 */
package com.dorrevo.bikerace.multiplayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.vip.VipManager;
import com.dorrevo.engine.geometry.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentBikesManager {
	private static final int MAX_RECENT_BIKES_SIZE = 6;
	private final static String PREFS_FILE = "com.dorrevo.bikerace.multiplayer.recentUsedBikes";

	Context context;
	private SharedPreferences prefs;
	List<Bike.BikeType> specialBikes;
	GameProgress bikeStore;
	/**
	 * This list object is assigned only in the constructor. It serves as the lock for the
	 * listener, getBikeList and saveRecentBikes whenever they touch its contents.
	 */
	private List<Bike.BikeType> recentBikes;

	private static RecentBikesManager instance;

	private RecentBikesManager(Context context) {
		this.context = context;
		this.bikeStore = GameProgress.getInstance();

		this.prefs = this.context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		this.recentBikes = loadRecentBikes();

		bikeStore.setListener(this.recentBikeListener);

		specialBikes = new ArrayList<Bike.BikeType>();
		specialBikes.add(Bike.BikeType.GHOST);
		specialBikes.add(Bike.BikeType.SUPER);
		specialBikes.add(Bike.BikeType.ULTRA);
	}

	private GameProgress.ProgressListener recentBikeListener = new GameProgress.ProgressListener() {

		@Override
		public void onBikeChanged(BikeType bikeType) {
			synchronized (recentBikes) {
				recentBikes.remove(bikeType);
				recentBikes.add(0, bikeType);
				if (recentBikes.size() > MAX_RECENT_BIKES_SIZE) {
					recentBikes.subList(MAX_RECENT_BIKES_SIZE, recentBikes.size()).clear();
				}
				saveRecentBikes();
			}
		}

	};	
	
	/**
	 * Later calls are ignored, so the first context passed is the one whose preferences are used.
	 */
	public static void init(Context context) {
		synchronized (RecentBikesManager.class) {
			if (instance == null) {
				instance = new RecentBikesManager(context);
			}
		}
	}

	public static RecentBikesManager getInstance() {
		synchronized (RecentBikesManager.class) {
			if (instance == null) {
				throw new IllegalStateException("Call init() first!");
			}
			return instance;
		}
	}

	/**
	 * Works on a copy, so callers may change the result. The current bike is put first if missing
	 * and the list is cut to six. Then GHOST, SUPER and ULTRA are appended in that order whenever
	 * bikeStore.isBikeAvailable returns true for them, so the result holds at most nine entries.
	 */
	public List<Bike.BikeType> getBikeList() {
		List<Bike.BikeType> recentBikes = new ArrayList<Bike.BikeType>();

		synchronized (this.recentBikes) {
			recentBikes.addAll(this.recentBikes);
		}

		// Ensure currently selected bike appears in list
		Bike.BikeType selectedBike = getSelectedBike();
		if (!recentBikes.contains(selectedBike)) {
			recentBikes.add(0, selectedBike);
		}
		recentBikes = recentBikes.subList(0, Math.min(MAX_RECENT_BIKES_SIZE, recentBikes.size()));

		// Add locked special bikes to the list
		for (int i = 0; i < specialBikes.size(); i++) {
			Bike.BikeType bt = specialBikes.get(i);
			if (bikeStore.isBikeAvailable(bt)) {
				recentBikes.add(bt);
			}
		}

		return recentBikes;
	}

	/**
	 * Makes the bike current in GameProgress only when isLocked returns false; the return value
	 * tells the caller whether that happened.
	 */
	public boolean unlockBike(BikeType bikeType) {
		if (!isLocked(bikeType)) {
			bikeStore.setCurrentBike(bikeType);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A fest bike depends on a slot in the fest player profile. Premium types return false for
	 * subscribers, and any other bike returns bikeStore.isBikeAvailable directly.
	 */
	public boolean isLocked(Bike.BikeType bikeType) {
		if (bikeType.isFest()) {
			return !FestManager.getInstance().getPlayerProfile().hasBikeSlot(bikeType);
		} else {
			VipManager vm = VipManager.getInstance();

			if (vm.isPremiumType(bikeType) && vm.isSubscriber()) {
				return false;
			} else {
				return bikeStore.isBikeAvailable(bikeType);
			}
		}
	}

	public BikeType getSelectedBike() {
		return bikeStore.getCurrentBike();
	}	

	/**
	 * Persists the list of most recently used bikes to SharedPreferences
	 */
	private void saveRecentBikes() {
		// Keys are list positions "0" to "5", each holding a bike ordinal; this is the format
		// loadRecentBikes reads back.
		SharedPreferences.Editor edit = prefs.edit();
		synchronized (recentBikes) {
			for (int i = 0; i < recentBikes.size(); i++) {
				edit.putInt(Integer.toString(i), recentBikes.get(i).ordinal());
						
				GeometryUtils.commitInBackground(prefs);
			}
		}
		edit.apply();
	}

	/**
	 * Loads the most recently used bikes from SharedPrefs
	 * @return A list of the most recently used bikes
	 */
	private List<Bike.BikeType> loadRecentBikes() {
		List<Bike.BikeType> bikes = new ArrayList<Bike.BikeType>();
		for (int i = 0; i < MAX_RECENT_BIKES_SIZE; i++) {
			// Reading stops at the first missing key, detected through the -1 default, so saved
			// positions must run without gaps from "0".
			int biketypeid = prefs.getInt(Integer.toString(i), -1);
			if (biketypeid < 0) {
				break;
			}
			bikes.add(Bike.BikeType.fromIndex(biketypeid));
			
		}
		
		return bikes;
	}	
}
