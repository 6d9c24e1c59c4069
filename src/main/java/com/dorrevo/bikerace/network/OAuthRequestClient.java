/*
 * Sends requests to a configured base URL on a background thread pool, adding OAuth tokens and
 * checking the response's signature. submitRequest builds a task through prepareTask, and enqueue
 * runs it on the executor only while a network is active. Each task calls execute, which loads
 * stored tokens from encrypted SharedPreferences or fetches them, passes the request to the OAuth
 * service, checks the Server-Authorization values, and wipes both tokens on a 401; the task then
 * updates cache entries and reports to the RequestCallback. start() must run before submitRequest,
 * because enqueue uses the executor it creates.
 */
package com.dorrevo.bikerace.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.eldatec.libs.billing.utils.CryptoHelper;
import com.dorrevo.engine.geometry.GeometryUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CacheResponse;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.b.d.f;
import org.b.d.h;
import org.b.d.j;
import org.b.d.k;
import org.b.d.l;
import org.b.f.e;

@SuppressLint("DefaultLocale")
public class OAuthRequestClient {
  /**
   * DISABLE skips all token handling, including the 401 wipe. ENABLE loads or fetches both tokens,
   * uses the access token and verifies the response. ENABLE_NO_TOKEN uses org.b.d.b_2.a in place
   * of a token and skips verification, but a 401 still wipes the stored tokens.
   */
  public enum TokenMode {
    DISABLE,
    ENABLE,
    ENABLE_NO_TOKEN
  };

  /**
   * One entry exists per caller-supplied caching key. stale true forces the next GET with that key
   * onto the network. expiry is in epoch milliseconds, and a value of zero or less turns off the
   * time check.
   */
  private static class CacheEntry {
    public boolean stale = true;
    public long expiry = -1;
  }

  /**
   * Builds every endpoint URL from one base: for base B, a() gives B/access_token, b() gives
   * B/request_token, and a(j) gives B itself.
   */
  private static class ProviderConfig extends org.b.a.a.b_2 {
    private final String baseUrl;

    ProviderConfig(String baseUrl) {
      this.baseUrl = baseUrl;
    }

    @Override
    public String a() {
      return baseUrl + "/access_token";
    }

    @Override
    public String a(j token) {
      return baseUrl;
    }

    @Override
    public String b() {
      return baseUrl + "/request_token";
    }

    /**
     * Hands the OAuth service a SignatureVerifier, so that responses are checked against the
     * Server-Authorization header.
     */
    @Override
    public org.b.e.c_2 c() {
      return new SignatureVerifier();
    }
  }

  private static class SignatureVerifier extends org.b.e.c_2 {
    /**
     * The captured value cannot contain whitespace.
     */
    private static final Pattern macPattern =
        Pattern.compile("mac=\"(\\S+)\"");
    private static final Pattern hashPattern =
        Pattern.compile("hash=\"(\\S+)\"");

    // Content type and body (without a trailing NUL), as hashed by the server.
    private static String buildBaseString(h response) {
      String rawContentType = response.a("Content-Type");
      String contentType =
          (rawContentType == null) ? ""
          : rawContentType.split(";")[0].trim().toLowerCase();

      String rawLength = response.a("Content-Length");
      // A Content-Length that is not numeric throws NumberFormatException, which leaves
      // verification by that exception.
      int reportedLength = (rawLength != null) ? Integer.parseInt(rawLength) : 0;
      String body = response.b();

      // If Content-Length reports 1 but the body has another length, the body becomes a single
      // space. Otherwise a trailing NUL is dropped and the rest is trimmed. For example, "{}\0"
      // becomes "{}", and "\0" alone becomes "". With "application/JSON; charset=utf-8", the
      // result is "application/json\n{}".
      body = (reportedLength == 1 && reportedLength != response
          .b().length())
          ? " "
          : ((body.length() > 0 && body.charAt(body.length() - 1) == '\0') ? ((body.length() > 1) ? body.substring(0, body.length() - 1).trim() : "")
          : body);

      return contentType + "\n" + body;
    }

    /**
     * Returns the trimmed first group that the pattern finds in Server-Authorization, or "" when
     * the header is absent or nothing matches.
     */
    private static String extractParam(h response,
        Pattern pattern) {
      String serverAuthorizationHeader = response
          .a("Server-Authorization");
      if (null != serverAuthorizationHeader) {
        Matcher paramMatcher = pattern
            .matcher(serverAuthorizationHeader);
        if (paramMatcher.find() && paramMatcher.groupCount() >= 1) {
          return paramMatcher.group(1).trim();
        }
      }

      return "";
    }

    private static String extractHash(h response) {
      return extractParam(response, hashPattern);
    }

    private static String extractMac(h response) {
      return extractParam(response, macPattern);
    }

    /**
     * Recomputes both values with the token's b() as the key. hash is the signer's output over the
     * content-type/body string. mac is the signer's output over the request's oauth_signature,
     * then "&", then that hash. Both must equal the header's values.
     */
    @Override
    public boolean a(j token,
        String baseUrl,
        org.b.d.c_2 request,
        h response,
        e signer) {
      String mac = extractMac(response);
      String hash = extractHash(response);
      String baseString = buildBaseString(response);
      String authorizationHeader = request.a().get(
          "oauth_signature");

      String hashForVerification = signer
          .a(baseString, token.b());
      String signatureBaseString = authorizationHeader
          + "&"
          + hashForVerification;
      String macForVerification = signer.a(
          signatureBaseString, token.b());

      return mac.equals(macForVerification)
          && hash.equals(hashForVerification);
    }

  }

  private Context context;
  private String userAgent;

  /**
   * Shared by all worker threads, and every read or write synchronizes on the map itself.
   */
  private HashMap<Object, CacheEntry> cacheEntries = new HashMap<Object, CacheEntry>();

  private ClientConfig config;
  private org.b.e.b_2 oAuthService;
  private Cipher encryptor;
  private Cipher decryptor;
  private SharedPreferences preferences;
  private ConnectivityManager connectivityManager;
  private ExecutorService executor;
  private String userId;
  /**
   * accessToken and refreshToken are read and written under this client's monitor. They are stored
   * encrypted under at/as/ae and rt/rs/re.
   */
  private j accessToken;

  private j refreshToken;

  /**
   * Holds URLs whose requests succeeded with caching keys. A GET can only be skipped if its URL is
   * listed here. The first element is removed once size exceeds 30, so the list peaks at 31. A URL
   * is added once per caching key, so duplicates occur.
   */
  private ArrayList<String> recentUrls = new ArrayList<String>();

  /**
   * config must be non-null, because getBaseUrl is called while the OAuth service is built, before
   * config is stored.
   */
  public OAuthRequestClient(Context context, ClientConfig config) {
    if (null == context) {
      throw new IllegalArgumentException("Context cannot be null!");
    }

    this.connectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);

    this.preferences = context.getSharedPreferences("oauth",
        Context.MODE_PRIVATE);
    this.encryptor = CryptoHelper.getEncryptor(context);
    this.decryptor = CryptoHelper.getDecryptor(context);

    this.oAuthService = new org.b.a.a_2(context)
        .a(new ProviderConfig(config.getBaseUrl()))
        .a(config.getApiKey())
        .b(config.getApiSecret())
        .a();

    this.userAgent = buildUserAgent(context);
    this.config = config;
    this.context = context;

  }

  /**
   * Joins the http.agent system property and "BikeRaceAndroid_v" plus the app's versionName with a
   * space. Any exception leaves the parts already set, so a failed package lookup yields the
   * property followed by a lone space.
   */
  private static String buildUserAgent(Context context) {
    String legacyUA = "";
    String androidUA = "";

    try {
      legacyUA = System.getProperty("http.agent");
      PackageInfo pInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      androidUA = "BikeRaceAndroid_v" + pInfo.versionName;
    } catch (Exception e) {
    }

    return legacyUA + " " + androidUA;
  }

  /**
   * When g() is true, the status is left out, giving "Corrupted: <e()> - <b()>". Otherwise d()
   * leads, for example "404: <e()> - <b()>".
   */
  private static String formatResponseError(h response) {
    String fullError;

    if (response.g()) {
      fullError = String.format(
          Locale.US,
          "Corrupted: %s - %s",
          response.e(),
          response.b());
    } else {
      fullError = String.format(
          Locale.US,
          "%d: %s - %s",
          response.d(),
          response.e(),
          response.b());
    }

    return fullError;
  }

  /**
   * Request to be executed (using POST)
   * 
   * @param url
   *          relative to the configured base
   * @param requestBody
   *          request body
   * @param tokenMode
   *          token injection policy
   * @param expectedStatusCode
   *          expected response status code
   * @param callback
   *          request callback
   * @param cachingKeys
   *          keys used for determining that some cache is still (or not) valid
   */
  public void submitRequest(final String url,
      final RequestBody requestBody,
      TokenMode tokenMode,
      int expectedStatusCode,
      RequestCallback callback,
      Object... cachingKeys) {
    // Always uses POST with cacheTime -1. prepareTask therefore never skips it, and on success
    // every caching key becomes stale, which forces later GETs sharing those keys onto the
    // network.
    this.enqueue(prepareTask(
        url, requestBody, k.POST, tokenMode, -1,
        expectedStatusCode, callback, cachingKeys), callback);
  }

  /**
   * Prepares the executor for processing queued requests.
   */
  public void start() {
    ensureExecutor();
  }

  private Runnable prepareTask(final String url,
      final RequestBody requestBody,
      final k method,
      TokenMode tokenMode,
      final long cacheTime,
      final int expectedStatusCode,
      final RequestCallback callback,
      final Object... cachingKeys) {
    // Only a GET with at least one key can skip the network, and only the first key is consulted.
    // A missing entry, a stale one, a passed expiry or a URL absent from recentUrls all run the
    // request. For example, a fresh entry expiring 1000 ms from now, with its URL listed, yields a
    // task that only calls onDone.
    boolean runRequest = true;

    if (k.GET == method
        && null != cachingKeys
        && cachingKeys.length >= 1) {
      synchronized (cacheEntries) {
      CacheEntry responseCacheEntry = cacheEntries
          .get(cachingKeys[0]);
      if (responseCacheEntry != null) {
        runRequest = responseCacheEntry.stale
            || (responseCacheEntry.expiry > 0 && responseCacheEntry.expiry < (new Date())
                .getTime())
            || !recentUrls.contains(url);
      }
      }
    }

    return runRequest ? createTask(url,
        requestBody,
        method,
        tokenMode,
        cacheTime,
        expectedStatusCode,
        callback,
        cachingKeys)
        : createCallbackTask(callback);
  }

  /**
   * Success requires response.a() to be true, g() to be false and d() to equal expectedStatusCode.
   * Anything else goes to onError with d() as the code.
   */
  private Runnable createTask(final String url,
      final RequestBody postData,
      final k method,
      final TokenMode useTokens,
      final long cacheTime,
      final int expectedStatusCode,
      final RequestCallback callback,
      final Object... cachingKeys) {
    return new Runnable() {
      @Override
      public void run() {
        try {
          h response = execute(
              postData,
              config.getBaseUrl() + url,
              method,
              useTokens);

          if (null != callback) {
            if (response.a()
                && !response.g()
                && response.d() == expectedStatusCode) {

              try {
                // A GET marks each key fresh until now plus cacheTime; any other method marks each
                // key stale. Each step has its own try, so a failing cache update still lets
                // onSuccess run.
                synchronized (cacheEntries) {
                if (null != cachingKeys) {
                  for (Object cachingKey : cachingKeys) {
                    CacheEntry cacheEntry = cacheEntries
                        .get(cachingKey);

                    if (null == cacheEntry) {
                      cacheEntry = new CacheEntry();
                      cacheEntries.put(cachingKey,
                          cacheEntry);
                    }

                    if (k.GET == method) {
                      cacheEntry.stale = false;
                      cacheEntry.expiry = (new Date())
                          .getTime() + cacheTime;
                    } else {
                      cacheEntry.stale = true;
                    }

                    if (recentUrls.size() > 30) {
                      recentUrls.remove(0);
                    }
                    recentUrls.add(url);

                  }
                }
                }
              } catch (Exception e) {
                Log.d("Push", "task", e);
              }

              try {
                callback.onSuccess(response.b());
              } catch (Exception e) {
                Log.d("Push", "task", e);
              }
            } else {
              try {
                callback.onError(response.d(),
                    formatResponseError(response),
                    response.b());
              } catch (Exception e) {
                Log.d("Push", "task", e);
              }
            }
          }
        } catch (Exception exception) {
          // Exceptions from execute, such as a failed token fetch or a timeout, reach onException.
          // An exception thrown by the callback itself is only logged.
          Log.d("Push", "task", exception);
          if (null != callback) {
            try {
              callback.onException(exception);
            } catch (Exception e) {
              Log.d("Push", "task", e);
            }
          }
        }
      }
    };
  }

  /**
   * Used when the cache lets a GET be skipped: onDone is the only notification, and no result is
   * passed.
   */
  private Runnable createCallbackTask(final RequestCallback callback) {
    return new Runnable() {
      @Override
      public void run() {
        if (null != callback) {
          callback.onDone();
        }
      }
    };
  }

  private void clearAccessToken() {
    synchronized (this) {
      accessToken = null;
      // Writing "" and 0 makes loadAccessToken treat the token as absent, so the next ENABLE
      // request fetches a new one.
      preferences.edit().putString("at", "")
          .putString("as", "").putLong("ae", 0).apply();
    }
  }

  private void clearRefreshToken() {
    synchronized (this) {
      refreshToken = null;
      preferences.edit().putString("rt", "")
          .putString("rs", "").putLong("re", 0).apply();
      GeometryUtils.commitInBackground(preferences);
    }
  }

  /**
   * Reverses encrypt: trims, Base64-decodes, runs the shared decryptor and reads the bytes as
   * UTF-8. Both encrypt and decrypt are reached only from execute while it holds this client's
   * monitor, so the two Cipher objects are never used by two threads at once.
   */
  private String decrypt(String encryptedString)
      throws UnsupportedEncodingException, BadPaddingException,
      IllegalBlockSizeException {
    byte[] encryptedBlock = Base64.decode(
        encryptedString.trim(),
        Base64.DEFAULT);
    byte[] rawBytes = decryptor.doFinal(encryptedBlock, 0,
        encryptedBlock.length);
    return new String(rawBytes, "UTF-8");
  }

  private String encrypt(String rawString)
      throws UnsupportedEncodingException, BadPaddingException,
      IllegalBlockSizeException {
    // Trimming means leading or trailing whitespace in a token or secret does not survive a save
    // and load.
    byte[] rawBytes = rawString.trim().getBytes("UTF-8");
    byte[] encryptedBlock = encryptor.doFinal(rawBytes, 0,
        rawBytes.length);
    return Base64.encodeToString(encryptedBlock, Base64.DEFAULT)
        .trim();
  }

  /** Without a network the request is not sent: the callback gets onException at once. */
  private synchronized void enqueue(Runnable task, RequestCallback callback) {
    if (isNetworkAvailable()) {
      try {
        executor.execute(task);
      } catch (RejectedExecutionException rejected) {
        executor.shutdownNow();
        executor = null;
        ensureExecutor();
        if (null != executor
            && !executor.isShutdown()
            && !executor.isTerminated()) {
          enqueue(task, callback);
        }
      } catch (Exception e) {
        Log.d("Push", "enqueue", e);
      }
    } else if (null != callback) {
      callback.onException(new IOException("No network"));
    }
  }

  private boolean isNetworkAvailable() {
    NetworkInfo activeNetworkInfo = connectivityManager
        .getActiveNetworkInfo();
    // A connection that is still being set up counts as available.
    return activeNetworkInfo != null
        && activeNetworkInfo.isConnectedOrConnecting();
  }

  /**
   * Needs a non-null refreshToken, because its a() feeds the l argument. Any failure wipes the
   * stored access token and rethrows to the task, which reports onException.
   */
  private void fetchAccessToken()
      throws UnsupportedEncodingException, BadPaddingException,
      IllegalBlockSizeException {
    try {
      accessToken = oAuthService.a(refreshToken,
          new l(refreshToken.a()));
      saveAccessToken();
    } catch (Exception e) {
      clearAccessToken();
      throw e;
    }
  }

  /**
   * Sends the userId field as the only argument. A failure wipes the stored refresh token and
   * rethrows.
   */
  private void fetchRefreshToken()
      throws UnsupportedEncodingException, BadPaddingException,
      IllegalBlockSizeException {
    try {
      HashMap<String, String> arguments = new HashMap<String, String>();
      arguments.put("userId", userId);
      refreshToken = oAuthService.a(arguments);
      oAuthService.a(refreshToken);
      saveRefreshToken();
    } catch (Exception e) {
      clearRefreshToken();
      throw e;
    }
  }

  /**
   * Both the token and the secret must be non-empty, and a token whose d() is true is discarded as
   * null. Decryption errors propagate, and execute treats them as "no token" and fetches one.
   */
  private void loadAccessToken()
      throws UnsupportedEncodingException, BadPaddingException,
      IllegalBlockSizeException {
    String encryptedToken = preferences.getString("at", "");
    if (!encryptedToken.equals("")) {
      String encryptedSecret = preferences.getString("as", "");
      if (!encryptedSecret.equals("")) {
        j newToken = new j(decrypt(encryptedToken),
            decrypt(encryptedSecret),
            preferences.getLong("ae", 0));
        accessToken = newToken.d() ? null : newToken;
      } else {
        accessToken = null;
      }
    } else {
      accessToken = null;
    }
  }

  private void loadRefreshToken()
      throws UnsupportedEncodingException, BadPaddingException,
      IllegalBlockSizeException {
    String encryptedToken = preferences.getString("rt", "");
    if (!encryptedToken.equals("")) {
      String encryptedSecret = preferences.getString("rs", "");
      if (!encryptedSecret.equals("")) {
        j newToken = new j(decrypt(encryptedToken),
            decrypt(encryptedSecret),
            preferences.getLong("re", 0));
        refreshToken = newToken.d() ? null : newToken;
      } else {
        refreshToken = null;
      }
    } else {
      refreshToken = null;
    }
  }

  /**
   * Does nothing when there is no token, so a null never overwrites a stored one.
   */
  private void saveAccessToken()
      throws UnsupportedEncodingException, BadPaddingException,
      IllegalBlockSizeException {
    if (null != accessToken) {
      String encryptedToken = encrypt(accessToken.a());
      String encryptedSecret = encrypt(accessToken.b());
      preferences.edit().putString("at", encryptedToken)
          .putString("as", encryptedSecret)
          .putLong("ae", accessToken.c()).apply();
      GeometryUtils.commitInBackground(preferences);
    }
  }

  private void saveRefreshToken()
      throws UnsupportedEncodingException, BadPaddingException,
      IllegalBlockSizeException {
    if (null != refreshToken) {
      String encryptedToken = encrypt(refreshToken.a());
      String encryptedSecret = encrypt(refreshToken.b());
      preferences.edit().putString("rt", encryptedToken)
          .putString("rs", encryptedSecret)
          .putLong("re", refreshToken.c()).apply();
      GeometryUtils.commitInBackground(preferences);
    }
  }

  /**
   * A JSON body is set from getJson. A form body adds each field through c(key, value). Both paths
   * send Accept: application/json and the computed User-Agent.
   */
  private static org.b.d.c_2 buildRequest(k method,
      String url,
      RequestBody requestBody,
      String userAgent,
      Context context) {
    org.b.d.c_2 request =
        new org.b.d.c_2(method, url, context);

    request.b("Accept", "application/json");
    request.b("User-Agent", userAgent);

    switch (requestBody.getType()) {
    case JSON:
      request.a(f.a_2.CONTENT_JSON);
      request.a(requestBody.getJson());
      break;
    case FORM_URLENCODED:
      request.a(f.a_2.CONTENT_URL_FORM);
      for (Map.Entry<String, String> formData : requestBody
          .getFormFields().entrySet()) {
        request.c(formData.getKey(), formData.getValue());
      }
      break;
    }

    return request;
  }

  /**
   * Under ENABLE, when either token is null or reports d() true, the refresh token is settled
   * first (load, else fetch), because fetchAccessToken reads it. The access token is settled after
   * that. Fetch errors leave this method and reach the task's onException.
   */
  @SuppressLint("NewApi")
  private h execute(RequestBody requestBody,
      String url,
      k method,
      TokenMode useTokens) throws UnsupportedEncodingException,
      BadPaddingException, IllegalBlockSizeException {
    boolean matchesCache = false;
    org.b.d.c_2 signatureRequest = buildRequest(method,
        url,
        requestBody,
        userAgent,
        context);

    if (useTokens != TokenMode.DISABLE) {
      synchronized (this) {
      if (useTokens == TokenMode.ENABLE && (null == refreshToken
          || refreshToken.d()
          || null == accessToken || accessToken
          .d())) {
        synchronized (this) {
          if (null == refreshToken || refreshToken.d()) {
            try {
              loadRefreshToken();
            } catch (Exception e) {
              Log.d("Push", "task", e);
              refreshToken = null;
            }
            if (null == refreshToken) {
              fetchRefreshToken();
            }
          }

          if (null == accessToken || accessToken.d()) {
            try {
              loadAccessToken();
            } catch (Exception e) {
              Log.d("Push", "task", e);
              accessToken = null;
            }
            if (null == accessToken) {
              fetchAccessToken();
            }
          }
        }
      }

      oAuthService.a(
          (useTokens == TokenMode.ENABLE_NO_TOKEN) ? org.b.d.b_2.a
              : accessToken, signatureRequest);
      }
    }

    // Timeouts are 5 and 10 seconds.
    signatureRequest.a(5, TimeUnit.SECONDS);
    signatureRequest.b(10, TimeUnit.SECONDS);
    signatureRequest.a(false);

    h response = signatureRequest.c();

    // A response matching the cached etag skips signature verification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      try {
        CacheResponse cacheResponse = HttpResponseCache
            .getInstalled().get(
                new URI(signatureRequest.g()),
                signatureRequest.k()
                    .toString(),
                null);

        if (null != cacheResponse
            && null != cacheResponse.getHeaders()) {
          // If the response or the cached headers lack an etag, the resulting NullPointerException
          // is swallowed and matchesCache stays false.
          String etag = response.a("etag");
          matchesCache = etag
              .equals(cacheResponse.getHeaders()
                  .get("etag").get(0));
        }
      } catch (Exception ignored) {
      }
    }

    // Only ENABLE requests are checked, and only when the etag does not match the cache and
    // response.a() is true. A failed check calls response.f() before the response is returned.
    if (useTokens == TokenMode.ENABLE
        && !matchesCache
        && response.a()
        && !oAuthService.a(accessToken, signatureRequest,
            response)) {
      response.f();
    }

    // Wiping both tokens on a 401 makes the next ENABLE request fetch a fresh refresh token and
    // then a fresh access token.
    if (!response.a()
        && useTokens != TokenMode.DISABLE
        && response.d() == 401) {
      synchronized (this) {
        clearAccessToken();
        clearRefreshToken();
      }
    }

    return response;
  }

  /**
   * Creates a pool only when none exists or the old one is shut down. The cached pool adds threads
   * on demand, each one priority level below normal.
   */
  private void ensureExecutor() {
    if (null == executor
        || executor.isShutdown()
        || executor.isTerminated()) {
      executor = Executors
          .newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
              Thread t = new Thread(r);
              t.setPriority(Thread.NORM_PRIORITY - 1);
              return t;
            }
          });
    }

  }
}
