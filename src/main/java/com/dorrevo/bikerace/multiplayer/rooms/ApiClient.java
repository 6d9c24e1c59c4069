/*
 * Sends authenticated JSON requests to the rooms server on a background thread pool and reports
 * each result through a RequestCallback. Each public verb method builds a Runnable with createTask
 * and hands it to sendTask, which runs it on the executor that start() creates. createTask may
 * replace a GET with a task that only calls onDone, based on per-owner CacheEntry records and a
 * short list of recently fetched owner+path keys. networkTask updates that state after each
 * successful response. Both createTask and networkTask lock cacheEntries while reading or writing
 * it. Until start() has run, sendTask has no executor and drops every task.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.http.HttpResponseCache;
import android.os.Build;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.network.RequestCallback;
import com.dorrevo.clock.NtpTime;
import com.eldatec.libs.core.ServerSettings;

import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

@SuppressLint("DefaultLocale")
public class ApiClient {
    /**
     * Freshness record for one owner. A new entry starts stale with no expiry, so it never lets a
     * GET be skipped until a successful GET updates it.
     */
    private static class CacheEntry {
        public boolean stale = true;
        public long expiresAt = -1;
    }

    /**
     * Read once when the class loads: the staging flag picks which ServerSettings key to use, and
     * the literal is the fallback when that key is not set.
     */
    private static final String BASE_URL = BuildFlags.isStaging() ? ServerSettings.get("rooms.staging", "https://groups-api.staging-nimbusplay.example/api")
            : ServerSettings.get("rooms", "https://groups-api.nimbusplay.example/api");

    /**
     * Keyed by owner object, which callers pass as `this`, so each RoomGroup instance has its own
     * entry. Guarded by synchronizing on this map.
     */
    private HashMap<Object, CacheEntry> cacheEntries = new HashMap<Object, CacheEntry>();
    /**
     * Keys are the owner's string form followed by the request path. The list holds at most 31
     * keys, and the oldest is dropped first.
     */
    private ArrayList<String> recentPaths = new ArrayList<String>();
    private ExecutorService executor;
    /**
     * Sent as default headers only when a request has no custom headers (see sendRequest).
     */
    private String oauthUser;
    private String token;
    private ConnectivityManager connectivityManager;
    private String userAgent;
    private Context context;

    ApiClient(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null!");
        }

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        userAgent = buildUserAgent(context);
        this.context = context;
    }

    /**
     * Joins the platform "http.agent" property and the app tag with one space. For version "2.1"
     * in the free build, the tag is "BRAndroid_v2.1_f". If the package lookup throws, the tag
     * stays empty and the result ends with just the space.
     */
    private static String buildUserAgent(Context context) {
        String javaUserAgent = "";
        String appUserAgent = "";
        try {
            javaUserAgent = System.getProperty("http.agent");
            appUserAgent =
                    "BRAndroid_v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "_"
                            + (BuildFlags.isPaidVersion() ? "p" : "f");
        } catch (Exception ignored) {
        }

        return javaUserAgent + " " + appUserAgent;
    }

    /**
     * Builds the text passed to onError. When response.g() is true, the status code is left out
     * and the text starts with "Corrupted:". Otherwise it reads like "404: <e()> - <b()>".
     */
    private static String formatError(org.b.d.h response) {
        if (response.g()) {
            return String.format(Locale.US, "Corrupted: %s - %s", response.e(), response.b());
        } else {
            return String.format(Locale.US, "%d: %s - %s", response.d(), response.e(), response.b());
        }
    }

    /**
     * Any number of owners may be given. After a success, each of them is marked stale, which
     * forces its next GET onto the network.
     */
    public void delete(String path, int expectedStatusCode, final RequestCallback callback, Object... ownership) {
        sendTask(createTask(path, org.b.d.k.DELETE, null, null, -1, expectedStatusCode, callback, ownership));
    }

    /**
     * Wraps the single owner in a one-element array, even when the owner is null, so createTask
     * always has an owners[0] to look up. A null owner therefore shares one cache entry with every
     * other null-owner caller.
     */
    public void get(String path, long maxAge, int expectedStatusCode, RequestCallback callback, Object owner) {
        sendTask(createTask(path, org.b.d.k.GET, null, null, maxAge, expectedStatusCode, callback, new Object[]{owner}));
    }

    /**
     * Non-empty headers replace the stored X-Oauth-User/Token defaults, so callers that pass
     * headers must include their own credentials.
     */
    public void post(String path, String payload, HashMap<String, String> headers, int expectedStatusCode, RequestCallback callback,
                     Object... owners) {
        sendTask(createTask(path, org.b.d.k.POST, payload, headers, -1, expectedStatusCode, callback, owners));
    }

    public void put(String path, String payload, int expectedStatusCode, final RequestCallback callback, Object... owners) {
        sendTask(createTask(path, org.b.d.k.PUT, payload, null, -1, expectedStatusCode, callback, owners));
    }

    /**
     * After shutdown, the next sendTask gets a RejectedExecutionException and builds a new pool.
     * Calling shutdown does not stop later requests.
     */
    public void shutdown() {
        if (this.executor != null) {
            this.executor.shutdown();
        }
    }

    /**
     * Must run before any request. Calling it again reuses the pool unless the pool has been shut
     * down.
     */
    public void start() {
        ensureExecutor();
    }

    public void setCredentials(String user, String token) {
        this.oauthUser = user;
        this.token = token;
    }

    // A GET whose owner has a fresh result for a recently requested path is not sent again.
    private Runnable createTask(String path, org.b.d.k method, String payload, HashMap<String, String> headers,
                                long maxAge, int expectedStatusCode, RequestCallback callback, Object... owners) {
        // Only owners[0] is checked against the cache, even when more owners are passed.
        boolean updatesEnabled = true;

        Runnable task;
        if (method.equals(org.b.d.k.GET) && owners != null && owners.length >= 1) {
            synchronized (cacheEntries) {
            CacheEntry cacheEntry = this.cacheEntries.get(owners[0]);
            if (cacheEntry != null) {
                // A GET is skipped when the owner's entry is not stale, expiresAt is <= 0 (no
                // expiry) or not yet past NTP time, and the owner recently got the path. A skipped
                // request runs failureTask, whose only effect is onDone.
                if (!cacheEntry.stale && (cacheEntry.expiresAt <= 0 || cacheEntry.expiresAt >= NtpTime.currentTime().getTime())
                        && recentPaths.contains(owners[0] + path)) {
                    updatesEnabled = false;
                }
            }
            }
        }

        if (updatesEnabled) {
            task = networkTask(path, method, payload, headers, maxAge, expectedStatusCode, callback, owners);
        } else {
            task = failureTask(callback);
        }
        return task;
    }

    /**
     * All callback methods and analytics calls run on the pool thread. Exceptions from callbacks
     * are logged and not rethrown, so one bad callback does not kill the worker. This task never
     * calls onDone; only failureTask does.
     */
    private Runnable networkTask(final String path, final org.b.d.k method, final String payload, final HashMap<String, String> headers, final long maxAge,
                                 final int expectedStatusCode, final RequestCallback callback, final Object... owner) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    final org.b.d.h response = sendRequest(method, BASE_URL + path, payload, headers);
                    // A 401 clears the joined flag in the room snapshot, so a later login posts
                    // again instead of short-circuiting.
                    if (response != null && response.d() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        RoomsManager.getInstance().getRoomSnapshot().resetJoined();
                    }

                    if (callback != null) {
                        // A response counts as a failure when a() is false, when g() is true, or
                        // when the status differs from the expected one. For example, a 200 from a
                        // POST that expects 201 goes to onError.
                        if (!response.a() || response.g() || response.d() != expectedStatusCode) {
                            try {
                                callback.onError(response.d(), formatError(response), response.b());
                                AnalyticsTracker.getInstance().logCustomException(BASE_URL + path, Integer.toString(response.d()));
                            } catch (Exception e) {
                                AnalyticsTracker.getInstance().logError(e);
                            }
                        } else {
                            try {
                                // Cache state is updated before onSuccess runs, so a GET issued
                                // from inside onSuccess already sees the fresh entry.
                                if (owner != null) {
                                    synchronized (cacheEntries) {
                                    for (Object o : owner) {
                                        CacheEntry entry = cacheEntries.get(o);
                                        if (entry == null) {
                                            entry = new CacheEntry();
                                            cacheEntries.put(o, entry);
                                        }

                                        if (method.equals(org.b.d.k.GET)) {
                                            entry.stale = false;
                                            // expiresAt is an absolute NTP time. With maxAge 0 it
                                            // equals the current time, so a later GET is skipped
                                            // only if it arrives in the same millisecond.
                                            entry.expiresAt = NtpTime.currentTime().getTime() + maxAge;
                                        } else {
                                            // Any successful write makes the owner's next GET go
                                            // to the server.
                                            entry.stale = true;
                                        }

                                        // The check runs before the add, so the list peaks at 31.
                                        // At 31 entries one is removed and one added; at 30 the
                                        // add takes it to 31.
                                        if (recentPaths.size() > 30) {
                                            recentPaths.remove(0);
                                        }

                                        recentPaths.add(o + path);
                                    }
                                    }
                                }
                            } catch (Exception e) {
                                AnalyticsTracker.getInstance().logError(e);
                            }

                            try {
                                // NUL characters are removed from the body before it is handed to
                                // the caller.
                                callback.onSuccess(response.b().replaceAll("\0", ""));
                            } catch (Exception e) {
                                AnalyticsTracker.getInstance().logError(e);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Reached by exceptions from sendRequest or from the response checks. The
                    // caller hears about these through onException instead of onError.
                    AnalyticsTracker.getInstance().logError(e);

                    if (callback != null) {
                        try {
                            callback.onException(e);
                        } catch (Exception e2) {
                            AnalyticsTracker.getInstance().logError(e2);
                        }
                    }
                }
            }
        };
    }

    /**
     * Used for GETs that createTask skips. The caller gets onDone instead of onSuccess and must
     * fall back to data it already holds.
     */
    private Runnable failureTask(final RequestCallback callback) {
        return new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onDone();
                }
            }
        };
    }

    /**
     * Synchronized so that replacing the executor after a rejection does not race with another
     * submission.
     */
    private synchronized void sendTask(final Runnable task) {
        try {
            if (this.executor != null) {
                this.executor.execute(task);
            }
        } catch (RejectedExecutionException e) {
            // A rejection means the pool is shut down. It is discarded and rebuilt, and the task
            // is submitted again, once the new pool accepts work.
            this.executor.shutdownNow();
            this.executor = null;
            ensureExecutor();

            if (this.executor != null) {
                if (!this.executor.isShutdown() && !this.executor.isTerminated()) {
                    sendTask(task);
                }
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(e);
        }
    }

    /**
     * Builds the request with either the custom headers or the stored credentials, then always
     * adds Accept and User-Agent, and runs it synchronously on the calling pool thread.
     */
    @SuppressLint("NewApi")
    private org.b.d.h sendRequest(org.b.d.k method, String path, String payload, HashMap<String, String> headers) {
        org.b.d.f request = new org.b.d.f(method, path, this.context);
        if (headers != null && headers.size() > 0) {
            for (Object o : headers.keySet()) {
                String h = (String) o;
                request.b(h, headers.get(h));
            }
        } else {
            request.b("X-Oauth-User", this.oauthUser);
            request.b("Token", this.token);
        }
        // The format argument is a literal, so every request advertises version 1.0 of the vendor
        // media type alongside plain JSON.
        request.b("Accept", String.format("application/vnd.nimbusplay; version=%s, application/json", "1.0"));
        request.b("User-Agent", this.userAgent);
        if (payload != null && payload.length() > 0) {
            request.a(org.b.d.f.a_2.CONTENT_JSON);
            request.a(payload);
        }

        request.a(5, TimeUnit.SECONDS);
        request.b(10, TimeUnit.SECONDS);
        request.a(false);
        org.b.d.h response = request.c();

        // The returned response is the one from request.c(). The cache lookup below does not
        // change it, and any failure in it is swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            try {
                CacheResponse cached = cache.get(new URI(request.g()), request.k().toString(), null);
                if (cached != null) {
                    Map<String, List<String>> cachedHeader = cached.getHeaders();
                    if (cachedHeader != null) {
                        String etag = response.a("etag");
                        // The comparison result is not used.
                        if (etag.equals(cachedHeader.get("etag").get(0))) {
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return response;
    }

    /**
     * Threads run one step below normal priority so network work yields to the game threads. A
     * cached pool grows as needed and reuses idle threads.
     */
    private void ensureExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setPriority(Thread.NORM_PRIORITY - 1);
                    return thread;
                }
            });
        }
    }
}
