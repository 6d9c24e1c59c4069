/*
 * Entry point to the fest feature for the whole process. init builds one shared instance that
 * wires an ApiClient into the catalog, profile, fusion, machine and tournament services, and
 * getInstance hands that instance out. Callers reach each service through its getter. pause and
 * resume tie the network client, lap loader and tournament notifications to the app lifecycle.
 * isActive, hasPendingUpgrade and isEligible combine remote config, local game progress and loaded
 * fest data.
 */
package com.dorrevo.bikerace.fest;

import android.content.Context;

import com.amazon.aws.tvmclient.AmazonClientManager;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.bikerace.fest.notifications.TournamentNotifications;

public class FestManager {
	
	private static boolean initialized = false;
	private static FestManager _self = null;
	/**
	 * Builds the instance once under the class lock; later calls are ignored, so their context and
	 * config never replace the first ones.
	 */
	public static void init(Context context, AmazonClientManager amazonClientManager, AppRemoteConfig config){
		synchronized(FestManager.class){
			if(_self == null)
				_self = new FestManager(context, amazonClientManager, config);
		}
	}
	/**
	 * Throws until init has run, so init must come first at startup.
	 */
	public static FestManager getInstance(){
		synchronized(FestManager.class){
			if(_self == null && !initialized)
				throw(new IllegalStateException("Call init() first!"));
			return _self;
		}
	}

	private Context context;
	private PlayerProfile playerProfile;
	private ApiClient apiClient;
	private FestCatalog catalog;
	private LapLoader lapLoader;
	
	private FestMachine machine;
	private FestTutorial tutorial;
	private FusionManager fusionManager;
	private FameScale fameScale;
	private FestCollection collection;
	private TournamentManager tournaments;
	private AppRemoteConfig config;
	/**
	 * Set and read by callers through its accessors; nothing in this class acts on it.
	 */
	private boolean profileReloadPending;
	
	/**
	 * The order matters. Each collaborator is handed earlier ones: the catalog and profile need
	 * apiClient, and tournaments needs the profile, lapLoader and catalog.
	 */
	private FestManager(Context context, AmazonClientManager amazonClientManager, AppRemoteConfig config){
		this.context = context;
		this.config = config;
		apiClient = new ApiClient(context);
		catalog = new FestCatalog(apiClient);
		fameScale = new FameScale(apiClient);
		playerProfile = new PlayerProfile(context, apiClient, catalog);
		fusionManager = new FusionManager(apiClient, playerProfile, catalog);
		machine = new FestMachine(apiClient, catalog, playerProfile);
		lapLoader = new LapLoader(context, amazonClientManager);
		tournaments = new TournamentManager(apiClient, playerProfile, lapLoader, catalog);
		tutorial = new FestTutorial(context);
		collection = new FestCollection(context);
		profileReloadPending = false;
	}
	
	public FestMachine getMachine() { return machine; }
	public PlayerProfile getPlayerProfile() { return playerProfile; }
	public FestCatalog getCatalog() { return catalog; }
	public FestCollection getCollection() { return collection; }
	public TournamentManager getTournamentsManager() { return tournaments; }
	public FusionManager getFusionManager() { return fusionManager; }
	public FameScale getFameScale() { return fameScale; }
	/**
	 * True only when remote config enables the fest, the fest end time is later than the
	 * NTP-synced current time, and the player is not under the star limit.
	 */
	public boolean isActive() { return config.isFestEnabled() && (getEndTime() > (NtpTime.currentTime().getTime())) && !GameProgress.getInstance().isUnderStarLimit(); }
	/**
	 * True for an anonymous profile that has fewer total stars than the required team score or
	 * fewer total deaths than the required team level.
	 */
	public boolean hasPendingUpgrade() { return (GameProgress.getInstance().getTotalStars() < getRequiredTeamScore() || GameProgress.getInstance().getTotalDeaths() < getRequiredTeamLevel()) && playerProfile.isAnonymous(); }
	public long getEndTime() { return config.getFestEndTime(); }
	public FestTutorial getTutorial() { return tutorial; }
	public static int getRequiredTeamScore() { return AppRemoteConfig.getInstance().getFestRequiredTeamScore(); }
	public static int getRequiredTeamLevel() { return AppRemoteConfig.getInstance().getFestRequiredTeamLevel(); }
	
	/**
	 * Loads the catalog from JSON keyed by player name, then the profile keyed by player ID, each
	 * only if not already loaded. If the catalog load fails, the method returns false without
	 * trying the profile.
	 */
	public boolean isEligible() {
		boolean eligible = true;
		
		GameProgress progress = GameProgress.getInstance();
		
		FestCatalog catalog = getCatalog();
		if (!catalog.isLoaded() && !catalog.loadFromJson(progress.getPlayerName())) {
			eligible = false;
		}
		
		if (eligible) {
			PlayerProfile profile = getPlayerProfile();
			if (!profile.isLoaded() && !profile.tryParseProfile(progress.getPlayerId())) {
				eligible = false;
			}
		}
		
		return eligible;
	}
	
	public boolean isProfileReloadPending() { return profileReloadPending; }
	public void setProfileReloadPending(boolean profileReloadPending) { this.profileReloadPending = profileReloadPending; }
	
	/**
	 * Mirrors pause: resume resumes lapLoader and cancels the tournament notifications that pause
	 * scheduled.
	 */
	public void resume(){
		apiClient.prepare();
		lapLoader.resume();
		
		TournamentNotifications.cancelNotifications(context);
	}
	
	/**
	 * Stops network use and lap loading and schedules tournament notifications while the app is
	 * away; resume undoes each step.
	 */
	public void pause(){
		apiClient.shutdown();
		lapLoader.pause();
		
		TournamentNotifications.scheduleNotifications(context);
	}
	
	public void createPlayer(String name, String facebookId, String fbAccessToken, PlayerProfile.RegistrationCallback listener){
		playerProfile.createPlayer(name, facebookId, fbAccessToken, listener);
	}
	
	/**
	 * Adopts an existing session instead of registering a new player; both paths report through
	 * the same callback type.
	 */
	public void fetchFest(String sessionId, PlayerProfile.RegistrationCallback listener) {
		playerProfile.adoptUserId(sessionId, listener);
	}
}
