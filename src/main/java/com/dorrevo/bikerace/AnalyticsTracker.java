/*
 * Turns game moments such as races, tournaments, duels, purchases, popups and replays into named
 * analytics events with string parameter maps, and hands them to AnalyticsManager; the log helpers
 * write to logcat and Crashlytics. A single instance is built by init and fetched by getInstance.
 * Each track method builds a HashMap and passes it to one of the send helpers, which strip null or
 * empty values and then send at once if a session is active, or else queue the event until
 * startSession flushes it on a background thread. Running counters such as race order and
 * tournament order live in a private SharedPreferences file, so they persist across launches and
 * are read back into parameters. Two fields carry state between calls: pendingMatchType links a
 * multiplayer start to its finish, and replayState puts the three replay events in order.
 */
package com.dorrevo.bikerace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.games.stats.PlayerStats;
import com.eldatec.libs.analytics.AnalyticsHeaderModifier;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.dorrevo.bikerace.duel.ghost.MatchResult;
import com.dorrevo.bikerace.duel.model.League;
import com.dorrevo.bikerace.fest.FestChallenge;
import com.dorrevo.bikerace.fest.FestData;
import com.dorrevo.bikerace.fest.FestRank.FestDefinition;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestRequirement;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.dorrevo.bikerace.worldcup.CupEvents;
import com.dorrevo.engine.geometry.GeometryUtils;
import com.dorrevo.engine.geometry.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one tracker per process. Track methods run on the caller's thread; only the instance
 * lookup and the pending-event queue are guarded by locks. The lint suppression covers the
 * String.format calls below, which use the default locale.
 */
@SuppressLint("DefaultLocale")
public class AnalyticsTracker {

	/**
	 * Guarded by the class lock in init and getInstance.
	 */
	private static AnalyticsTracker instance;

	/**
	 * Analytics backend, taken from AnalyticsManager after the constructor's builder chain
	 * finishes; every event and every header modifier goes through it.
	 */
	private AnalyticsManager analytics;
	/**
	 * Private preferences file that holds every counter kept by this class (race order,
	 * tournaments joined, offer and popup counts, last stamina, app opens, single races), each
	 * keyed by a plain string.
	 */
	private SharedPreferences preferences;
	/**
	 * Application context, which outlives any Activity passed to init; used for bike name lookups
	 * in buildLevelParams and trackPreventToUnlockBike.
	 */
	private Context appContext;

	/**
	 * Events raised while no session is active, kept in call order. Guarded by synchronizing on
	 * the list itself, both in queueAction and in the flush thread.
	 */
	private List<Runnable> pendingActions;
	/**
	 * True between startSession and endSession. It is volatile so the flush thread and callers on
	 * other threads see the latest value without taking a lock.
	 */
	private volatile boolean sessionStarted = false;
	/**
	 * Last id given to setFacebookId; compared against new calls so that a repeated call with the
	 * same value does nothing.
	 */
	private String facebookId;

	/**
	 * Progress through one replay sequence. Each replay method accepts only the state just before
	 * its own, so calls that arrive out of order are dropped.
	 */
	private ReplayState replayState = ReplayState.NOT_STARTED;
	/**
	 * Match type recorded by trackStartMultiplayerRace and consumed by trackFinishMultiplayerRace,
	 * which clears it; when it is null, the finish event reports MatchType "Invalid".
	 */
	private MatchType pendingMatchType;

	/**
	 * Analytics labels for bikes whose names are fixed in code. Labels can differ from the enum
	 * names: BEAT reports "Hog", SPAM reports "HighTech" and SUPER_BOWL reports "Touchdown".
	 */
	private static final Map<Bike.BikeType, String> bikeNames;
	static {
        Map<Bike.BikeType, String> map = new HashMap<Bike.BikeType, String>();
        map.put(Bike.BikeType.REGULAR, "Regular");
        map.put(Bike.BikeType.ACROBATIC, "Acrobatic");
        map.put(Bike.BikeType.ARMY, "Army");
        map.put(Bike.BikeType.BEAT, "Hog");
        map.put(Bike.BikeType.BRONZE, "Bronze");
        map.put(Bike.BikeType.COP, "Police");
        map.put(Bike.BikeType.EASTER, "Easter");
        map.put(Bike.BikeType.GHOST, "Ghost");
        map.put(Bike.BikeType.GIRL, "Girl");
        map.put(Bike.BikeType.GOLD, "Gold");
        map.put(Bike.BikeType.HALLOWEEN, "Halloween");
        map.put(Bike.BikeType.KIDS, "Kids");
        map.put(Bike.BikeType.NINJA, "Ninja");
        map.put(Bike.BikeType.RETRO, "Retro");
        map.put(Bike.BikeType.SANTA, "Santa");
        map.put(Bike.BikeType.SANTA_HOG, "SantaHog");
        map.put(Bike.BikeType.SILVER, "Silver");
        map.put(Bike.BikeType.SPAM, "HighTech");
        map.put(Bike.BikeType.SUPER, "Super");
        map.put(Bike.BikeType.SUPER_BOWL, "Touchdown");
        map.put(Bike.BikeType.JULY_FOURTH, "Liberty");
        map.put(Bike.BikeType.THANKSGIVING, "Thanksgiving");
        map.put(Bike.BikeType.VALENTINES, "Valentines");
        map.put(Bike.BikeType.ULTRA, "Ultra");
        map.put(Bike.BikeType.ZOMBIE, "Zombie");
        map.put(Bike.BikeType.DUEL_BLUE, "DuelBlue");
        map.put(Bike.BikeType.DUEL_RED, "DuelRed");
        map.put(Bike.BikeType.RAINBOW, "Rainbow");
        map.put(Bike.BikeType.MOON, "Moon");

        // Check that it has all the basic bikes.
        for (Bike.BikeType type : Bike.BikeType.values()) {
            // A basic bike type with no label stops the class from loading, because an exception
            // thrown from a static initializer surfaces as ExceptionInInitializerError on first
            // use of the class. Only basic bikes are checked; a holiday bike missing from the map
            // comes out as "Invalid" in bikeName.
            if (type.isBasic() && !map.containsKey(type)) {
                Log.d("GameAnalytics", "Developer error! Bike missing: " + type.toString());
                throw new IllegalStateException("Developer error! Bike missing: " + type.toString());
            }
        }

        // Wrapped read-only, so the labels cannot change after the check above.
        bikeNames = Collections.unmodifiableMap(map);
    }
	
	/**
	 * Preferences are assigned first because getAppOpenCount, called inside the builder chain,
	 * reads them. The backend is set up once, with the key from build config, a flag that is true
	 * when the app has been opened before, and the debug flag.
	 */
	private AnalyticsTracker(Context context, GDPRHelper gdpr) {
		this.preferences = context.getSharedPreferences("com.dorrevo.bikerace.analytics", Context.MODE_PRIVATE);
		AnalyticsManager.init(context, gdpr)
			.withFlurry(BuildFlags.config.getFlurryKey())
			.withTopaz(getAppOpenCount() > 0, false)
			.withDebug(BuildFlags.isDebug())
			.finishInit();
		// Read back from the manager after finishInit, not taken from the builder chain.
		this.analytics = AnalyticsManager.getInstance();
		this.appContext = context.getApplicationContext();
		this.pendingActions = new ArrayList<Runnable>();
	}

	/**
	 * Creates the tracker on the first call only; later calls keep the first instance and ignore
	 * their own context and gdpr arguments. Must run before any getInstance call.
	 */
	public static void init(Context context, GDPRHelper gdpr) {
		synchronized (AnalyticsTracker.class) {
			if (instance == null) {
				instance = new AnalyticsTracker(context, gdpr);
			}
		}
	}

	/**
	 * Takes the same class lock as init, so a tracker created on another thread is seen fully
	 * built.
	 */
	public static AnalyticsTracker getInstance() {
		synchronized (AnalyticsTracker.class) {
			if (instance == null) {
				// Every caller depends on init having run first.
				throw new IllegalStateException("Call init() first");
			}
			return instance;
		}
	}

	/**
	 * The flag is set before the backend session starts and before the flush, so events raised
	 * from here on are sent directly and queueAction stops adding to the list; the flush thread
	 * then drains whatever was queued earlier.
	 */
	public void startSession(Activity activity) {
		this.sessionStarted = true;
		this.analytics.startSession(activity);
		this.flushQueue();
	}

    /**
     * Sends the event or queues it, then forces a flush. The flush thread drains only when a
     * session has already started, so without one the event stays queued until startSession.
     */
    public void trackStartFromInstant(int value, String hour) {
        HashMap<String,String> params =  new HashMap<>();
        params.put("Progress", Integer.toString(value));
        params.put("Placement", hour);
        sendEventWithParams("StartFromInstant", params);
        flushQueue();
    }
	
	/**
	 * Clears the flag before ending the backend session, so every event raised after this is
	 * queued until the next startSession.
	 */
	public void endSession(Activity activity) {
		this.sessionStarted = false;
		this.analytics.endSession(activity);
	}

	/**
	 * Acts only when the id really changes. Null to null and equal strings are skipped, while null
	 * to "a", "a" to "b" and "a" to null all pass. Each change registers one more header modifier
	 * with the backend, and the stored id is updated afterwards.
	 */
	public void setFacebookId(final String fbid) {
		if ((this.facebookId == null || fbid == null || !this.facebookId.equals(fbid)) && (this.facebookId != null || fbid != null)) {

			// A null or empty id registers a modifier that removes any "fbid" entry from the
			// header map.
			if (fbid == null || fbid.isEmpty()) {
				AnalyticsHeaderModifier mod = new AnalyticsHeaderModifier() {
						@Override
						public void editHeader(Map<String, String> map) {
							if (map.containsKey("fbid")) {
								map.remove("fbid");
							}
						}
					};
				this.analytics.addHeaderModifier(mod);
			}
			else {
				// A non-empty id registers a modifier that replaces any existing "fbid" entry with
				// the captured id.
				AnalyticsHeaderModifier mod = new AnalyticsHeaderModifier() {
						@Override
						public void editHeader(Map<String, String> map) {
							if (map.containsKey("fbid")) {
								map.remove("fbid");
							}
							map.put("fbid", fbid);
						}
					};
				this.analytics.addHeaderModifier(mod);
			}
			this.facebookId = fbid;
		}
	}

    public AnalyticsManager getAnalytics() {
        return analytics;
    }

	/**
	 * Counts every race start in the "StartRace" counter and reports it with a coarse type. All
	 * three tournament kinds map to "Tournament", and any other game type maps to "Invalid".
	 */
	private void trackStartRace(GameController.GameType type) {
		
		incrementCounter("StartRace");
		
		String parsedType;
		switch (type) {
		case SINGLE_PLAYER:
			parsedType = "Single";
			break;
		case MULTI_PLAYER:
			parsedType = "Multi";
			break;
		case MULTIPLAYER_ROOM:
			parsedType = "Room";
			break;
		case TOURNAMENT_REPLAY:
		case TOURNAMENT_PRACTICE:
		case TOURNAMENT:
			parsedType = "Tournament";
			break;
		default:
			parsedType = "Invalid";
			break;
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Type", parsedType);
		// Read after the increment, so the very first race reports OrderAllRaces "1", the second
		// "2", and so on across launches.
		params.put("OrderAllRaces", Integer.toString(getCounter("StartRace")));
		this.sendEventWithParams("StartRace", params);
	}
	
	/**
	 * The order of steps is: the shared race event first, then the single-race count, then a
	 * per-level attempt counter and the level event itself.
	 */
	public void trackStartLevel(int worldId, int levelId, Bike.BikeType bikeType, int stars) {

		trackStartRace(GameController.GameType.SINGLE_PLAYER);

        incrementSingleRaces();
		
		// The index is zero-padded to three digits. For example, world 2, level 3 gives (2-1)*8 +
		// (3-1) = 10 and the key "StartLevel010", so each level keeps its own attempt count.
		String levelName = String.format("StartLevel%03d", levelIndex(worldId, levelId));
		incrementCounter(levelName);
		
		HashMap<String, String> params = this.buildLevelParams(worldId, levelId, bikeType);
		// Read right after its increment, so the first attempt at a level reports TotalAttempts
		// "1".
		params.put("TotalAttempts", Integer.toString(this.getCounter(levelName)));
		this.sendEventWithParams("StartLevel", params);

		// A level that has no stars yet also sends a second event that reuses the same parameter
		// map.
		if (stars <= 0) {
			this.sendEventWithParams("StartLevelHasNotCompletedYet", params);
		}
	}

	public void trackDiedOnSinglePlayerLevel(int worldId, int levelId, Bike.BikeType bikeType, Vector2 pos) {
		HashMap<String, String> params = this.buildLevelParams(worldId, levelId, bikeType);
		// %f prints six decimals in the default locale, so x 12.5 and y 3 give "x:12.500000,
		// y:3.000000"; under some locales the point becomes a comma.
		String posStr = "x:"+String.format("%f",pos.x)+", y:"+String.format("%f",pos.y);
		params.put("Position", posStr);
		this.sendEventWithParams("DiedOnSinglePlayerLevel", params);
	}
	
	/**
	 * Time is the raw float as Float.toString prints it, e.g. 41.5f gives "41.5".
	 */
	public void trackWonLevel(int worldId, int levelId, int stars, float rawtime, Bike.BikeType bikeType) {
		HashMap<String, String> params = this.buildLevelParams(worldId, levelId, bikeType);
		params.put("Stars", Integer.toString(stars));
		params.put("Time", Float.toString(rawtime));
		this.sendEventWithParams("WonLevel", params);
	}
	
	/**
	 * User levels have no world or level ids; buildUserLevelParams fills both with -1, which marks
	 * the level as user-created.
	 */
	public void trackStartUserLevelWithFeatured(LevelSource source, Bike.BikeType bikeType, int featuredLevelsLeft) {
		trackStartRace(GameController.GameType.SINGLE_PLAYER);
		this.sendEventWithParams("StartLevel", this.buildUserLevelParams(bikeType, source, featuredLevelsLeft));
	}
	
	public void trackStartUserLevel(LevelSource source, Bike.BikeType bikeType) {
		// -1 means there is no featured count, which buildUserLevelParams then leaves out.
		this.trackStartUserLevelWithFeatured(source, bikeType, -1);
	}
	
	/**
	 * The match type is stored after the event is sent, so the later finish event can report it.
	 */
	public void trackStartMultiplayerRace(int worldId, int levelId, Bike.BikeType bikeType, MatchType matchType) {

		trackStartRace(GameController.GameType.MULTI_PLAYER);
		
		this.sendEventWithParams("StartRaceMultiplayer", this.buildMatchParams(worldId, levelId, bikeType, matchType));
		this.pendingMatchType = matchType;
	}

	/**
	 * Room races report MatchType "Room" directly and leave pendingMatchType untouched.
	 */
	public void trackStartRoomRace(int worldId, int levelId, Bike.BikeType bikeType) {

		trackStartRace(GameController.GameType.MULTIPLAYER_ROOM);

		this.sendEventWithParams("StartRaceMultiplayer", this.buildMatchParams(worldId, levelId, bikeType, MatchType.ROOM));
	}
	
	/**
	 * Uses the type saved at start and then clears it; a finish with no earlier
	 * trackStartMultiplayerRace reports "Invalid". The hasAPC flag does not reach the event. A
	 * time of exactly 0 or a negative count is left out by buildMatchResultParams.
	 */
	public void trackFinishMultiplayerRace(int worldId, int levelId, Bike.BikeType bikeType, int wins, int loses, int lives, float time, GameController.MatchResult matchResult, boolean hasAPC) {
		this.sendEventWithParams("FinishMultiplayerRace", this.buildMatchResultParams(worldId, levelId, bikeType, this.pendingMatchType, wins, loses, lives, time, matchResult));
		this.pendingMatchType = null;
	}

	public void trackFinishMultiplayerRaceNoFlag(int worldId, int levelId, Bike.BikeType bikeType, int wins, int loses, int lives, float time, GameController.MatchResult matchResult) {
		this.trackFinishMultiplayerRace(worldId, levelId, bikeType, wins, loses, lives, time, matchResult, false);
	}

	/**
	 * Picks a label and a kind by the first bike family that matches. A bike in none of the four
	 * families keeps an empty name and type, which gives the event name "UnlockedBike_" and no
	 * Type parameter once empty values are stripped. Whether the event repeats is decided by the
	 * backend's sendEventOnce for that event name.
	 */
	public void trackUnlockedBike(Context context, Bike.BikeType bike) {
		String name = "";
		String type = "";

		if (bike.isBasic()) {
			name = bikeNames.get(bike);
			type = "Standard";
		}
		else if (bike.isHoliday()) {
			name = bikeNames.get(bike);
			type = "Special";
		}
		else if (bike.isWorldCup()) {
			name = CupEvents.getBikeName(context, bike);
			type = "WorldTour";
		}
		else if (bike.isFest()) {
			name = bikeName(context, bike);
			type = "Tournament";
		}

		String eventName = String.format("UnlockedBike_%s", name);
		HashMap<String,String> params =  new HashMap<String,String>();
		params.put("Type", type);

		this.sendEventOnceWithParams(eventName, params);
	}

	/**
	 * Uses bikeName, so a bike with no resolvable name yields "PreventToUnlockBike_Invalid".
	 */
	public void trackPreventToUnlockBike(Bike.BikeType bike) {
		String eventName = String.format("PreventToUnlockBike_%s", bikeName(this.appContext, bike));
		this.sendEventOnceWithParams(eventName, new HashMap<String,String>());
	}
	
	/**
	 * displayCount is RatingManager's no count at the moment the popup is shown.
	 */
	public void trackRatingDisplayed() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("displayCount", Integer.toString(RatingManager.getInstance().getNoCount()));
		this.sendEventWithParams("PopupRating:Display", params);
	}
	
	public void trackRatingYes() {
		this.sendEventNoParams("PopupRating:Yes");
	}
	
	public void trackRatingNo() {
		this.sendEventNoParams("PopupRating:No");
	}
	
	/**
	 * TournamentOrder is read but not incremented, so it is the number of tournaments joined so
	 * far.
	 */
	public void trackGotTournamentBike(TournamentBikeSource bikeSource, String name, int category, TournamentRewardSource rewardSource) {
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("Source", bikeSource.toString());
		params.put("Name", name);
		params.put("Category", Integer.toString(category));
		params.put("TournamentOrder", Integer.toString(this.getCounter("TournamentsJoined")));
		params.put("LastPartSource", rewardSource.toString());

		this.sendEventWithParams("GotTournamentBike", params);
	}

	/**
	 * DONE is never reported. Every other step sends "TournamentsTutorialStep" plus the step
	 * label, e.g. "TournamentsTutorialStepOpenChest", through the send-once path.
	 */
	public void trackTournamentTutorialStep(AnalyticsTracker.TournamentTutorialStep step) {
		if (step != TournamentTutorialStep.DONE) {
			this.sendEventOnce(String.format("TournamentsTutorialStep%s", step.toString()));
		}
	}

	/**
	 * Builds readable summaries of the fest's tracks and requirements, bumps the joined counter,
	 * and reports the new count as Order, so the first join reports 1.
	 */
	public void trackJoinTournament(Context context, FestData festData) {

		FestChallenge[] festChallenges = festData.getCategories();
		String challenges = "NO TRACKS";

		// Names are joined with ", " in array order. An empty array reports "NO TRACKS"; an empty
		// requirement array below reports "NO REQUIREMENTS".
		if (festChallenges.length > 0) {
			// Each track entry is the world name, " - ", and the level number.
			challenges = formatTrackName(context, festChallenges[0]);
			for (int i=1; i<festChallenges.length; i++) {
				challenges = challenges + ", " + formatTrackName(context, festChallenges[i]);
			}
		}

		FestRequirement[] festReqs = festData.getRequirements();
		String requirements = "NO REQUIREMENTS";
		if (festReqs.length > 0) {
			requirements = formatRequirement(context, festReqs[0]);
			for (int i=1; i<festReqs.length; i++) {
				requirements = requirements + ", " + formatRequirement(context, festReqs[i]);
			}
		}

		this.incrementCounter("TournamentsJoined");

		HashMap<String, String> params = new HashMap<String, String>();

		// Category carries the fest's getCount value.
		params.put("Category", Integer.toString(festData.getCount()));
		params.put("Requirement", requirements);
		params.put("Tracks", challenges);
		params.put("Order", Integer.toString(this.getCounter("TournamentsJoined")));

		this.sendEventWithParams("JoinTournament", params);
	}

	/**
	 * Order is not incremented here, so it matches the value sent by the latest
	 * trackJoinTournament.
	 */
	public void trackFinishedTournament(int category, int playersInTotal, int playerPosition) {
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("Category", Integer.toString(category));
		params.put("Position", Integer.toString(playerPosition));
		params.put("Order", Integer.toString(this.getCounter("TournamentsJoined")));
		params.put("Participants", Integer.toString(playersInTotal));
		this.sendEventWithParams("FinishedTournament", params);
	}

	/**
	 * Counted through trackStartRace as "Tournament"; TournamentsOrder is the current joined
	 * count.
	 */
	public void trackStartTournamentRace(int world, int level, Bike.BikeType bike, RaceType type) {
		trackStartRace(GameController.GameType.TOURNAMENT);

		HashMap<String, String> params = this.buildTournamentParams(world, level, bike, type);
		params.put("TournamentsOrder", Integer.toString(this.getCounter("TournamentsJoined")));
		this.sendEventWithParams("StartTournamentRace", params);
	}

	public void trackFinishedTournamentRace(int world, int level, Bike.BikeType bike, RaceType type, float time) {
		HashMap<String, String> params = this.buildTournamentParams(world, level, bike, type);
		params.put("TournamentsOrder", Integer.toString(this.getCounter("TournamentsJoined")));
		params.put("Time", Float.toString(time));
		this.sendEventWithParams("FinishedTournamentRace", params);
	}
	
	/**
	 * Delta and total both come from the caller; unlike stamina, no earlier value is stored or
	 * compared.
	 */
	public void trackRubyEconomy(AnalyticsTracker.RubyEconomyKind kind, int rubyDelta, int rubyTotal) {
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("Kind", kind.toString());
		params.put("Delta", Integer.toString(rubyDelta));
		params.put("TotalAfter", Integer.toString(rubyTotal));
		params.put("TournamentOrder", Integer.toString(this.getCounter("TournamentsJoined")));

		this.sendEventWithParams("RubyEconomyVar", params);
	}
	
	/**
	 * Delta is worked out from the last reported total, and then that total is stored for next
	 * time. With nothing stored yet, the earlier value defaults to 10, so a first call with total
	 * 7 reports Delta -3, and a later call with 9 reports Delta 2.
	 */
	public void trackStaminaEconomy(StaminaEconomyKind kind, int total) {
		HashMap<String, String> params = new HashMap<String, String>();

		int previousTotal = this.getCounterOrTen("LastStamina");
		int delta = total - previousTotal;
		
		params.put("Kind", kind.toString());
		params.put("Delta", Integer.toString(delta));
		params.put("TotalAfter", Integer.toString(total));
		params.put("TournamentOrder", Integer.toString(this.getCounter("TournamentsJoined")));
		
		// Stored before the event is sent; the value persists across launches, so the first delta
		// after a restart is measured against the last total sent before it.
		this.setCounter("LastStamina", total);

		this.sendEventWithParams("StaminaEconomyVar", params);
	}

	/**
	 * DeltaUsage and TotalUsage come from the caller as given; TotalCapacity is the garage's slot
	 * count.
	 */
	public void trackGarageVar(AnalyticsTracker.GarageVarKind kind, int deltaBikes, int total, int totalSlots) {
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("Kind", kind.toString());
		params.put("DeltaUsage", Integer.toString(deltaBikes));
		params.put("TotalUsage", Integer.toString(total));
		params.put("TournamentOrder", Integer.toString(this.getCounter("TournamentsJoined")));
		params.put("TotalCapacity", Integer.toString(totalSlots));

		this.sendEventWithParams("GarageVar", params);
	}
	
	/**
	 * Only players who have progress produce the event, through the send-once path.
	 */
	public void trackOldFbSyncData(boolean hasprogress) {
		if (hasprogress) {
			this.sendEventOnce("FBUserWithOldSyncData");
		}
	}

	/**
	 * GiftOrder is the running count including this request, so the first gift reports 1.
	 */
	public void trackSendGiftRequest(GiftKind kind) {
		this.incrementCounter("CustomLevelGift");
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Type", kind.toString());
		params.put("GiftOrder", Integer.toString(this.getCounter("CustomLevelGift")));
		
		this.sendEventWithParams("SendGiftRequest", params);
	}
	
	/**
	 * TotalOrder counts every time the limit is hit, including this one.
	 */
	public void trackUserCreatedLevelLimit() {
		this.incrementCounter("UserCreatedLevelLimit");
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("TotalOrder", Integer.toString(this.getCounter("UserCreatedLevelLimit")));
		
		this.sendEventWithParams("UserCreatedLevelLimit", params);
	}
	
	/**
	 * Only the first start since the tracker was created goes through; replayState only moves
	 * forward, so later starts are dropped. ReplayOrder is bumped here and then reported.
	 */
	public void trackReplayStarted(int worldId, int levelId, Bike.BikeType bike) {
		if (this.replayState != AnalyticsTracker.ReplayState.NOT_STARTED) {
			return;
		}
		this.replayState = ReplayState.STARTED;
		this.incrementCounter("ReplayOrder");
		
		HashMap<String, String> params = this.buildLevelParams(worldId, levelId, bike);
		params.put("ReplayOrder", Integer.toString(this.getCounter("ReplayOrder")));
		this.sendEventWithParams("SPRankingReplayStarted", params);
	}

	/**
	 * Requires STARTED. ReplayOrder is read without bumping, so the start, end and dismiss events
	 * carry the same number.
	 */
	public void trackReplayEnded(int worldId, int levelId, Bike.BikeType bike) {
		if (this.replayState != AnalyticsTracker.ReplayState.STARTED) {
			return;
		}
		this.replayState = ReplayState.ENDED;
		
		HashMap<String, String> params = this.buildLevelParams(worldId, levelId, bike);
		params.put("ReplayOrder", Integer.toString(this.getCounter("ReplayOrder")));
		this.sendEventWithParams("EndOfReplayDisplayed", params);
	}
	
	/**
	 * Requires ENDED, and adds the label of the action the player chose.
	 */
	public void trackReplayDismissed(int worldId, int levelId, Bike.BikeType bike, EndOfReplayAction action) {
		if (this.replayState != AnalyticsTracker.ReplayState.ENDED) {
			return;
		}
		this.replayState = ReplayState.DISMISSED;
		
		HashMap<String, String> params = this.buildLevelParams(worldId, levelId, bike);
		params.put("ReplayOrder", Integer.toString(this.getCounter("ReplayOrder")));
		params.put("Action", action.toString());
		
		this.sendEventWithParams("EndOfReplayDismissed", params);
	}
	
	/**
	 * IsValid carries the tracked flag as "true" or "false"; a null id is dropped by the
	 * empty-value filter.
	 */
	public void trackRankingReport(int worldId, int levelId, Bike.BikeType bike, String reporterId, float time, String submitterId, boolean tracked) {
		HashMap<String, String> params = this.buildLevelParams(worldId, levelId, bike);
		
		params.put("PlayerId", reporterId);
		params.put("BestTime", Float.toString(time));
		params.put("BestTimeId", submitterId);
		params.put("IsValid", Boolean.toString(tracked));
		
		this.sendEventWithParams("RankingReport", params);
	}
	
	public void trackTourneyUserCreated(String id) {
		HashMap<String,String> params =  new HashMap<String,String>();
		params.put("ID", id);
		this.sendEventWithParams("TourneyUserCreated", params);
	}

    public void trackShopDisplayed() {
        this.sendEventNoParams("ShopDisplayed");
    }

	/**
	 * Remote and local triggers go to separate event names with the same msg parameter.
	 */
	public void trackOfferTriggered(boolean isRemote, String msg) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("msg", msg);

		if (isRemote)
			this.sendEventWithParams("TriggeredFromRemote", params);
		else
			this.sendEventWithParams("TriggeredFromLocal", params);
	}

	/**
	 * The per-key and overall counts are bumped only here, so closed and clicked events report the
	 * counts as of the latest impression.
	 */
	public void trackUnlockOfferImpression(String key) {
		this.incrementCounter(String.format("UnlockOffer_%s", key));
		this.incrementCounter("OffersTotal");
		this.sendOfferEvent("01. Impression", key);
	}

	public void trackUnlockOfferClosed(String key) {
		this.sendOfferEvent("02. Closed Offer", key);
	}

	public void trackUnlockOfferClicked(String key) {
		this.sendOfferEvent("03. Clicked Get It", key);
	}

	/**
	 * The event name embeds both the step and the key. For example, key "gold" with "01.
	 * Impression" gives "[OFFERUNLOCK] 01. Impression - gold", with parameters total_count and
	 * gold_count.
	 */
	private void sendOfferEvent(String event, String key) {
		String countKey = String.format("UnlockOffer_%s", key);
		String eventText = String.format("[OFFERUNLOCK] %s - %s", event, key);
		HashMap<String,String> params =  new HashMap<String,String>();
		params.put("total_count", Integer.toString(this.getCounter("OffersTotal")));
		params.put(String.format("%s_count", key), Integer.toString(this.getCounter(countKey)));
		this.sendEventWithParams(eventText, params);
	}

	public void trackVideoAdRequest(String message) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tag", message);
		this.sendEventWithParams("VideoAdRequest", params);
	}

	/**
	 * Sends the caller's star and multiplayer win counts as given.
	 */
	public void trackMultiplayerRandom(int stars, int wins) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("stars", Integer.toString(stars));
		params.put("multiWins", Integer.toString(wins));
		this.sendEventWithParams("MultiplayerRandom", params);
	}

	public void trackMultiplayerRandomEmptyQueue(String queueName) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("queue", queueName);
		this.sendEventWithParams("MultiplayerRandomEmptyQueue", params);
	}

	// ------ LOG FUNCTIONS -------

	public void logDebug(String type, String msg) {	
		// Every log helper writes to logcat at debug level under a fixed tag and forwards to
		// Crashlytics: message-only helpers use Crashlytics.log, and helpers that take a throwable
		// use Crashlytics.logException.
		Log.d("Log", msg);
		Crashlytics.log(msg);
	}
	
	public void logWarning(String tag, String msg) {
		Log.d("Warning", msg);
		Crashlytics.log(msg);
	}
	
	public void logException(Throwable ex) {
		Log.d("Exception", "", ex);
		Crashlytics.logException(ex);
	}

	public void logError(Throwable ex) {
		Log.d("Exception", "", ex);
		Crashlytics.logException(ex);
	}
	
	public void logExceptionWithMessage(String type, String msg, Throwable ex) {
		Log.d("Exception", msg, ex);
		Crashlytics.logException(ex);
	}

	public void logErrorWithMessage(String type, String msg, Throwable ex) {
		Log.d("Error", msg, ex);
		Crashlytics.logException(ex);
	}
	
	/**
	 * The only helper that hands its type to Crashlytics along with the message; logcat gets "type
	 * : msg".
	 */
	public void logCustomException(String type, String msg) {
		Log.d("Exception", type + " : " + msg);
		Crashlytics.log(1, type, msg);
	}

	public void logExceptionWithTag(String tag, Throwable ex) {
		Log.d("Exception", tag, ex);
		Crashlytics.logException(ex);
	}

	// ------ LOG FUNCTIONS END -------

	public void trackAbTestUpdated(String testKey, int group, int version) {
		// Group and version are sent as decimal strings alongside the test key.
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("user_group", Integer.toString(group));
		params.put("test_key", testKey);
		params.put("test_version", Integer.toString(version));

		this.sendEventWithParams("ABTestUpdated", params);
	}

	public void trackBestTimeShared(String name){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("network", name);
		this.sendEventWithParams("BestTimeShared", params);
	}

	/**
	 * Fixed-name events with no parameters, sent or queued like every other event.
	 */
	public void trackTestDrivePopupImpression(){this.sendEventNoParams("TestDrivePopupImpression");}
	public void trackTestDriveGetIt(){this.sendEventNoParams("TestDriveGetIt");}
	public void trackTestDriveStartVideo(){this.sendEventNoParams("TestDriveStartVideo");}

	public void trackTeleSenaImpression() {this.sendEventNoParams("TeleSenaImpression");}
	public void trackTeleSenaGetIt() {this.sendEventNoParams("TeleSenaGetIt");}

    /**
     * The total and the per-location counters are both bumped before being read, so the first
     * impression anywhere reports 1 and 1, and a second impression at a new location reports 2 and
     * 1.
     */
    public void trackVipPopupImpression(String location) {
        this.incrementCounter("VipPopupTotal");
        this.incrementCounter(String.format("VipPopupAtLocation_%s", location));
        HashMap<String, String> params = new HashMap<>();
        params.put("Type", "Impression");
        params.put("Location", location);
        params.put("ImpressionCount",Integer.toString(this.getCounter("VipPopupTotal")));
        params.put("ImpressionCountAtLocation",Integer.toString(this.getCounter(String.format("VipPopupAtLocation_%s",location))));
        this.sendEventWithParams("SubscriptionPopup", params);
    }

    /**
     * Close and button events report no counts and bump no counters.
     */
    public void trackVipPopupClose(String location) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Type", "Close");
        params.put("Location", location);
        this.sendEventWithParams("SubscriptionPopup", params);
    }

    public void trackSubscriptionButtonPressed(String location, String button) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Type", "ButtonPressed");
        params.put("Location", location);
        params.put("Button", button);
        this.sendEventWithParams("SubscriptionPopup", params);
    }

    /**
     * Reads a stats snapshot and sends every value that is not negative; a negative value is sent
     * as "na". A null snapshot still sends the event, with no parameters.
     */
    public void trackPlayerStats(PlayerStats playerStats) {
        if (playerStats != null) {
            float avgSessionLength = playerStats.getAverageSessionLength();
            float churnProb = playerStats.getChurnProbability();
            int daysSinceLastPlayed = playerStats.getDaysSinceLastPlayed();
            float highSpenderProb = playerStats.getHighSpenderProbability();
            int numberOfPurchases = playerStats.getNumberOfPurchases();
            int numberOfSessions = playerStats.getNumberOfSessions();
            float playerSessionsPercentile = playerStats.getSessionPercentile();
            float playerSpendPercentile = playerStats.getSpendPercentile();
            float spendProb = playerStats.getSpendProbability();
            float totalSpending = playerStats.getTotalSpendNext28Days();

            HashMap<String, String> params = new HashMap<>();
            // For example, churn 0.25 gives cp "0.25", while -1 gives "na".
            params.put("asl", avgSessionLength>= 0 ? Float.toString(avgSessionLength) : "na");
            params.put("cp",  churnProb>= 0 ? Float.toString(churnProb) : "na");
            params.put("dslp",  daysSinceLastPlayed>= 0 ? Integer.toString(daysSinceLastPlayed) : "na");
            params.put("hsppr",  highSpenderProb>= 0 ? Float.toString(highSpenderProb) : "na");
            params.put("np",  numberOfPurchases>= 0 ? Integer.toString(numberOfPurchases) : "na");
            params.put("ns",  numberOfSessions>= 0 ? Integer.toString(numberOfSessions) : "na");

            params.put("sep",  playerSessionsPercentile>= 0 ? Float.toString(playerSessionsPercentile) : "na");
            params.put("sppe",  playerSpendPercentile>= 0 ? Float.toString(playerSpendPercentile) : "na");

            params.put("sppr",  spendProb>= 0 ? Float.toString(spendProb) : "na");
            params.put("sp28",  totalSpending>= 0 ? Float.toString(totalSpending) : "na");

            this.sendEventWithParams("PlayerStats",params);
        } else {
            this.sendEventNoParams("PlayerStats");
        }
    }

    public void trackGoogleSignedIn() {this.sendEventNoParams("GoogleSignedIn");}

    public void trackGoogleSignInAttempt(boolean autoAttempt, boolean hasGooglePlay) {
        HashMap<String, String> params = new HashMap<>();
        params.put("AutoSignIn", Boolean.toString(autoAttempt));
        params.put("PlayGamesInstalled", Boolean.toString(hasGooglePlay));
        this.sendEventWithParams("GoogleSignInAttempt", params);
    }

    public void trackGoogleSignInClicked() {this.sendEventNoParams("GoogleSignInClicked");}
    public void trackGoogleSignOutClicked() {this.sendEventNoParams("GoogleSignOutClicked");}
    public void trackGoogleSignInDialog() {this.sendEventNoParams("GoogleSignInDialog");}

    public void trackFirstDuelSession() {this.sendEventOnce("FirstDuelSession");}

    /**
     * Underscores in the map name become hyphens, e.g. "desert_2" becomes "desert-2"; mapName must
     * not be null.
     */
    public void trackStartDuelRace(String duelId, int matchId, String mapName, int user_trophies,
                                    int other_trophies, int user_bike_level, int other_bike_level,
                                    long localRanking, long fbRanking, long globalRanking) {
        HashMap<String, String> params = new HashMap<>();
        params.put("GlobalMatchId", duelId);
        params.put("MatchId", String.valueOf(matchId));
        params.put("Map", mapName.replace('_', '-'));
        params.put("UserTrophies", String.valueOf(user_trophies));
        params.put("OpponentTrophies", String.valueOf(other_trophies));
        params.put("UserBikeLevel", String.valueOf(user_bike_level));
        params.put("OpponentBikeLevel", String.valueOf(other_bike_level));
        params.put("LocalRankingPosition", String.valueOf(localRanking));
        params.put("FBRankingPosition", String.valueOf(fbRanking));
        params.put("GlobalRankingPosition", String.valueOf(globalRanking));
        this.sendEventWithParams("StartDuelRace", params);
    }

    /**
     * The event name follows the outcome: WON gives "WonDuelRace", LOST gives "LoseDuelRace", and
     * anything else, null included, stays "TiedDuelRace".
     */
    public void trackFinishDuelRace(String duelId, int matchId, String mapName, int user_trophies,
                                    int opponent_trophies, int user_bike_level, int opponent_bike_level, float user_time,
                                    float opponent_time, String outcomeReason, MatchResult.Outcome outcome) {
        HashMap<String, String> params = new HashMap<>();
        String name = "TiedDuelRace";

        if(outcome == MatchResult.Outcome.WON)  name = "WonDuelRace";
        else if (outcome == MatchResult.Outcome.LOST) name = "LoseDuelRace";

        params.put("GlobalMatchId", duelId);
        params.put("MatchId", String.valueOf(matchId));
        params.put("Map", mapName.replace('_', '-'));
        params.put("UserTrophies", String.valueOf(user_trophies));
        params.put("OpponentTrophies", String.valueOf(opponent_trophies));
        params.put("UserBikeLevel", String.valueOf(user_bike_level));
        params.put("OpponentBikeLevel", String.valueOf(opponent_bike_level));
        params.put("UserTime", String.valueOf(user_time));
        params.put("OpponentTime", String.valueOf(opponent_time));
        params.put("Reason", outcomeReason);
        this.sendEventWithParams(name, params);
    }

    /**
     * Spent and remaining amounts are sent as given; TimeToUpgrade is in seconds.
     */
    public void trackStartBikeUpgrade(int level, long secondsToUpgrade, int coinsBuy, int coinsCurrent,
                                      int gemsBuy, int gemsCurrent) {
        HashMap<String, String> params = new HashMap<>();
        params.put("CurrentUserBikeLevel", String.valueOf(level));
        params.put("TimeToUpgrade", String.valueOf(secondsToUpgrade));
        params.put("CoinsSpent", String.valueOf(coinsBuy));
        params.put("CoinsLeft", String.valueOf(coinsCurrent));
        params.put("GemsSpent", String.valueOf(gemsBuy));
        params.put("GemsAfter", String.valueOf(gemsCurrent));
        this.sendEventWithParams("StartBikeUpgrade", params);
    }

    /**
     * Reason is "GEMS" whenever the gem amount is nonzero, and "TIME" otherwise; both the planned
     * and the actual durations are reported.
     */
    public void trackFinishBikeUpgrade(int level, long timeToUpgradeSeconds, long secondsTakenToUpgrade,
                                       int gemsBuy, int gemsCurrent) {
        HashMap<String, String> params = new HashMap<>();

        String reason = "TIME";
        if(gemsBuy != 0)
            reason = "GEMS";

        params.put("NewBikeLevel", String.valueOf(level));
        params.put("Reason", String.valueOf(reason));
        params.put("OriginalTimeToUpgrade", String.valueOf(timeToUpgradeSeconds));
        params.put("ActualTimeToUpgrade", String.valueOf(secondsTakenToUpgrade));
        params.put("GemsSpent", String.valueOf(gemsBuy));
        params.put("GemsAfter", String.valueOf(gemsCurrent));

        this.sendEventWithParams("FinishedBikeUpgrade", params);
    }

    /**
     * The success flag picks the event name; both events carry the same parameters.
     */
    public void trackDuelPurchase(boolean success, String name, String type, int goldAcquired, int gold,
                                  int gemsAcquired, int gems, String location, long localRanking,
                                  long fbRanking, long globalRanking) {
        String eventType = "DuelPurchaseFail";

        if(success)
            eventType = "DuelPurchaseEvent";

        HashMap<String, String> params = new HashMap<>();
        params.put("ItemName", name);
        params.put("Kind", String.valueOf(type));
        params.put("AcquiredGold", String.valueOf(goldAcquired));
        params.put("GoldNew", String.valueOf(gold));
        params.put("AcquiredGems", String.valueOf(gemsAcquired));
        params.put("GemsNew", String.valueOf(gems));
        params.put("Location", location);
        params.put("LocalRankingPosition", String.valueOf(localRanking));
        params.put("FBRankingPosition", String.valueOf(fbRanking));
        params.put("GlobalRankingPosition", String.valueOf(globalRanking));

        this.sendEventWithParams(eventType, params);
    }

    /**
     * Same parameters as a duel start, sent under "ConnectionError".
     */
    public void trackDuelConnectionError(String duelId, int matchId, String mapName, int user_trophies,
                                         int opponent_trophies, int user_bike_level, int opponent_bike_level,
                                         long localRanking, long fbRanking, long globalRanking) {
        HashMap<String, String> params = new HashMap<>();
        params.put("GlobalMatchId", duelId);
        params.put("MatchId", String.valueOf(matchId));
        params.put("Map", mapName.replace('_', '-'));
        params.put("UserTrophies", String.valueOf(user_trophies));
        params.put("OpponentTrophies", String.valueOf(opponent_trophies));
        params.put("UserBikeLevel", String.valueOf(user_bike_level));
        params.put("OpponentBikeLevel", String.valueOf(opponent_bike_level));
        params.put("LocalRankingPosition", String.valueOf(localRanking));
        params.put("FBRankingPosition", String.valueOf(fbRanking));
        params.put("GlobalRankingPosition", String.valueOf(globalRanking));
        this.sendEventWithParams("ConnectionError", params);
    }

    public void trackDuelRaceAttempt(int user_trophies, int user_bike_level, long localRanking,
                                     long fbRanking, long globalRanking) {
        HashMap<String, String> params = new HashMap<>();
        params.put("UserTrophies", String.valueOf(user_trophies));
        params.put("UserBikeLevel", String.valueOf(user_bike_level));
        params.put("LocalRankingPosition", String.valueOf(localRanking));
        params.put("FBRankingPosition", String.valueOf(fbRanking));
        params.put("GlobalRankingPosition", String.valueOf(globalRanking));
        this.sendEventWithParams("DuelRaceAttempt", params);
    }

    /**
     * Cancel and fail send the same parameters, including the wait time in seconds, under
     * different event names.
     */
    public void trackDuelMatchmakingCancel(int user_trophies, int user_bike_level, long localRanking,
                                           long fbRanking, long globalRanking, float waitTimeSeconds) {
        HashMap<String, String> params = new HashMap<>();
        params.put("UserTrophies", String.valueOf(user_trophies));
        params.put("UserBikeLevel", String.valueOf(user_bike_level));
        params.put("LocalRankingPosition", String.valueOf(localRanking));
        params.put("FBRankingPosition", String.valueOf(fbRanking));
        params.put("GlobalRankingPosition", String.valueOf(globalRanking));
        params.put("WaitTime", String.valueOf(waitTimeSeconds));
        this.sendEventWithParams("DuelMatchmakingCancel", params);
    }

    public void trackDuelMatchmakingFail(int user_trophies, int user_bike_level, long localRanking,
                                         long fbRanking, long globalRanking, float waitTimeSeconds) {
        HashMap<String, String> params = new HashMap<>();
        params.put("UserTrophies", String.valueOf(user_trophies));
        params.put("UserBikeLevel", String.valueOf(user_bike_level));
        params.put("LocalRankingPosition", String.valueOf(localRanking));
        params.put("FBRankingPosition", String.valueOf(fbRanking));
        params.put("GlobalRankingPosition", String.valueOf(globalRanking));
        params.put("WaitTime", String.valueOf(waitTimeSeconds));
        this.sendEventWithParams("DuelMatchmakingFail", params);
    }

    /**
     * League is reported by name, so league must not be null.
     */
    public void trackDuelMatchStarted(String matchId, int matchCount, String arena, int playerTrophies, int opponentTrophies,
                                      int playerLeagueId, int opponentLeagueId, int user_trophies, League league, int winStreak) {
        HashMap<String, String> params = new HashMap<>();
        params.put("MatchId", matchId);
        params.put("MatchCount", String.valueOf(matchCount));
        params.put("Arena", arena);
        params.put("PlayerTrophies", String.valueOf(playerTrophies));
        params.put("OpponentTrophies", String.valueOf(opponentTrophies));
        params.put("PlayerLeague", String.valueOf(playerLeagueId));
        params.put("OpponentLeague", String.valueOf(opponentLeagueId));
        params.put("UserTrophies", String.valueOf(user_trophies));
        params.put("League", league.getName());
        params.put("WinStreak", String.valueOf(winStreak));
        this.sendEventWithParams("DuelMatchStarted", params);
    }

    public void trackDuelSearchStarted(String userId, int user_bike_level, int user_trophies, League league, int winStreak) {
        this.sendEventWithParams("DuelSearchStarted", duelSearchParams(userId, user_bike_level, user_trophies, league, winStreak));
    }

    public void trackDuelSearchFailed(String userId, int user_bike_level, int user_trophies, League league, int winStreak, float searchSeconds) {
        HashMap<String, String> params = duelSearchParams(userId, user_bike_level, user_trophies, league, winStreak);
        params.put("SearchTime", String.valueOf(searchSeconds));
        this.sendEventWithParams("DuelSearchFailed", params);
    }

    public void trackDuelSearchCanceled(String userId, int user_bike_level, int user_trophies, League league, int winStreak, float searchSeconds) {
        HashMap<String, String> params = duelSearchParams(userId, user_bike_level, user_trophies, league, winStreak);
        params.put("SearchTime", String.valueOf(searchSeconds));
        this.sendEventWithParams("DuelSearchCanceled", params);
    }

    /**
     * Shared base map for the three search events; the failed and canceled events add SearchTime
     * to it.
     */
    private static HashMap<String, String> duelSearchParams(String userId, int user_bike_level, int user_trophies, League league, int winStreak) {
        HashMap<String, String> params = new HashMap<>();
        params.put("UserId", userId);
        params.put("UserBikeLevel", String.valueOf(user_bike_level));
        params.put("UserTrophies", String.valueOf(user_trophies));
        params.put("League", league.getName());
        params.put("WinStreak", String.valueOf(winStreak));
        return params;
    }

    public void trackDuelMainScreen(int user_trophies, int user_bike_level, long localRanking,
                                    long fbRanking, long globalRanking) {
        HashMap<String, String> params = new HashMap<>();
        params.put("UserTrophies", String.valueOf(user_trophies));
        params.put("UserBikeLevel", String.valueOf(user_bike_level));
        params.put("LocalRankingPosition", String.valueOf(localRanking));
        params.put("FBRankingPosition", String.valueOf(fbRanking));
        params.put("GlobalRankingPosition", String.valueOf(globalRanking));
        this.sendEventWithParams("DuelShowMainScreen", params);
    }

    /**
     * All road events share buildRoadParams and differ only in event name.
     */
    public void trackSPRoadWonBike(String nextBikeName, int totalCoins, int stillNeeded, int totalStars, int totalVideosWatched) {
        HashMap<String,String> params = buildRoadParams(nextBikeName, totalCoins, stillNeeded,
                totalStars, totalVideosWatched);
        this.sendEventWithParams("SPRoadWonBike", params);
    }

    public void trackSPRoadFinishedRace(String nextBikeName, int totalCoins, int stillNeeded, int totalStars, int totalVideosWatched) {
        HashMap<String,String> params = buildRoadParams(nextBikeName, totalCoins, stillNeeded,
                totalStars, totalVideosWatched);
        this.sendEventWithParams("SPRoadFinishedRace", params);
    }

    public void trackSPRoadWatchVideo(String nextBikeName, int totalCoins, int stillNeeded, int totalStars, int totalVideosWatched) {
        HashMap<String,String> params = buildRoadParams(nextBikeName, totalCoins, stillNeeded,
                totalStars, totalVideosWatched);
        this.sendEventWithParams("SPRoadWatchVideo", params);
    }

    public void trackSPRoadWatchedVideo(String nextBikeName, int totalCoins, int stillNeeded, int totalStars, int totalVideosWatched) {
        HashMap<String,String> params = buildRoadParams(nextBikeName, totalCoins, stillNeeded,
                totalStars, totalVideosWatched);
        this.sendEventWithParams("SPRoadWatchedVideo", params);
    }

    public void trackSPRoadShowBike(String nextBikeName, int totalCoins, int stillNeeded, int totalStars, int totalVideosWatched) {
        HashMap<String,String> params = buildRoadParams(nextBikeName, totalCoins, stillNeeded,
                totalStars, totalVideosWatched);
        this.sendEventWithParams("SPRoadShowBike", params);
    }

    public void trackSPRoadShowWatch(String nextBikeName, int totalCoins, int stillNeeded, int totalStars, int totalVideosWatched) {
        HashMap<String,String> params = buildRoadParams(nextBikeName, totalCoins, stillNeeded,
                totalStars, totalVideosWatched);
        this.sendEventWithParams("SPRoadShowWatch", params);
    }
    
    /**
     * totalCoinsToBuyBike carries the stillNeeded argument; every other key matches its argument
     * name.
     */
    public HashMap<String,String> buildRoadParams(String nextBikeName, int totalCoins, int stillNeeded, int totalStars, int totalVideosWatched){
        HashMap<String,String> params = new HashMap<>();
        params.put("nextBikeName", nextBikeName);
        params.put("totalCoins", Integer.toString(totalCoins));
        params.put("totalCoinsToBuyBike", Integer.toString(stillNeeded));
        params.put("totalStars", Integer.toString(totalStars));
        params.put("totalVideosWatched", Integer.toString(totalVideosWatched));
        return params;
    }

    private HashMap<String,String> buildLevelParams(int world, int level, Bike.BikeType bike) {
        // Negative ids are raised to 0 for LevelDesc. buildUserLevelParams passes -1, -1, so it
        // reports LevelDesc "-9" from levelIndex(0, 0); the category is taken first, from -1.
        BikeCategory category = BikeCategory.fromBikeCategory(world);
        if (world < 0) {
            world = 0;
        }
        if (level < 0) {
            level = 0;
        }

		HashMap<String, String> params = new HashMap<String, String>();
		// For example, world 1, level 1 gives LevelDesc "0".
		params.put("LevelDesc", Integer.toString(AnalyticsTracker.levelIndex(world, level)));
		// LevelType is the category found for the world id before clamping; Bike is the label from
		// bikeName.
		params.put("LevelType", category.toString());
		params.put("Bike", bikeName(this.appContext, bike));

        return params;
	}

    /**
     * Tries the bike families in order. A fest bike with no catalog entry reports its ordinal as a
     * string, and any bike that resolves to no name reports "Invalid".
     */
    private static String bikeName(Context context, Bike.BikeType bike) {
        String name = null;
        if (bike.isBasic() || bike.isHoliday()) {
            name = bikeNames.get(bike);
        }
        else if (bike.isWorldCup()) {
            name = CupEvents.getBikeName(context, bike);
        }
        else if (bike.isFest()) {
            FestDefinition def = FestManager.getInstance().getCatalog().getBikeInfo(bike);
            if (def != null) {
                name = def.getName();
            }
            else {
                name = Integer.toString(bike.ordinal());
            }
        }
        return name != null ? name : "Invalid";
    }
	
	/**
	 * Passing -1 for the world makes the category USER_CREATED.
	 */
	private HashMap<String,String> buildUserLevelParams(Bike.BikeType bike, LevelSource source, int remaining) {
		HashMap<String,String> params = this.buildLevelParams(-1, -1, bike);
		params.put("UserCreatedSource", source.toString());
		
		// Only positive counts are added, so both 0 and the -1 from trackStartUserLevel are
		// omitted. The key is used as spelled.
		if (remaining > 0) {
			params.put("ReaminingFeatured", Integer.toString(remaining));
		}
		
		return params;
	}
	
	/**
	 * The sentinels -1, 0f and null make buildMatchResultParams leave out wins, loses, lives, time
	 * and result, so a start event carries only level params and MatchType.
	 */
	private HashMap<String,String> buildMatchParams(int worldId, int levelId, Bike.BikeType bike, MatchType matchType) {
		return this.buildMatchResultParams(worldId, levelId, bike, matchType, -1, -1, -1, 0f, null);
	}
	
	/**
	 * Each optional field is added only when set: counts when at least 0, time when not exactly 0,
	 * and result when not null.
	 */
	private HashMap<String,String> buildMatchResultParams(int worldId, int levelId, Bike.BikeType bike, MatchType matchType, int wins, int loses, int lives, float time, GameController.MatchResult matchResult) {
		HashMap<String,String> params = this.buildLevelParams(worldId, levelId, bike);
		
		// A null match type, such as a finish with no recorded start, is reported as "Invalid".
		if (matchType == null) {
			matchType = MatchType.INVALID;
		}
		
		params.put("MatchType", matchType.toString());
		
		if (wins >= 0) {
			params.put("WinsTotal", Integer.toString(wins));
		}
		
		if (loses >= 0) {
			params.put("LosesTotal", Integer.toString(loses));
		}
		
		if (time != 0f) {
			params.put("Time", Float.toString(time));
		}
		
		// The null check matters, because switching on a null enum in fromRaceResult would throw.
		if (matchResult != null) {
			params.put("RaceResult", RaceOutcome.fromRaceResult(matchResult).toString());
		}

		if (lives >= 0) {
			params.put("LivesUsed", Integer.toString(lives));
		}
		
		return params;
	}

	private HashMap<String, String> buildTournamentParams(int world, int level, Bike.BikeType bike, RaceType type) {
		HashMap<String, String> params = this.buildLevelParams(world, level, bike);
		params.put("RaceType", type.toString());
		return params;
	}

	/**
	 * Each entry is the world name, " - ", and the level number, e.g. level 4 gives "<world> - 4".
	 */
	private static String formatTrackName(Context context, FestChallenge challenge) {
		return WorldRegistry.getWorldName(context,challenge.getIndex()) + " - " + Integer.toString(challenge.getLevel());
	}

	/**
	 * Builds the text for each requirement type: a specific bike gives its catalog name, or ""
	 * when it is not in the catalog; category 3 gives "Min 3 stars" and category 1 gives "Min 1
	 * star " with a trailing space; power gives "Power " plus the ability name; rarity gives
	 * "Above N rarity". A type that matches no case gives "", which still joins into the list.
	 */
	private static String formatRequirement(Context context, FestRequirement requirement) {

		String name = "";

		switch (requirement.getType()) {
			case SPECIFIC_BIKE:
				FestDefinition definition = FestManager.getInstance().getCatalog().getBikeInfo(requirement.getBike());
				name = definition != null ? definition.getName() : "";
				break;
			case CATEGORY:
				name = String.format("Min %d star%s", requirement.getCategory(), requirement.getCategory() > 1 ? "s" :" ");
				break;
			case POWER:
				name = String.format("Power %s", FestResources.getAbilityName(context, requirement.getPower()));
				break;
			case RARITY:
				name = String.format("Above %d rarity", requirement.getRarity());
				break;
		}

		return name;
	}

	/**
	 * A read-modify-write of one int with a default of 0. apply updates the in-memory values at
	 * once, so a getCounter right after sees the new count. The preferences are then handed to
	 * GeometryUtils.commitInBackground.
	 */
	private void incrementCounter(String key) {
		this.preferences.edit().putInt(key, this.preferences.getInt(key, 0) + 1).apply();
        GeometryUtils.commitInBackground(this.preferences);
	}

	/**
	 * A missing key reads as 0.
	 */
	private int getCounter(String key) {
		return this.preferences.getInt(key, 0);
	}
	
	/**
	 * Same send-or-queue rule as sendEventWithParams, but with no parameters.
	 */
	private void sendEventNoParams(final String event) {
		if (this.sessionStarted) {
			this.analytics.sendEvent(event);
			this.sendDebugEvent(event, null, false);
		}
		else {
			this.queueAction(new Runnable() {
				@Override
				public void run() {
					AnalyticsTracker.this.analytics.sendEvent(event);
					AnalyticsTracker.this.sendDebugEvent(event, null, false);
				}
			});
		}
	}
	
	private void sendEventWithParams(final String event, final HashMap<String,String> params) {
		// Empty values are stripped from the caller's own map, in place, before sending or
		// queueing.
		final HashMap<String,String> cleanParams = this.removeEmptyValues(params);
		// sessionStarted is read on the calling thread. When it is false the event goes to
		// queueAction, which sends it at once if the session has started meanwhile, and otherwise
		// queues it for the flush thread.
		if (this.sessionStarted) {
			this.analytics.sendEvent(event, cleanParams);
			this.sendDebugEvent(event, cleanParams, false);
		}
		else {
			this.queueAction(new Runnable() {
				@Override
				public void run() {
					AnalyticsTracker.this.analytics.sendEvent(event, cleanParams);
					AnalyticsTracker.this.sendDebugEvent(event, cleanParams, false);
				}
			});
		}
	}
	
	/**
	 * An empty map, so the send-once path carries no parameters.
	 */
	private void sendEventOnce(String event) {
		this.sendEventOnceWithParams(event, new HashMap<String,String>());
	}
	
	/**
	 * The debug hook runs only when the backend's sendEventOnce returns true, both on the direct
	 * path and in the queued action.
	 */
	private void sendEventOnceWithParams(final String event, final HashMap<String,String> params) {
		final HashMap<String,String> cleanParams = this.removeEmptyValues(params);
		if (this.sessionStarted) {
			if (this.analytics.sendEventOnce(event, cleanParams)) {
				sendDebugEvent(event, cleanParams, true);
			}
		}
		else {
			this.queueAction(new Runnable() {
				@Override
				public void run() {
					if (AnalyticsTracker.this.analytics.sendEventOnce(event, cleanParams)) {
						sendDebugEvent(event, cleanParams, true);
					}
				}
			});
		}
	}
	
	/**
	 * Iterates over a copy of the keys so that removing entries does not break the loop. It
	 * changes and returns the same map, e.g. {"Type":"", "Name":"x"} becomes {"Name":"x"}.
	 */
	private HashMap<String,String> removeEmptyValues(HashMap<String,String> params) {
		Set<String> keys = new HashSet<String>(params.keySet());
		for (String key : keys) {
			String value = params.get(key);
			if (value == null || value.length() == 0) {
				params.remove(key);
			}
		}
		return params;
	}
	
	// Events sent before the session starts wait here until flushQueue runs them.
	private void queueAction(Runnable action) {
		// The action runs while the lock is held, so it cannot interleave with a drain in
		// flushQueue.
		synchronized (this.pendingActions) {
			if (this.sessionStarted) {
				action.run();
				return;
			}
			this.pendingActions.add(action);
		}
	}
	
	/**
	 * Runs the queued events on a new thread and holds the queue lock for the whole drain, so
	 * queueAction calls made meanwhile wait and then send at once. If the session has not started
	 * by the time the thread runs, the queue is left as is for a later flush.
	 */
	private void flushQueue() {
		// Each call starts a new thread. Queued actions run in the order they were added, and the
		// list is cleared only after all of them have run.
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (AnalyticsTracker.this.pendingActions) {
					if (AnalyticsTracker.this.sessionStarted) {
						for (Runnable action : AnalyticsTracker.this.pendingActions) {
							action.run();
						}
						AnalyticsTracker.this.pendingActions.clear();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Overwrites the stored value, then hands the preferences to GeometryUtils.commitInBackground,
	 * as incrementCounter does.
	 */
	private void setCounter(String key, int value) {
		this.preferences.edit().putInt(key, value).apply();
        GeometryUtils.commitInBackground(this.preferences);
	}
	
	/**
	 * Defaults to 10 rather than 0; only trackStaminaEconomy uses it, as the earlier total before
	 * anything is stored.
	 */
	private int getCounterOrTen(String key) {
		return this.preferences.getInt(key, 10);
	}
	
	/**
	 * Eight levels per world, turning 1-based inputs into a 0-based index: world 1, level 1 gives
	 * 0, and world 3, level 8 gives 23.
	 */
	private static int levelIndex(int world, int level) {
		return ((world-1) * 8) + (level-1);
	}
	
	private static void sendDebugEvent(String event, HashMap<String,String> params, boolean once) { }

    private static void sendDebugEvent(String event, HashMap<String,String> params) {
        sendDebugEvent(event, params, false);
    }

    /**
     * The key is used as spelled; on later launches the constructor reads it to tell the backend
     * whether the app has been opened before.
     */
    public void incrementAppOpenCount() {
        int count = this.preferences.getInt("NumTimesAppOpenend", 0);
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("NumTimesAppOpenend", count+1);
        editor.apply();
        GeometryUtils.commitInBackground(this.preferences);
    }

    public int getAppOpenCount() {
        return this.preferences.getInt("NumTimesAppOpenend", 0);
    }

    /**
     * The key is used as spelled; trackStartLevel bumps it once per single-player level start.
     */
    public void incrementSingleRaces() {
        int count = this.preferences.getInt("NumRacesSingle", 0);
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("NumRacesSingle", count+1);
        editor.apply();
    }

    public int getSingleRaces() {
        return this.preferences.getInt("NumRacesSingle", 0);
    }

    /**
     * Defaults to false when the flag has never been stored.
     */
    public boolean hasUserRated() {
        return this.preferences.getBoolean("UserHasRated", false);
    }

	/**
	 * States only advance NOT_STARTED, STARTED, ENDED, DISMISSED; each replay method checks for
	 * the state before its own.
	 */
	private enum ReplayState {
		NOT_STARTED,
		STARTED,
		ENDED,
		DISMISSED
	}
	
	/**
	 * Labels sent as the Action parameter of the replay dismissal event.
	 */
	public enum EndOfReplayAction {
		RETRY("Retry"),
		NEXT("Next"),
		MULTIPLAYER("Multiplayer");

		private String val;
		
		EndOfReplayAction(String k) {
			this.val = k;
		}
		
		@Override
		public String toString() {
			return this.val;
		}
	}
	
	/**
	 * Labels sent as the Type parameter of gift requests.
	 */
	public enum GiftKind {
		GENERIC("SendGeneric"),
		SPECIFIC("SendSpecific"),
		ASK_TRACK("AskTrack");

		private String val;
		
		GiftKind(String k) {
			this.val = k;
		}
		
		@Override
		public String toString() {
			return this.val;
		}
	}

	/**
	 * Labels sent as the Kind parameter of garage changes.
	 */
	public enum GarageVarKind {
		USE_SLOT("UseSlot"),
		FREE_SLOT("FreeSlot"),
		ADD_SLOT("AddSlots"),
		CHEST_BONUS("ChestBonus");
		
		private String val;
		
		GarageVarKind(String k) {
			this.val = k;
		}
		
		@Override
		public String toString() {
			return this.val;
		}
	}
	
	/**
	 * Labels sent as the Kind parameter of stamina changes.
	 */
	public enum StaminaEconomyKind {
		JOIN("Join"),
		REFILL("Refill"),
		LEVEL_UP("LvUp"),
		VIDEO("Video"),
		TIME("Time");

		private String val;
		
		StaminaEconomyKind(String k) {
			this.val = k;
		}
		
		@Override
		public String toString() {
			return this.val;
		}
	}

	/**
	 * Labels sent as the Kind parameter of ruby changes.
	 */
	public enum RubyEconomyKind {
		REFILL("Refill"), 
		SLOT("Slot"),
		CHEST("Chest"),
		LEVEL_UP("LvUp"),
		IAP("IAP"),
		ATTEMPT("Attempt");

		private String val;

		RubyEconomyKind(String k) {
			this.val = k;
		}

		@Override
		public String toString() {
			return this.val;
		}
	}

	/**
	 * Labels sent as the Source parameter of tournament bike rewards.
	 */
	public enum TournamentBikeSource {
		RUBY_CHEST("RubyChest"),
		PRIZE("Prize"),
		COMPLETED("Completed"),
		EVOLUTION("Evolution");
		
		private String val;
		
		TournamentBikeSource(String k) {
			this.val = k;
		}
		
		@Override
		public String toString() {
			return this.val;
		}
	}

	/**
	 * Labels sent as LastPartSource of tournament bike rewards.
	 */
	public enum TournamentRewardSource {
		NONE("None"),
		RUBY_CHEST("RubyChest"),
		PRIZE("Prize");
		
		private String val;
		
		TournamentRewardSource(String k) {
			this.val = k;
		}
		
		@Override
		public String toString() {
			return this.val;
		}
	}

	/**
	 * Label joined to the tutorial event name; DONE is filtered out in
	 * trackTournamentTutorialStep.
	 */
	public enum TournamentTutorialStep {
		CREATE_PLAYER(0,"CreatePlayer"),
		SHOW_WELCOME(1,"ShowWelcome"),
		SHOW_CHEST(2,"ShowChest"),
		OPEN_CHEST(3,"OpenChest"),
		SHOW_INCENTIVE(4,"ShowTourneyIncentive"),
		DISMISS_INCENTIVE(5,"TournamentIncentiveDimissed"),
		DONE(101,"Done");
		
		private int stepId;
		private String val;
		
		TournamentTutorialStep(int id, String k) {
			this.stepId = id;
			this.val = k;
		}
		
		@Override
		public String toString() {
			return this.val;
		}
	}

	/**
	 * Labels sent as RaceType on tournament race events.
	 */
	public enum RaceType {
		RACE("Race"),
		PRACTICE("Practice");

		private String val;

		RaceType(String k) {
			val = k;
		}

		@Override
		public String toString() {
			return val;
		}
	}

	/**
	 * Labels sent as RaceResult on multiplayer finish events.
	 */
	private enum RaceOutcome {
		VICTORY("Victory"),
		DEFEAT("Defeat"),
		TIE("Tie"),
		INVALID("Invalid");

		private String val;

		RaceOutcome(String k) {
			this.val = k;
		}

		@Override
		public String toString() {
			return this.val;
		}

		/**
		 * Maps LOSE, TIE and WIN to their labels, and any other value to INVALID; result must not
		 * be null.
		 */
		public static RaceOutcome fromRaceResult(GameController.MatchResult result) {
			RaceOutcome outcome;
			switch(result) {
			case LOSE:
				outcome = DEFEAT;
				break;
			case TIE:
				outcome = TIE;
				break;
			case WIN:
				outcome = VICTORY;
				break;
			default:
				outcome = INVALID;
				break;
			}
			return outcome;
		}
	}
	
	/**
	 * Labels sent as MatchType; INVALID stands in when no type was recorded.
	 */
	public enum MatchType {
		RANDOM("Random"),
		FRIEND("Friend"),
		LINK("Link"),
		ROOM("Room"),
		INVALID("Invalid");

		private String val;
		
		MatchType(String k) {
			this.val = k;
		}
		
		@Override
		public String toString() {
			return this.val;
		}
	}
	
	/**
	 * Level category sent as LevelType, chosen from the world id.
	 */
	private enum BikeCategory {
		NORMAL("Normal"),
		SPECIAL("Special"),
		USER_CREATED("UserCreated"),
        INVALID("Invalid");
		
		private String val = "Invalid";
		
		BikeCategory(String k) {
			this.val = k;
		}
		
		@Override
		public String toString() {
			return this.val;
		}

		/**
		 * Looks the world id up in order: easy ids give NORMAL, otherwise seasonal ids give
		 * SPECIAL, otherwise -1 gives USER_CREATED, and anything else gives INVALID. An id found
		 * in both lists counts as NORMAL.
		 */
		public static BikeCategory fromBikeCategory(int bikeWorld) {
			BikeCategory category = INVALID;
			boolean found = false;
			for (int id : WorldRegistry.easyLevelIds) {
				if (id == bikeWorld) {
					category = NORMAL;
					found = true;
					break;
				}
			}
			if (!found) {
				for (int id : WorldRegistry.seasonalLevelIds) {
					if (id == bikeWorld) {
						category = SPECIAL;
						found = true;
						break;
					}
				}
				if (!found) {
					if (bikeWorld == -1) {
						category = USER_CREATED;
					} 
				}
			}
			return category;
		}
	}
	
	/**
	 * Labels sent as UserCreatedSource on user level starts.
	 */
	public enum LevelSource {
		RETRY("Retry"),
		MY_TRACKS("MyTracks"),
		FEATURED("Featured"),
		CODE("Code");
		
		private String val;
		
		LevelSource(String k) {
			this.val = k;
		}
		
		@Override
		public String toString() {
			return this.val;
		}
	}
}
