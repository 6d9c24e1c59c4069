/*
 * Keeps the player's available, subscribed and unclaimed tournament lists in step with the server,
 * and runs the tournament actions built on them: joining, starting and finishing qualifying
 * attempts, buying extra turns, downloading rival laps and collecting rewards. fetchAllTournaments
 * sends three list requests through ParallelFetch helpers that share one counter and merge each
 * parsed list into its field. After the third one reports, a member-rewards request attaches
 * reward URLs before the caller is told. Requests carry static or per-tournament tag objects so
 * related cached answers can be invalidated together. startQualifying sets attemptToken for the
 * later finishQualifying call, and the match listener can replay a failed finish through
 * retryPending.
 */
package com.dorrevo.bikerace.fest;

import android.annotation.SuppressLint;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.fest.garage.tournaments.TournamentEntry;
import com.dorrevo.bikerace.multiplayer.SampleRecording;
import com.dorrevo.clock.NtpTime;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TournamentManager {

    private PlayerProfile playerInfo;
    private FestCatalog catalog;
    private LapLoader attemptService;
    /**
     * Id of the current qualifying attempt. startQualifying sets it to a fresh random UUID before
     * its request, finishQualifying puts it into its request path, and the finish callbacks clear
     * it after copying it to lastAttemptKey.
     */
    private String attemptToken;
    /**
     * These four fields hold the arguments of a finish that failed, so retryPending can replay it.
     * They are always set together on failure and nulled together once a finish and its follow-up
     * refresh both succeed.
     */
    private FestSummary pendingState;
    private SampleRecording pendingSession;
    private float pendingTime;
    private StatusCallback pendingCallback;
    /**
     * Attempt id of the last finish request, used to restore attemptToken for a retry.
     */
    private String lastAttemptKey;

    // Cache tags that group requests so they can be invalidated together
    private static final Object subscribedTag = new Object();
    private static final Object unclaimedTag = new Object();
    private static final Object availableTag = new Object();

    /**
     * The three lists start as empty arrays, and each fetch replaces a whole array with the result
     * of mergeTournaments. That method never returns null, so once a fetch has run the fields are
     * still non-null arrays.
     */
    private FestData[] availableTournaments = new FestData[0];
    private FestData[] subscribedTournaments = new FestData[0];
    private FestData[] unclaimedTournaments = new FestData[0];

    private ApiClient networkClient;
    /**
     * Tag for the member-rewards request sent inside fetchAllTournaments. syncTournaments
     * invalidates it together with the three list tags, but refreshIfExpired does not.
     */
    private static final Object claimTag = new Object();

    /**
     * Per-tournament tag objects keyed by tournament key and created on first use by getTrackLock.
     * The same key yields the same object until releaseTrackLocks removes it after a full sync.
     */
    private HashMap<String, Object> trackLocks = new HashMap<String, Object>();
    /**
     * Filled by fetchTournamentList when a fresh response parses. It is reset to null, with
     * trackCount at 0, on every failure path and on a cached answer.
     */
    private TournamentEntry[] trackList = null;
    private int trackCount = 0;

    /**
     * Stored by setPendingUpdate, replayed by flushPendingUpdate and reset by clearPendingUpdate.
     * The listener comes separately from setStateListener. The loading flag is only set and read
     * from outside this class.
     */
    private boolean updatePending = false;
    private boolean loading = false;
    private String pendingTrackId = null;
    private StateListener pendingListener = null;
    private boolean pendingNoStats = false;
    private boolean pendingPayOnAds = false;

    /**
     * Handles a finished run. It reports the time with finishQualifying and, if that succeeds,
     * reloads the tournament through the manager held by the FestManager singleton. Pending state
     * is cleared only when both steps succeed. A failure in either step stores all four arguments
     * and puts the attempt id back, so retryPending can send the same finish again.
     */
    private final MatchListener pendingFinisher = new MatchListener() {
        @Override
        public void onMatchFound(final FestSummary state, final SampleRecording session,
                final float elapsedTime, final StatusCallback callback) {
            // The finish request and the lap upload further down are started one after the other.
            // saveLap is called after finishQualifying returns, not inside its callbacks, so the
            // lap is saved whatever the finish outcome is.
            finishQualifying(state.getId(), state.getName(), elapsedTime, new FinishListener() {
                @Override
                public void onSuccess() {
                    FestManager.getInstance().getTournamentsManager().refreshTournament(state.getId(), new TrackDataListener() {
                        @Override
                        public void onLoaded(String tournamentKey) {
                            // Clearing every pending field and lastAttemptKey here turns
                            // retryPending into a no-op until the next failure stores new
                            // arguments.
                            pendingState = null;
                            pendingSession = null;
                            pendingTime = 0;
                            lastAttemptKey = null;
                            pendingCallback = null;
                            callback.onSuccess();
                        }

                        @Override
                        public void onFailure(String tournamentKey) {
                            pendingState = state;
                            pendingSession = session;
                            pendingTime = elapsedTime;
                            pendingCallback = callback;
                            // finishQualifying empties attemptToken once its request ends and
                            // keeps the old id in lastAttemptKey; this restores it for the retry.
                            attemptToken = lastAttemptKey;
                            callback.onFailure();
                        }
                    });
                }

                @Override
                public void onFailure() {
                    // A failed finish is stored the same way as a failed refresh. A retry
                    // therefore sends the finish again with the attempt id the server has already
                    // seen, instead of only repeating the refresh.
                    pendingState = state;
                    pendingSession = session;
                    pendingTime = elapsedTime;
                    pendingCallback = callback;
                    attemptToken = lastAttemptKey;
                    callback.onFailure();
                }
            });

            // The lap is built from the elapsed time, the type of the state's bike and the
            // recorded samples. It is stored under the tournament id, the state's name and the
            // player's user id.
            LapResult attempt = new LapResult(elapsedTime, state.getBike().getType(), session.getSamples());
            attemptService.saveLap(state.getId(), state.getName(), playerInfo.getUserId(), attempt);
        }
    };

    /**
     * Replays the stored finish only when state, session and callback are all present. A stored
     * time of 0 does not block the replay, because pendingTime is not checked.
     */
    public void retryPending() {
        if (pendingFinisher != null && pendingState != null && pendingSession != null && pendingCallback != null) {
            pendingFinisher.onMatchFound(pendingState, pendingSession, pendingTime, pendingCallback);
        }
    }

    /**
     * getStatus checks the lists in a fixed order, so a key found in several lists gets the status
     * of the first list that matches.
     */
    public enum TournamentStatus {
        NOT_AVAILABLE,
        AVAILABLE,
        SUBSCRIBED,
        UNCLAIMED
    }

    /**
     * Only stores the four collaborators. No request is sent until one of the fetch methods is
     * called.
     */
    TournamentManager(ApiClient apiClient, PlayerProfile profile, LapLoader service, FestCatalog registry) {
        playerInfo = profile;
        catalog = registry;
        attemptService = service;
        networkClient = apiClient;
    }

    /**
     * These three getters return the field arrays themselves, so callers see the same FestData
     * instances that later merges update in place.
     */
    public FestData[] getSubscribed() {
        return subscribedTournaments;
    }

    public FestData[] getUnclaimed() {
        return unclaimedTournaments;
    }

    public FestData[] getAvailable() {
        return availableTournaments;
    }

    /**
     * Searches subscribed first, then unclaimed, then available, and returns the first entry whose
     * key equals tournamentKey, or null if none does. A null key matches nothing. A key listed
     * twice resolves to the subscribed instance, which is also the one refreshTournamentData and
     * joinTournament update.
     */
    public FestData findTournament(String tournamentKey) {
        if (subscribedTournaments != null) {
            for (FestData tournament : subscribedTournaments) {
                if (tournament.getKey().equals(tournamentKey)) {
                    return tournament;
                }
            }
        }

        if (unclaimedTournaments != null) {
            for (FestData tournament : unclaimedTournaments) {
                if (tournament.getKey().equals(tournamentKey)) {
                    return tournament;
                }
            }
        }

        if (availableTournaments != null) {
            for (FestData tournament : availableTournaments) {
                if (tournament.getKey().equals(tournamentKey)) {
                    return tournament;
                }
            }
        }

        return null;
    }

    /**
     * Uses the same order as findTournament, so the status returned matches the instance
     * findTournament returns. For example, a key listed in both subscribed and available gives
     * SUBSCRIBED.
     */
    public TournamentStatus getStatus(String tournamentKey) {
        if (subscribedTournaments != null) {
            for (FestData tournament : subscribedTournaments) {
                if (tournament.getKey().equals(tournamentKey)) {
                    return TournamentStatus.SUBSCRIBED;
                }
            }
        }

        if (unclaimedTournaments != null) {
            for (FestData tournament : unclaimedTournaments) {
                if (tournament.getKey().equals(tournamentKey)) {
                    return TournamentStatus.UNCLAIMED;
                }
            }
        }

        if (availableTournaments != null) {
            for (FestData tournament : availableTournaments) {
                if (tournament.getKey().equals(tournamentKey)) {
                    return TournamentStatus.AVAILABLE;
                }
            }
        }

        return TournamentStatus.NOT_AVAILABLE;
    }

    /**
     * True as soon as any subscribed or available entry reports isStale. Unclaimed entries are not
     * checked, and with both lists empty the result is false.
     */
    public boolean hasReadyTournament() {
        if (subscribedTournaments != null) {
            for (FestData tournament : subscribedTournaments) {
                if (tournament.isStale()) {
                    return true;
                }
            }
        }

        if (availableTournaments != null) {
            for (FestData tournament : availableTournaments) {
                if (tournament.isStale()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * For example, joinKey("t1", "q2") gives "t1@q2". getQualifyingState splits on "@" and reads
     * only the first two parts, so neither key may contain "@" if the pair is to come back intact.
     */
    public static String joinKey(String tournamentKey, String qualifyingKey) {
        return tournamentKey + "@" + qualifyingKey;
    }

    /**
     * Hands out the one finisher instance, so every finished run goes through the same
     * pending-state handling.
     */
    public MatchListener getListener() {
        return pendingFinisher;
    }

    /**
     * Scans only the subscribed list for a tournament whose detail has the rank's name, and
     * returns that tournament's expiry time. It returns 0 when nothing matches or the list is
     * empty.
     */
    public long getTimeFor(FestRank rank) {
        FestData[] all = getSubscribed();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getDetail() != null && all[i].getDetail().getName().equals(rank.getName())) {
                return all[i].getExpiresAt();
            }
        }
        return 0;
    }

    /**
     * Builds the race state for a "tournament@track" key, as made by joinKey. The tournament must
     * be in a list, the track must be found by name and the tournament detail must be set.
     * Otherwise a null dereference throws here. Cached laps are requested with the track's ranking
     * parts and a limit argument of 5.
     */
    public FestSummary getQualifyingState(String qualifyingIndex) {
        String[] parts = qualifyingIndex.split("@");
        FestData tournament = findTournament(parts[0]);
        FestChallenge challenge = tournament.findCategoryByName(parts[1]);
        FestRank rank = tournament.getDetail();
        return new FestSummary(tournament.getKey(), challenge.getName(),
                challenge.getIndex(), challenge.getLevel(), playerInfo.getUserId(), playerInfo.getName(),
                rank.getDefinition().buildBike(),
                attemptService.getCachedLaps(tournament.getKey(), challenge.getName(), challenge.getParts(), 5)
        );
    }

    /**
     * Drops every tag first, including the member-rewards tag, so the following fetch starts from
     * the server rather than from cached answers.
     */
    public void syncTournaments(final SyncListener callback) {
        networkClient.invalidate(availableTag, claimTag, subscribedTag, unclaimedTag);
        fetchAllTournaments(callback);
    }

    /**
     * Runs refreshIfExpired first, so an expired tournament invalidates the list tags before the
     * three requests below go out. The three helpers share one counter of 3. The wrapper listener
     * runs only after the last of them reports, and only then is the member-rewards request sent.
     */
    public void fetchAllTournaments(final SyncListener callback) {
        refreshIfExpired();

        ParallelFetch[] helpers = ParallelFetch.createFetchers(TournamentManager.this, new SyncListener() {
            @Override
            public void onSuccess(final FestData[] available, final FestData[] subscribed, final FestData[] unclaimed) {
                networkClient.get(FestEndpoints.TournamentEndpoints.memberRewardsPath(playerInfo.getUserId()),
                        60000L, HttpURLConnection.HTTP_OK, new ApiCallback() {
                            @Override
                            public void onResponse(String responseString) {
                                try {
                                    // Locks the manager, the same monitor syncMemberRewards uses,
                                    // so two reward responses cannot write URLs at the same time.
                                    // The caller's onSuccess and the tag cleanup also run inside
                                    // that lock.
                                    synchronized (TournamentManager.this) {
                                        applyMemberRewards(responseString);
                                        if (callback != null) {
                                            callback.onSuccess(available, subscribed, unclaimed);
                                        }

                                        // Runs after the caller has been notified. It drops the
                                        // tag objects of tournaments found in any list.
                                        releaseTrackLocks();
                                    }
                                } catch (Exception e) {
                                    // This catch also covers exceptions thrown from the caller's
                                    // own onSuccess, so a throwing success handler is followed by
                                    // an onFailure call.
                                    if (BuildFlags.isDebug()) {
                                        e.printStackTrace();
                                    }

                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            }

                            @Override
                            public void onCached() {
                                try {
                                    if (callback != null) {
                                        callback.onSuccess(available, subscribed, unclaimed);
                                    }
                                } catch (Exception e) {
                                    if (BuildFlags.isDebug()) {
                                        e.printStackTrace();
                                    }

                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            }

                            @Override
                            public void onError(int type, String reason, String content) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }

                            @Override
                            public void onException(Throwable e) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        }, claimTag);
            }

            // Reached when the last list request reported and at least one failed to load or
            // parse. The member-rewards request is then skipped.
            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }, 3, playerInfo, catalog);

        // Helper 0 feeds available, helper 1 subscribed and helper 2 unclaimed. Each listener has
        // to be set before its request is sent, because ParallelFetch calls it on every response,
        // and a missing listener would only surface as a caught failure.
        helpers[0].setResultListener(new ParallelFetch.ResultCallback() {
            @Override
            public void onLoaded(FestData[] tournaments) {
                availableTournaments = mergeTournaments(availableTournaments, tournaments);
            }
        });
        // Uses 60000 ms, the same value refreshTournamentData names ttl, and expects HTTP 200. The
        // last argument is the list's own tag.
        networkClient.get(FestEndpoints.TournamentEndpoints.availableTournamentsPath(playerInfo.getUserId()),
                60000L, HttpURLConnection.HTTP_OK, helpers[0], availableTag);

        helpers[1].setResultListener(new ParallelFetch.ResultCallback() {
            @Override
            public void onLoaded(FestData[] tournaments) {
                subscribedTournaments = mergeTournaments(subscribedTournaments, tournaments);
            }
        });
        networkClient.get(FestEndpoints.TournamentEndpoints.subscribedTournamentsPath(playerInfo.getUserId()),
                60000L, HttpURLConnection.HTTP_OK, helpers[1], subscribedTag);

        helpers[2].setResultListener(new ParallelFetch.ResultCallback() {
            @Override
            public void onLoaded(FestData[] tournaments) {
                unclaimedTournaments = mergeTournaments(unclaimedTournaments, tournaments);
            }
        });
        networkClient.get(FestEndpoints.TournamentEndpoints.unclaimedTournamentsPath(playerInfo.getUserId()),
                60000L, HttpURLConnection.HTTP_OK, helpers[2], unclaimedTag);
    }

    /**
     * A standalone version of the reward step in fetchAllTournaments, with the same parsing and
     * locking. It passes no tag, and a cached answer reports success without parsing anything.
     */
    public void syncMemberRewards(final RewardSyncListener listener) {
        networkClient.get(FestEndpoints.TournamentEndpoints.memberRewardsPath(playerInfo.getUserId()),
                60000L, HttpURLConnection.HTTP_OK, new ApiCallback() {
                    @Override
                    public void onResponse(String responseString) {
                        try {
                            synchronized (TournamentManager.this) {
                                applyMemberRewards(responseString);
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            }
                        } catch (Exception e) {
                            if (BuildFlags.isDebug()) {
                                e.printStackTrace();
                            }

                            if (listener != null) {
                                listener.onFailure();
                            }
                        }
                    }

                    @Override
                    public void onCached() {
                        try {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } catch (Exception e) {
                            if (BuildFlags.isDebug()) {
                                e.printStackTrace();
                            }

                            if (listener != null) {
                                listener.onFailure();
                            }
                        }
                    }

                    @Override
                    public void onError(int type, String reason, String content) {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }

                    @Override
                    public void onException(Throwable e) {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }
                }, null);
    }

    /**
     * Loads the summary list from the unclaimed summary path. With a null callback a fresh
     * response is ignored and the fields are left untouched, while every failure path still resets
     * them.
     */
    public void fetchTournamentList(final TournamentListListener callback) {
        ApiCallback listener = new ApiCallback() {
            @Override
            public void onResponse(String responseString) {
                if (callback != null) {
                    try {
                        // For example, a response with three entries stores those three and sets
                        // trackCount to 3 before the caller is told. A parse error in any entry
                        // drops the whole list.
                        TournamentEntry[] result = parseTournamentList(responseString);
                        trackList = result;
                        trackCount = result.length;
                        callback.onLoaded(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        trackList = null;
                        trackCount = 0;
                        callback.onFailure();
                    }
                }
            }

            // onCached brings no body, so there is nothing to parse. It is handled like a failure
            // and clears the list.
            @Override
            public void onCached() {
                trackList = null;
                trackCount = 0;
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onError(int type, String reason, String content) {
                trackList = null;
                trackCount = 0;
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(Throwable e) {
                trackList = null;
                trackCount = 0;
                if (callback != null) {
                    callback.onFailure();
                }
            }
        };
        networkClient.get(FestEndpoints.TournamentEndpoints.unclaimedSummaryPath(playerInfo.getUserId()),
                60000L, HttpURLConnection.HTTP_OK,
                listener, null);
    }

    public TournamentEntry[] getTrackList() {
        return trackList;
    }

    public int getTrackCount() {
        return trackCount;
    }

    /**
     * Changes only the count, so afterwards getTrackCount and the length of getTrackList can
     * differ.
     */
    public void setTrackCount(int count) {
        trackCount = count;
    }

    /**
     * The cached variant, with a 60 s ttl and the tournament's tag.
     */
    public void refreshTournament(String tournamentKey, final TrackDataListener callback) {
        refreshTournamentData(tournamentKey, callback, false);
    }

    /**
     * With skipCache the request uses a ttl of 0 and no tag. Otherwise it uses 60000 ms and the
     * tournament's tag. The parsed data is merged into the instance already held in the lists, so
     * every holder of that FestData sees the update. A tournament missing from all lists makes
     * local null, which ends in onFailure.
     */
    public void refreshTournamentData(final String tournamentKey, final TrackDataListener callback, boolean skipCache) {
        Object lock = getTrackLock(tournamentKey);
        long ttl = 60000L;
        if (skipCache) {
            ttl = 0;
            lock = null;
        }

        networkClient.get(FestEndpoints.TournamentEndpoints.tournamentPath(tournamentKey),
                ttl, HttpURLConnection.HTTP_OK, new ApiCallback() {
                    @Override
                    public void onResponse(String responseString) {
                        try {
                            FestData tournament = parseTournament(responseString, playerInfo, catalog);
                            FestData local = findTournament(tournamentKey);
                            local.update(tournament);

                            if (callback != null) {
                                // The caller's onLoaded has its own catch, so an exception it
                                // throws is only logged and does not turn into onFailure.
                                try {
                                    callback.onLoaded(tournamentKey);
                                } catch (Exception e) {
                                    if (BuildFlags.isDebug()) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (BuildFlags.isDebug()) {
                                e.printStackTrace();
                            }

                            if (callback != null) {
                                callback.onFailure(tournamentKey);
                            }
                        }
                    }

                    @Override
                    public void onCached() {
                        try {
                            if (callback != null) {
                                try {
                                    callback.onLoaded(tournamentKey);
                                } catch (Exception e) {
                                    if (BuildFlags.isDebug()) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (BuildFlags.isDebug()) {
                                e.printStackTrace();
                            }

                            if (callback != null) {
                                callback.onFailure(tournamentKey);
                            }
                        }
                    }

                    @Override
                    public void onError(int type, String reason, String content) {
                        if (callback != null) {
                            callback.onFailure(tournamentKey);
                        }
                    }

                    @Override
                    public void onException(Throwable e) {
                        if (callback != null) {
                            callback.onFailure(tournamentKey);
                        }
                    }
                }, lock);
    }

    /**
     * Joins with the chosen bike by posting a tournament_membership record that holds the
     * tournament id, the bike item id and a bike descriptor. It expects HTTP 201 and sends
     * playerInfo and the available and subscribed tags with the request. Any JSON building error
     * reports onFailure before anything is sent.
     */
    public void joinTournament(final String tournamentKey, Bike.BikeType bikeType,
            final String bikeId, final JoinListener callback) {
        try {
            JSONObject bikeRecord = new JSONObject();
            bikeRecord.put("type", "bike");
            // The bike descriptor carries the server's code for the bike type from FestLookup,
            // while bike_item_id names the player's own bike item.
            bikeRecord.put("bike_id", FestLookup.getBikeCode(bikeType));

            JSONObject memberRecord = new JSONObject();
            memberRecord.put("tournament_id", tournamentKey);
            memberRecord.put("bike_item_id", bikeId);
            memberRecord.put("bike_descriptor", bikeRecord);

            JSONObject root = new JSONObject();
            root.put("tournament_membership", memberRecord);

            networkClient.post(FestEndpoints.TournamentEndpoints.tournamentMembershipsPath(playerInfo.getUserId()),
                    root.toString(), null, HttpURLConnection.HTTP_CREATED,
                    new ApiCallback() {
                        @Override
                        public void onResponse(String responseString) {
                            try {
                                JSONObject payload = new JSONObject(responseString);
                                JSONObject member = payload.getJSONObject("tournament_membership");
                                String joinedKey = member.getString("tournament_id");
                                FestData tournament = findTournament(tournamentKey);
                                // The local entry found under the old key is re-keyed to the id
                                // the server returned. Later lookups must use joinedKey, and the
                                // success callback passes that key on. If the tournament is in no
                                // list, the null dereference ends in onFailure.
                                tournament.setKey(joinedKey);
                                if (callback != null) {
                                    callback.onSuccess(joinedKey);
                                }
                            } catch (Exception e) {
                                if (BuildFlags.isDebug()) {
                                    e.printStackTrace();
                                }

                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        }

                        @Override
                        public void onCached() {
                            throw new UnsupportedOperationException();
                        }

                        @Override
                        public void onError(int type, String reason, String content) {
                            // A 403 whose first error code is "unclaimed" becomes onUnclaimed. Any
                            // other code, a body that does not parse, or any other status becomes
                            // onFailure.
                            if (type == HttpURLConnection.HTTP_FORBIDDEN) {
                                try {
                                    JSONObject errorPayload = new JSONObject(content);
                                    JSONArray errors = errorPayload.getJSONArray("errors");
                                    JSONObject errorObj = errors.getJSONObject(0);
                                    String errorCode = errorObj.getString("code");
                                    if ("unclaimed".equals(errorCode)) {
                                        callback.onUnclaimed();
                                    } else {
                                        callback.onFailure();
                                    }
                                } catch (Exception e) {
                                    if (BuildFlags.isDebug()) {
                                        e.printStackTrace();
                                    }

                                    callback.onFailure();
                                }
                            } else {
                                callback.onFailure();
                            }
                        }

                        @Override
                        public void onException(Throwable e) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }, playerInfo, availableTag, subscribedTag);
        } catch (Exception failure) {
            if (BuildFlags.isDebug()) {
                failure.printStackTrace();
            }

            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Announces the start of a qualifying attempt with a PUT that expects HTTP 204 and carries the
     * tournament's tag. A 403 is mapped by its first error code to onExpired, onMissing,
     * onUnclaimed or onError. Other statuses and exceptions give onError.
     */
    public void startQualifying(String tournamentKey, String qualifyingId,
            final QualifyingResultListener callback) {
        try {
            // Set before building the request, because the id is part of the PUT path. Each call
            // replaces the earlier id even if that attempt was never finished, and the new id
            // stays in place even when the PUT fails.
            attemptToken = UUID.randomUUID().toString();

            JSONObject qualifyRecord = new JSONObject();
            qualifyRecord.put("track_id", qualifyingId);
            qualifyRecord.put("player_id", playerInfo.getUserId());

            JSONObject qualifyRoot = new JSONObject();
            qualifyRoot.put("started_qualifying_attempt", qualifyRecord);

            networkClient.put(FestEndpoints.TournamentEndpoints.startedQualifyingAttemptsPath(tournamentKey, attemptToken),
                    qualifyRoot.toString(), HttpURLConnection.HTTP_NO_CONTENT,
                    new ApiCallback() {
                        @Override
                        public void onResponse(String responseString) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }

                        @Override
                        public void onCached() {
                            throw new UnsupportedOperationException();
                        }

                        @Override
                        public void onError(int type, String reason, String content) {
                            if (callback != null) {
                                if (type == HttpURLConnection.HTTP_FORBIDDEN) {
                                    try {
                                        JSONObject errorPayload = new JSONObject(content);
                                        JSONArray errors = errorPayload.getJSONArray("errors");
                                        JSONObject first = errors.getJSONObject(0);
                                        String errorCode = first.getString("code");
                                        if ("expired".equals(errorCode)) {
                                            callback.onExpired();
                                        } else if ("missing".equals(errorCode)) {
                                            callback.onMissing();
                                        } else if ("unclaimed".equals(errorCode)) {
                                            callback.onUnclaimed();
                                        } else {
                                            callback.onError();
                                        }
                                    } catch (Exception e) {
                                        if (BuildFlags.isDebug()) {
                                            e.printStackTrace();
                                        }

                                        callback.onError();
                                    }
                                } else {
                                    callback.onError();
                                }
                            }
                        }

                        @Override
                        public void onException(Throwable e) {
                            if (callback != null) {
                                callback.onError();
                            }
                        }
                    }, getTrackLock(tournamentKey));
        } catch (JSONException failure) {
            if (BuildFlags.isDebug()) {
                failure.printStackTrace();
            }

            if (callback != null) {
                callback.onError();
            }
        }
    }

    /**
     * Reports the elapsed time for the current attemptToken and expects 204 No Content. Both
     * outcomes empty attemptToken. The id is first kept in lastAttemptKey, which is how
     * a retry through the match listener gets it back.
     */
    public void finishQualifying(String tournamentKey, String qualifyingId, float duration,
            final FinishListener callback) {
        try {
            JSONObject finishRecord = new JSONObject();
            finishRecord.put("track_id", qualifyingId);
            finishRecord.put("player_id", playerInfo.getUserId());
            // The elapsed time goes into the body as the float duration passed in, next to the
            // track id and player id.
            finishRecord.put("elapsed_time", duration);

            JSONObject finishRoot = new JSONObject();
            finishRoot.put("finished_qualifying_attempt", finishRecord);

            // The path uses attemptToken as it stands when this runs. A finish sent without a
            // preceding startQualifying uses whatever value the field holds at that moment.
            networkClient.put(FestEndpoints.TournamentEndpoints.finishedQualifyingAttemptsPath(tournamentKey, attemptToken),
                    finishRoot.toString(), HttpURLConnection.HTTP_NO_CONTENT,
                    new ApiCallback() {
                        @Override
                        public void onResponse(String responseString) {
                            lastAttemptKey = attemptToken;
                            attemptToken = "";
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }

                        @Override
                        public void onCached() {
                            throw new UnsupportedOperationException();
                        }

                        @Override
                        public void onError(int type, String reason, String content) {
                            lastAttemptKey = attemptToken;
                            attemptToken = "";
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }

                        @Override
                        public void onException(Throwable e) {
                            lastAttemptKey = attemptToken;
                            attemptToken = "";
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }, getTrackLock(tournamentKey));
        } catch (JSONException failure) {
            if (BuildFlags.isDebug()) {
                failure.printStackTrace();
            }

            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Buys an extra qualifying turn with a POST that expects HTTP 201 and sends playerInfo and the
     * tournament's tag. HTTP 402 maps to onInsufficientGems, 403 to onForbidden, and anything else
     * or an exception to onError.
     */
    public void useExtraTurn(String tournamentKey, String qualifyingId, final ExtraTurnListener callback) {
        try {
            JSONObject turnRecord = new JSONObject();
            turnRecord.put("player_id", playerInfo.getUserId());
            turnRecord.put("track_id", qualifyingId);

            JSONObject turnRoot = new JSONObject();
            turnRoot.put("extra_turn", turnRecord);

            networkClient.post(FestEndpoints.TournamentEndpoints.extraTurnsPath(tournamentKey),
                    turnRoot.toString(), null, HttpURLConnection.HTTP_CREATED,
                    new ApiCallback() {
                        @Override
                        public void onResponse(String responseString) {
                            if (callback != null) {
                                callback.onSuccess();
                            }

                            // The spend is logged after the callback, using the price and stamina
                            // values at that moment. For example, a price of 10 with stamina 50
                            // logs a change of -10 and a balance of 40.
                            int cost = playerInfo.getExtraTurnPrice();
                            AnalyticsTracker.getInstance().trackRubyEconomy(AnalyticsTracker.RubyEconomyKind.ATTEMPT, -cost,
                                    playerInfo.getStamina() - cost);
                        }

                        @Override
                        public void onCached() {
                            throw new UnsupportedOperationException();
                        }

                        @Override
                        public void onError(int type, String reason, String content) {
                            if (callback != null) {
                                if (type == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
                                    callback.onInsufficientGems();
                                } else if (type == HttpURLConnection.HTTP_FORBIDDEN) {
                                    callback.onForbidden();
                                } else {
                                    callback.onError();
                                }
                            }
                        }

                        @Override
                        public void onException(Throwable e) {
                            if (callback != null) {
                                callback.onError();
                            }
                        }
                    }, playerInfo, getTrackLock(tournamentKey));
        } catch (Exception failure) {
            if (BuildFlags.isDebug()) {
                failure.printStackTrace();
            }

            if (callback != null) {
                callback.onError();
            }
        }
    }

    /**
     * Only stores the arguments. Nothing is sent until flushPendingUpdate runs. skipTracking
     * becomes the collectingMemberRewards argument, and adRewardOnly becomes adGemsOnly.
     */
    public void setPendingUpdate(String trackId, boolean skipTracking, boolean adRewardOnly) {
        updatePending = true;
        pendingTrackId = trackId;
        pendingNoStats = skipTracking;
        pendingPayOnAds = adRewardOnly;
    }

    public void setLoading(boolean value) {
        loading = value;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setStateListener(StateListener listener) {
        pendingListener = listener;
    }

    public boolean hasPendingUpdate() {
        return updatePending;
    }

    public void clearPendingUpdate() {
        updatePending = false;
        pendingTrackId = null;
        pendingListener = null;
        pendingNoStats = false;
        pendingPayOnAds = false;
    }

    /**
     * Sends the stored request when one is stored and returns true. It does not clear the stored
     * values, so a second flush sends the same request again unless clearPendingUpdate runs in
     * between.
     */
    public boolean flushPendingUpdate() {
        if (updatePending) {
            loadTournamentRewards(pendingTrackId, pendingListener, pendingNoStats, pendingPayOnAds);
            return true;
        }

        return false;
    }

    /**
     * Collects a reward by sending DELETE to the URL that applyMemberRewards stored on the
     * tournament, expecting HTTP 200. An unknown tournament gets no callback at all. A known
     * tournament without a URL gets onNoReward. The request sends playerInfo and all three list
     * tags plus the tournament's tag.
     */
    public void loadTournamentRewards(final String tournamentKey, final StateListener callback,
            boolean collectingMemberRewards, boolean adGemsOnly) {
        final boolean skipBikeTracking = collectingMemberRewards;
        final FestData tournament = findTournament(tournamentKey);
        if (tournament != null) {
            String rewardUrl = tournament.getUrl();
            if (rewardUrl != null) {
                // The query string is appended starting with "?", which requires rewardUrl to have
                // no query of its own.
                if (adGemsOnly) {
                    String playerId = FestManager.getInstance().getPlayerProfile().getUserId();
                    rewardUrl += "?player_id=" + playerId + "&pay_on_ads=true";
                }

                networkClient.delete(rewardUrl, HttpURLConnection.HTTP_OK,
                        new ApiCallback() {
                            @Override
                            public void onResponse(String responseString) {
                                try {
                                    // All four parsers read the same response body. Any exception
                                    // in them, or in the callback below, ends in onFailure.
                                    PlayerUpdates updates = parsePlayerUpdates(responseString);
                                    MemberRewardInfo memberReward = parseMemberReward(responseString);
                                    MemberRewardInfo tournamentReward = parseTournamentReward(responseString);
                                    UpdatedRewards pricing = parseRetryPrice(responseString);

                                    if (callback != null) {
                                        // Without a member reward, the tournament reward is passed
                                        // as detail and merged bike, and summary is null. If
                                        // neither reward is present, tournamentReward is null, and
                                        // the dereference ends in onFailure.
                                        if (memberReward == null) {
                                            callback.onReward(null, tournamentReward.reward, tournamentReward.mergedBike,
                                                    updates.fameLevelChanged, updates.fameLevel, updates.gemsDelta, skipBikeTracking,
                                                    pricing.retryPrice, pricing.gemsCount, pricing.adForExtraReward);
                                        } else {
                                            // With a member reward, that reward fills both the
                                            // summary and the detail argument, and its merged bike
                                            // is passed along.
                                            callback.onReward(memberReward.reward, memberReward.reward, memberReward.mergedBike,
                                                    updates.fameLevelChanged, updates.fameLevel, updates.gemsDelta, skipBikeTracking,
                                                    pricing.retryPrice, pricing.gemsCount, pricing.adForExtraReward);

                                            // A bike prize is logged with source PRIZE and the
                                            // reward's bike. Otherwise a merged bike is logged
                                            // with source COMPLETED. When neither applies, only a
                                            // USE_SLOT garage change of +1 is logged.
                                            AnalyticsTracker.TournamentBikeSource bikeSource = null;
                                            Bike.BikeType bikeType = null;
                                            if (memberReward.reward.getRewardType() == FestReward.RewardType.BIKE) {
                                                bikeSource = AnalyticsTracker.TournamentBikeSource.PRIZE;
                                                bikeType = memberReward.reward.getBike();
                                            } else if (memberReward.mergedBike != null) {
                                                bikeSource = AnalyticsTracker.TournamentBikeSource.COMPLETED;
                                                bikeType = memberReward.mergedBike;
                                            }

                                            if (bikeType != null) {
                                                catalog.getBikeInfo(bikeType).getName();
                                            }

                                            if (bikeSource != null) {
                                                FestRank.FestDefinition def = FestManager.getInstance().getCatalog().getBikeInfo(bikeType);
                                                int category = def.getCategory();
                                                String series = def.getName();
                                                AnalyticsTracker.getInstance().trackGotTournamentBike(
                                                        bikeSource, series, category,
                                                        AnalyticsTracker.TournamentRewardSource.PRIZE);
                                                AnalyticsTracker.getInstance().trackGarageVar(AnalyticsTracker.GarageVarKind.FREE_SLOT,
                                                        -1, playerInfo.getSlotCount() - 3, playerInfo.getReservedSlots());
                                            } else {
                                                AnalyticsTracker.getInstance().trackGarageVar(AnalyticsTracker.GarageVarKind.USE_SLOT,
                                                        1, playerInfo.getSlotCount() + 1, playerInfo.getReservedSlots());
                                            }
                                        }
                                    }

                                    // The flag passed in as collectingMemberRewards decides
                                    // whether the finish is logged. The same value reaches
                                    // onReward as its seen argument.
                                    if (!skipBikeTracking) {
                                        Item standing = tournament.findItemByPlayerId(playerInfo.getUserId());
                                        FestCategory[] members = tournament.getGroups();
                                        if (standing != null && members != null) {
                                            // getCount holds the category value set while parsing.
                                            // The other two values are the member count and the
                                            // player's standing position, and nothing is logged if
                                            // either is missing.
                                            int prize = tournament.getCount();
                                            int participants = members.length;
                                            int rank = standing.getPosition();
                                            AnalyticsTracker.getInstance().trackFinishedTournament(prize, participants, rank);
                                        }
                                    }
                                } catch (Exception e) {
                                    if (BuildFlags.isDebug()) {
                                        e.printStackTrace();
                                    }

                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            }

                            @Override
                            public void onCached() {
                                throw new UnsupportedOperationException();
                            }

                            @Override
                            public void onError(int type, String reason, String content) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }

                            @Override
                            public void onException(Throwable e) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        }, playerInfo, availableTag, subscribedTag, unclaimedTag, getTrackLock(tournamentKey));
            } else if (callback != null) {
                callback.onNoReward();
            }
        }
    }

    /**
     * Uses NTP time. If any subscribed or available tournament expires at or before now, the three
     * list tags are invalidated. For example, expiresAt 1000 with now 1000 counts as expired. The
     * member-rewards tag is left alone, and two matching lists invalidate twice.
     */
    public void refreshIfExpired() {
        long currentTime = NtpTime.currentTime().getTime();
        if (subscribedTournaments != null) {
            // Locks the array instance current at this moment. A fetch that replaces the field
            // assigns a different array, so this lock does not hold back that assignment.
            synchronized (subscribedTournaments) {
                for (FestData tournament : subscribedTournaments) {
                    if (tournament.getExpiresAt() <= currentTime) {
                        networkClient.invalidate(subscribedTag, unclaimedTag, availableTag);
                        break;
                    }
                }
            }
        }

        if (availableTournaments != null) {
            synchronized (availableTournaments) {
                for (FestData tournament : availableTournaments) {
                    if (tournament.getExpiresAt() <= currentTime) {
                        networkClient.invalidate(subscribedTag, unclaimedTag, availableTag);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates the tag object on first use under the map's own monitor, so two threads asking for
     * the same key get the same object.
     */
    private Object getTrackLock(String trackId) {
        synchronized (trackLocks) {
            Object result = trackLocks.get(trackId);
            if (result == null) {
                result = new Object();
                trackLocks.put(trackId, result);
            }
            return result;
        }
    }

    /**
     * Removes each entry whose key appears in available, subscribed or unclaimed. Entries for keys
     * in no list stay in the map. The iterator's remove deletes entries during the walk without a
     * ConcurrentModificationException.
     */
    private void releaseTrackLocks() {
        synchronized (trackLocks) {
            Iterator<String> keys = trackLocks.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                boolean remove = false;
                for (FestData data : availableTournaments) {
                    if (data.getKey().equals(key)) {
                        remove = true;
                        break;
                    }
                }

                if (!remove) {
                    for (FestData data : subscribedTournaments) {
                        if (data.getKey().equals(key)) {
                            remove = true;
                            break;
                        }
                    }
                }

                if (!remove) {
                    for (FestData data : unclaimedTournaments) {
                        if (data.getKey().equals(key)) {
                            remove = true;
                            break;
                        }
                    }
                }

                if (remove) {
                    keys.remove();
                }
            }
        }
    }

    /**
     * Starts one lap download per ranking entry of every track, without a callback. The tournament
     * must be in a list, or the loop throws.
     */
    public void loadTrackStandings(String tournamentKey) {
        FestData tournament = findTournament(tournamentKey);

        for (FestChallenge track : tournament.getCategories()) {
            for (LapEntry result : track.getParts()) {
                attemptService.loadLap(tournamentKey, track.getName(), result.getPlayerId(), playerInfo.getUserId(), null);
            }
        }
    }

    /**
     * Downloads the laps of the top five ranked players of one track, or of all of them when there
     * are fewer, and reports once. The result is success only if every download reports loaded
     * before 5000 ms. For example, with three rankings, two loads and one failure give onFailure
     * when the third reports. With no rankings nothing is requested, and only the timer reports,
     * as failure.
     */
    public void loadTrackAttempts(final String tournamentKey, String qualifyingKey, final ActionCallback callback) {
        FestData tournament = findTournament(tournamentKey);
        FestChallenge track = tournament.findCategoryByName(qualifyingKey);
        final LapEntry[] rankings = track.getParts();

        // Caps the count at five. For example, 8 rankings give 5 downloads and 2 rankings give 2.
        final int length = Math.min(5, rankings.length);
        final Timer timer = new Timer();
        final OnceCallback once = new OnceCallback(callback);
        LapLoader.LapCallback listener = null;
        // Without a caller callback no lap listener is built, so nothing cancels the timer. Five
        // seconds later it still destroys the lap service.
        if (callback != null) {
            listener = new LapLoader.LapCallback() {
                private int count = 0;
                private boolean allSucceeded = true;

                @Override
                public void onLoaded(LapResult entry) {
                    // Counts are updated under the listener's own lock, so two results arriving
                    // together cannot both miss the final count.
                    synchronized (this) {
                        count += 1;
                        checkDone();
                    }
                }

                @Override
                public void onFailure() {
                    synchronized (this) {
                        count += 1;
                        allSucceeded = false;
                        checkDone();
                    }
                }

                private void checkDone() {
                    if (count >= length && callback != null) {
                        timer.cancel();
                        // Lap results and the timeout both report through the shared OnceCallback,
                        // so the caller hears only the first of them.
                        once.fire(allSucceeded);
                    }
                }
            };
        }

        // Gives up on the downloads after a timeout, scheduled before they start: a download that ends
        // first cancels the timer, which could then no longer be scheduled
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                attemptService.destroy();
                once.fire(false);
                timer.cancel();
            }
        }, 5000);

        for (int i = 0; i < length; i++) {
            attemptService.loadLap(tournamentKey, track.getName(), rankings[i].getPlayerId(), playerInfo.getUserId(), listener);
        }
    }

    /**
     * Makes the same destroy call the download timeout makes.
     */
    public void cancelDownloads() {
        attemptService.destroy();
    }

    /**
     * For each member_rewards entry, the matching tournament gets a reward URL built from the user
     * id and the reward id. Entries for tournaments in no list are skipped. A later entry for the
     * same tournament overwrites an earlier one. A body without member_rewards throws.
     */
    private void applyMemberRewards(String responseString) throws JSONException {
        JSONObject root = new JSONObject(responseString);
        JSONArray list = root.getJSONArray("member_rewards");
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            String rewardId = entry.getString("id");
            String tournamentKey = entry.getString("tournament_id");
            FestData found = findTournament(tournamentKey);
            if (found != null) {
                found.setUrl(FestEndpoints.TournamentEndpoints.memberRewardPath(playerInfo.getUserId(), rewardId));
            }
        }
    }

    /**
     * Maps the tournaments array one to one. One malformed entry throws and fails the whole list.
     */
    private static FestData[] parseTournaments(String content, PlayerProfile playerInfo, FestCatalog catalog) throws JSONException {
        JSONObject root = new JSONObject(content);
        JSONArray tournaments = root.getJSONArray("tournaments");
        FestData[] result = new FestData[tournaments.length()];
        for (int i = 0; i < tournaments.length(); i++) {
            JSONObject entry = tournaments.getJSONObject(i);
            FestData tournament = parseTournamentObject(playerInfo, entry, catalog);
            result[i] = tournament;
        }

        return result;
    }

    /**
     * Reads id, category, player count, position and reward probabilities for each summary entry.
     * Any missing required field throws and fails the whole list.
     */
    private static TournamentEntry[] parseTournamentList(String responseString) throws JSONException {
        TournamentEntry[] result = new TournamentEntry[0];
        JSONObject response = new JSONObject(responseString);
        JSONArray array = response.getJSONArray("tournaments");
        if (array != null) {
            result = new TournamentEntry[array.length()];
            for (int i = 0; i < result.length; i++) {
                JSONObject trackJSON = array.getJSONObject(i);
                String id = trackJSON.getString("id");
                int categoryId = trackJSON.getInt("category_id");
                int numberOfPlayers = trackJSON.getInt("number_of_players");
                int position = trackJSON.getInt("position");
                float[] rewardProbabilities = parseFloats(trackJSON.getJSONArray("reward_probabilities"));
                TournamentEntry trackEntry = new TournamentEntry(id, categoryId, numberOfPlayers, position, rewardProbabilities);
                result[i] = trackEntry;
            }
        }
        return result;
    }

    /**
     * An element that cannot be read as a number is logged and stays 0 in the result. For example,
     * [0.5, "x", 0.25] becomes [0.5, 0.0, 0.25].
     */
    private static float[] parseFloats(JSONArray jsonArray) {
        float[] result = new float[0];
        if (jsonArray != null) {
            result = new float[jsonArray.length()];
            for (int i = 0; i < result.length; i++) {
                try {
                    result[i] = (float) jsonArray.getDouble(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Unwraps the single tournament object that the per-tournament endpoint returns.
     */
    private static FestData parseTournament(String content, PlayerProfile playerInfo, FestCatalog catalog) throws JSONException {
        JSONObject object = new JSONObject(content).getJSONObject("tournament");
        return parseTournamentObject(playerInfo, object, catalog);
    }

    /**
     * Builds a FestData from id, expires_at, stamina_fee, requirements and the tracks of
     * course_info, all of them required. Optional fields refine it in a fixed order. Tracks have
     * to exist before track_rankings is read, because rankings are attached to tracks found by
     * name.
     */
    @SuppressLint("SimpleDateFormat")
    private static FestData parseTournamentObject(PlayerProfile playerInfo, JSONObject object, FestCatalog catalog)
            throws JSONException {
        String tournamentId = object.getString("id");
        long timestamp = FestResources.parseIsoTimestamp(object
                .getString("expires_at"));
        int fee = object.getInt("stamina_fee");
        JSONObject requirements = object.getJSONObject("requirements");
        FestRequirement[] eligibility = parseRequirements(requirements);
        JSONObject courseInfo = object.getJSONObject("course_info");
        JSONArray trackArray = courseInfo.getJSONArray("tracks");
        FestChallenge[] challenges = parseTracks(trackArray);
        FestData tournament = new FestData(tournamentId, timestamp, fee,
                eligibility, challenges);

        // Only positive values are stored. A missing key falls back to -1 and is ignored.
        int maxAttempts = courseInfo.optInt("max_qualifying_attempts", -1);
        if (maxAttempts > 0) {
            tournament.setVersion(maxAttempts);
        }

        int categoryId = object.optInt("category_id", -1);
        // Only category ids 1 to 5 are kept. For example, 3 is stored, while 0 or 6 leaves the
        // count as it was.
        if (categoryId > 0 && categoryId < 6) {
            tournament.setCount(categoryId);
        }

        long categoryExpiresAt = FestResources.parseIsoTimestamp(object
                .optString("category_expires_at"));
        // Only a positive parsed value replaces the timestamp, so a missing or unparsable category
        // expiry leaves the tournament as built.
        if (categoryExpiresAt > 0) {
            tournament.setTimestamp(categoryExpiresAt);
        }

        // A category reward replaces the count set just above with the reward bike's category.
        JSONObject groupReward = object.optJSONObject("category_reward_descriptor");
        if (groupReward != null) {
            // The single category reward becomes the offer list, and the tournament is marked
            // active.
            FestReward reward = parseReward(groupReward);
            FestReward[] rewards = new FestReward[]{
                reward
            };
            tournament.setOffers(rewards, catalog);
            int category = catalog.getBikeInfo(reward.getBike()).getCategory();
            tournament.setCount(category);
            tournament.setActive(true);
        }

        // Course rewards, when present, are passed to setOffers after any category reward.
        JSONArray rewardDescriptors = courseInfo.optJSONArray("rewards");
        if (rewardDescriptors != null) {
            FestReward[] rewards = parseRewards(rewardDescriptors);
            tournament.setOffers(rewards, catalog);
        }

        String bikeId = object.optString("bike_item_id");
        if (bikeId != null) {
            tournament.loadDetail(playerInfo, bikeId);
        }

        // Members are stored first, then the player's own membership is looked up. The first entry
        // with the player's id calls loadDetail with that member's key, after the bike_item_id
        // call above.
        JSONArray membersArray = object.optJSONArray("members");
        if (membersArray != null) {
            FestCategory[] members = parseMembers(membersArray);
            tournament.setGroups(members);
            for (FestCategory member : members) {
                if (member.getPlayerId().equals(playerInfo.getUserId())) {
                    tournament.loadDetail(playerInfo, member.getKey());
                    break;
                }
            }
        }

        // A full standings array is preferred. Otherwise a lone member_standing object is wrapped
        // in a one-element array, so one parser serves both shapes.
        JSONArray standingsArray = object.optJSONArray("standings");
        if (standingsArray != null) {
            tournament.setItems(parseStandings(standingsArray));
        } else {
            JSONObject standingsObject = object.optJSONObject("member_standing");
            if (standingsObject != null) {
                JSONArray memberStandingArray = new JSONArray();
                memberStandingArray.put(standingsObject);
                tournament.setItems(parseStandings(memberStandingArray));
            }
        }

        // Each key of track_rankings is a track name, matched against the names parseTracks took
        // from each track's "id". A key with no matching track leaves track null, and the call on
        // it throws.
        JSONObject rankingsObject = object.optJSONObject("track_rankings");
        if (rankingsObject != null) {
            Iterator<String> it = rankingsObject.keys();
            while (it.hasNext()) {
                String trackId = it.next();
                JSONArray rankingsArray = rankingsObject
                        .getJSONArray(trackId);
                FestChallenge track = tournament.findCategoryByName(trackId);
                LapEntry[] rankings = parseTrackRankings(rankingsArray);
                track.setParts(rankings);
            }
        }

        return tournament;
    }

    /**
     * Each key is mapped by FestLookup to a requirement type, and its value is read in the shape
     * that type uses. POWER reads only the first array element. A specific bike whose id maps to
     * no type is skipped. Types without a case add nothing.
     */
    private static FestRequirement[] parseRequirements(JSONObject object) throws JSONException {
        ArrayList<FestRequirement> arrayList = new ArrayList<FestRequirement>();
        Iterator<String> it = object.keys();

        while (it.hasNext()) {
            String key = it.next();
            FestRequirement.RequirementType filter = FestLookup
                    .getNewsFilter(key);
            switch (filter) {
            case CATEGORY:
                int category = object.getInt(key);
                arrayList.add(FestRequirement.forCategory(category));
                break;

            case RARITY:
                int rarity = object.getInt(key);
                arrayList.add(FestRequirement.forRarity(rarity));
                break;

            case POWER:
                JSONArray arr = object.getJSONArray(key);
                String powerStr = arr.getString(0);
                BikePower power = FestLookup.getPower(powerStr);
                arrayList.add(FestRequirement.forPower(power));
                break;

            case SPECIFIC_BIKE:
                JSONObject bikeInfo = object.getJSONObject(key);
                String bikeId = bikeInfo.getString("bike_id");
                Bike.BikeType bikeType = FestLookup.getBikeType(bikeId);
                if (bikeType != null) {
                    arrayList.add(FestRequirement.forBike(bikeType));
                }
                break;
            }
        }

        return arrayList.toArray(new FestRequirement[arrayList.size()]);
    }

    /**
     * Regular tracks are built from world and level, and all other types from user_created_id.
     * Each track is then named from its "id", which later lookups by name depend on.
     */
    private static FestChallenge[] parseTracks(JSONArray jsonArray) throws JSONException {
        FestChallenge[] result = new FestChallenge[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject track = jsonArray.getJSONObject(i);
            FestChallenge trackInfo;
            String type = track.getString("type");
            FestChallenge.ChallengeType trackType = FestLookup.getSourceType(type);
            if (trackType == FestChallenge.ChallengeType.REGULAR) {
                int world = track.getInt("world");
                int level = track.getInt("level");
                trackInfo = new FestChallenge(world, level);
            } else {
                String id = track.getString("user_created_id");
                trackInfo = new FestChallenge(id);
            }
            String name = track.optString("id");
            if (name != null) {
                trackInfo.setName(name);
            }

            result[i] = trackInfo;
        }
        return result;
    }

    /**
     * Keeps the order of the JSON array. One malformed entry throws and fails the tournament.
     */
    private static FestReward[] parseRewards(JSONArray jsonArray) throws JSONException {
        ArrayList<FestReward> arrayList = new ArrayList<FestReward>(
                jsonArray.length());

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            FestReward reward = parseReward(obj);
            if (reward != null) {
                arrayList.add(reward);
            }
        }

        return arrayList.toArray(new FestReward[arrayList.size()]);
    }

    /**
     * bike_id is read for every reward. Any type other than BIKE also reads part_id, so a part
     * reward without it throws.
     */
    private static FestReward parseReward(JSONObject object) throws JSONException {
        String typeStr = object.getString("type");
        FestReward.RewardType type = FestLookup.getPresentKind(typeStr);
        String bikeIdStr = object.getString("bike_id");
        Bike.BikeType bikeType = FestLookup.getBikeType(bikeIdStr);
        if (type == FestReward.RewardType.BIKE) {
            return new FestReward(bikeType);
        } else {
            String partIdStr = object.getString("part_id");
            FestBikePart.PartType partType = FestLookup.getPartType(partIdStr);
            return new FestReward(bikeType, partType);
        }
    }

    /**
     * reward_probability is optional and defaults to 0. All other fields are required. The Item
     * constructor takes the time before the eligibility flag, unlike the order of the reads.
     */
    private static Item[] parseStandings(JSONArray standingsArray) throws JSONException {
        Item[] standings = new Item[standingsArray.length()];
        for (int i = 0; i < standings.length; i++) {
            JSONObject standingObject = standingsArray.getJSONObject(i);
            String playerId = standingObject.getString("player_id");
            int place = standingObject.getInt("position");
            int reward = standingObject.getInt("points");
            float probability = (float)standingObject.optDouble("reward_probability", 0);
            boolean hasReward = standingObject.getBoolean("reward_eligible");
            float time = (float) standingObject.getDouble("time_sum");
            int fame = standingObject.getInt("fame_points");
            standings[i] = new Item(playerId, place, reward, probability, time, hasReward, fame);
        }

        return standings;
    }

    /**
     * The bike type comes from the nested descriptor, and the item id from the member itself.
     * Qualifying progress is optional.
     */
    private static FestCategory[] parseMembers(JSONArray membersArray) throws JSONException {
        FestCategory[] members = new FestCategory[membersArray.length()];
        for (int i = 0; i < members.length; i++) {
            JSONObject memberObject = membersArray.getJSONObject(i);
            String playerId = memberObject.getString("player_id");
            String playerName = memberObject.getString("player_name");
            JSONObject bikeObject = memberObject
                    .getJSONObject("bike_descriptor");
            String bikeIdStr = bikeObject.getString("bike_id");
            Bike.BikeType bikeType = FestLookup.getBikeType(bikeIdStr);
            String bikeItemId = memberObject.getString("bike_item_id");
            JSONArray qualifingProgressArray = memberObject
                    .optJSONArray("qualifying_progress");
            GroupEntry[] qualifications = parseQualifyingProgress(qualifingProgressArray);
            members[i] = new FestCategory(playerId, playerName, bikeType, bikeItemId,
                    qualifications);
        }
        return members;
    }

    /**
     * Each entry pairs a track id with its maximum and published attempt counts. A missing array
     * gives an empty result, not null.
     */
    private static GroupEntry[] parseQualifyingProgress(JSONArray jsonArray) throws JSONException {
        GroupEntry[] result;
        if (jsonArray != null) {
            result = new GroupEntry[jsonArray.length()];
            for (int i = 0; i < result.length; i++) {
                JSONObject progressObject = jsonArray.getJSONObject(i);
                String qualifyingId = progressObject.getString("track_id");
                int totalCount = progressObject
                        .getInt("max_qualifying_attempts");
                int finishedCount = progressObject
                        .getInt("published_qualifying_attempts");

                GroupEntry qualification = new GroupEntry(qualifyingId, totalCount,
                        finishedCount);
                result[i] = qualification;
            }
        } else {
            result = new GroupEntry[0];
        }

        return result;
    }

    /**
     * Entries are placed by track_position, which starts at 1. For example, positions 2, 1, 3 come
     * out sorted as 1, 2, 3. A position below 1 or above the array length throws, and a repeated
     * position overwrites the earlier entry and leaves another slot null.
     */
    private static LapEntry[] parseTrackRankings(JSONArray rankingsArray) throws JSONException {
        LapEntry[] entries = new LapEntry[rankingsArray.length()];
        for (int i = 0; i < entries.length; i++) {
            JSONObject entryObject = rankingsArray.getJSONObject(i);
            String playerId = entryObject.getString("player_id");
            int place = entryObject.getInt("track_position");
            int score = entryObject.getInt("track_points");
            float time = (float) entryObject.getDouble("best_elapsed_time");
            boolean attempted = entryObject.getBoolean("started");
            boolean finished = entryObject.getBoolean("finished");
            LapEntry entry = new LapEntry(playerId, place, score, time, attempted, finished);
            // Rankings are stored by their track position (1-based)
            entries[place - 1] = entry;
        }

        return entries;
    }

    /**
     * Reads only the first member reward. PART rewards also read part_id, and merged_bike is
     * optional. An empty array gives null, which makes loadTournamentRewards fall back to the
     * tournament reward. A body without member_rewards throws, which ends in onFailure.
     */
    private static MemberRewardInfo parseMemberReward(String responseString) throws JSONException {
        JSONObject document = new JSONObject(responseString);
        JSONArray rewards = document
                .getJSONArray("member_rewards");
        MemberRewardInfo reward = null;
        if (0 < rewards.length()) {
            JSONObject rewardObject = rewards.getJSONObject(0);
            JSONObject rewardItem = rewardObject.getJSONObject("reward_item");
            String rewardTypeStr = rewardItem.getString("type");
            FestReward.RewardType rewardType = FestLookup.getPresentKind(rewardTypeStr);
            String bikeIdStr = rewardItem.getString("bike_id");
            Bike.BikeType bikeType = FestLookup.getBikeType(bikeIdStr);
            FestBikePart.PartType partType = null;
            if (rewardType == FestReward.RewardType.PART) {
                String partIdStr = rewardItem.getString("part_id");
                partType = FestLookup.getPartType(partIdStr);
            }
            JSONObject bikeDescriptor = rewardObject
                    .optJSONObject("merged_bike");
            Bike.BikeType mergedBike = null;
            if (bikeDescriptor != null) {
                String mergedBikeIdStr = bikeDescriptor.getString("bike_id");
                mergedBike = FestLookup.getBikeType(mergedBikeIdStr);
            }

            if (partType == null) {
                reward = new MemberRewardInfo(new FestReward(bikeType), mergedBike);
            } else {
                reward = new MemberRewardInfo(new FestReward(bikeType, partType), mergedBike);
            }
        }

        return reward;
    }

    /**
     * Like parseMemberReward, but the array is optional and the result never has a merged bike. A
     * missing or empty array gives null.
     */
    private static MemberRewardInfo parseTournamentReward(String responseString) throws JSONException {
        MemberRewardInfo reward = null;
        JSONObject document = new JSONObject(responseString);
        JSONArray rewards = document.optJSONArray("tournament_rewards");
        if (rewards != null && 0 < rewards.length()) {
            JSONObject rewardObject = rewards.getJSONObject(0);
            String rewardTypeStr = rewardObject.getString("type");
            FestReward.RewardType rewardType = FestLookup.getPresentKind(rewardTypeStr);
            String bikeIdStr = rewardObject.getString("bike_id");
            Bike.BikeType bikeType = FestLookup.getBikeType(bikeIdStr);
            FestBikePart.PartType partType = null;
            if (rewardType == FestReward.RewardType.PART) {
                String partIdStr = rewardObject.getString("part_id");
                partType = FestLookup.getPartType(partIdStr);
            }

            if (partType == null) {
                reward = new MemberRewardInfo(new FestReward(bikeType), null);
            } else {
                reward = new MemberRewardInfo(new FestReward(bikeType, partType), null);
            }
        }

        return reward;
    }

    /**
     * Missing keys read as 0, 0 and false, so a response without these fields still yields a
     * value.
     */
    private static UpdatedRewards parseRetryPrice(String responseString) throws JSONException {
        JSONObject document = new JSONObject(responseString);
        int retryPrice = document.optInt("updated_reward_retry_price");
        int gemsCount = document.optInt("updated_gems_count");
        boolean adForExtraReward = document.optBoolean("updated_ad_for_extra_reward");
        return new UpdatedRewards(retryPrice, gemsCount, adForExtraReward);
    }

    /**
     * fame_level and gems_count are arrays read as a before and after pair: the first non-negative
     * value and the element right after it. For example, gems [120, 95] give a delta of -25, and
     * fame [3, 4] gives level 4 with changed true. Fewer than two usable values keep the defaults
     * of false, -1 and 0.
     */
    private static PlayerUpdates parsePlayerUpdates(String responseString) throws JSONException
    {
        PlayerUpdates updates;
        JSONObject document = new JSONObject(responseString);
        JSONObject updateObject = document.optJSONObject("player_updates");
         if (updateObject != null) {
            boolean fameLevelChanged = false;
            int fameLevel = -1;
            int gemsDelta = 0;
            JSONArray fameLevels = updateObject.optJSONArray("fame_level");
            if (fameLevels != null) {
                int previousFameLevel = -1;
                for (int i = 0; i < fameLevels.length(); i++) {
                    if (previousFameLevel >= 0) {
                        fameLevel = fameLevels.getInt(i);
                        fameLevelChanged = fameLevel != previousFameLevel;
                        break;
                    }
                    previousFameLevel = fameLevels.getInt(i);
                }
            }

            JSONArray gemCounts = updateObject.optJSONArray("gems_count");
            if (gemCounts != null) {
                int previousGemCount = -1;
                for (int i = 0; i < gemCounts.length(); i++) {
                    if (previousGemCount >= 0) {
                        int gemCount = gemCounts.getInt(i);
                        gemsDelta = gemCount - previousGemCount;
                        break;
                    }

                    previousGemCount = gemCounts.getInt(i);
                }
            }

            updates = new PlayerUpdates(fameLevelChanged, gemsDelta, fameLevel);
        } else {
            updates = new PlayerUpdates(false, 0, -1);
        }

        return updates;
    }

    // Keeps the existing instances of tournaments still listed, updated with the new data
    private static FestData[] mergeTournaments(FestData[] oldArr, FestData[] newArr) {
        if (newArr == null) {
            newArr = new FestData[0];
        } else if (oldArr != null) {
            // Result order follows the new array, and old entries that are no longer listed are
            // dropped. For example, old [A, B] and new [B', C] give [B updated from B', C]. With a
            // null old array, the new one is returned as it is.
            List<FestData> result = new ArrayList<FestData>();
            for (int i = 0; i < newArr.length; i++) {
                boolean isNew = true;
                FestData fresh = newArr[i];
                for (int j = 0; j < oldArr.length; j++) {
                    FestData existing = oldArr[j];
                    if (fresh.getKey().equals(existing.getKey())) {
                        isNew = false;
                        existing.update(fresh);
                        result.add(existing);
                        break;
                    }
                }
                if (isNew) {
                    result.add(fresh);
                }
            }
            newArr = result.toArray(new FestData[result.size()]);
        }
        return newArr;
    }

    /**
     * One helper per list request, all sharing one FetchCounter. Each response is parsed and
     * handed to the helper's own ResultCallback under the counter's lock. Whichever helper reports
     * last calls the sync callback, with success only if no helper failed. Cached answers count as
     * done without changing the lists.
     */
    private static class ParallelFetch implements ApiCallback {
        private interface ResultCallback {
            void onLoaded(FestData[] tournaments);
        }

        /**
         * Shared by all helpers from one createFetchers call and always changed while holding its
         * own lock. It starts at the helper count with success assumed.
         */
        private static class FetchCounter {
            public int pendingCount;
            public boolean allSucceeded;

            public FetchCounter(int counter) {
                pendingCount = counter;
                allSucceeded = true;
            }
        }

        private TournamentManager owner;
        private SyncListener syncCallback;
        private FetchCounter counter;
        private ResultCallback listener;
        private PlayerProfile playerInfo;
        private FestCatalog catalog;

        public static ParallelFetch[] createFetchers(TournamentManager owner, SyncListener callback, int count, PlayerProfile playerInfo, FestCatalog catalog) {
            FetchCounter counter = new FetchCounter(count);
            ParallelFetch[] fetchers = new ParallelFetch[count];
            for (int i = 0; i < count; i++) {
                fetchers[i] = new ParallelFetch(owner, callback, counter, playerInfo, catalog);
            }
            return fetchers;
        }

        private ParallelFetch(TournamentManager owner, SyncListener callback, FetchCounter counter, PlayerProfile playerInfo, FestCatalog catalog) {
            syncCallback = callback;
            this.counter = counter;
            this.owner = owner;
            this.playerInfo = playerInfo;
            this.catalog = catalog;
        }

        public void setResultListener(ResultCallback listener) {
            this.listener = listener;
        }

        @Override
        public void onResponse(String responseString) {
            synchronized (counter) {
                // Decremented before parsing, so a parse failure still counts toward completion.
                // For example, if the second of three fails to parse, the third to report sends
                // onFailure.
                counter.pendingCount -= 1;

                try {
                    listener.onLoaded(parseTournaments(responseString, playerInfo, catalog));
                } catch (Exception e) {
                    if (BuildFlags.isDebug()) {
                        e.printStackTrace();
                    }

                    counter.allSucceeded = false;
                }

                // The final report reads the manager's three fields, so it includes the merges
                // from every helper. An exception from the sync callback is only logged.
                if (counter.pendingCount <= 0 && syncCallback != null) {
                    try {
                        if (counter.allSucceeded) {
                            syncCallback.onSuccess(owner.availableTournaments, owner.subscribedTournaments, owner.unclaimedTournaments);
                        } else {
                            syncCallback.onFailure();
                        }
                    } catch (Exception e) {
                        if (BuildFlags.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void onCached() {
            synchronized (counter) {
                counter.pendingCount -= 1;
                if (counter.pendingCount <= 0 && syncCallback != null) {
                    try {
                        if (counter.allSucceeded) {
                            syncCallback.onSuccess(owner.availableTournaments, owner.subscribedTournaments, owner.unclaimedTournaments);
                        } else {
                            syncCallback.onFailure();
                        }
                    } catch (Exception e) {
                        if (BuildFlags.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void onError(int type, String reason, String content) {
            synchronized (counter) {
                counter.pendingCount -= 1;
                counter.allSucceeded = false;
                if (counter.pendingCount <= 0 && syncCallback != null) {
                    syncCallback.onFailure();
                }
            }
        }

        @Override
        public void onException(Throwable e) {
            synchronized (counter) {
                counter.pendingCount -= 1;
                counter.allSucceeded = false;
                if (counter.pendingCount <= 0 && syncCallback != null) {
                    syncCallback.onFailure();
                }
            }
        }
    }

    /**
     * The fame level stays -1 unless the response holds a before and after pair.
     */
    private static class PlayerUpdates {
        public boolean fameLevelChanged;
        public int gemsDelta;
        public int fameLevel;

        public PlayerUpdates(boolean fameLevelChanged, int gemsDelta, int fameLevel) {
            this.fameLevelChanged = fameLevelChanged;
            this.gemsDelta = gemsDelta;
            this.fameLevel = fameLevel;
        }
    }

    /**
     * mergedBike is null for tournament rewards and for member rewards without a merged bike.
     */
    private static class MemberRewardInfo {
        public FestReward reward;
        public Bike.BikeType mergedBike;

        public MemberRewardInfo(FestReward reward, Bike.BikeType mergedBike) {
            this.reward = reward;
            this.mergedBike = mergedBike;
        }
    }

    /**
     * Values come straight from the response's updated_* fields and are forwarded unchanged to
     * onReward.
     */
    private static class UpdatedRewards {
        public int retryPrice;
        public int gemsCount;
        public boolean adForExtraReward;

        public UpdatedRewards(int retryPrice, int gemsCount, boolean adForExtraReward) {
            this.retryPrice = retryPrice;
            this.gemsCount = gemsCount;
            this.adForExtraReward = adForExtraReward;
        }
    }

    /**
     * Called once per fetchAllTournaments call, after the list requests and the reward step have
     * finished.
     */
    public interface SyncListener {
        void onSuccess(FestData[] available, FestData[] subscribed, FestData[] unclaimed);
        void onFailure();
    }

    public interface RewardSyncListener {
        void onSuccess();
        void onFailure();
    }

    public interface JoinListener {
        void onSuccess(String tournamentKey);
        void onUnclaimed();
        void onFailure();
    }

    public interface TournamentListListener {
        void onLoaded(TournamentEntry[] tracks);
        void onFailure();
    }

    /**
     * Both methods receive the key the refresh was asked for.
     */
    public interface TrackDataListener {
        void onLoaded(String tournamentKey);
        void onFailure(String tournamentKey);
    }

    public interface QualifyingResultListener {
        void onSuccess();
        void onExpired();
        void onMissing();
        void onUnclaimed();
        void onError();
    }

    public interface FinishListener {
        void onSuccess();
        void onFailure();
    }

    public interface ExtraTurnListener {
        void onSuccess();
        void onInsufficientGems();
        void onForbidden();
        void onError();
    }

    /**
     * loadTournamentRewards fills onReward in this order: the member reward or null, the reward
     * used, the merged bike, whether the fame level changed, the new fame level, the gems delta,
     * the collectingMemberRewards flag, and the three updated values from the response.
     */
    public interface StateListener {
        void onReward(FestReward summary, FestReward detail, Bike.BikeType bikeType,
                boolean probabilityChanged, int probability, int reward, boolean seen,
                int retryPrice, int gemsCount, boolean adForExtraReward);
        void onNoReward();
        void onFailure();
    }

    public interface ActionCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Passes on only the first fire. Later calls do nothing. With a null callback nothing is ever
     * passed on, and done stays false.
     */
    private static class OnceCallback {
        private volatile boolean done = false;
        private ActionCallback callback;

        public OnceCallback(ActionCallback callback) {
            this.callback = callback;
        }

        /**
         * Synchronized, so a lap result and the timeout firing at the same moment cannot both pass
         * the done check.
         */
        public synchronized void fire(boolean action) {
            if (!done && callback != null) {
                done = true;
                if (action) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }
    }
}
