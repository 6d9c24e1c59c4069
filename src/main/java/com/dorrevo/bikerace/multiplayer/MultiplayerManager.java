package com.dorrevo.bikerace.multiplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.amazon.aws.tvmclient.AmazonClientManager;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.multiplayer.bots.BotManager;
import com.dorrevo.bikerace.multiplayer.rooms.RoomsManager;
import com.dorrevo.bikerace.player.PlayerState;
import com.dorrevo.callbacks.FacebookManager;
import com.dorrevo.callbacks.FriendsListCallback;
import com.dorrevo.callbacks.ProfileCallback;
import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.facebook.FriendsFilter;
import com.dorrevo.clock.NtpTime;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The multiplayer session: who the player is (signed in through Facebook), their friends, their
 * friend matches (shared through MatchRepository) and what the lobby shows. Sign-in: login(activity)
 * starts Facebook's; the screen then hands the loaded profile to setUser, or reports onLoginFailed.
 * The player's id, name and links survive restarts (preferences, see persist).
 */
public class MultiplayerManager {
	/** Told the outcome of a sign-in started with login(activity, callback). */
	public interface LoginCallback {
		/** The return value is not used. */
		boolean onLoginResult(boolean success);
	}

	/** What bots (BotManager) need from the match storage. */
	public interface MatchStorage {
		/** Records a finished turn of this match. */
		void addFinished(Match match);

		/** Reads the match again from storage and shows the change. */
		void update(Match match);

		/** The known player with this id, or null. */
		PlayerState getPlayer(String playerId);

		/** Sets the rank of the known player with this name. */
		void setPlayerRank(String playerName, int rank);
	}

	private static final String PREFS = "com.dorrevo.bikerace.multiplayer.MultiplayerManager";
	/** A match can be poked this long after its last change, and again this long after a poke. */
	static final long POKE_INTERVAL_MILLIS = 24L * 60 * 60 * 1000;
	/** At most one fake poke a day. */
	static final long FAKE_POKE_INTERVAL_MILLIS = 24L * 60 * 60 * 1000;

	private static MultiplayerManager instance;

	private Context context;
	private SharedPreferences prefs;
	private AmazonClientManager awsClientManager;
	private MatchRepository matchRepository;
	private BotManager botManager;
	private MatchQueue matchQueue;

	private String playerId;
	private String playerName;
	private Bitmap playerPicture;
	private String sessionId;
	private String inviteLink;
	private boolean loggedIn;
	private boolean needsSync;
	private boolean notificationsSeen;

	private LobbyView lobby;
	private final List<LobbyView> listeners = new CopyOnWriteArrayList<LobbyView>();
	private final List<Match> games = new CopyOnWriteArrayList<Match>();
	private final Map<String, String> friends = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, PlayerState> players = Collections.synchronizedMap(new HashMap<String, PlayerState>());
	private final List<Match> finished = new CopyOnWriteArrayList<Match>();
	private Match currentMatch;
	private LoginCallback loginCallback;

	private MultiplayerManager() {
	}

	public static synchronized MultiplayerManager getInstance() {
		if (instance == null) {
			instance = new MultiplayerManager();
		}
		return instance;
	}

	/**
	 * Gives the manager the application's context and reads the saved session. The random-match
	 * queue is built here, before the app open is counted, so it sees a new user as new.
	 */
	public static void init(Context context) {
		getInstance().attach(context);
		getInstance().queue();
	}

	private synchronized void attach(Context ctx) {
		if (ctx == null || context != null) {
			return;
		}
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		playerId = prefs.getString("player_id", null);
		playerName = prefs.getString("player_name", null);
		sessionId = prefs.getString("session_id", null);
		inviteLink = prefs.getString("invite_link", null);
		loggedIn = playerId != null;
		notificationsSeen = prefs.getBoolean("notifications_seen", false);
		try {
			JSONObject ranks = new JSONObject(prefs.getString("players", "{}"));
			for (Iterator<String> it = ranks.keys(); it.hasNext(); ) {
				String id = it.next();
				JSONObject p = ranks.getJSONObject(id);
				PlayerState state = new PlayerState(id, p.optString("name", null));
				state.setRank(p.optInt("rank", 0));
				players.put(id, state);
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logError(e);
		}
	}

	// ---- storage and services

	public synchronized AmazonClientManager getAwsClientManager() {
		if (awsClientManager == null) {
			awsClientManager = new AmazonClientManager();
		}
		return awsClientManager;
	}

	synchronized MatchRepository getMatchRepository() {
		if (matchRepository == null) {
			matchRepository = new MatchRepository(getAwsClientManager().ddb());
		}
		return matchRepository;
	}

	private synchronized BotManager bots() {
		if (botManager == null && context != null) {
			botManager = new BotManager(context, matchStorage, AppRemoteConfig.getInstance());
		}
		return botManager;
	}

	private synchronized MatchQueue queue() {
		if (matchQueue == null && context != null) {
			BotManager bots = bots();
			matchQueue = new MatchQueue(context, getAwsClientManager().sqs(), AppRemoteConfig.getInstance(), bots.getDownloader());
		}
		return matchQueue;
	}

	/** Saves the session (player id and name, session id, invite link, known players). */
	public synchronized void persist() {
		if (prefs == null) {
			return;
		}
		JSONObject ranks = new JSONObject();
		try {
			synchronized (players) {
				for (Map.Entry<String, PlayerState> e : players.entrySet()) {
					ranks.put(e.getKey(), new JSONObject().put("name", e.getValue().getName()).put("rank", e.getValue().getRank()));
				}
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logError(e);
		}
		prefs.edit()
				.putString("player_id", loggedIn ? playerId : null)
				.putString("player_name", loggedIn ? playerName : null)
				.putString("session_id", sessionId)
				.putString("invite_link", inviteLink)
				.putBoolean("notifications_seen", notificationsSeen)
				.putString("players", ranks.toString())
				.commit();
	}

	// ---- who the player is

	public boolean isLoggedIn() {
		return loggedIn && playerId != null;
	}

	public boolean hasPlayerId() {
		return playerId != null && !playerId.isEmpty();
	}

	/** The signed-in player's id (their Facebook id), or null. */
	public String getPlayerId() {
		return playerId;
	}

	public String getPlayerName() {
		return playerName;
	}

	/** The signed-in player's picture once loaded, else null. */
	public Bitmap getFacebookPicture() {
		return playerPicture;
	}

	/** The screen from which sign-ins start; also gives the manager its context. */
	public void setCurrentActivity(Activity activity) {
		attach(activity);
	}

	/** Starts the Facebook sign-in from this activity. */
	public void login(Activity activity) {
		login(activity, null);
	}

	/** Starts the Facebook sign-in; callback (optional) is told the outcome once. */
	public void login(Activity activity, LoginCallback callback) {
		attach(activity);
		synchronized (this) {
			loginCallback = callback;
		}
		FacebookManager.getInstance().login(activity, true);
	}

	/** Signs out of Facebook and clears the session. */
	public void logout(Activity activity) {
		FacebookManager.getInstance().logout();
		clearSession();
	}

	/**
	 * The signed-in user's profile has loaded: it becomes the player; their friends and games are
	 * loaded next. refresh also refreshes the lobby.
	 */
	public void setUser(FacebookUser user, boolean refresh) {
		if (user == null) {
			onLoginFailed(false);
			return;
		}
		synchronized (this) {
			playerId = user.getId();
			playerName = user.getName();
			playerPicture = user.getPicture();
			loggedIn = true;
			PlayerState self = players.get(playerId);
			if (self == null) {
				players.put(playerId, new PlayerState(playerId, playerName));
			}
		}
		persist();
		RoomsManager.getInstance().refreshRoomSnapshot(true);
		loadFriends();
		if (refresh) {
			refreshGames();
		}
		finishLogin(true);
	}

	public void onLoginFailed(boolean forced) {
		finishLogin(false);
		if (forced) {
			showMessage("Couldn't sign in to Facebook");
		}
	}

	private void finishLogin(boolean success) {
		LoginCallback cb;
		synchronized (this) {
			cb = loginCallback;
			loginCallback = null;
		}
		if (cb != null) {
			cb.onLoginResult(success);
		}
	}

	/** Forgets the player, friends and games (after a sign-out). */
	public void clearSession() {
		synchronized (this) {
			loggedIn = false;
			playerId = null;
			playerName = null;
			playerPicture = null;
			sessionId = null;
			currentMatch = null;
		}
		friends.clear();
		games.clear();
		persist();
		showGames(false);
	}

	// ---- friends and players

	/** The player's friends: id to name. */
	public Map<String, String> getFriends() {
		synchronized (friends) {
			return new HashMap<String, String>(friends);
		}
	}

	private void loadFriends() {
		FacebookManager.getInstance().requestFriends(false, new FriendsListCallback() {
			@Override
			public void onFriends(Dictionary<String, FacebookUser> profiles, FriendsFilter filter) {
				for (Enumeration<FacebookUser> e = profiles.elements(); e.hasMoreElements(); ) {
					FacebookUser u = e.nextElement();
					friends.put(u.getId(), u.getName());
					if (!players.containsKey(u.getId())) {
						players.put(u.getId(), new PlayerState(u.getId(), u.getName()));
					}
				}
			}
		}, this);
	}

	/** The known state of this player (rank 0 for one never seen). Never null. */
	public PlayerState getPlayerState(String id) {
		synchronized (players) {
			PlayerState state = players.get(id);
			if (state == null) {
				String name = id != null && id.equals(playerId) ? playerName : friends.get(id);
				state = new PlayerState(id, name);
				players.put(id, state);
			}
			return state;
		}
	}

	private final MatchStorage matchStorage = new MatchStorage() {
		@Override
		public void addFinished(Match match) {
			finished.add(match);
		}

		@Override
		public void update(Match match) {
			match.reload();
			showGames(false);
		}

		@Override
		public PlayerState getPlayer(String id) {
			return players.get(id);
		}

		@Override
		public void setPlayerRank(String name, int rank) {
			synchronized (players) {
				for (PlayerState state : players.values()) {
					if (name != null && name.equals(state.getName())) {
						state.setRank(rank);
					}
				}
			}
			persist();
		}
	};

	/** The storage bots answer through. */
	public MatchStorage getMatchStorage() {
		return matchStorage;
	}

	// ---- games

	/** The player's matches as last loaded. */
	public List<Match> getGames() {
		return new ArrayList<Match>(games);
	}

	/**
	 * Starts (or finds) the match against this opponent, adds it to the games and returns it. Bots
	 * (ids "#…") get their answer time from BotManager.
	 */
	public Match startMatch(String opponentId, String opponentName) {
		if (!isLoggedIn()) {
			throw new IllegalStateException("no player signed in");
		}
		Match match = Match.create(playerId, playerName, opponentId, opponentName);
		games.remove(match);
		games.add(match);
		notificationsSeen = false;
		if (BotManager.isBotId(opponentId) && bots() != null) {
			bots().onMatchStarted(match);
		}
		showGames(false);
		return match;
	}

	/**
	 * Looks for a random opponent (or a bot for new players) and starts the match with them; the
	 * callback is told what happened, on a worker thread.
	 */
	public void findRandomMatch(int level, int score, boolean isVip, final MatchQueue.MatchCallback callback) {
		if (!isLoggedIn() || queue() == null) {
			callback.onNoOpponent();
			return;
		}
		setSearching(true);
		queue().findMatch(playerId, level, score, isVip, new MatchQueue.MatchCallback() {
			@Override
			public void onMatched(final String opponentId, String name) {
				String known = name != null ? name : friends.get(opponentId);
				if (known != null) {
					matched(opponentId, known, callback);
					return;
				}
				// A player from the queue who is no friend: their name comes with their profile.
				FacebookManager.getInstance().requestProfile(opponentId, false, new ProfileCallback() {
					@Override
					public void onProfile(FacebookUser profile, boolean loaded) {
						matched(opponentId, profile != null ? profile.getName() : null, callback);
					}
				}, MultiplayerManager.this);
			}

			@Override
			public void onNoOpponent() {
				setSearching(false);
				callback.onNoOpponent();
			}

			@Override
			public void onLimitExceeded() {
				setSearching(false);
				callback.onLimitExceeded();
			}
		});
	}

	private void matched(String opponentId, String name, MatchQueue.MatchCallback callback) {
		setSearching(false);
		startMatch(opponentId, name);
		callback.onMatched(opponentId, name);
	}

	/** Reloads the player's matches from storage, lets bots answer, and shows them. */
	public void refreshGames() {
		if (!isLoggedIn()) {
			return;
		}
		setLoading(true);
		try {
			List<Match> loaded = new ArrayList<Match>();
			for (String id : getMatchRepository().matchIdsOf(playerId)) {
				Match m = new Match(id, playerId);
				if (m.getState() != Match.MatchState.INVALID) {
					loaded.add(m);
				}
			}
			games.clear();
			games.addAll(loaded);
			needsSync = false;
			notificationsSeen = false;
			if (bots() != null) {
				bots().queueResponses(loaded);
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logError(e);
			showMessage("Couldn't load your games");
		} finally {
			setLoading(false);
		}
		showGames(true);
	}

	/** The match being raced now (set before the race screen opens). */
	public void setMatch(Match match) {
		currentMatch = match;
	}

	public Match getMatch() {
		return currentMatch;
	}

	/** A random-opponent search starts or ends; the lobby shows it as loading. */
	public void setSearching(boolean searching) {
		setLoading(searching);
	}

	/** Marks the games as out of step with storage; the next refresh reloads them. */
	public void setNeedsSync(boolean needsSync) {
		this.needsSync = needsSync;
	}

	public boolean needsSync() {
		return needsSync;
	}

	// ---- notifications and pokes

	/** Matches waiting for the player (their turn or a result to watch). */
	public int getNotificationCount() {
		int count = 0;
		for (Match m : games) {
			Match.MatchState state = m.getState();
			if (state == Match.MatchState.READY || state == Match.MatchState.SHOW_RESULT) {
				count++;
			}
		}
		return notificationsSeen ? 0 : count;
	}

	/** Whether the player has seen the notification count (hides the badge until games change). */
	public void setNotificationsSeen(boolean seen) {
		notificationsSeen = seen;
		persist();
	}

	/**
	 * A match can be poked when it waits for the opponent (not a bot) and neither it changed nor
	 * the player poked it within POKE_INTERVAL_MILLIS.
	 */
	public boolean canPoke(Context ctx, Match match) {
		if (match == null || BotManager.isBotMatch(match) || match.getState() != Match.MatchState.WAITING) {
			return false;
		}
		long now = NtpTime.currentTime().getTime();
		if (now - match.getLastUpdateDate().getTime() < POKE_INTERVAL_MILLIS) {
			return false;
		}
		long lastPoke = prefs == null ? 0 : prefs.getLong("poke_" + match.getMatchId(), 0);
		return now - lastPoke >= POKE_INTERVAL_MILLIS;
	}

	/** The player poked this match now: canPoke waits POKE_INTERVAL_MILLIS again. */
	public void onPokeSent(Match match) {
		if (prefs != null && match != null) {
			prefs.edit().putLong("poke_" + match.getMatchId(), NtpTime.currentTime().getTime()).commit();
		}
	}

	/** A local "your friend poked you" notice may be scheduled: signed in, none today. */
	public boolean canSendFakePoke() {
		if (!isLoggedIn() || prefs == null) {
			return false;
		}
		long last = prefs.getLong("fake_poke_at", 0);
		return NtpTime.currentTime().getTime() - last >= FAKE_POKE_INTERVAL_MILLIS;
	}

	public void onFakePokeSent() {
		if (prefs != null) {
			prefs.edit().putLong("fake_poke_at", NtpTime.currentTime().getTime()).commit();
		}
	}

	// ---- links

	public String getInviteLink() {
		return inviteLink;
	}

	public void setInviteLink(String link) {
		inviteLink = link;
		persist();
	}

	/** The link shared to find the player: the invite link, else the player's app link. */
	public String getShareLink() {
		if (inviteLink != null) {
			return inviteLink;
		}
		return playerId == null ? null : "bikerace://newgame?id=" + playerId;
	}

	/** The session made by linking the account (MultiplayerLinkService.linkAccount). */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
		persist();
	}

	/** The code that invites to this player's session: the session id, else the player id. */
	public String getInviteCode() {
		return sessionId != null ? sessionId : playerId;
	}

	// ---- the player's record over the games, which some worlds ask for

	/** Rounds the player won. */
	public int getSkillPoints() {
		int points = 0;
		for (Match match : getGames()) {
			points += match.getPlayerWins();
		}
		return points;
	}

	/** Rounds the player raced to the end, won or lost. */
	public int getStars() {
		int stars = 0;
		for (Match match : getGames()) {
			stars += match.getPlayerWins() + match.getOpponentWins();
		}
		return stars;
	}

	/** Games in which the player is ahead. */
	public int getMedals() {
		int medals = 0;
		for (Match match : getGames()) {
			if (match.getPlayerWins() > match.getOpponentWins()) {
				medals++;
			}
		}
		return medals;
	}

	/** Lets go of the lobby when its screen is left. */
	public void dispose() {
		lobby = null;
	}

	// ---- lobby

	/** The lobby that shows the games and is told about loading and messages. */
	public void setLobby(LobbyView lobby) {
		this.lobby = lobby;
	}

	/** Another view that shows the games (menu badge, options). */
	public void addListener(LobbyView listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(LobbyView listener) {
		listeners.remove(listener);
		if (lobby == listener) {
			lobby = null;
		}
	}

	private List<LobbyView> views() {
		List<LobbyView> all = new ArrayList<LobbyView>(listeners);
		if (lobby != null && !all.contains(lobby)) {
			all.add(0, lobby);
		}
		return all;
	}

	private void showGames(boolean fromServer) {
		List<Match> shown = getGames();
		for (LobbyView v : views()) {
			try {
				v.showGames(shown, shown.size(), shown.size(), false, fromServer);
				v.setEmptyVisible(shown.isEmpty());
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logError(e);
			}
		}
	}

	private void setLoading(boolean loading) {
		for (LobbyView v : views()) {
			try {
				v.setLoading(loading, loading);
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logError(e);
			}
		}
	}

	private void showMessage(String message) {
		for (LobbyView v : views()) {
			try {
				v.showMessage(message);
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logError(e);
			}
		}
	}

	/** Forgets the finished turns kept since the last clear (before a new race starts). */
	public void clear() {
		finished.clear();
	}
}
