/*
 * Loads and saves lap results through a FestStore table on a background thread pool, with an
 * in-memory cache keyed by tournament, lap and entry. PendingRequest merges loads of the same key,
 * so one loaded result is delivered to every callback waiting on that key. Tasks are submitted
 * only while the network is connected or connecting. pause and destroy shut the pool down, and
 * resume, saveLap and loadLap recreate it. LapGatherer collects per-entry callbacks into one array
 * callback.
 */
package com.dorrevo.bikerace.fest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.aws.tvmclient.AmazonClientManager;
import com.amazon.aws.tvmclient.PropertyLoader;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.fest.store.FestStore;
import com.dorrevo.clock.NtpTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class LapLoader {

  private FestStore table;
  private ConnectivityManager connectivity;
  /**
   * Pool threads write to it and callers read it, so every access goes through LapCache's lock.
   */
  private LapCache cache = new LapCache();
  private ExecutorService executor;

  private static class LapCache {

    /**
     * The outer key joins tournament and lap; the inner map is keyed by entry id.
     */
    private HashMap<String, HashMap<String, LapResult>> entries = new HashMap<String, HashMap<String, LapResult>>();

    public void put(String tournament, String lap, String entry, LapResult result) {
      // The one lock on the outer map also guards the inner maps, because they are only reached
      // through it.
      synchronized (entries) {
        String prefix = buildPrefix(tournament, lap);
        HashMap<String, LapResult> cache = entries.get(prefix);
        if (cache == null) {
          cache = new HashMap<String, LapResult>();
          entries.put(prefix, cache);
        }

        cache.put(entry, result);
      }
    }

    public LapResult get(String tournament, String lap, String entry) {
      synchronized (entries) {
        String prefix = buildPrefix(tournament, lap);
        HashMap<String, LapResult> cache = entries.get(prefix);
        return cache != null ? cache.get(entry) : null;
      }
    }

    private static String buildPrefix(String tournament, String lap) {
      return String.format("%s%s", tournament, lap);
    }
  }

  private static class PendingRequest {

    /**
     * Static, so it is shared by every loader. A completed request stays in the map and is reused
     * by later loads of the same key; its waiter list is cleared on completion or failure, so each
     * waiter is called once.
     */
    private static final HashMap<String, PendingRequest> requests = new HashMap<>();

    private ArrayList<LapCallback> waiters = new ArrayList<LapCallback>();
    private String tournament;
    private String lap;
    private String entry;
    private LapCache cache;

    private PendingRequest(String tournament, String lap, String entry, LapCache cache) {
      this.tournament = tournament;
      this.lap = lap;
      this.entry = entry;
      this.cache = cache;
    }

    public static PendingRequest getOrCreate(String tournament, String lap, String entry, LapCallback waitingCallback, LapCache cache) {
      String key = buildKey(tournament, lap, entry);

      PendingRequest result = requests.get(key);
      if (result == null) {
        result = new PendingRequest(tournament, lap, entry, cache);
        requests.put(key, result);
      }

      result.addWaiter(waitingCallback);

      return result;
    }

    private void addWaiter(LapCallback waitingCallback) {
      if (waitingCallback != null) {
        synchronized (waiters) {
          waiters.add(waitingCallback);
        }
      }
    }

    /**
     * Stores the result even when it is null, then calls every waiter and clears the list under
     * the waiters lock.
     */
    public void complete(LapResult result) {
      synchronized (cache) {
        cache.put(tournament, lap, entry, result);
      }

      synchronized (waiters) {
        for (LapCallback waiter : waiters) {
          waiter.onLoaded(result);
        }

        waiters.clear();
      }
    }

    /**
     * Nothing is cached on failure; waiters are told and then cleared.
     */
    public void fail() {
      synchronized (waiters) {
        for (LapCallback waiter : waiters) {
          waiter.onFailure();
        }

        waiters.clear();
      }
    }

    private static String buildKey(String tournament, String lap, String entry) {
      return String.format("%s%s%s", tournament, lap, entry);
    }
  }

  public interface LapCallback {
    void onLoaded(LapResult result);
    void onFailure();
  }

  public interface LapsCallback {
    void onLoaded(LapResult[] result);
    void onFailure();
  }

  public LapLoader(Context context, AmazonClientManager clientManager) {
    connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    PropertyLoader propertyLoader = PropertyLoader.getInstance();

    table = new FestStore(
      propertyLoader.getFestLapTableName(),
      clientManager.ddb());
  }

  /**
   * Returns cached laps in entries order, but only where the cached score equals the entry's best
   * time as a float, and it stops at desiredQty. For example, with desiredQty 2 and entries A, B
   * and C all matching, it returns A and B. An entry whose cached score differs is skipped.
   */
  public LapResult[] getCachedLaps(String tournamentId, String lapId,
                                   LapEntry[] entries, int desiredQty) {

    ArrayList<LapResult> result = new ArrayList<LapResult>();
    for (LapEntry entry : entries) {
      LapResult cachedLap = cache.get(tournamentId, lapId, entry.getPlayerId());
      if (cachedLap != null &&
          cachedLap.getScore() != null &&
          cachedLap.getScore().floatValue() == entry.getBestTime()) {
        result.add(cachedLap);

        if (result.size() >= desiredQty) {
          break;
        }
      }
    }

    return result.toArray(new LapResult[result.size()]);
  }

  /**
   * shutdownNow interrupts running tasks, and the pool is dropped until ensureExecutor builds a
   * new one.
   */
  public void pause() {
    shutdownExecutor();
  }

  public void resume() {
    ensureExecutor();
  }

  public void destroy() {
    shutdownExecutor();
  }

  /**
   * Runs in the background with no callback; a failed save is only printed in debug builds.
   */
  public void saveLap(final String tournamentId, final String lapId, final String userId, LapResult result) {
    ensureExecutor();
    execute(createSaveTask(tournamentId, lapId, userId, result));
  }

  public void loadLap(final String tournamentId, final String lapId, final String entryId, final String userId, LapCallback callback) {
    ensureExecutor();

    LapResult cached = cache.get(tournamentId, lapId, entryId);
    // When the result was cached less than 1000 ms earlier, nothing runs and the callback is
    // neither registered nor called. For example, a timestamp of 5000 checked at 5800 skips the
    // load, while the same timestamp checked at 6200 reloads.
    if (cached == null || NtpTime.currentTime().getTime() - cached.getTimestamp() > 1000L) {
      execute(
        createLoadTask(
          tournamentId, lapId, entryId, userId,
          PendingRequest.getOrCreate(tournamentId, lapId, entryId, callback, cache)));
    }
  }

  private Runnable createLoadTask(final String tournamentId, final String lapId, final String entryId,
                                  final String userId, final PendingRequest callback) {

    return new Runnable() {
      @Override
      public void run() {
        try {
          LapResult result = table.loadRecord(tournamentId, lapId, entryId);
          if (result != null) {
            // Marks the result as accepted only when the loaded entry is the caller's own user.
            result.setAccepted(entryId.equals(userId));
            cache.put(tournamentId, lapId, entryId, result);
          }

          if (callback != null) {
            callback.complete(result);
          }
        } catch (Exception e) {
          if (BuildFlags.isDebug()) e.printStackTrace();

          if (callback != null) {
            callback.fail();
          }
        }
      }
    };
  }

  private Runnable createSaveTask(final String tournamentId, final String lapId, final String userId, final LapResult result) {
    return new Runnable() {
      @Override
      public void run() {
        try {
          table.saveRecord(tournamentId, lapId, userId, result);
        } catch (Exception e) {
          if (BuildFlags.isDebug()) e.printStackTrace();
        }
      }
    };
  }

  /**
   * Without network the task is dropped and no callback fires. A rejection from a pool that has
   * been shut down is caught and printed.
   */
  private synchronized void execute(Runnable task) {
    if (isNetworkAvailable()) {
      try {
        executor.execute(task);
      } catch (Exception e) {
        if (BuildFlags.isDebug()) e.printStackTrace();
      }
    }
  }

  private boolean isNetworkAvailable() {
    NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
  }

  /**
   * Builds a new cached pool whenever the current one is missing or shut down. Its threads run one
   * step below normal priority.
   */
  private void ensureExecutor() {
    if (executor == null || executor.isShutdown()) {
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

  /**
   * A result with timestamp 0 that LapGatherer records for a failed load, so the count can still
   * reach limit.
   */
  static class PlaceholderLap extends LapResult {

    public PlaceholderLap() {
      super(0L);
    }
  }

  /**
   * The creator sets index, results, callback and limit. Each load inserts its result at
   * min(index, size). Once size reaches limit, the placeholders are removed and the rest are
   * delivered, or onFailure is called if none remain. For example, with limit 3, two loads and one
   * failure deliver an array of 2.
   */
  static class LapGatherer implements LapLoader.LapCallback {
    int index;
    ArrayList results;
    LapLoader.LapsCallback callback;
    int limit;

    private void flushResults() {
      // Drop the placeholders of failed loads without breaking the iteration
      Iterator iterator = results.iterator();
      while (iterator.hasNext()) {
        if (iterator.next() instanceof LapLoader.PlaceholderLap) {
          iterator.remove();
        }
      }

      if (results.size() > 0) {
        callback.onLoaded(
          (LapResult[]) results.toArray(new LapResult[results.size()]));
      } else {
        callback.onFailure();
      }
    }

    @Override
    public void onLoaded(LapResult result) {
      synchronized (results) {
        // min keeps the insert position within bounds, because add at a position greater than size
        // throws.
        results.add(Math.min(index, results.size()), result);

        if (results.size() >= limit) {
          flushResults();
        }
      }
    }

    @Override
    public void onFailure() {
      synchronized (results) {
        results.add(Math.min(index, results.size()), new LapLoader.PlaceholderLap());
        if (results.size() >= limit) {
          flushResults();
        }
      }
    }
  }
}
