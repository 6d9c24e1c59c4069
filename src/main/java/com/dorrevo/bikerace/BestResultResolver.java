/*
 * Chooses, per world and level, between the player's own stored best and the ranking's best,
 * either overall or for one bike, and records new results in both. Every comparing getter applies
 * one rule: the ranking entry wins only when its time is positive and either beats the local time
 * or no local time exists, shown by a negative value; otherwise the local entry is returned.
 * submit reads the previous local bests first, syncs missing ranking replays, always submits to
 * the ranking, then keeps local records only where they improve. All public methods are
 * synchronized on the resolver, so a submit and a read never interleave.
 */
package com.dorrevo.bikerace;

import android.content.Context;

import com.dorrevo.bikerace.multiplayer.SampleRecording;
import com.dorrevo.bikerace.ranking.RankingManager;

public class BestResultResolver {
    private RankingManager rankingRecords;
    private LocalRecords localRecords;

    public BestResultResolver(Context context) {
        rankingRecords = RankingManager.getInstance();
        localRecords = LocalRecords.forContext(context);
    }

    public synchronized float getBestValue(int worldId, int levelId) {
        float worldBest = rankingRecords.getBestTime(worldId, levelId);
        float localBest = localRecords.getValue(worldId, levelId);
        // Worked cases: ranking 42.5 and local 45.0 gives 42.5; ranking 50.0 and local -1 gives
        // 50.0; a ranking of 0 or below gives the local value even when that is -1, so a negative
        // result means neither source has a time.
        return (worldBest > 0 && (worldBest < localBest || localBest < 0)) ? worldBest : localBest;
    }

    public synchronized float getBestValueFor(int worldId, int levelId, Bike.BikeType bike) {
        float worldBest = rankingRecords.getBestTime(worldId, levelId, bike);
        float localBest = localRecords.getValueFor(worldId, levelId, bike);
        return (worldBest > 0 && (worldBest < localBest || localBest < 0)) ? worldBest : localBest;
    }

    public synchronized float getLocalValue(int worldId, int levelId) {
        return localRecords.getValue(worldId, levelId);
    }

    public synchronized float getLocalValueFor(int worldId, int levelId, Bike.BikeType bike) {
        return localRecords.getValueFor(worldId, levelId, bike);
    }

    public synchronized float getRankingValue(int worldId, int levelId) {
        return rankingRecords.getBestTime(worldId, levelId);
    }

    /**
     * Uses the same comparison as getBestValue, so the returned replay comes from whichever
     * source's time won.
     */
    public synchronized SampleRecording getBestResult(int worldId, int levelId) {
        float rankTime = rankingRecords.getBestTime(worldId, levelId);
        float localTime = localRecords.getValue(worldId, levelId);
        return (rankTime > 0 && (rankTime < localTime || localTime < 0))
                ? rankingRecords.getReplay(worldId, levelId)
                : localRecords.getRecord(worldId, levelId);
    }

    public synchronized SampleRecording getBestResultFor(int worldId, int levelId, Bike.BikeType bike) {
        float rankTime = rankingRecords.getBestTime(worldId, levelId, bike);
        float localTime = localRecords.getValueFor(worldId, levelId, bike);
        return (rankTime > 0 && (rankTime < localTime || localTime < 0))
                ? rankingRecords.getReplay(worldId, levelId, bike)
                : localRecords.getRecordFor(worldId, levelId, bike);
    }

    /**
     * The bike follows the overall time comparison, so it names the bike behind whichever overall
     * time wins.
     */
    public synchronized Bike.BikeType getBestBike(int worldId, int levelId) {
        float rankTime = rankingRecords.getBestTime(worldId, levelId);
        float localTime = localRecords.getValue(worldId, levelId);
        return (rankTime > 0 && (rankTime < localTime || localTime < 0))
                ? rankingRecords.getBestBike(worldId, levelId)
                : localRecords.getBestBike(worldId, levelId);
    }

    /**
     * Compares per-bike times, then asks the winning source for its best bike under that filter,
     * so the answer comes from the same source whose time won.
     */
    public synchronized Bike.BikeType getBestBikeFor(int worldId, int levelId, Bike.BikeType bike) {
        float rankTime = rankingRecords.getBestTime(worldId, levelId, bike);
        float localTime = localRecords.getValueFor(worldId, levelId, bike);
        return (rankTime > 0 && (rankTime < localTime || localTime < 0))
                ? rankingRecords.getBestBike(worldId, levelId, bike)
                : localRecords.getBestBike(worldId, levelId, bike);
    }

    public synchronized void submit(int worldId, int levelId, SampleRecording recording, float time, Bike.BikeType bike) {
        // Both previous bests are read before anything is stored, so the comparisons below test
        // the new time against the old records rather than against itself.
        float currentBest = getLocalValue(worldId, levelId);
        float currentBestFor = getLocalValueFor(worldId, levelId, bike);

        // Syncing runs before the new result is submitted, so it works from the ranking state that
        // existed before this run.
        syncRankingEntry(worldId, levelId, bike);
        // The ranking receives every result, improvement or not; only the local writes below are
        // conditional.
        rankingRecords.submitResult(worldId, levelId, time, recording, bike);

        // A negative stored best means no record yet, so the first finish is always kept; e.g.
        // best -1 and time 38.2 stores, best 35.0 and time 38.2 does not.
        if(time < currentBest || currentBest < 0) {
            localRecords.storeResult(worldId, levelId, recording, time, bike);
        }

        // Checked independently of the overall best, so a run can become this bike's best without
        // beating the overall record; it is then stored through the overload flagged true.
        if(time < currentBestFor || currentBestFor < 0) {
            localRecords.storeResult(worldId, levelId, recording, time, bike, true);
        }
    }

    public synchronized void resetEntry(final int round, final int level, final Bike.BikeType bike) {
        // Writing an empty recording with time -1 puts both slots back into the no-record state
        // that the comparisons in this class treat as missing.
        SampleRecording empty = new SampleRecording();

        // translate from 1-based to 0-based
        localRecords.storeResult(round - 1, level - 1, empty, -1, bike, false);
        localRecords.storeResult(round - 1, level - 1, empty, -1, bike, true);
    }

    /**
     * Fetches ranking replays that are missing locally for the given level and bike.
     */
    public synchronized void syncRankingEntry(int worldId, int levelId, Bike.BikeType bike) {
        float rankTime = rankingRecords.getBestTime(worldId, levelId);
        float localTime = localRecords.getValue(worldId, levelId);
        SampleRecording rankReplay = rankingRecords.getReplay(worldId, levelId);

        // The ranking time is better but its replay is not available yet
        if ((rankTime > 0 && (rankTime < localTime || localTime < 0)) && rankReplay == null) {
            // Requests the overall best replay using the ranking's own best bike and overall best
            // time, passing no callback.
            rankingRecords.fetchReplay(rankingRecords.resolvePlayerId(), worldId, levelId,
                    rankingRecords.getBestBike(worldId, levelId),
                    rankingRecords.getBestTime(worldId, levelId),
                    null);
        }

        // The ranking replay was made on another bike: fetch the one for the selected bike
        if (rankReplay != null) {
            // The two checks cannot both fire in one call: the first needs the replay to be null,
            // this one needs it present.
            Bike.BikeType rankBike = rankingRecords.getBestBike(worldId, levelId);

            if (rankBike != bike) {
                // Uses the ranking's per-bike time for the requested bike, unlike the first fetch,
                // which uses the overall time.
                rankingRecords.fetchReplay(rankingRecords.resolvePlayerId(), worldId, levelId,
                        bike, rankingRecords.getBestTime(worldId, levelId, bike),
                        null);
            }
        }
    }
}
