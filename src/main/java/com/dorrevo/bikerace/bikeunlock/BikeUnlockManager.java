/*
 * Tracks how the player earns the next bike in a fixed sequence of slots supplied by remote
 * config. Race results and spins add progress, and when progress reaches the current slot's
 * threshold that bike is won and the sequence moves on. Best star counts per track, the slot
 * position, progress and spin count are stored encrypted in private preferences and reloaded by
 * reload(). The single instance must be created with init() before getInstance() is used.
 * Analytics reports send the current bike's name and progress with each event.
 */
package com.dorrevo.bikerace.bikeunlock;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.text.EncryptedPrefs;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.dorrevo.bikerace.imagecache.LevelIds;
import com.dorrevo.engine.geometry.GeometryUtils;

import java.util.HashMap;
import java.util.Locale;

import javax.crypto.spec.SecretKeySpec;

public class BikeUnlockManager {

    /**
     * Shared singleton, created only inside init() while holding the class lock.
     */
    private static BikeUnlockManager instance = null;

    private Context appContext = null;
    private SharedPreferences prefs = null;
    private AppRemoteConfig remoteConfig = null;
    private static SecretKeySpec key;

    private BikeUnlockManager(Context context) {
	prefs = context.getSharedPreferences("UJWGWDEEFC",
		Context.MODE_PRIVATE);
	remoteConfig = AppRemoteConfig.getInstance();
	// Only the application context is kept, so the manager does not hold on to an activity.
	appContext = context.getApplicationContext();
    }

    /**
     * Throws instead of creating the instance, because only init() has the Context the constructor
     * needs.
     */
    public static BikeUnlockManager getInstance() {
	synchronized (BikeUnlockManager.class) {
	    if (instance == null) {
		throw new IllegalStateException("Call init() first");
	    }
	    return instance;
	}
    }

    public static void init(Context context) {
	synchronized (BikeUnlockManager.class) {
	    // Later init() calls change nothing; call reload() to pick up new config or prefs.
	    if (instance == null) {
		instance = new BikeUnlockManager(context);
		instance.reload();
	    }
	}
    }

    /**
     * The order matters: buildBikesMap reads the slots fetched from remote config, and loadPrefs
     * then loads the key and walks those slots.
     */
    public void reload() {
        loadRemoteConfig();
        buildBikesMap();
        loadPrefs();
    }

    /**
     * Best star count per track key; only tracks with more than zero stars are present.
     */
    private HashMap<String, Integer> trackStars = null;
    /**
     * Maps each bike type to its position in the slots array.
     */
    private HashMap<BikeType, Integer> bikeUnlockLevels = null;

    // Remote variables
    private BikeSlot[] bikes = null;
    private int starValue = 0;
    private int bonusCount = 0;

    private BikeType currentBike = null;
    /**
     * Position in the slots array of the bike being earned; a value equal to or past the array
     * length means every slot is done.
     */
    private int bikeIndex = 0;
    /**
     * Progress threshold for the current bike, taken from its slot; it is 0 once all slots are
     * done.
     */
    private int currentBikeLevel = 0;
    private int progress = 0;
    private int spinCount = 0;
    private int previousProgress = 0;
    /**
     * Threshold that was in force at the last advance, kept so the UI can still show it after the
     * bike changes.
     */
    private int pendingProgress = 0;
    private boolean paused = false;
    private boolean dialogOpen = false;

    public boolean allBikesUnlocked() {
	return bikeIndex >= bikes.length;
    }

    public BikeType getCurrentBike() {
	return currentBike;
    }

    public int getCurrentBikeLevel() {
	return currentBikeLevel;
    }

    public int getPendingProgress() {
	// Before any advance, or while the stored value is not positive, the current threshold is
	// used.
	if (pendingProgress <= 0) {
	    pendingProgress = currentBikeLevel;
	}
	return pendingProgress;
    }

    public int getStarValue() {
	return starValue;
    }

    public int getBonusCount() {
	return bonusCount;
    }

    public boolean canRequestBike() {
	// Offered only after more than four single races, and only while bikes are left to win.
	return AnalyticsTracker.getInstance().getSingleRaces() > 4
		&& !allBikesUnlocked();
    }

    public void advanceBike() {
	// The report runs before the increment so that it names the bike just won.
	reportWonBike();
	bikeIndex++;
	EncryptedPrefs
		.putEncrypted(prefs, key, "GNONB", Integer.toString(bikeIndex));
	GeometryUtils.commitInBackground(prefs);
	// Moves to the next slot, skipping bikes that GameProgress says are not available.
	loadCurrentBike();
    }

    /**
     * Every bike except REGULAR starts locked, and a null bike counts as unlocked. A bike unlocks
     * once the slot index has moved past its slot; for example, a bike in slot 2 is unlocked when
     * bikeIndex is 3 or more.
     */
    public boolean isBikeLocked(BikeType bike) {
	boolean locked = bike != null && !bike.equals(BikeType.REGULAR);
	try {
	    Integer unlockLevel = bikeUnlockLevels.get(bike);
	    if (unlockLevel != null && bikeIndex > unlockLevel) {
		locked = false;
	    }
	} catch (Exception e) {
	    AnalyticsTracker.getInstance().logErrorWithMessage(
		    BikeUnlockManager.class.getName(), "checkBikeLocked", e);
	    // On failure the bike is treated as locked
	    locked = true;
	}
	return locked;
    }

    public int getProgress() {
	return progress;
    }

    public int getPreviousProgress() {
	return previousProgress;
    }

    /**
     * Returns true only for stars newly earned in this run. For example, with 1 stored star and
     * stars = 3, the loop starts at index 1 and gives {false, true, true}.
     */
    public boolean[] getTrackStars(int collectionId, int levelId, int stars) {
	boolean[] retStars = { false, false, false };

	String keyTrack = trackKey(collectionId, levelId);

	int currentStars = 0;
	if (trackStars.get(keyTrack) != null) {
	    currentStars = trackStars.get(keyTrack);
	}

	for (int star = currentStars; star < retStars.length; ++star) {
	    if (stars > star) {
		retStars[star] = true;
	    }
	}

	return retStars;
    }

    /**
     * Only an improvement on the stored best adds progress, and only for the extra stars. For
     * example, 1 stored star, 3 earned and a starValue of 5 advance progress by 10. Returns the
     * bike won, or null.
     */
    public BikeType unlockBikeForTrack(int collectionId, int levelId,
	    int stars) {
	if (!allBikesUnlocked()) {
	    reportFinishedRace();
	}
	String keyTrack = trackKey(collectionId, levelId);

	int currentStars = 0;
	if (trackStars.get(keyTrack) != null) {
	    currentStars = trackStars.get(keyTrack);
	}

	BikeType bike = null;
	if (stars > currentStars) {
	    trackStars.put(keyTrack, stars);
	    EncryptedPrefs.putEncrypted(prefs, key, keyTrack,
		    Integer.toString(stars));
	    bike = advanceProgress((stars - currentStars) * starValue);
	    GeometryUtils.commitInBackground(prefs);
	}
	return bike;

    }

    public void reportRaceEnd() {
	reportWatchVideo();
    }

    public BikeType spinBike() {
	// The spin count is only stored here; the commit happens inside advanceProgress.
	spinCount++;
	EncryptedPrefs
		.putEncrypted(prefs, key, "NKOBA", Integer.toString(spinCount));

	reportWatchedVideo();
	// Each spin adds the fixed bonus amount from remote config.
	return advanceProgress(bonusCount);
    }

    public void reportLevelWon() {
	if (!allBikesUnlocked()) {
	    reportShowBike();
	}
    }

    public void reportLevelLost() {
	if (!allBikesUnlocked()) {
	    reportShowWatch();
	}
    }

    public void setPaused(boolean paused) {
	this.paused = paused;
    }

    public boolean isPaused() {
	return paused;
    }

    public void setDialogOpen(boolean dialogOpen) {
	this.dialogOpen = dialogOpen;
    }

    public boolean isDialogOpen() {
	return dialogOpen;
    }

    /**
     * True for any bike listed in a slot, whatever its position; to check whether it is won yet,
     * use isBikeLocked.
     */
    public boolean isBikeUnlocked(BikeType bikeType) {
	return bikeUnlockLevels.get(bikeType) != null;
    }

    private void loadRemoteConfig() {
	starValue = remoteConfig.getBikeUnlockStarValue();
	bonusCount = remoteConfig.getBikeUnlockBonusCount();
	bikes = remoteConfig.getBikeUnlockSlots();
    }

    private void loadPrefs() {
	key = EncryptedPrefs.getKey(prefs, "NERHD");
	loadCurrentBike();
	loadProgress();
	loadTrackStars();

	try {
	    String s = EncryptedPrefs.getDecrypted(prefs, key, "NKOBA");
	    if (s != null && !s.isEmpty()) {
		spinCount = Integer.parseInt(s);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    spinCount = 0;
	}
    }

    private void buildBikesMap() {
        // The map is reused and cleared so that a reload does not keep entries from old slots.
        if (bikeUnlockLevels == null) {
            bikeUnlockLevels = new HashMap<>();
        }
        bikeUnlockLevels.clear();

        try {
            for (int i = 0; i < bikes.length; i++) {
                // If a bike appears in two slots, the later position overwrites the earlier one.
                bikeUnlockLevels.put(bikes[i].getBike(), i);
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(BikeUnlockManager.class.getName(), "buildBikesMap", e);
        }
    }

    /**
     * Restores the stored slot index, falling back to 0 if it cannot be read.
     */
    private void loadCurrentBike() {
	GameProgress gameProgress = GameProgress.getInstance();
	try {
	    String s = EncryptedPrefs.getDecrypted(prefs, key, "GNONB");
	    if (s != null && !s.isEmpty()) {
		bikeIndex = Integer.parseInt(s);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    bikeIndex = 0;
	}
	// Stops at the first slot whose bike is available and skips the rest, so the current bike is
	// never one the player cannot have.
	while (bikeIndex < bikes.length) {
	    currentBike = bikes[bikeIndex].getBike();
	    currentBikeLevel = bikes[bikeIndex].getIndex();

	    if (gameProgress.isBikeAvailable(currentBike)) {
		break;
	    } else {
		bikeIndex++;
	    }
	}
	// Past the end, no current bike remains; otherwise the index is stored again, because the loop
	// may have advanced it.
	if (bikeIndex >= bikes.length) {
	    currentBike = null;
	    currentBikeLevel = 0;
	} else {
	    EncryptedPrefs.putEncrypted(prefs, key, "GNONB",
		    Integer.toString(bikeIndex));
	    GeometryUtils.commitInBackground(prefs);
	}
    }

    private void loadProgress() {
	try {
	    String s = EncryptedPrefs.getDecrypted(prefs, key, "KOEUZ");
	    if (s != null && !s.isEmpty()) {
		progress = Integer.parseInt(EncryptedPrefs.getDecrypted(prefs, key, "KOEUZ"));
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    progress = 0;
	}
    }

    private void loadTrackStars() {
	if (trackStars == null) {
	    trackStars = new HashMap<String, Integer>();
	}
	trackStars.clear();

	// Reads stars for levels 1 to 8 of every registered collection, using the same
	// "collection_level" key format that trackKey builds.
	for (int collectionId : WorldRegistry.allLevelIds) {
	    for (int levelId = 1; levelId <= 8; levelId++) {
		String keyTrack = collectionId + "_" + levelId;

		int stars = 0;
		try {
		    String s = EncryptedPrefs.getDecrypted(prefs, key,
			    keyTrack);
		    if (s != null && !s.isEmpty()) {
			stars = Integer.parseInt(s);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		    stars = 0;
		}

		if (stars > 0) {
		    trackStars.put(keyTrack, stars);
		}
	    }
	}
    }

    /**
     * Only one bike can be won per call, and the surplus carries over. For example, with a
     * threshold of 10, progress 7 and an advance of 5, the total is 12, so progress becomes 2 and
     * the current bike is returned.
     */
    public BikeType advanceProgress(int progressAdvance) {
	BikeType bike = null;

	previousProgress = progress;
	pendingProgress = currentBikeLevel;
	progress += progressAdvance;
	if (progress >= currentBikeLevel) {
	    progress -= currentBikeLevel;
	    bike = currentBike;
	    // This swaps in the next bike and threshold, so previousProgress and pendingProgress still
	    // describe the bike just won.
	    advanceBike();
	}
	// Progress is written after advanceBike so that the stored value is the remainder.
	EncryptedPrefs.putEncrypted(prefs, key, "KOEUZ",
		Integer.toString(progress));

	GeometryUtils.commitInBackground(prefs);
	return bike;
    }

    /**
     * Builds the pref and map key for a track. For example, collection 3 level 5 gives "3_5".
     */
    private static String trackKey(int collectionId, int levelId) {
	// Collection 999 uses its own key format
	if (collectionId == 999) {
	    // LevelIds is indexed from zero, while levelId starts at 1.
	    return LevelIds.getInstance().getLevelId(levelId - 1);
	} else {
	    return String.format(Locale.ROOT, "%d_%d", collectionId, levelId);
	}
    }

    /**
     * Every report method sends the same payload and needs a non-null current bike.
     */
    private void reportWonBike() {
	AnalyticsTracker.getInstance().trackSPRoadWonBike(
		currentBike.getName(appContext), progress, currentBikeLevel,
		GameProgress.getInstance().getTotalStars(), spinCount);
    }

    private void reportFinishedRace() {
	AnalyticsTracker.getInstance().trackSPRoadFinishedRace(
		currentBike.getName(appContext), progress, currentBikeLevel,
		GameProgress.getInstance().getTotalStars(), spinCount);
    }

    private void reportWatchVideo() {
	AnalyticsTracker.getInstance().trackSPRoadWatchVideo(
		currentBike.getName(appContext), progress, currentBikeLevel,
		GameProgress.getInstance().getTotalStars(), spinCount);
    }

    private void reportWatchedVideo() {
	AnalyticsTracker.getInstance().trackSPRoadWatchedVideo(
		currentBike.getName(appContext), progress, currentBikeLevel,
		GameProgress.getInstance().getTotalStars(), spinCount);
    }

    private void reportShowBike() {
	AnalyticsTracker.getInstance().trackSPRoadShowBike(
		currentBike.getName(appContext), progress, currentBikeLevel,
		GameProgress.getInstance().getTotalStars(), spinCount);
    }

    private void reportShowWatch() {
	AnalyticsTracker.getInstance().trackSPRoadShowWatch(
		currentBike.getName(appContext), progress, currentBikeLevel,
		GameProgress.getInstance().getTotalStars(), spinCount);
    }

}
