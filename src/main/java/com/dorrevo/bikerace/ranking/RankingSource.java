/*
 * Answers ranking and ghost queries by combining a local SQLite cache with two DynamoDB-backed
 * repositories, one for rankings and ghosts and one for reported entries. Reads try the cache
 * first. They go remote only when the cache has at most one entry and the device is connected,
 * exclude reported entries, and write the fresh list back to the cache. Writes go to the cache as
 * pending ghosts, and syncPendingEntries later uploads them and pulls back the remote copies. All
 * three stores share one EnabledCheck that follows the remote config's storage switch and treats a
 * config error as disabled.
 */
package com.dorrevo.bikerace.ranking;

import android.content.Context;

import com.amazon.aws.tvmclient.PropertyLoader;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike.BikeCategory;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.multiplayer.SampleRecording;
import com.dorrevo.bikerace.text.ConnectivityChecker;

import java.util.List;

public class RankingSource {

    public static interface EnabledCheck {
        boolean isEnabled();
    }

    /**
     * Receives pending entries and their ghosts as parallel lists, paired by index.
     */
    public static interface RankingSyncCallback {
        void onSynced(List<RankingEntry> entries, List<SampleRecording> ghosts);
    }

    Context context;
    /**
     * Rankings and ghost data.
     */
    DynamoRankingRepository rankingTable;
    /**
     * Reported entries, used to exclude players from leaderboards and ghost downloads.
     */
    DynamoRankingRepository reportTable;
    /**
     * Local store for rankings, ghosts, pending uploads and report marks.
     */
    RankingSQLiteRepository cache;

    public RankingSource(Context context, MultiplayerManager profile, final AppRemoteConfig remoteConfig) {
        EnabledCheck enabledCheck = new EnabledCheck() {
            @Override
            public boolean isEnabled() {
                try {
                    return remoteConfig.isRankingStorageEnabled();
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logException(e);
                    return false;
                }
            }
        };

        PropertyLoader loader = PropertyLoader.getInstance();
        this.context = context;
        this.rankingTable = new DynamoRankingRepository(
                loader.getRankingTableName(), profile.getAwsClientManager().ddb(), enabledCheck);
        this.reportTable = new DynamoRankingRepository(
                loader.getRankingReportTableName(), profile.getAwsClientManager().ddb(), enabledCheck);
        this.cache = new RankingSQLiteRepository(new RankingDatabaseHelper(context), enabledCheck);
    }

    /**
     * Prefers the cached ghost. Otherwise, when connected and the player is not reported for the
     * bike's category, it asks the ranking table for a ghost given bestTime, stores the answer as
     * non-pending, and re-reads the cache so the caller gets the cached form.
     */
    public SampleRecording loadReplay(String playerId, String rankingKey, BikeType bikeType, float bestTime) {
        SampleRecording replay = cache.loadGhost(playerId, rankingKey, bikeType);

        if (replay == null && ConnectivityChecker.isConnected(context)
                && !reportTable.isReported(playerId, rankingKey, Bike.categoryByType.get(bikeType))) {
            SampleRecording remote = rankingTable.loadGhostIfFaster(playerId, rankingKey, bikeType, bestTime);
            cache.saveGhost(playerId, rankingKey, bikeType, remote, bestTime, false);
            replay = cache.loadGhost(playerId, rankingKey, bikeType);
        }

        return replay;
    }

    /**
     * Returns the all-bike leaderboard for a key. A cached result with zero or one entries counts
     * as insufficient, and offline that yields null rather than the thin cached list. Online,
     * entries disabled in the report table are excluded from the ranking table query, locally
     * reported entries are filtered out, and the list is cached with a null category.
     */
    public List<RankingEntry> queryRankings(List<String> playerIds, String rankingKey, boolean isConnected) {
        List<RankingEntry> rankingEntries = cache.findByPrefix(rankingKey, isConnected);

        if ((rankingEntries == null || (rankingEntries != null && rankingEntries.size() <= 1))) {
            if (ConnectivityChecker.isConnected(context)) {
                List<RankingEntry> entries = reportTable.listRankingsDisabled(playerIds, rankingKey);
                rankingEntries = rankingTable.listRankingsExcluding(playerIds, rankingKey, entries);
                rankingEntries = cache.filterUnreported(rankingEntries);
                cache.saveRankings(rankingKey, null, rankingEntries);
            } else {
                rankingEntries = null;
            }
        }

        return rankingEntries;
    }

    public List<RankingEntry> queryRankingsByBike(List<String> playerIds, String rankingKey, BikeCategory bikeCategory, boolean isConnected) {
        return queryRankingsWithOptions(playerIds, rankingKey, bikeCategory, isConnected, false);
    }

    /**
     * Same flow per bike category. With ignoreCache true the cache is neither read nor written, so
     * online results always come from remote and offline results are null.
     */
    public List<RankingEntry> queryRankingsWithOptions(List<String> playerIds, String rankingKey, BikeCategory bikeCategory, boolean isConnected, boolean ignoreCache) {
        List<RankingEntry> rankingEntries = ignoreCache ? null : cache.findByTrackAndCategory(rankingKey, bikeCategory, isConnected);

        if (rankingEntries == null || (rankingEntries != null && rankingEntries.size() <= 1)) {
            if (ConnectivityChecker.isConnected(context)) {
                List<RankingEntry> entries = reportTable.listRankingsByModeDisabled(playerIds, rankingKey, bikeCategory);
                rankingEntries = rankingTable.listRankingsExcludingMode(playerIds, rankingKey, bikeCategory, entries);
                rankingEntries = cache.filterUnreported(rankingEntries);

                if (ignoreCache == false && rankingEntries != null) {
                    cache.saveRankings(rankingKey, bikeCategory, rankingEntries);
                }
            } else {
                rankingEntries = null;
            }
        }

        return rankingEntries;
    }

    /**
     * Refreshes both lists from remote only when connected and the cache marks the key as needing
     * refresh, caches them, then notifies; in every other case the listener is never called.
     */
    public void loadRankingsAndNotify(List<String> playerIds, String rankingKey, BikeCategory bikeCategory, RankingManager.RankingsListener listener) {
        if (ConnectivityChecker.isConnected(context) && cache.needsRefresh(rankingKey)) {
            List<RankingEntry> reportEntries = reportTable.listRankingsDisabled(playerIds, rankingKey);
            List<RankingEntry> bikeReportEntries = reportTable.listRankingsByModeDisabled(playerIds, rankingKey, bikeCategory);
            List<RankingEntry> newRankings = rankingTable.listRankingsExcluding(playerIds, rankingKey, reportEntries);
            List<RankingEntry> newBikeRankings = rankingTable.listRankingsExcludingMode(playerIds, rankingKey, bikeCategory, bikeReportEntries);
            cache.saveRankings(rankingKey, null, newRankings);
            cache.saveRankings(rankingKey, bikeCategory, newBikeRankings);
            listener.onRankingsLoaded(newRankings, newBikeRankings);
        }
    }

    /**
     * Stored with the pending flag true, so syncPendingEntries picks it up for upload.
     */
    public void saveReplay(String playerId, String rankingKey, SampleRecording replay, float time, BikeType bike) {
        cache.saveGhost(playerId, rankingKey, bike, replay, time, true);
    }

    /**
     * Synchronized so two syncs never walk the pending list at the same time. The id update runs
     * first, so the pending entries are collected after it has been applied.
     */
    public synchronized void syncPendingEntries(String guestId, String playerId) {
        cache.updateFacebookId(guestId, playerId);
        cache.collectPendingGhosts(new RankingSyncCallback() {
            @Override
            public void onSynced(List<RankingEntry> entries, List<SampleRecording> ghosts) {
                // Uploads only when every entry has its ghost; a size mismatch skips the whole
                // batch.
                if (entries.size() == ghosts.size()) {
                    for (int i = 0; i < entries.size(); i++) {
                        RankingEntry entry = entries.get(i);
                        SampleRecording ghost = ghosts.get(i);

                        try {
                            RankingEntry remote = rankingTable.uploadGhost(entry.getPlayerId(),
                                    entry.getBestTimeId(), ghost, entry.getBestTime().floatValue(),
                                    entry.getBike(), entry.getFacebookId());
                            // A report mark already in the cache takes precedence; otherwise the
                            // report table is asked, and a positive answer is copied into the
                            // cache.
                            boolean isReported = cache.isReported(entry.getPlayerId(),
                                    entry.getBestTimeId(), entry.getBike(), entry.getBestTime().floatValue());

                            if (isReported == false) {
                                // The report key is "world_level", taken from the best time id
                                String[] bestTimeIdSplit = entry.getBestTimeId().split("_");

                                if (bestTimeIdSplit.length >= 2) {
                                    String reportKey = bestTimeIdSplit[0] + "_" + bestTimeIdSplit[1];
                                    BikeCategory bikeCategory = Bike.categoryByType.get(entry.getBike());
                                    isReported = reportTable.isReported(entry.getPlayerId(), reportKey, bikeCategory);

                                    if (isReported) {
                                        cache.markReported(entry.getPlayerId(),
                                                reportKey, entry.getBike(), entry.getBestTime().floatValue());
                                    }
                                }

                            }

                            // When the upload returns a remote entry and the entry is not
                            // reported, that entry's ghost is downloaded and upserted as
                            // non-pending, so the cache holds the remote copy.
                            if (remote != null && isReported == false) {
                                SampleRecording remoteGhost = rankingTable.loadGhost(remote.getPlayerId(), remote.getBestTimeId());
                                cache.upsertGhost(remote.getPlayerId(), remote.getBestTimeId(),
                                        remote.getBike(), remoteGhost, remote.getBestTime().floatValue(), false);
                            }

                            // The pending flag is cleared only after the steps above succeed. An
                            // exception leaves the entry pending for the next sync, and the loop
                            // moves on to the remaining entries.
                            cache.clearUpdatePending(entry.getPlayerId(), entry.getBestTimeId());
                        } catch (Exception e) {
                            AnalyticsTracker.getInstance().logException(e);
                        }
                    }
                }
            }
        });
    }

    public void markReported(String playerId, String rankingKey, BikeType bike, float time) {
        cache.markReported(playerId, rankingKey, bike, time);
    }

    public SampleRecording getReplay(String rankingKey) {
        return cache.loadBestGhost(rankingKey);
    }

    public SampleRecording getReplay(String rankingKey, BikeType bikeType) {
        return cache.loadGhostForBike(rankingKey, bikeType);
    }

    public float getBestTime(String rankingKey) {
        return cache.getBestTime(rankingKey);
    }

    public float getBestTime(String rankingKey, BikeType bikeType) {
        return cache.getBestTimeForBike(rankingKey, bikeType);
    }

    public BikeType getBestBike(String rankingKey) {
        return cache.getBestBike(rankingKey);
    }

    public BikeType getBestBike(String rankingKey, BikeType fallback) {
        return cache.getStoredBike(rankingKey, fallback);
    }
}
