/*
 * Runs ghost loads and saves on a background thread pool and keeps the ghosts of each turn in an
 * in-memory cache keyed by turn id. fetchGhosts loads ghosts from RoomsItemStore, marks the
 * caller's own ghost accepted, replaces the turn's cached list and reports to the callback on the
 * worker thread. saveGhost stores a ghost remotely, then edits the cached list in place under the
 * cache lock. getCachedGhosts hands out array copies of that list. start and stop create and shut
 * down the pool, and saveGhost and fetchGhosts recreate it after a stop.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import android.content.Context;
import android.net.ConnectivityManager;

import com.amazon.aws.tvmclient.AmazonClientManager;
import com.amazon.aws.tvmclient.PropertyLoader;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.fest.LapResult;
import com.dorrevo.bikerace.multiplayer.rooms.storage.RoomsItemStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs room ghost requests in the background and caches the fetched ghosts per turn.
 */
public class RoomRequestHandler {
	/**
	 * Null until start, saveGhost or fetchGhosts creates it, and set back to null by stop.
	 */
	private ExecutorService executor;
	private ConnectivityManager connectivityManager;
	private RoomsItemStore roomService;
	/**
	 * Shared by worker threads and callers; the RoomCache object itself serves as the lock for
	 * read-modify-write sequences.
	 */
	private RoomCache cache = new RoomCache();

	public RoomRequestHandler(Context context, AmazonClientManager clientManager) {
        this.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		PropertyLoader properties = PropertyLoader.getInstance();
		this.roomService = new RoomsItemStore(properties.getMultiplayerRoomRaceTableName(), clientManager.ddb());
	}
	
	/**
	 * Copies under the cache lock so callers can iterate while a save task edits the list; a turn
	 * with no cached list gives an empty array.
	 */
	public RoomGhost[] getCachedGhosts(String turnId) {
		synchronized (cache) {
			List<RoomGhost> ghosts = cache.getGhosts(turnId);
			if (ghosts == null) ghosts = new ArrayList<RoomGhost>();
			return ghosts.toArray(new RoomGhost[ghosts.size()]);
		}
	}

	/**
	 * shutdownNow interrupts running tasks and drops queued ones.
	 */
	public void stop() {
		shutdownExecutor();
	}

	public void start() {
		ensureExecutor();
	}
	
	/**
	 * Returns before anything is stored; the cache only reflects the ghost after the remote save
	 * succeeds.
	 */
	public void saveGhost(String turnId, String playerId, RoomGhost ghost) {
		ensureExecutor();
		execute(createSaveTask(turnId, playerId, ghost));
	}
	
	/**
	 * The callback is invoked on a pool thread, not the caller's thread.
	 */
	public void fetchGhosts(List<String> playerIds, String turnId, final String playerId, RoomsCallback callback) {
		ensureExecutor();
		execute(createFetchTask(playerIds, turnId, playerId, callback));
	}

	private Runnable createFetchTask(final List<String> playerIds
		, final String turnId, final String playerId, final RoomsCallback callback) {
		
		return new Runnable() {
			@Override
			public void run() {
				try {
					// The list fetched here replaces any cached list for the turn, including
					// ghosts appended by earlier saves.
					final List<RoomGhost> ghosts = roomService.loadTurns(playerIds, turnId, null);

					for (RoomGhost ghost : ghosts) {
						// Only the requesting player's ghost is marked accepted; every other
						// non-null ghost gets false.
						if (ghost != null)
							ghost.setAccepted(ghost.getPlayerId().equals(playerId));
					}

					cache.putGhosts(turnId, ghosts);
					
					if (callback != null) {
						callback.onSuccess(ghosts.toArray(new LapResult[ghosts.size()]));
					}
				} catch (Exception e) {
					// A failure before putGhosts leaves the cache as it was; an exception thrown
					// by onSuccess itself also ends up in onFailure.
					if (BuildFlags.isDebug()) {
						e.printStackTrace();
					}
					if (callback != null)
						callback.onFailure();
				}
			}
		};
	}

	private Runnable createSaveTask(final String turnId, final String playerId, final RoomGhost ghost) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					roomService.saveTurn(turnId, playerId, ghost);
					
					// Edits the cached list in place: the player's earlier ghost is removed and
					// the new one is appended at the end. Errors are swallowed, so no one is told
					// about a failed save. A new list is cached if the turn has none yet.
					synchronized (cache) {
						List<RoomGhost> ghosts = cache.getGhosts(turnId);
						if (ghosts == null) {
							ghosts = new ArrayList<RoomGhost>();
							cache.putGhosts(turnId, ghosts);
						}

						int playerIndex = -1;

						for (int i = 0; i < ghosts.size(); i++) {
							if (ghosts.get(i).getPlayerId().equals(playerId)) {
								playerIndex = i;
								break;
							}
						}

						if (playerIndex >= 0) {
							ghosts.remove(playerIndex);
						}

						ghosts.add(ghost);
					}
				} catch (Exception e) {
					if (BuildFlags.isDebug()) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	/**
	 * Synchronized so submissions are serialized; a failed submission, such as to a shut down or
	 * null executor, is dropped and the task never runs.
	 */
	private synchronized void execute(Runnable task) {
		try {
			executor.execute(task);
		} catch (Exception e) {
			if (BuildFlags.isDebug()) {
				e.printStackTrace();
			}
		}
	}

	private void ensureExecutor() {
		if (executor == null || executor.isShutdown()) {
			// Threads are created on demand and reused, each at one step below
			// Thread.NORM_PRIORITY.
			executor = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					t.setPriority(Thread.NORM_PRIORITY - 1);
					return t;
				}
			});
		}
	}

	private void shutdownExecutor() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	private static class RoomCache {
		private HashMap<String, List<RoomGhost>> ghostsByTurn = new HashMap<String, List<RoomGhost>>();
		
		public void putGhosts(String turnId, List<RoomGhost> ghosts) {
			synchronized(ghostsByTurn) {
				ghostsByTurn.put(turnId, ghosts);
			}
		}

		/**
		 * Returns the stored list itself, not a copy, or null when the turn has none, so callers
		 * that edit it hold the cache lock.
		 */
		public List<RoomGhost> getGhosts(String turnId) {
			List<RoomGhost> ghosts = new ArrayList<RoomGhost>();
			
			synchronized (ghostsByTurn) {
				ghosts = ghostsByTurn.get(turnId);
			}
			
			return ghosts;
		}
	}
	
	public interface RoomsCallback {
		void onSuccess(LapResult[] results);
		void onFailure();
	}
	
}
