/*
 * Sends REST calls to a configured server on a background thread pool and reports each outcome
 * through an ApiCallback. Each verb method builds a Runnable in createTask and passes it to
 * execute, which queues it, or queues a task that only reports an IOException when offline. A GET
 * whose first tag is still fresh and whose path was recently requested skips the network and gets
 * onCached. The cache map and recent-path list are read and written only under this instance's
 * lock. prepare must run before the first request, because execute uses the pool as it stands.
 */
package com.dorrevo.bikerace.fest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;
import android.os.Build;

import com.eldatec.libs.billing.utils.CryptoHelper;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.clock.NtpTime;
import com.eldatec.libs.core.ServerSettings;

import org.b.d.f;
import org.b.d.h;
import org.b.d.k;

import java.io.IOException;
import java.net.CacheResponse;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

@SuppressLint("DefaultLocale")
class ApiClient {
    /**
     * Prefixed to every apiPath; read once at class load from the ServerSettings key fest.api,
     * with a built-in fallback.
     */
    private static final String BASE_URL;

    static {
        if (BuildFlags.useDevServer()) {
        }
        BASE_URL = ServerSettings.get("fest.api", "http://192.168.1.128:5000");
    }

    /**
     * Freshness record for one tag, with no response body, so a hit can only signal onCached; it
     * starts stale.
     */
    private static class CacheEntry {
        public long expiresAt = -1;
        public boolean stale = true;
    }

    @SuppressWarnings("unused")
    private Cipher encryptor = null;
    @SuppressWarnings("unused")
    private Cipher decryptor = null;

    private ConnectivityManager connectivity;
    private String userId;
    private String token;
    /**
     * Tag to entry, matched by the tag's equals and hashCode; a null tag is a valid key.
     */
    private HashMap<Object, CacheEntry> cache = new HashMap<Object, CacheEntry>();
    private ExecutorService executor;
    /**
     * Paths of recent successful requests, oldest first; a GET whose path is absent here goes to
     * the network even when its tag is fresh.
     */
    private ArrayList<String> recentRequests = new ArrayList<String>();

    private SharedPreferences preferences;
    private String userAgent;
    private Context context;

    ApiClient(Context context) {

        super();

        if (context == null)
            throw new IllegalArgumentException("Context cannot be null!");

        this.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.preferences = context.getSharedPreferences("festr", Context.MODE_PRIVATE);
        this.encryptor = CryptoHelper.getEncryptor(context);
        this.decryptor = CryptoHelper.getDecryptor(context);
        this.userAgent = buildUserAgent(context);
        this.context = context;
    }

    /**
     * Joins the http.agent property with versionName and p for the paid build or f otherwise:
     * agent A, versionName V and a free build give "A BRAndroid_vV_f". On an exception the parts
     * gathered so far are kept, so a failed package lookup leaves the agent and a trailing space.
     */
    private static String buildUserAgent(Context context) {
        String ua = "";
        String brv = "";
        try {
            ua = System.getProperty("http.agent");
            String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String build = BuildFlags.isPaidVersion() ? "p" : "f";
            brv = "BRAndroid_v" + appVersion + "_" + build;
        } catch (Exception e) {
        }
        return ua + " " + brv;
    }

    /**
     * When res.g() is true the status code is left out; otherwise a status of 404 gives "404: "
     * then res.e() and res.b() joined by " - ".
     */
    private static String describeError(h res) {
        if (res.g()) {
            return String.format(Locale.US, "Corrupted: %s - %s", res.e(), res.b());
        }

        return String.format(Locale.US, "%d: %s - %s", res.d(), res.e(), res.b());
    }

    /**
     * Non-GET calls pass maxAge -1; a success marks every given tag stale, so the next GET on
     * those tags goes to the network.
     */
    public void delete(String apiPath, int expectedStatus, ApiCallback callback, Object... cacheTags) {
        execute(createTask(apiPath, k.DELETE, null, null, -1, expectedStatus, callback, cacheTags), callback);
    }

    /**
     * The single cacheTag, even a null one, becomes a one-element varargs array, so the GET is
     * tracked under exactly one tag.
     */
    public void get(String apiPath, long maxAge, int expectedStatus, ApiCallback callback, Object cacheTag) {
        execute(createTask(apiPath, k.GET, null, null, maxAge, expectedStatus, callback, cacheTag), callback);
    }

    /**
     * A non-empty headers map replaces the X-Oauth-User and Token headers instead of adding to
     * them.
     */
    public void post(String apiPath, String data, HashMap<String, String> headers, int expectedStatus, ApiCallback callback, Object... cacheTag) {
        execute(createTask(apiPath, k.POST, data, headers, -1, expectedStatus, callback, cacheTag), callback);
    }

    public void put(String apiPath, String data, int expectedStatus, ApiCallback callback, Object... cacheTag) {
        putWithHeaders(apiPath, data, null, expectedStatus, callback, cacheTag);
    }

    public void putWithHeaders(String apiPath, String data, HashMap<String, String> headers, int expectedStatus, ApiCallback callback, Object... cacheTag) {
        execute(createTask(apiPath, k.PUT, data, headers, -1, expectedStatus, callback, cacheTag), callback);
    }

    /**
     * maxAge has no effect here, since only GET responses stamp an expiry.
     */
    public void options(String apiPath, long maxAge, int expectedStatus, ApiCallback callback, Object... cacheTag) {
        execute(createTask(apiPath, k.OPTIONS, null, null, maxAge, expectedStatus, callback, cacheTag), callback);
    }

    /**
     * Queued tasks still finish, and the client is not closed for good: the next request is
     * rejected by this pool, and execute then builds a new one.
     */
    public void shutdown() {
        if (this.executor != null) {
            this.executor.shutdown();
        }
    }

    public void prepare() {
        ensureExecutor();
    }

    protected void setCredentials(String uid, String password) {
        this.userId = uid;
        this.token = password;
    }

    /**
     * Unlike setCredentials, a null argument keeps the current value, so either credential can
     * change alone.
     */
    public void updateCredentials(String uid, String password) {
        if (uid != null && !uid.equals(this.userId)) {
            this.userId = uid;
        }

        if (password != null && !password.equals(this.token)) {
            this.token = password;
        }
    }

    /**
     * Only existing entries are marked stale; unknown tags are ignored and no entry is created.
     */
    synchronized void invalidate(Object... cacheTags) {
        if (cacheTags == null) return;

        for (Object cacheTag : cacheTags) {
            CacheEntry entry = cache.get(cacheTag);
            if (entry != null)
                entry.stale = true;
        }
    }

    /**
     * Only a GET with at least one tag and an existing entry for its first tag can skip the
     * network; further tags matter only to the bookkeeping after a response.
     */
    private synchronized Runnable createTask(final String apiPath, final k method, final String data, final HashMap<String, String> headers, final long maxAge, final int expectedStatus, final ApiCallback callback, final Object... cacheTags) {

        boolean async = true;
        if (method.equals(k.GET) && cacheTags != null && cacheTags.length >= 1) {
            Object cacheTag = cacheTags[0];
            CacheEntry entry = cache.get(cacheTag);
            if (entry != null) {
                // Example: a GET succeeds at time 1000 with maxAge 500, so expiresAt is 1500; the
                // same path and tag at 1200 get onCached, and at 1600 they go to the network. An
                // expiresAt of 0 or less never expires by time.
                async = entry.stale
                        || ((entry.expiresAt > 0) && (entry.expiresAt < NtpTime.currentTime().getTime()))
                        || !recentRequests.contains(apiPath);
            }
        }

        return async
                ? createNetworkTask(apiPath, method, data, headers, maxAge, expectedStatus, callback, cacheTags)
                : createNotifyTask(callback);
    }

    private Runnable createNetworkTask(final String apiPath, final k method, final String data, final HashMap<String, String> headers, final long maxAge, final int expectedStatus, final ApiCallback callback, final Object... cacheTags) {
        return new Runnable() {
            public void run() {
                try {
                    h response = buildRequest(method, BASE_URL + apiPath, data, headers);

                    // With no callback the request is still built, but tags and recentRequests are
                    // not updated.
                    if (callback == null) return;

                    // A 200 when 201 was expected also counts as an error; no error path touches
                    // the cache.
                    if (!response.a() || response.g() || response.d() != expectedStatus) {
                        try {
                            callback.onError(response.d(), describeError(response), response.b());
                            AnalyticsTracker.getInstance().logCustomException(BASE_URL + apiPath, Integer.toString(response.d()));
                        } catch (Exception e) {
                            AnalyticsTracker.getInstance().logError(e);
                        }
                        return;
                    }

                    synchronized (ApiClient.this) {
                    try {
                        if (cacheTags != null)
                            for (Object cacheTag : cacheTags) {
                                CacheEntry entry = cache.get(cacheTag);
                                if (entry == null) {
                                    entry = new CacheEntry();
                                    cache.put(cacheTag, entry);
                                }

                                // GET marks the tag fresh until maxAge past now; any other method
                                // marks it stale.
                                if (method == k.GET) {
                                    entry.stale = false;
                                    entry.expiresAt = NtpTime.currentTime().getTime() + maxAge;
                                } else {
                                    entry.stale = true;
                                }

                                // Checked before adding, so the list peaks at 31: at 31 the oldest
                                // is dropped and the add brings it back to 31. The path is added
                                // once per tag, so several tags add duplicates.
                                if (recentRequests.size() > 30) recentRequests.remove(0);
                                recentRequests.add(apiPath);
                            }
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().logError(e);
                    }
                    }

                    try {
                        // Every NUL character is removed from the body first.
                        callback.onResponse(response.b().replaceAll("\0", ""));
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().logError(e);
                    }

                } catch (Exception e) {
                    // Catches anything thrown outside the guarded callback calls, including from
                    // buildRequest, logs it and passes it to onException.
                    AnalyticsTracker.getInstance().logError(e);
                    if (callback != null) {
                        try {
                            callback.onException(e);
                        } catch (Exception ex) {
                            AnalyticsTracker.getInstance().logError(ex);
                        }
                    }
                }
            }
        };
    }

    private Runnable createNotifyTask(final ApiCallback callback) {
        return new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onCached();
                }
            }
        };
    }

    /** Without a network the request is not sent: its callback gets onException, on the pool. */
    private synchronized void execute(Runnable task, final ApiCallback callback) {

        if (!isNetworkAvailable()) {
            task = new Runnable() {
                public void run() {
                    try {
                        if (callback != null) {
                            callback.onException(new IOException("No network"));
                        }
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().logError(e);
                    }
                }
            };
        }

        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            // A rejected task, for example one sent after shutdown, gets a new pool and goes
            // through execute again, which checks the network again.
            this.executor.shutdownNow();
            this.executor = null;
            ensureExecutor();
            if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
                execute(task, callback);
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(e);
        }
    }


    /**
     * A network that is still connecting counts as available.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo activeNetwork = this.connectivity.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    @SuppressLint("NewApi")
    private h buildRequest(k method, String url, String data, HashMap<String, String> headers) {

        f request = new f(method, url, this.context);

        // Credentials are sent only without custom headers; Accept and User-Agent are added either
        // way.
        if (headers != null && headers.size() > 0) {
            for (String key : headers.keySet()) {
                request.b(key, headers.get(key));
            }
        } else {
            request.b("X-Oauth-User", this.userId);
            request.b("Token", this.token);
        }

        request.b("Accept", String.format("application/vnd.ApolloWeb; version=%s, application/json", "1.6"));
        request.b("User-Agent", this.userAgent);

        // A null or empty string adds no body and no content type.
        if (data != null && data.length() > 0) {
            request.a(f.a_2.CONTENT_JSON);
            request.a(data);
        }

        request.a(5, TimeUnit.SECONDS);
        request.b(10, TimeUnit.SECONDS);
        request.a(false);

        h response = request.c();

        // Compares the response ETag with the one in the installed HTTP cache; the result is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                CacheResponse cached = HttpResponseCache.getInstalled().get(new URI(request.g()), request.k().toString(), null);
                if (cached != null && cached.getHeaders() != null) {
                    String current = response.a("etag");
                    String onFlash = cached.getHeaders().get("etag").get(0);
                    if (current.equals(onFlash)) {
                    }
                }
            } catch (Exception e) {
            }
        }

        return response;
    }

    /**
     * Rebuilds only when there is no pool or it is shut down or terminated, so repeated prepare
     * calls keep the same pool.
     */
    private void ensureExecutor() {
        if (this.executor == null || this.executor.isShutdown() || this.executor.isTerminated()) {
            this.executor = Executors.newCachedThreadPool(
                    new ThreadFactory() {
                        public Thread newThread(Runnable runnable) {
                            Thread t = new Thread(runnable);
                            t.setPriority(Thread.NORM_PRIORITY - 1);
                            return t;
                        }
                    });
        }
    }
}
