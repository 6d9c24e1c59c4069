/*
 * Coordinates leaderboards, ghost replays and best times for levels, as a process-wide singleton
 * created by init and fetched by getInstance. Levels arrive as zero-based world and level indexes,
 * and buildRankingKey turns them into the ranking key that every RankingSource call uses.
 * Leaderboard loads gather player names from the profile's stored friend list and, when logged in,
 * from Facebook friends. They then query rankings on a shared cached thread pool, label and trim
 * the results, and hand them to listeners on a background thread. Results are stored through
 * submitResult and uploaded later by syncPendingRankings, and RankingPushNotifier is told about
 * pending results and friend standings.
 */
package com.dorrevo.bikerace.ranking;

import android.content.Context;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike.BikeCategory;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.imagecache.LevelIds;
import com.dorrevo.bikerace.multiplayer.ChatConfig;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.multiplayer.SampleRecording;
import com.dorrevo.bikerace.text.ConnectivityChecker;
import com.dorrevo.bikerace.text.RandomNames;
import com.dorrevo.callbacks.FacebookManager;
import com.dorrevo.callbacks.FriendsListCallback;
import com.dorrevo.callbacks.ProfileCallback;
import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.facebook.FriendsFilter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingManager {
	/**
	 * Single shared instance; it is read and written only under the class lock in init and
	 * getInstance.
	 */
	private static RankingManager _instance;

	/**
	 * Creates the instance on the first call only; later calls keep the first context and profile
	 * and ignore their arguments.
	 */
	public static void init(final Context context, MultiplayerManager profile) {
		synchronized(RankingManager.class) {
			if (_instance == null) {
				_instance = new RankingManager(context, profile);
			}
		}
	}
	
	/**
	 * Throws IllegalStateException until init has run once.
	 */
	public static RankingManager getInstance() {
		synchronized(RankingManager.class) {
			if (_instance == null) {
				throw new IllegalStateException("Call init() first!");
			}

			return _instance;
		}
	}

	/**
	 * Name and friend flag used to label ranking entries. Entries from the profile's stored friend
	 * map are flagged false, Facebook friends are flagged true, and the local player is flagged by
	 * login state.
	 */
	public static class PlayerRankingInfo {
		public String playerName;
		public boolean friend;

		public PlayerRankingInfo(String name, boolean friend) {
			this.playerName = name;
			this.friend = friend;
		}
	}

	public static interface RankingsListener {
		public void onRankingsLoaded(List<RankingEntry> allRankings, List<RankingEntry> bikeRankings);
	}

	public static interface PlayerInfoListener {
		public void onPlayersLoaded(Map<String, PlayerRankingInfo> players);
	}

	/**
	 * fetchReplay calls exactly one of these, on a pool thread, when loading succeeds.
	 */
	public static interface ReplayListener {
		public void onMissing();
		public void onLoaded(SampleRecording replay);
	}

	public static interface SingleRankingListener {
		public void onResult(RankingEntry entry);
	}

	private Context context;
	private MultiplayerManager profile;
	private AppRemoteConfig remoteConfig;
	/**
	 * Cached thread pool behind runInBackground. It is replaced when shut down or when it rejects
	 * a task, and set to null by shutdownExecutor.
	 */
	private ExecutorService executor;
	private RankingPushNotifier pushNotifier;
	private RankingSource rankingSource;

	private RankingManager(final Context context, MultiplayerManager profile) {
		this.context = context;
		this.profile = profile;
		this.remoteConfig = AppRemoteConfig.getInstance();
		this.rankingSource = new RankingSource(context, profile, remoteConfig);
		this.pushNotifier = new RankingPushNotifier(context, profile);
		this.ensureExecutor();
	}

	/**
	 * Loads a player's ghost for a level and bike in the background, only when ranking is enabled;
	 * RankingSource checks its local cache before remote storage. When ranking is disabled or
	 * loading throws, the listener is never called.
	 */
	public void fetchReplay(final String playerId, final int worldId, final int levelIndex,
			final BikeType bikeType, final float bestTime, final ReplayListener listener) {
		if (remoteConfig.isRankingEnabled()) {
			runInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						String rankingKey = buildRankingKey(worldId, levelIndex);
						SampleRecording replay = rankingSource.loadReplay(playerId, rankingKey, bikeType, bestTime);

						// A null listener discards the result; otherwise a null replay from the
						// source is reported as missing.
						if (listener != null)
							if (replay == null) {
								listener.onMissing();
							} else {
								listener.onLoaded(replay);
							}
					} catch (Exception e) {
						AnalyticsTracker.getInstance().logError(e);
					}
				}
			});
		}
	}

	/**
	 * Collects the players to rank from one or two sources and ranks them once all have reported.
	 * When logged in, the local friend load and the Facebook friend load run in parallel, so the
	 * counter starts at 2; otherwise only the local load runs and it starts at 1.
	 */
	public void loadRankings(final int worldId, final int levelIndex, final BikeType bikeType,
						 final int maxEntries, final RankingsListener listener) {
		int expectedLoads = profile.isLoggedIn() ? 2 : 1;

		PlayerInfoListener playersListener = new PlayerInfoListener() {
			private HashMap<String, PlayerRankingInfo> players = new HashMap<String, RankingManager.PlayerRankingInfo>();
			private int remaining = expectedLoads;

			@Override
			public synchronized void onPlayersLoaded(Map<String, PlayerRankingInfo> players) {
				remaining = remaining - 1;
				this.players.putAll(players);
				
				if (remaining < 1) {
					// The local player is put last, so it overrides any friend entry with the same
					// id before the merged map is ranked.
					this.players.put(profile.getPlayerId(), new PlayerRankingInfo(profile.getPlayerName(), profile.isLoggedIn()));
					rankPlayers(this.players, worldId, levelIndex, bikeType, maxEntries, listener);
				}
			}
		};

		loadLocalPlayers(playersListener);

		if (profile.isLoggedIn())
			loadOnlinePlayers(playersListener);
	}

	/**
	 * Gathers players the same way as loadRankings but only from the local friend map, then ranks
	 * them with rankCachedPlayers, which makes no follow-up refresh.
	 */
	public void loadRankingsBasic(final int worldId, final int levelIndex, final BikeType bikeType,
							 final int maxEntries, final RankingsListener listener) {
		loadLocalPlayers(new PlayerInfoListener() {
			private HashMap<String, PlayerRankingInfo> players = new HashMap<String, RankingManager.PlayerRankingInfo>();
			
			@Override
			public void onPlayersLoaded(Map<String, PlayerRankingInfo> players) {
				this.players.putAll(players);
				this.players.put(profile.getPlayerId(), new PlayerRankingInfo(profile.getPlayerName(), profile.isLoggedIn()));
				RankingManager.this.rankCachedPlayers(this.players, worldId, levelIndex, bikeType, maxEntries, listener);
			}			
		});
	}

	/**
	 * Builds offline ghost leaderboards from the bundled asset ranking/<key>_ghost.json,
	 * synchronously on the caller's thread. The JSON holds an object under the ranking key whose
	 * keys are bike indexes and whose values are arrays of ghosts with time and player_id. Every
	 * ghost goes into the full list, and ghosts whose bike index equals bikeType's ordinal also go
	 * into the bike list.
	 */
	public void loadGhostAssets(Context context, int worldId, int levelIndex, BikeType bikeType, RankingsListener listener) {
		List<RankingEntry> allRankingEntries = new ArrayList<RankingEntry>();
		List<RankingEntry> bikeRankingEntries = new ArrayList<RankingEntry>();

		try {
			String rankingKey = buildRankingKey(worldId, levelIndex);
			String seedSource = rankingKey + profile.getPlayerId();
			// Keeps only the digits of the key plus player id and caps them at 10 so they fit in a
			// long; key "1_5" with player id "ab12" gives "1512".
			seedSource = seedSource.replaceAll("[^\\d]", "");

			if (seedSource.length() >= 10) {
				seedSource = seedSource.substring(0, 10);
			}

			// Seeds the ghost name generator so the same level and player always get the same names
			long seed = Long.parseLong(seedSource);
			RandomNames.seed(seed);
			String assetPath = "ranking/" + rankingKey + "_ghost.json";

			InputStream is = context.getAssets().open(assetPath);
			// Reads the whole asset in one call, with the buffer sized by available().
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();

			String json = new String(buffer, "UTF-8");
			JSONObject jsonObject = new JSONObject(json).getJSONObject(rankingKey);
			Iterator<String> iterator = jsonObject.keys();

			while (iterator.hasNext()) {
				String key = iterator.next();
				int intKey = Integer.parseInt(key);
				JSONArray jsonArray = jsonObject.getJSONArray(key);

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonGhost = jsonArray.getJSONObject(i);
					String bestTime = jsonGhost.getString("time");
					String playerId = jsonGhost.getString("player_id");
					// All ghosts on one bike share the id key_bikeIndex, e.g. "1_5_2".
					String bestTimeId = rankingKey + "_" + key;
					String playerName = RandomNames.fullName();

					BikeType bike = BikeType.fromIndex(intKey);
					Float time =  Float.parseFloat(bestTime);

					if (intKey == bikeType.ordinal()) {
						bikeRankingEntries.add(new RankingEntry(bestTimeId, playerName, playerId, bike, time));
					}

					allRankingEntries.add(new RankingEntry(bestTimeId, playerName, playerId, bike, time));
				}
			}
		} catch (Exception e) {
			// After a read or parse failure, the entries collected so far are still sorted and
			// passed to the listener.
			e.printStackTrace();
		}

		Comparator<RankingEntry> comp = new RankingManager.BestTimeComparator();
		Collections.sort(allRankingEntries, comp);
		Collections.sort(bikeRankingEntries, comp);
		listener.onRankingsLoaded(allRankingEntries, bikeRankingEntries);
	}

	/**
	 * Looks up one player's entry on a level for the bike's category with ignoreCache true, so the
	 * result comes from remote storage when connected and is null offline. The first returned
	 * entry is renamed from the player's Facebook profile, or to the guest name when the profile
	 * has no name, before the listener gets it.
	 */
	public void fetchPlayerRank(final String playerId, final int worldId, final int levelIndex,
								final BikeType bikeType, final SingleRankingListener listener) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				List<String> playerIds = new ArrayList<>();
				playerIds.add(playerId);
				String rankingKey = buildRankingKey(worldId, levelIndex);
				boolean isConnected = ConnectivityChecker.isConnected(context);
				List<RankingEntry> loadedEntries = rankingSource.queryRankingsWithOptions(playerIds, rankingKey,
						Bike.categoryByType.get(bikeType), isConnected, true);

				// Null or empty results are reported to the listener as null.
				if (loadedEntries != null && loadedEntries.size() > 0) {
					final RankingEntry entry = loadedEntries.get(0);
					final String defaultName = ChatConfig.getInstance(context).getGuestName();
					FacebookManager.getInstance().requestProfile(playerId, false, new ProfileCallback() {
						@Override
						public void onProfile(FacebookUser fbUser, boolean shouldClean) {
							if (fbUser != null && fbUser.getName() != null) {
								entry.setPlayerName(fbUser.getName());
							} else {
								entry.setPlayerName(defaultName);
							}

							listener.onResult(entry);
						}
					}, null);
				} else {
					listener.onResult(null);
				}
			}
		});
	}

	/**
	 * Ranks the given players in the background when ranking is enabled. The map is cloned first,
	 * so the task works on a snapshot that later changes to the caller's map cannot reach. The
	 * listener can be called twice: once with the cache-or-remote results, and again from the
	 * refresh task if loadRankingsAndNotify finds the cache stale while connected.
	 */
	private void rankPlayers(final HashMap<String, PlayerRankingInfo> players, final int worldId, final int levelIndex,
						 final BikeType bikeType, final int maxEntries, final RankingsListener listener) {
		if (this.remoteConfig.isRankingEnabled()) {
			final Map<String, PlayerRankingInfo> storedPlayers = (Map<String, PlayerRankingInfo>) players.clone();
			runInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						try {
							List<String> playerIds = new ArrayList<String>();
							playerIds.addAll(storedPlayers.keySet());
							String rankingKey = buildRankingKey(worldId, levelIndex);
							boolean isConnected = ConnectivityChecker.isConnected(context);
							List<RankingEntry> rankingEntries = rankingSource.queryRankings(playerIds, rankingKey, isConnected);

							// Each interrupted() check lets shutdownExecutor, whose shutdownNow
							// interrupts running threads, stop the work between steps without
							// delivering results. The check clears the flag, and the task returns
							// quietly.
							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							BikeCategory bikeCategory = Bike.categoryByType.get(bikeType);
							List<RankingEntry> bikeRankingEntries = rankingSource.queryRankingsByBike(playerIds, rankingKey, bikeCategory,
									ConnectivityChecker.isConnected(context));

							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							applyPlayerInfo(rankingEntries, storedPlayers, maxEntries);

							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							applyPlayerInfo(bikeRankingEntries, storedPlayers, maxEntries);

							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							// The push check sees the lists only after applyPlayerInfo has labeled
							// and trimmed them.
							pushNotifier.checkFriendOvertake(rankingEntries, bikeRankingEntries);

							if (listener != null) {
								listener.onRankingsLoaded(rankingEntries, bikeRankingEntries);
							}

							// The refresh runs as a separate pool task, so the first results reach
							// the listener without waiting for the remote round trip. Its lists
							// are labeled and trimmed the same way.
							Runnable refreshTask = new Runnable() {
								@Override
								public void run() {
									queryRankings(playerIds, rankingKey, bikeCategory, new RankingsListener() {
										@Override
										public void onRankingsLoaded(List<RankingEntry> updatedAll, List<RankingEntry> updatedBike) {
											applyPlayerInfo(updatedAll, storedPlayers, maxEntries);
											applyPlayerInfo(updatedBike, storedPlayers, maxEntries);

											if (listener != null) {
												listener.onRankingsLoaded(updatedAll, updatedBike);
											}
										}
									});
								}
							};

							runInBackground(refreshTask);

						} catch (InterruptedException e) {
							return;
						}
					} catch (Exception e) {
						AnalyticsTracker.getInstance().logError(e);
					}
				}
			});
		}
	}

	/**
	 * Variant of rankPlayers that passes false as the isConnected flag to the cache lookups and
	 * skips both the push check and the refresh task, so the listener is called at most once.
	 */
	private void rankCachedPlayers(final HashMap<String, PlayerRankingInfo> players, final int worldId,
								   final int levelIndex, final BikeType bikeType, final int maxEntries,
								   final RankingsListener listener) {
		if (this.remoteConfig.isRankingEnabled()) {
			final Map<String, PlayerRankingInfo> storedPlayers = (Map<String, PlayerRankingInfo>) players.clone();

			runInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						try {
							List<String> playerIds = new ArrayList<String>();
							playerIds.addAll(storedPlayers.keySet());
							String rankingKey = buildRankingKey(worldId, levelIndex);
							List<RankingEntry> rankingEntries = rankingSource.queryRankings(playerIds, rankingKey, false);

							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							BikeCategory bikeCategory = Bike.categoryByType.get(bikeType);
							List<RankingEntry> bikeRankingEntries = rankingSource.queryRankingsByBike(playerIds, rankingKey, bikeCategory, false);

							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							applyPlayerInfo(rankingEntries, storedPlayers, maxEntries);

							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							applyPlayerInfo(bikeRankingEntries, storedPlayers, maxEntries);

							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							if (listener != null) {
								listener.onRankingsLoaded(rankingEntries, bikeRankingEntries);
							}
						} catch (InterruptedException e) {
							return;
						}
					} catch (Exception e) {
						AnalyticsTracker.getInstance().logError(e);
					}

				}
			});
		}
	}

	/**
	 * Adds bike rankings to general rankings
	 * @param allRankings - general rankings
	 * @param bikeRankings - bike corresponding rankings
	 */
	public void mergeRankings(List<RankingEntry> allRankings, List<RankingEntry> bikeRankings) {
		// Mutates allRankings in place: bike entries are appended and the combined list is
		// re-sorted fastest first, so a player present in both lists appears twice.
		try {
			allRankings.addAll(bikeRankings);
			Collections.sort(allRankings, new BestTimeComparator());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts zero-based indexes to a one-based key; world 0, level 4 gives "1_5". When the
	 * one-based world is 999, i.e. worldId 998, the key instead comes from LevelIds, looked up
	 * with the original zero-based level index.
	 */
	private static String buildRankingKey(int worldId, int levelIndex) {
		worldId = worldId + 1;
		levelIndex = levelIndex + 1;
		// World 999 uses named level ids instead of "world_level"
		return worldId == 999 ? LevelIds.getInstance().getLevelId(levelIndex - 1) : String.format("%d_%d", worldId, levelIndex);
	}

	private void queryRankings(List<String> playerIds, String rankingKey,
							   BikeCategory bike, RankingsListener listener) {
		rankingSource.loadRankingsAndNotify(playerIds, rankingKey, bike, listener);
	}

	/**
	 * Labels and trims a ranking list in place. The local player's entry takes the profile name.
	 * Other entries take their name and friend flag from the players map, and entries whose player
	 * is absent from the map are removed. The list is then sorted fastest first.
	 */
	private void applyPlayerInfo(List<RankingEntry> rankingEntries, Map<String, PlayerRankingInfo> players, int maxEntries) {
		if (rankingEntries != null) {
			RankingEntry localEntry = null;
			Iterator<RankingEntry> iterator = rankingEntries.iterator();

			while (iterator.hasNext()) {
				RankingEntry entry = iterator.next();

				if (entry.getPlayerId().equals(profile.getPlayerId())) {
					localEntry = entry;
					entry.setPlayerName(profile.getPlayerName());
				} else {
					PlayerRankingInfo playerInfo = players.get(entry.getPlayerId());

					if (playerInfo != null) {
						entry.setPlayerName(playerInfo.playerName);
						entry.setFriend(playerInfo.friend);
					} else {
						iterator.remove();
					}
				}
			}

			Collections.sort(rankingEntries, new BestTimeComparator());

			// Keeps the local player visible when ranked beyond the limit
			if (rankingEntries.size() > maxEntries) {
				// With maxEntries 10 and 15 entries, the first 9 are kept. If the local player was
				// at index 12, it is appended as the 10th entry; if it was at index 3, the list
				// ends with 9 entries. indexOf on a null localEntry gives -1, so nothing is
				// appended when the local player has no entry.
				int index = rankingEntries.indexOf(localEntry);
				rankingEntries.subList(maxEntries - 1, rankingEntries.size()).clear();

				if (index >= maxEntries - 1) {
					rankingEntries.add(localEntry);
				}
			}
		}
	}

	/**
	 * Reads the profile's friend map in the background and reports it with the friend flag false.
	 * An interrupt stops without calling the listener. Any other exception still reports the
	 * players gathered so far, which lets loadRankings' counter keep counting down.
	 */
	private void loadLocalPlayers(final PlayerInfoListener listener) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				Map<String, PlayerRankingInfo> players = new HashMap<>();

				try {
					try {
						for(Map.Entry<String,String> entry : profile.getFriends().entrySet())	{
							players.put(entry.getKey(), new PlayerRankingInfo(entry.getValue(), false));

							if (Thread.interrupted()) {
								throw new InterruptedException();
							}
						}

						listener.onPlayersLoaded(players);

					} catch (InterruptedException e) {
						/* Do nothing */
					}
				} catch (Exception e) {
					listener.onPlayersLoaded(players);
				}

			}
		});
	}

	/**
	 * Requests Facebook friends in the background and reports the ones with a non-null name,
	 * flagged as friends. The listener is called only when the dictionary is non-null and the loop
	 * completes without interrupt or exception.
	 */
	public void loadOnlinePlayers(final PlayerInfoListener listener) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				FriendsListCallback callback = new FriendsListCallback() {
					@Override
					public void onFriends(Dictionary<String, FacebookUser> friendsDic, FriendsFilter friendsFilter) {
						if (friendsDic != null) {
							try {
								try {
									Map<String, PlayerRankingInfo> players = new HashMap<String, PlayerRankingInfo>();
									Enumeration<String> enumeration = friendsDic.keys();

									while(enumeration.hasMoreElements()) {
										String playerId = enumeration.nextElement();
										FacebookUser friend = friendsDic.get(playerId);

										String playerName = friend.getName();
										if (playerName != null) {
											players.put(playerId, new PlayerRankingInfo(playerName, true));
										}

										if (Thread.interrupted()) {
											throw new InterruptedException();
										}
									}

									listener.onPlayersLoaded(players);

								} catch (InterruptedException e) {
									/* Do nothing */
								}
							} catch (Exception e) {
								AnalyticsTracker.getInstance().logError(e);
							}
						}
					}
				};

				FacebookManager.getInstance().requestFriends(false, callback, this);
			}
		});
	}

	/**
	 * Records a finished run when ranking is enabled. The stored bike and track best times are
	 * read before saveReplay, and the push notifier gets them together with the new result and
	 * one-based world and level numbers.
	 */
	public void submitResult(int worldId, int levelIndex, float result, final SampleRecording replay,
			final BikeType bikeType) {
		if (this.remoteConfig.isRankingEnabled()) {
			try {
				String playerId = resolvePlayerId();
				String rankingKey = buildRankingKey(worldId, levelIndex);
				float bikeBestTime = rankingSource.getBestTime(rankingKey, bikeType);
				float trackBestTime = rankingSource.getBestTime(rankingKey);
				pushNotifier.setPendingState(playerId, worldId + 1, levelIndex + 1, 
									bikeBestTime, trackBestTime, result);
				rankingSource.saveReplay(playerId, rankingKey, replay, result, bikeType);

			} catch (Exception e) {
				AnalyticsTracker.getInstance().logError(e);
			}
		}
	}

	/**
	 * Runs the upload of pending results, then the pending pushes, on a new plain thread rather
	 * than the pool, so shutdownExecutor does not interrupt it. The sync receives both the chat
	 * guest id and the resolved player id.
	 */
	public void syncPendingRankings() {
		if (this.remoteConfig.isRankingEnabled())
			try {
				Thread worker = new Thread() {
					@Override
					public void run() {
						ChatConfig chatConfig = ChatConfig.getInstance(context);
						rankingSource.syncPendingEntries(chatConfig.getGuestId(), resolvePlayerId());
						pushNotifier.sendPendingPushes();
					}
				};

				worker.start();
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logException(e);
			}
	}

	/**
	 * Takes one-based world and level numbers and subtracts 1 because buildRankingKey adds it
	 * back; world 1, level 5 gives "1_5".
	 */
	public void markReported(String playerId, int worldId, int levelIndex, BikeType bikeType, float time) {
		String rankingKey = buildRankingKey(worldId - 1, levelIndex - 1);
		rankingSource.markReported(playerId, rankingKey, bikeType, time);
	}

	/**
	 * Uses the profile's player id, or the chat guest id when the profile id is null or empty.
	 */
	public String resolvePlayerId() {
		String playerId = profile.getPlayerId();

		if (playerId == null || playerId.equals(""))
			playerId = ChatConfig.getInstance(context).getGuestId();

		return playerId;
	}

	/**
	 * Each of the local readers below is gated by isLocalRankingEnabled; when it is off, replays
	 * and bikes come back null and times come back -1.
	 */
	public SampleRecording getReplay(int worldId, int levelIndex) {
		SampleRecording replay = null;

		if (this.remoteConfig.isLocalRankingEnabled()) {
			String rankingKey = buildRankingKey(worldId, levelIndex);
			replay = rankingSource.getReplay(rankingKey);
		}
		
		return replay;
	}

	public SampleRecording getReplay(int worldId, int levelIndex, BikeType bikeType) {
		SampleRecording replay = null;

		if (this.remoteConfig.isLocalRankingEnabled()) {
			String rankingKey = buildRankingKey(worldId, levelIndex);
			replay = rankingSource.getReplay(rankingKey, bikeType);
		}
		
		return replay;
	}

	public float getBestTime(int worldId, int levelIndex) {
		float bestTime = -1f;

		if (this.remoteConfig.isLocalRankingEnabled()) {
			String rankingKey = buildRankingKey(worldId, levelIndex);
			bestTime = rankingSource.getBestTime(rankingKey);
		}
		
		return bestTime;
	}

	public float getBestTime(int worldId, int levelIndex, BikeType bikeType) {
		float bestTime = -1f;

		if (this.remoteConfig.isLocalRankingEnabled()) {
			String rankingKey = buildRankingKey(worldId, levelIndex);
			bestTime = rankingSource.getBestTime(rankingKey, bikeType);
		}
		
		return bestTime;
	}

	public BikeType getBestBike(int worldId, int levelIndex) {
		BikeType bestBike = null;
		
		if (this.remoteConfig.isLocalRankingEnabled()) {
			String rankingKey = buildRankingKey(worldId, levelIndex);
			bestBike = rankingSource.getBestBike(rankingKey);
		}
		
		return bestBike;
	}
	
	public BikeType getBestBike(int worldId, int levelIndex, BikeType fallback) {
		BikeType bestBike = null;
		
		if (this.remoteConfig.isLocalRankingEnabled()) {
			String rankingKey = buildRankingKey(worldId, levelIndex);
			bestBike = rankingSource.getBestBike(rankingKey, fallback);
		}
		
		return bestBike;
	}

	/**
	 * Creates a cached pool, which reuses idle threads and starts new ones on demand, only when
	 * none exists or the old one is shut down or terminated.
	 */
	private void ensureExecutor() {
		if (executor == null || executor.isShutdown() || executor.isTerminated())
			executor = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(final Runnable r) {
					final Thread thread = new Thread(r);
					// Slightly below normal priority
					thread.setPriority(4);
					return thread;
				}
			});
	}

	/**
	 * Synchronized so the executor check, any replacement and the submission happen together. When
	 * the pool rejects the task, as it does after shutdown, the pool is shut down and replaced for
	 * later calls; other failures are logged.
	 */
	private synchronized void runInBackground(Runnable task) {
		try {
			if (executor == null)
				ensureExecutor();

			executor.execute(task);
		} catch (RejectedExecutionException e) {
			executor.shutdownNow();
			executor = null;
			ensureExecutor();
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logException(e);
		}
	}

	/**
	 * shutdownNow interrupts running tasks, which the Thread.interrupted checks turn into a quiet
	 * return; the next runInBackground builds a fresh pool.
	 */
	public void shutdownExecutor() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	/**
	 * Orders entries by best time ascending, so the fastest time comes first; every sort in this
	 * class uses it.
	 */
	public class BestTimeComparator implements Comparator<RankingEntry> {
		@Override
		public int compare(RankingEntry lhs, RankingEntry rhs) {
			return compareBestTime(lhs, rhs);
		}

		public int compareBestTime(RankingEntry lhs, RankingEntry rhs) {
			return lhs.getBestTime().compareTo(rhs.getBestTime());
		}
	}
}
