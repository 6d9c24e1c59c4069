/*
 * Coordinates multiplayer rooms as a process-wide singleton that init creates and getInstance
 * returns. It keeps a lazily built RoomGroup snapshot of the player's rooms, stores each room's
 * current turn and season ids in SharedPreferences so isRoomStale can spot a rollover, and caches
 * seasons and turns fetched over HTTP in maps keyed by concatenated ids. Race results enter
 * through turnStarter: a better time is submitted on a new thread, after which the last turn is
 * refreshed and the ghost cached in RoomRequestHandler for findMatchingGhosts. resume and pause
 * start and stop networking and swap scheduled notifications for cancelled ones.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.amazon.aws.tvmclient.AmazonClientManager;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.fest.LapResult;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.multiplayer.SampleRecording;
import com.dorrevo.bikerace.network.RequestCallback;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.engine.geometry.GeometryUtils;
import com.dorrevo.callbacks.FacebookManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Manages the collection of Rooms.
 */
public class RoomsManager {

    /**
     * Only ever false in this class, so getInstance throws whenever init has not yet set instance.
     */
    private static boolean initialized = false;
    private static RoomsManager instance;

	private Context context;
	private ApiClient apiClient;
	/**
	 * Raised while a turn refresh or an attempt submission is in flight and lowered by their
	 * callbacks; read through isBusy.
	 */
	private boolean busy;
	private ManagerListener listener;
	/**
	 * Built on first use by refreshRoomSnapshot and replaced only when it is called with apply set
	 * to true.
	 */
	private RoomGroup roomSnapshot;
    private RoomSettings profile;
	private RoomNotifier notifier;
	private RoomRequestHandler requestHandler;
	private SharedPreferences preferences;

    private String prefsName = "MRRoomsManager";
    /**
     * With room id "abc" this key becomes "ROOM_CURRENT_TURN_ID_abc"; the season key follows the
     * same pattern.
     */
    private String turnIdKeyFormat = "ROOM_CURRENT_TURN_ID_%s";
    private String seasonIdKeyFormat = "ROOM_CURRENT_SEASON_ID_%s";

    /**
     * In-memory caches filled by the load methods; nothing in this class removes entries, so a
     * stored season or turn is served until the process ends.
     */
    private Map<String, Season> seasons = new HashMap<>();
    private Map<String, Turn> turns = new HashMap<>();

    /**
     * Clears busy on either outcome but forwards only success to the listener.
     */
    private Turn.TurnCallback turnRefreshListener = new Turn.TurnCallback() {
        @Override
        public void onSuccess() {
            busy = false;
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onFailure() {
            busy = false;
        }
    };

    /**
     * RoomSettings.init must precede getInstance, and the snapshot is built last because
     * refreshRoomSnapshot needs context, apiClient and profile already set.
     */
    private RoomsManager(Context context, AmazonClientManager clientManager) {
		this.apiClient = new ApiClient(context);
		this.context = context;
		this.requestHandler = new RoomRequestHandler(context, clientManager);
		this.notifier = new RoomNotifier(context);
        this.preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        RoomSettings.init(apiClient, context);
        this.profile = RoomSettings.getInstance();
        this.roomSnapshot = getRoomSnapshot();
	}

    /**
     * Joins the ids without a separator, so room "r1", season "s2" and turn "t3" give "r1s2t3".
     */
    private static String turnKey(String roomId, String seasonId, String turnId) {
        return roomId + seasonId + turnId;
    }

    private static String seasonKey(String roomId, String seasonId) {
        return roomId + seasonId;
    }

    /**
     * Throws IllegalStateException when init has not run, so init must be called first.
     */
    public static RoomsManager getInstance() {
        synchronized (RoomsManager.class) {
            if (instance == null && !initialized)
                throw new IllegalStateException("Call init() first");
            return instance;
        }
    }

    public String getCurrentTurnId(String roomId) {
        String key = String.format(turnIdKeyFormat, roomId);
        // Null when no id is stored for the room, for example before the first cacheRoomIds or
        // after clearRoomIds.
        return preferences.getString(key, null);
    }

    public String getCurrentSeasonId(String roomId) {
        String key = String.format(seasonIdKeyFormat, roomId);
        return preferences.getString(key, null);
    }

    /**
     * Writes each id only when none is stored yet, so the first ids seen are kept and isRoomStale
     * later compares the room's current ids against them.
     */
    public void cacheRoomIds(Room group) {
        String seasonId = group.getSeason().getId();
        String turnId = group.getSeason().getLastTurn().getId();
        String groupId = group.getGroupId();
        String turnKey = String.format(turnIdKeyFormat, groupId);
        String seasonKey = String.format(seasonIdKeyFormat, groupId);
        String cachedTurnId = getCurrentTurnId(group.getGroupId());
        String cachedSeasonId = getCurrentSeasonId(group.getGroupId());

        SharedPreferences.Editor editor = preferences.edit();
        if (cachedTurnId == null)
            editor.putString(turnKey, turnId);
        if (cachedSeasonId == null)
            editor.putString(seasonKey, seasonId);
        editor.apply();
        GeometryUtils.commitInBackground(preferences);
    }

    /**
     * Clearing both ids lets the next cacheRoomIds record the room's current turn and season
     * afresh.
     */
    public void clearRoomIds(String roomId) {
        String turnKey = String.format(turnIdKeyFormat, roomId);
        String seasonKey = String.format(seasonIdKeyFormat, roomId);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(turnKey);
        editor.remove(seasonKey);
        editor.apply();
        GeometryUtils.commitInBackground(preferences);
    }

    public void clearTurnId(String roomId) {
        String turnKey = String.format(turnIdKeyFormat, roomId);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(turnKey);
        editor.apply();
        GeometryUtils.commitInBackground(preferences);
    }

    /** Checks whether the cached turn or season id of the group differs from its current one.
     *
     * @param group
     * @return false if snapshot is still valid
     */
    public boolean isRoomStale(Room group) {
        String seasonId = group.getSeasonId();
        String turnId = group.getTurnId();
        String groupId = group.getGroupId();
        group.getTurnEndsAt();
        group.getSeasonEnd();

        String turnKey = String.format(turnIdKeyFormat, groupId);
        String seasonKey = String.format(seasonIdKeyFormat, groupId);

        String cachedTurnId = preferences.getString(turnKey, null);
        String cachedSeasonId = preferences.getString(seasonKey, null);

        // Stale if either stored id differs from the current one: stored turn "t1" against current
        // "t2" gives true, while a missing id on either side makes that half false.
        return (cachedTurnId != null && turnId != null && !cachedTurnId.equals(turnId))
                || (cachedSeasonId != null && seasonId != null && !cachedSeasonId.equals(seasonId));
    }

    /**
     * Only the first call creates the instance; later calls, with any context, are ignored.
     */
    public static void init(Context context, AmazonClientManager clientManager) {
		synchronized (RoomsManager.class) {
			if (RoomsManager.instance == null) {
				RoomsManager.instance = new RoomsManager(context, clientManager);
			}
		}
	}
	
	/**
	 * Restarts networking and the request pool, then cancels the reminders that pause scheduled.
	 */
	public void resume() {
		this.apiClient.start();
		this.requestHandler.start();
        profile.refresh();
		cancelNotifications();
	}
	
	/**
	 * Stops networking first, then schedules reminders from the current snapshot.
	 */
	public void pause() {
		this.apiClient.shutdown();
		this.requestHandler.stop();
        scheduleNotifications();
	}

    /**
     * Rebuilds from the current player ids when there is no snapshot or apply is true, refreshing
     * profile only then; otherwise the existing snapshot is returned.
     */
    public RoomGroup refreshRoomSnapshot(boolean apply) {
		if (roomSnapshot == null || apply) {
			MultiplayerManager mm = MultiplayerManager.getInstance();
			roomSnapshot = new RoomGroup(
                context
				, apiClient
				, mm.getPlayerId()
				, mm.getPlayerName()
                , FacebookManager.getInstance().getUserId()
			);
            profile.refresh();
        }
		return roomSnapshot;
	}

    /**
     * Submits a finished race time to the room's current attempt; times that do not beat the
     * attempt's best are ignored and turnListener is not called for them.
     */
    private TurnStarter turnStarter = new TurnStarter() {
        @Override
        public void startTurn(final RoomInfo roomInfo,
                              final SampleRecording samples,
                              final float time,
                              final TurnListener turnListener,
                              final Handler handler, final Context context) {
            final Room room = roomInfo.getRoom();

            final RoomAttempt attempt = room.getCurrentAttempt();
            final RoomAttempt.AttemptListener attemptListener = new RoomAttempt.AttemptListener() {
                @Override
                public void onSuccess() {
                    // Refreshing the last turn first lets its results include the new best time
                    // that findMatchingGhosts compares against.
                    syncTurn(room.getGroupId());
                    String playerId = roomInfo.getPlayerId();
                    String turnId = room.getSeason().getLastTurn().getId();
                    // The ghost is filed under the last turn's id, the same id findMatchingGhosts
                    // passes to getCachedGhosts.
                    RoomGhost ghost = new RoomGhost(time, roomInfo.getBikeType(), samples.getSamples(), playerId, turnId);

                    // save ghost to cache
                    requestHandler.saveGhost(turnId, playerId, ghost);

                    if (turnListener != null) turnListener.onSuccess();
                }
                @Override
                public void onFailure(int status, final String message) {
                    busy = false;
                    syncTurn(room.getGroupId());

                    Runnable displayError = null;
                    // Status -1 gets a dialog whose Retry button calls attempt.finish again with
                    // this same listener, so a retry comes back through onSuccess or onFailure;
                    // any other status only gets an OK dialog.
                    if (status == -1) {
                        final RoomAttempt.AttemptListener retryListener = this;
                        displayError = new Runnable() {
                            @Override
                            public void run() {
                            new GenericDialog(context, message, "Cancel", "Retry", null, new GenericDialog.ActionListener() {
                                @Override
                                public void onAction() {
                                    attempt.finish(time, retryListener);
                                }
                            }).show();
                            }
                        };
                    } else {
                        displayError = new Runnable() {
                            @Override
                            public void run() {
                            new GenericDialog(context, message, "OK", null).show();
                            }
                        };
                    }

                    // The dialog is built on the handler's thread rather than on whichever thread
                    // reported the failure.
                    handler.post(displayError);
					syncTurn(room.getGroupId());
                    if (turnListener != null) turnListener.onFailure();
                }
            };

            // With a best of 40.0, a time of 38.5 is submitted and 41.0 is not; a best of 0 or
            // less means any non-zero time is submitted.
            if (time != 0 && (attempt.getBestTime() <= 0 || time < attempt.getBestTime())) {
				busy = true;
                // attempt.finish runs on its own thread so the caller's thread does not wait for
                // it; busy is raised before the thread starts.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        attempt.finish(time, attemptListener);
                    }
                }).start();
            }
        }
    };

    public TurnStarter getTurnStarter() {
        return turnStarter;
    }

	/**
	 * The room must be in the snapshot and the turn must be found, either in the turns map or in
	 * the room's season, because the result is built from them without null checks.
	 */
	public RoomInfo prepareTurn(String roomId, String turnId, String seasonId) {

        RoomGroup group = getRoomSnapshot();
		Room room = group.findRoom(roomId);
        Season season = room.getSeason();
        String keyName = turnKey(roomId, seasonId, turnId);
        Turn turn = turns.get(keyName);
        if (season != null && turn == null)
            turn = season.findTurn(turnId);

		Bike.BikeType bikeType = GameProgress.getInstance().getCurrentBike();

		return new RoomInfo(room, turn.getVariant(), turn.getTrackId(), group.getId()
            , bikeType, findMatchingGhosts(room, turn), room.getCurrentAttempt().getBestTime()
            , turn.getResults(), turn.getTurnCount());
	}

	/**
	 * True only when at least one cached ghost matches a result of the turn.
	 */
	public boolean hasGhosts(Room room,Turn t) {
		RoomGhost[] ghosts = findMatchingGhosts(room,t);
		return ghosts.length > 0;
	}
	
	/**
	 * Keeps a cached ghost only when its score is within 0.01 of its player's best time in the
	 * turn: best 42.30 with score 42.305 is kept, with score 42.32 it is dropped. A null room
	 * gives an empty array.
	 */
	private RoomGhost[] findMatchingGhosts(Room room, Turn t) {
		List<RoomGhost> accepted = new ArrayList<RoomGhost>();

		if (room != null) {
			RoomGhost[] ghosts = requestHandler.getCachedGhosts(t.getId());

			List<TurnResult> players = t.getResults();

			HashMap<String, RoomGhost> ghostsByPlayer = new HashMap<String, RoomGhost>();

			// If several cached ghosts share a player id, the later one in the array wins.
			for (RoomGhost ghost : ghosts)
				ghostsByPlayer.put(ghost.getPlayerId(), ghost);

			for (TurnResult player : players) {
				RoomGhost ghost = ghostsByPlayer.get(player.getPlayer().getId());

				if (ghost != null) {
					if (Math.abs(player.getBestTime() - ghost.getScore()) <= 0.01f)
						accepted.add(ghost);
				}
			}
		}
		
        return accepted.toArray(new RoomGhost[accepted.size()]);
	}
	
	public boolean hasOutstandingTurn(String roomId) {
		RoomGroup group = refreshRoomSnapshot(false);
		Room room = group.findRoom(roomId);
		RoomAttempt attempt = room.getCurrentAttempt();
		long attemptRemaining = attempt.getRemainingMillis();
		// A positive remaining time means the current attempt is still running.
		return attemptRemaining > 0;
	}

	public boolean canRequestTurn(String groupId) {
        RoomGroup group = refreshRoomSnapshot(false);
		Room groupSnapshot = group.findRoom(groupId);
		RoomAttempt attempt = groupSnapshot.getCurrentAttempt();

        long turnEnd = groupSnapshot.getTurnEndsAt().getTime();
        long now = NtpTime.currentTime().getTime();

		// A turn can start only when no attempt time remains, the attempt is playable and the turn
		// end lies in the future by NTP time.
		return (attempt.getRemainingMillis() <= 0L && attempt.isPlayable() && (turnEnd - now) > 0L);
	}

    /**
     * Prefetches the last turn's ghosts into the request cache; the outcome is ignored.
     */
    public void refreshRoom(String groupId) {
        RoomGroup group = refreshRoomSnapshot(false);
        Room groupSnapshot = group.findRoom(groupId);
        Turn turn = groupSnapshot.getSeason().getLastTurn();
        loadGhosts(groupId, new RoomRequestHandler.RoomsCallback() {
            @Override
            public void onSuccess(LapResult[] ghosts) {}
            @Override
            public void onFailure() {}
        }, turn);
	}

    public void loadGhosts(String groupId, RoomRequestHandler.RoomsCallback callback, Turn turn) {
        RoomGroup roomGroup = refreshRoomSnapshot(false);
        final List<String> playerIds = extractPlayerIds(turn.getResults());
        // The snapshot's id is passed as the player id whose ghost the fetch marks accepted.
        requestHandler.fetchGhosts(playerIds, turn.getId(), roomGroup.getId(), callback);
	}

    /** Refreshes the last turn of the given room. */
	public void syncTurn(final String groupId) {
        final Room room = refreshRoomSnapshot(false).findRoom(groupId);
        final Turn turn = room.getSeason().getLastTurn();
		// Set before refresh starts; both callbacks clear it.
		this.busy = true;
        turn.refresh(new Turn.TurnCallback() {
			@Override
			public void onSuccess() {
				busy = false;

                // Room ids are recorded only once the turn holds a best time.
                if (turn.hasBestTime()) {
					cacheRoomIds(room);
				}

				if (listener != null) {
					listener.onSuccess();
				}
            }

            @Override
            public void onFailure() {
                busy = false;

				if (listener != null) {
					listener.onFailure();
				}
			}
		});
	}

	public boolean isBusy() {
		return busy;
	}

	public void setListener(ManagerListener listener) {
		this.listener = listener;
	}

    public RoomSettings getProfile() {
        return profile;
    }

    /**
     * Keeps the order of the results, one id per result.
     */
    private List<String> extractPlayerIds(List<TurnResult> players) {
        List<String> ids = new ArrayList<String>(players.size());
        for (TurnResult player : players)
            ids.add(player.getPlayer().getId());
        return ids;
    }

	public interface ManagerListener {
		public void onSuccess();
		public void onFailure();
	}

	public RoomGroup getRoomSnapshot() {
        return refreshRoomSnapshot(false);
	}

    /** Schedule local notifications for Rooms. */
    public void scheduleNotifications() {
        // Reminders are scheduled only when GameProgress reports isMusicEnabled as true.
        boolean canPush = GameProgress.getInstance().isMusicEnabled();
        if (canPush)
            for (Room group : getRoomSnapshot().getRooms()) {
                long minutes30 = 30 * 1000L * 60L;
                // 30 * 1000 * 60 is 1,800,000 ms, so the time-left reminder is aimed 30 minutes
                // before the turn ends.
                long turnEndsAt = group.getTurnEndsAt().getTime() - minutes30;
                notifier.scheduleTimeLeftNotification(group.getGroupName(), group.getGroupId(), turnEndsAt);

                RoomAttempt attempt = group.getCurrentAttempt();
                // Only an attempt in the WAITING state gets a play-again reminder, timed for its
                // session end.
                if (attempt != null && attempt.getState() == RoomAttempt.AttemptState.WAITING)
                    notifier.scheduleCanPlayAgainNotification(group.getGroupName(), group.getGroupId(), attempt.getSessionEndsAt());
            }
    }

    /** Cancel local notifications for Rooms. */
    public void cancelNotifications() {
        for (Room group : getRoomSnapshot().getRooms()) {
            notifier.cancelNotifications(group.getGroupId());
        }
    }

    public interface SeasonCallback {
        public void onSuccess(Season season);
        public void onFailure();
    }

    /**
     * Looks only in the in-memory map; no request is made, and null means the season was never
     * loaded.
     */
    public Season findSeason(String roomId, String id) {
        try {
            String key = seasonKey(roomId, id);
            return seasons.get(key);
        } catch (Exception e) {}
        return null;
    }

    /**
     * A cached season is passed to the callback synchronously; otherwise it is fetched, the
     * "season" object is parsed against the room in the snapshot and the result is stored under
     * seasonKey before the callback runs.
     */
    public void loadSeason(final String roomId, final String seasonId, final SeasonCallback callback) {
        try {
            String key = seasonKey(roomId, seasonId);
            Season season = seasons.get(key);

            if (season != null) {
                if (callback != null) callback.onSuccess(season);
            } else {
                String url = RoomEndpoints.RoomUrls.seasonUrl(roomId, seasonId);
                apiClient.get(url, 0L, HttpURLConnection.HTTP_OK, new RequestCallback() {
                        @Override
                        public void onSuccess(String body) {
                            try {
                                JSONObject data = new JSONObject(body);
                                JSONObject json = data.getJSONObject("season");

                                Season season = Season.parseSeason(json, getRoomSnapshot().findRoom(roomId), apiClient);
                                if (season != null) {
                                    String keyName = seasonKey(roomId, seasonId);
                                    seasons.put(keyName, season);
                                    if (callback != null) {
                                        callback.onSuccess(season);
                                    }
                                } else
                                    if (callback != null) callback.onFailure();
                            } catch (Exception e) {
                                AnalyticsTracker.getInstance().logError(e);
                            }
                        }

                        @Override
                        public void onDone() {
                            if (callback != null) callback.onFailure();
                        }

                        @Override
                        public void onError(int httpStatus, String errorCode, String errorType) {
                            if (callback != null) callback.onFailure();
                        }

                        @Override
                        public void onException(Throwable t) {
                            if (callback != null) callback.onFailure();
                        }
                }, null);
            }
        } catch (Exception e) {
            if (callback != null) callback.onFailure();
        }
    }

    /**
     * Looks only in the in-memory map filled by loadTurn and loadCurrentTurn.
     */
    public Turn findTurn(String roomId, String seasonId, String turnId) {
        String key = turnKey(roomId, seasonId, turnId);
        return turns.get(key);
    }

    public interface TurnCallback {
        public void onSuccess(Turn turn);
        public void onFailure();
    }

    /**
     * Serves a cached turn synchronously, otherwise fetches and parses the "turn" object and
     * stores it under a key built from the parsed turn's own id.
     */
    public void loadTurn(final String roomId, final String seasonId, final String turnId, final TurnCallback callback) {
        try {
            String key = turnKey(roomId, seasonId, turnId);
            Turn turn = this.turns.get(key);

            if (turn != null) {
                if (callback != null) callback.onSuccess(turn);
            } else {
                String url = RoomEndpoints.RoomUrls.turnUrl(roomId, seasonId, turnId);
                apiClient.get(url, 0L, HttpURLConnection.HTTP_OK, new RequestCallback() {
                    @Override
                    public void onSuccess(String body) {
                        try {
                            JSONObject data = new JSONObject(body);
                            JSONObject json = data.getJSONObject("turn");
                            Turn turn = Turn.parseTurn(json, roomId, apiClient);
                            if (turn != null) {
                                String keyName = turnKey(roomId, seasonId, turn.getId());
                                turns.put(keyName, turn);
                                if (callback != null) callback.onSuccess(turn);
                            } else
                                if (callback != null) callback.onFailure();
                        } catch (Exception e) {
                            AnalyticsTracker.getInstance().logError(e);
                        }
                    }

                    @Override
                    public void onDone() {
                        if (callback != null) callback.onFailure();
                    }

                    @Override
                    public void onError(int httpStatus, String errorCode, String errorType) {
                        if (callback != null) callback.onFailure();
                    }

                    @Override
                    public void onException(Throwable t) {
                        if (callback != null) callback.onFailure();
                    }
                }, null);
            }
        } catch (Exception e) {
            if (callback != null) callback.onFailure();
        }
    }


    /**
     * Uses the cached season's attempt turn when one is present and a callback is given; otherwise
     * fetches the season's last turn from the server.
     */
    public void loadCurrentTurn(final String roomId, final String seasonId, final TurnCallback callback) {
        try {
            String seasonKey = seasonKey(roomId, seasonId);
            Season season = seasons.get(seasonKey);

            if (season != null && season.getAttempt() != null && callback != null) {
                callback.onSuccess(season.getAttempt());
            } else {
                String url = RoomEndpoints.RoomUrls.lastTurnUrl(roomId, seasonId);
                apiClient.get(url, 0L, HttpURLConnection.HTTP_OK, new RequestCallback() {
                    @Override
                    public void onSuccess(String body) {
                        try {
                            JSONObject data = new JSONObject(body);

                            JSONObject json = data.getJSONObject("turn");

                            Turn turn = Turn.parseTurn(json, roomId, apiClient);
                            if (turn != null) {
                                String seasonKeyName = seasonKey(roomId, seasonId);
                                Season attemptTarget = seasons.get(seasonKeyName);
                                // The fetched turn becomes the attempt of the cached season, if
                                // that season was loaded, so the next call is answered from the
                                // cache.
                                if (attemptTarget != null)
                                    attemptTarget.setAttempt(turn);

                                String turnKeyName = turnKey(roomId, seasonId, turn.getId());
                                // Also stored in the turns map, so findTurn and loadTurn can find
                                // it by its id.
                                turns.put(turnKeyName, turn);

                                if (callback != null) callback.onSuccess(turn);
                            } else
                                if (callback != null) callback.onFailure();

                        } catch (Exception e) {
                            AnalyticsTracker.getInstance().logError(e);
                        }
                    }

                    @Override
                    public void onDone() {
                        if (callback != null) callback.onFailure();
                    }

                    @Override
                    public void onError(int httpStatus, String errorCode, String errorType) {
                        if (callback != null) callback.onFailure();
                    }

                    @Override
                    public void onException(Throwable t) {
                        if (callback != null) callback.onFailure();
                    }
                }, null);
            }
        } catch (Exception e) {
            if (callback != null) callback.onFailure();
        }
    }

}
