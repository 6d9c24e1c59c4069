/*
 * Stores race rankings and recorded ghost runs in a local SQLite database: one row per player and
 * time key in ranking_ghosts, and the times already reported in reported_ghosts. Each save writes
 * a bare track row plus a category row, whose key adds a three-digit category number, and the read
 * methods choose between the two. Rows of the current player carry an MD5 signature over their
 * contents, which collectPendingGhosts recomputes before passing pending rows to a sync callback.
 * An in-memory map of NTP stamps, set by saveRankings and cleared by empty finds, lets
 * needsRefresh judge when rankings are stale.
 */
package com.dorrevo.bikerace.ranking;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.multiplayer.SampleRecording;
import com.dorrevo.clock.NtpTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingSQLiteRepository {
	/**
	 * Only the first and third entries enter computeSignature, appended after the other fields, so
	 * changing either one changes every signature and makes rows signed earlier fail the check in
	 * collectPendingGhosts.
	 */
	private final String[] saltKeys = {	"SALT_PLACEHOLDER_0",
									"SALT_PLACEHOLDER_1",
									"SALT_PLACEHOLDER_2"    };
	/**
	 * Keyed by compositeKey(time key, current player id) and held only in memory, so a new
	 * instance starts empty and needsRefresh reports every track as stale until saveRankings
	 * stamps it.
	 */
	private Map<String, Long> lastSyncTimes;
	/**
	 * 3 * 60 * 1000 = 180000 ms, the age at which needsRefresh treats a stamp as expired.
	 */
	private final long cacheTimeoutMillis = 3 * 60 * 1000;
	private final String logTag = "RankingSQLiteRepository";

	private RankingDatabaseHelper databaseHelper;
	/**
	 * When null or disabled, isReported always answers false and filterUnreported returns its
	 * input unchanged, so reported times are not consulted at all.
	 */
	private final RankingSource.EnabledCheck settings;

	/**
	 * The database helper and settings are used as given; the sync-time map starts empty.
	 */
	public RankingSQLiteRepository(RankingDatabaseHelper databaseHelper, RankingSource.EnabledCheck settings) {
		this.databaseHelper = databaseHelper;
		this.lastSyncTimes = new HashMap<String, Long>();
		this.settings = settings;
	}

	/**
	 * Strips the last four characters of best_time_id, which is the "_NNN" suffix from
	 * ghostKeyForCategory, so "track7_002" matches trackName "track7". Grouping by player with
	 * MIN(time) gives each player's best time across all categories. SQLite takes the bare columns
	 * from the row that holds that minimum.
	 */
	public List<RankingEntry> findByPrefix(final String trackName, boolean filter) {
		List<RankingEntry> rankingEntries = new ArrayList<RankingEntry>();

		// Example: trackName "track7" with current player "p1" gives the key "track7_p1", the same
		// key saveRankings stamps when it is called without a category.
		String trackNameLastSyncTimeKey = compositeKey(trackName, RankingManager.getInstance().resolvePlayerId());
		Cursor cursor = this.openReadDatabase().rawQuery(
                String.format("SELECT %s, %s, %s, MIN(%s) FROM %s WHERE SUBSTR(%s, 1, LENGTH(%s)-4) = ? GROUP BY %s",
                        "player_id",
                        "best_time_id",
                        "bike_id",
                        "time",
                        "ranking_ghosts",
                        "best_time_id",
                        "best_time_id",
                        "player_id"),
				new String[] { trackName });

		// Each grouped row is one player, with columns in select order: player id, best_time_id,
		// bike ordinal, and the minimum time.
		while ( cursor.moveToNext() ) {
			RankingEntry rankingEntry = new RankingEntry();
			rankingEntry.setPlayerId(cursor.getString(0));
            rankingEntry.setBestTimeId(cursor.getString(1));
			rankingEntry.setBike(Bike.BikeType.fromIndex(cursor.getInt(2)));
			rankingEntry.setBestTime(cursor.getFloat(3));
			rankingEntries.add(rankingEntry);
		}

		if(cursor != null) {
			cursor.close();
		}

		// No rows means no local rankings for this prefix, so the stamp is dropped to make
		// needsRefresh report true next time, and callers receive null rather than an empty list.
		if(rankingEntries.size() < 1) {
			this.lastSyncTimes.remove(trackNameLastSyncTimeKey);
			rankingEntries = null;
		}

		return rankingEntries;
	}

    /**
     * The category key, for example "track7_002", is also the suffix of the sync key, matching
     * what saveRankings stamps when given the same category.
     */
    public List<RankingEntry> findByTrackAndCategory(final String trackName, final Bike.BikeCategory bikeCategory, boolean filter) {
        return findByBestTimeId(ghostKeyForCategory(trackName, bikeCategory), filter);
    }

	/**
	 * Unlike findByPrefix this is an exact key match and returns every player's row without
	 * grouping, ordered as SQLite returns them.
	 */
	public List<RankingEntry> findByBestTimeId(final String bestTimeId, boolean filter) {
		List<RankingEntry> rankingEntries = new ArrayList<RankingEntry>();

        String trackNameLastSyncTimeKey = compositeKey(bestTimeId, RankingManager.getInstance().resolvePlayerId());
		Cursor cursor = this.openReadDatabase().query("ranking_ghosts",
				new String[] { "player_id", "best_time_id", "bike_id", "time" },
				String.format("%s=?", "best_time_id"),
				new String[] { bestTimeId }, null, null, null);

		while ( cursor.moveToNext() ) {
			RankingEntry rankingEntry = new RankingEntry();
			rankingEntry.setPlayerId(cursor.getString(0));
            rankingEntry.setBestTimeId(cursor.getString(1));
			rankingEntry.setBike(Bike.BikeType.fromIndex(cursor.getInt(2)));
			rankingEntry.setBestTime(cursor.getFloat(3));
			rankingEntries.add(rankingEntry);
		}

		if(cursor != null) {
			cursor.close();
		}

		// As in findByPrefix, an empty result clears the sync stamp for compositeKey(bestTimeId,
		// player) and is returned as null.
		if(rankingEntries.size() < 1) {
			this.lastSyncTimes.remove(trackNameLastSyncTimeKey);
			rankingEntries = null;
		}


		return rankingEntries;
	}

    /**
     * The stamp uses NTP time, matching the clock that needsRefresh compares against. With a
     * category, the key includes the category suffix, as findByTrackAndCategory builds it.
     */
    public void saveRankings(final String bestTimeIdPrefix, final Bike.BikeCategory bikeCategory, List<RankingEntry> rankingEntries) {
        // A null list writes nothing and leaves the sync stamp untouched, so needsRefresh keeps
        // its previous answer.
        if(rankingEntries != null) {

            // Each entry is stored under the prefix passed in, not under the entry's own
            // best_time_id; saveGhost then writes both the bare row and the category row for the
            // entry's bike, without ghost data and without marking anything pending.
            for(RankingEntry rankingEntry : rankingEntries) {
                // Save any reported ranking locally
                this.saveGhost(rankingEntry.getPlayerId(), bestTimeIdPrefix, rankingEntry.getBike(), null,
                        rankingEntry.getBestTime(), false);
            }

            // Using bikeCategory dependent cache key
            String trackNameLastSyncTimeKey =
                    bikeCategory != null ?
                            compositeKey(ghostKeyForCategory(bestTimeIdPrefix, bikeCategory), RankingManager.getInstance().resolvePlayerId()) :
                            compositeKey(bestTimeIdPrefix, RankingManager.getInstance().resolvePlayerId());
            this.lastSyncTimes.put(trackNameLastSyncTimeKey, NtpTime.currentTime().getTime());

        }
    }

    /**
     * Looks up only the category row: the key is trackId plus the bike's category number, and
     * bike_id must equal this bike's ordinal, so a category row written by another bike of the
     * same category is not found.
     */
    public SampleRecording loadGhost(String playerId, String trackId, Bike.BikeType bikeType) {
        Cursor cursor = null;
        SQLiteDatabase database = this.openReadDatabase();
        try {
            cursor = database.query("ranking_ghosts",
                    new String[]{"ghost_data"},
                    String.format("%s=? AND %s=? AND %s=?", "player_id", "best_time_id", "bike_id"),
                    new String[]{playerId, ghostKeyForBike(trackId, bikeType), String.valueOf(bikeType.ordinal())},
                    null, null, null);

            SampleRecording ghost = null;
            // More than one matching row is treated like none, and null is returned.
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();

                byte[] ghostData = cursor.getBlob(0);
                if (ghostData != null) {
                    ghost = deserializeGhost(ghostData);
                }
            }
            // A stored null blob or a row that fails to deserialize both give null; failures are
            // logged rather than thrown.
            return ghost;
        } catch (IOException e) {
            AnalyticsTracker.getInstance().logException(e);
            return null;
        } catch (ClassNotFoundException e) {
            AnalyticsTracker.getInstance().logException(e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

	/**
	 * Takes no bike: queryGhostCursor reads the bike of the current player's bare track row and
	 * then loads the ghost from that bike's category row, because saveGhost writes the bare row
	 * without ghost data.
	 */
	public SampleRecording loadBestGhost(String trackId) {
        SampleRecording ghost = null;
        Cursor cursor = queryGhostCursor(trackId, null);

        if (cursor != null) {
            try {
                // queryGhostCursor returns null when nothing is stored or the time was already
                // reported, so a null cursor simply yields a null ghost.
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();

                    byte[] ghostData = cursor.getBlob(0);
                    if (ghostData != null) {
                        ghost = deserializeGhost(ghostData);
                    }
                }
            } catch (ClassNotFoundException e) {
                AnalyticsTracker.getInstance().logException(e);
            } catch (IOException e) {
                AnalyticsTracker.getInstance().logException(e);
            } finally {
                cursor.close();
            }
        }
		return ghost;
	}

    /**
     * Uses the category of the given bike directly, so any bike in that category is served the
     * stored category ghost, reported times excepted.
     */
    public SampleRecording loadGhostForBike(String trackId, Bike.BikeType bikeType) {
        SampleRecording ghost = null;
        Cursor cursor = queryGhostCursor(trackId, Bike.categoryByType.get(bikeType));

        if (cursor != null) {
            try {
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();

                    byte[] ghostData = cursor.getBlob(0);
                    if (ghostData != null) {
                        ghost = deserializeGhost(ghostData);
                    }
                }
            } catch (ClassNotFoundException e) {
                AnalyticsTracker.getInstance()
                        .logException(e);
            } catch (IOException e) {
                AnalyticsTracker.getInstance()
                        .logException(e);
            } finally {
                cursor.close();
            }
        }
        return ghost;
    }

	/**
	 * Example: trackId "track7" with a bike whose category ordinal is 2 writes a row "track7"
	 * without ghost data and a row "track7_002" with the serialized ghost. Each upsert applies its
	 * own better-time rules, so one row may change while the other keeps an older time.
	 */
	public void saveGhost(String playerId, String trackId, Bike.BikeType bikeType, SampleRecording ghost, float time, boolean pendingUpdate) {
        // Update ranking for generic ghost
        upsertGhost(playerId, trackId, bikeType, null, time, pendingUpdate);

        // Update ranking for bike type ghost
        upsertGhost(playerId, ghostKeyForBike(trackId, bikeType), bikeType, ghost, time, pendingUpdate);

        // Load the stored ghost for this bike
        loadGhost(playerId, trackId, bikeType);
	}

    /**
     * Writes one row for the pair (playerId, bestTimeId). Negative times, and times already in
     * reported_ghosts within the tolerance, are ignored. An IOException while serializing becomes
     * an IllegalArgumentException, and a failed insert becomes a RuntimeException.
     */
    public void upsertGhost(String playerId, String bestTimeId, Bike.BikeType bikeType, SampleRecording ghost, float time, boolean pendingUpdate) {
        if (time < 0 || isReported(playerId, bestTimeId, bikeType, time)) {
            return;
        }

        SQLiteDatabase database = this.openWriteDatabase();

        ContentValues values = new ContentValues();
        try {
            values.put("player_id", playerId);
            values.put("best_time_id", bestTimeId);
            values.put("bike_id", bikeType.ordinal());
            // Stored as text, for example "40.1"; the comparisons in the update clauses and in the
            // reported checks pass their bound as a string as well.
            values.put("time", String.valueOf(time));
            // Only the current player's rows get a signature and can be flagged pending, so
            // collectPendingGhosts, which needs a matching signature, only ever sends that
            // player's results.
            if (RankingManager.getInstance().resolvePlayerId().equals(playerId)) {
                values.put("signature",
                        computeSignature(playerId, bestTimeId, bikeType, ghost, time));
                if (pendingUpdate) {
                    values.put("update_pending", 1);
                }
            }
            if (ghost != null) {
                values.put("ghost_data", serializeGhost(ghost));
            } else {
                // An explicit null clears any blob already stored when the update clause matches,
                // so a time-only update removes an existing ghost from the row.
                values.put("ghost_data", (byte[]) null);
            }

            // Find existing entry
            Cursor cursor = database.query("ranking_ghosts",
                    new String[]{"ghost_data"},
                    String.format("%s=? AND %s=?", "player_id", "best_time_id"),
                    new String[]{playerId, bestTimeId}, null, null, null);

            long result;
            if (!cursor.moveToFirst() || cursor.getCount() == 0) { // No previous entry found
                // replace inserts the row; -1 here is the only result that raises the exception
                // below.
                result = database.replace("ranking_ghosts", null, values);
            } else {
                // With a ghost, an equal or worse stored time, or one of zero or below, is
                // overwritten. Example: stored 42.5, new 42.5 with a ghost matches the clause, so
                // the newer recording replaces the older one.
                if (ghost != null) {
                    // Update when the stored time is not better or not set
                    result = database.update("ranking_ghosts", values,
                            String.format("%s = ? AND %s = ? AND ( %s >= ? OR %s <= 0 )", "player_id",
                                    "best_time_id", "time",
                                    "time"),
                            new String[]{playerId, bestTimeId, String.valueOf(time)});
                } else {
                    // Update only better results
                    result = database.update("ranking_ghosts", values,
                            String.format("%s = ? AND %s = ? AND %s > ?", "player_id",
                                    "best_time_id", "time"),
                            new String[]{playerId, bestTimeId, String.valueOf(time)});
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            // Reached as -1 only through the replace branch, because update returns a count of
            // changed rows instead.
            if (result == -1) {
                throw new RuntimeException(String.format("Unable to save ghost to local database."));
            }

            Log.d(logTag, String.format("Saved ghost info from Player %s in local database.", playerId));
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to serialize ghost data", e);
        }
    }

    /**
     * Moves a result from ranking_ghosts to reported_ghosts for the bare track key and, when a
     * bike is given, for its category key. Returns the number of rows deleted; errors are logged
     * and the count reached so far is returned.
     */
    public int markReported(final String playerId, final String trackId,
                             Bike.BikeType bestBike, float bestTime) {
        int modifiedEntries = 0;
        try {
            SQLiteDatabase database = this.openWriteDatabase();

            // Clear this value if stored in ranking
            String where = String.format("%s = ? AND %s = ? AND %s = ?", "player_id",
                    "best_time_id", "bike_id");
            // The delete also requires bike_id to match, so a bare row saved by a different bike
            // is left in place.
            if (bestBike != null) {
                modifiedEntries +=
                        database.delete("ranking_ghosts",
                                where, new String[]{playerId, trackId, "" + bestBike.ordinal()});
            }

            // Save reported result
            ContentValues contentValues = new ContentValues();
            contentValues.put("player_id", playerId);
            contentValues.put("best_time_id", trackId);
            contentValues.put("time", bestTime);

            // The bare reported row has no bike_id. CONFLICT_REPLACE only replaces an existing row
            // when the table declares a uniqueness constraint the new row collides with; otherwise
            // a second row is added.
            database.insertWithOnConflict("reported_ghosts", null, contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE);

            // Without a bike only the bare time is recorded as reported, and no ranking_ghosts
            // rows are deleted.
            if(bestBike != null) {
                contentValues = new ContentValues();
                contentValues.put("player_id", playerId);
                contentValues.put("best_time_id", ghostKeyForBike(trackId, bestBike));
                contentValues.put("bike_id", bestBike.ordinal());
                contentValues.put("time", bestTime);

                String trackWithCategoryId = ghostKeyForBike(trackId, bestBike);

                // Clear this value if stored in ranking
                modifiedEntries +=
                        database.delete("ranking_ghosts",
                                where, new String[]{playerId, trackWithCategoryId, "" + bestBike.ordinal()});

                database.insertWithOnConflict("reported_ghosts", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception e) {
        	AnalyticsTracker.getInstance().logException(e);
        }
        return modifiedEntries;
    }

    /**
     * True when either the bare key or, with a bike, its category key has a reported time within
     * 0.0001 of bestTime. Errors are logged and leave the answer as it was before the failing
     * query.
     */
    public boolean isReported(final String playerId, final String trackId,
                              Bike.BikeType bestBike, float bestTime) {
        boolean reported = false;

        // While the check is disabled nothing counts as reported, so upsertGhost keeps every
        // non-negative time.
        if(this.settings != null && this.settings.isEnabled()) {
            SQLiteDatabase database = this.openReadDatabase();
            Cursor cursor = null;
            try {
                // Check current track
                cursor = database.query("reported_ghosts",
                        new String[]{"best_time_id"},
                        String.format("%s=? AND %s=? AND %s>%s AND %s<%s", "player_id",
                                "best_time_id", "time",
                                Float.toString(bestTime - 0.0001f), "time",
                                Float.toString(bestTime + 0.0001f)),
                        new String[]{playerId, trackId}, null, null, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        reported = true;
                    }
                    cursor.close();
                    cursor = null;
                }

                // Check best bike track record
                if(bestBike != null) {
                    String trackWithCategoryId = ghostKeyForBike(trackId, bestBike);

                    cursor = database.query("reported_ghosts",
                            new String[]{"best_time_id"},
                            String.format("%s=? AND %s=? AND %s>%s AND %s<%s", "player_id",
                                    "best_time_id", "time",
                                    Float.toString(bestTime - 0.0001f), "time",
                                    Float.toString(bestTime + 0.0001f)),
                            new String[]{playerId, trackWithCategoryId}, null, null, null);

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            reported = true;
                        }
                        cursor.close();
                        cursor = null;
                    }
                }


            } catch(Exception e) {
            	AnalyticsTracker.getInstance().logException(e);
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }

        return reported;
    }

    /**
     * Returns the same list object when it is null or the check is disabled. Otherwise it returns
     * a new list holding, in input order, only entries whose player, key and time have no reported
     * match within 0.0001.
     */
    public List<RankingEntry> filterUnreported(List<RankingEntry> rankingEntries) {
        List<RankingEntry> filteredRankingEntries = null;

        if(rankingEntries != null &&
                this.settings != null && this.settings.isEnabled()) {
            filteredRankingEntries = new ArrayList<RankingEntry>();

            SQLiteDatabase database = this.openReadDatabase();

            for(RankingEntry rankingEntry : rankingEntries) {
                String playerId = rankingEntry.getPlayerId();
                String bestTimeId = rankingEntry.getBestTimeId();
                float bestTime = rankingEntry.getBestTime();
                Cursor cursor = null;
                try {
                    cursor = database.query("reported_ghosts",
                            new String[]{"time"},
                            String.format("%s=? AND %s=? AND %s>%s AND %s<%s", "player_id",
                                    "best_time_id", "time",
                                    Float.toString(bestTime - 0.0001f), "time",
                                    Float.toString(bestTime + 0.0001f)),
                            new String[]{playerId, bestTimeId}, null, null, "1");

                    if(cursor == null || cursor.getCount() == 0) {
                        filteredRankingEntries.add(rankingEntry);
                    }
                } catch(Exception e) {
                	AnalyticsTracker.getInstance().logException(e);
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
            }
        } else {
            filteredRankingEntries = rankingEntries;
        }

        return filteredRankingEntries;
    }

    /**
     * Gathers every row flagged update_pending and passes them to the callback as two lists of
     * equal length, where index i of the ghosts belongs to index i of the entries.
     */
    public void collectPendingGhosts(RankingSource.RankingSyncCallback callback) {
        // Create ranking entries
        List<RankingEntry> rankingEntries = new ArrayList<RankingEntry>();
        List<SampleRecording> ghosts = new ArrayList<SampleRecording>();
        Cursor cursor = this.openReadDatabase().query("ranking_ghosts",
                new String[]{"player_id", "best_time_id",
                        "bike_id", "time",
                        "ghost_data", "facebook_id",
                        "signature"},
                        String.format("%s=1", "update_pending"),
                null, null, null, null);

        while ( cursor.moveToNext() ) {
            try {
                String playerId = cursor.getString(0);
                String bestTimeId = cursor.getString(1);
                Bike.BikeType bikeType = Bike.BikeType.fromIndex(cursor.getInt(2));
                float time = cursor.getFloat(3);
                SampleRecording ghost = deserializeGhost(cursor.getBlob(4));
                String facebookId = cursor.getString(5);
                String signature = cursor.getString(6);

                // The signature is recomputed from the deserialized ghost and compared with the
                // stored one; rows with no signature or a mismatch are skipped without any log.
                String computedSignature = computeSignature(playerId, bestTimeId, bikeType, ghost, time);
                if(signature != null && signature.equals(computedSignature)) {
                    RankingEntry rankingEntry = new RankingEntry();
                    rankingEntry.setPlayerId(playerId);
                    rankingEntry.setBestTimeId(bestTimeId);
                    rankingEntry.setBike(bikeType);
                    rankingEntry.setBestTime(time);
                    rankingEntry.setFacebookId(facebookId);

                    rankingEntries.add(rankingEntry);
                    ghosts.add(ghost);
                }
            } catch (ClassNotFoundException e) {
                AnalyticsTracker.getInstance()
                        .logException(e);
            } catch (IOException e) {
                AnalyticsTracker.getInstance()
                        .logException(e);
            } catch (Exception e) {
                // Catch all exception types
                // to guarantee callback is called
                AnalyticsTracker.getInstance()
                        .logException(e);
            }
        }

        if(cursor != null) {
            cursor.close();
        }

        // Called once after the loop, with empty lists when no row qualifies.
        callback.onSynced(rankingEntries, ghosts);
    }

    /**
     * Hands the guest's unreported rows that have no facebook_id to the Facebook identity. Each
     * row is tagged and flagged pending, then copied as a Facebook-owned row when it beats the
     * best time getBestTime finds under that key.
     */
    public void updateFacebookId(String guestId, String facebookId) {
        SQLiteDatabase database = this.openWriteDatabase();
        Cursor cursor = database.query("ranking_ghosts",
                new String[]{ "best_time_id",
                         "bike_id",
                         "time",
                         "ghost_data" },
                String.format("%s = ? AND %s IS NULL", "player_id", "facebook_id"),
                new String[] { guestId }, null, null, null);

        while(cursor.moveToNext()) {
            try {
                String bestTimeId = cursor.getString(0);
                Bike.BikeType bike = Bike.BikeType.fromIndex(cursor.getInt(1));
                float time = cursor.getFloat(2);
                // Times already reported are left untouched, so they are not tagged and are not
                // sent again.
                if(!isReported(guestId, bestTimeId, bike, time)) {
                    SampleRecording ghost = deserializeGhost(cursor.getBlob(3));

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("facebook_id", facebookId);
                    contentValues.put("update_pending", 1);

                    database.update("ranking_ghosts",
                            contentValues,
                            String.format("%s = ? AND %s = ?",
                                    "player_id", "best_time_id"),
                            new String[]{guestId, bestTimeId});

                    // Create record with fid and delete old one
                    float bestOldTime = this.getBestTime(bestTimeId);
                    // Example: guest time 40.1 against a stored 42.5 copies the row; against 38.0
                    // nothing is copied, and only the tagging update above remains.
                    if(bestOldTime <= 0 || time < bestOldTime) {
                        // The Facebook row is deleted first, so the upsert below always takes the
                        // insert branch and does not depend on the better-time clauses.
                        database.delete("ranking_ghosts",
                                String.format("%s = ? AND %s = ?",
                                        "player_id", "best_time_id"),
                                new String[] { facebookId, bestTimeId });
                        // Replace old time
                        upsertGhost(facebookId, bestTimeId, bike, ghost, time, true);
                    }
                }
            } catch (ClassNotFoundException e) {
                AnalyticsTracker.getInstance()
                        .logException(e);
            } catch (IOException e) {
                AnalyticsTracker.getInstance()
                        .logException(e);
            }

        }

        if(cursor != null) {
            cursor.close();
        }
    }

    /**
     * Reset after a row has been synced, so collectPendingGhosts does not pick it up again.
     * Matches every row of the pair regardless of bike.
     */
    public void clearUpdatePending(String playerId, String bestTimeId) {
        SQLiteDatabase database = this.openReadDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("update_pending", 0);
        database.update("ranking_ghosts",
                contentValues,
                String.format("%s = ? AND %s = ?",
                        "player_id", "best_time_id"),
                new String[] { playerId, bestTimeId });
    }

    /**
     * With a category it queries that category's key. Without one it reads the bike from the
     * current player's bare row and recurses once with that bike's category, which is non-null and
     * so ends the recursion.
     */
    private Cursor queryGhostCursor(String trackId, Bike.BikeCategory bikeCategory) {
        Cursor cursor = null;

        // Check categorized ghost time first
        if (bikeCategory != null) {
            cursor = queryLatestGhost(ghostKeyForCategory(trackId, bikeCategory));
        } else {
            // Check if general track id
            // has ghost and its correspondent
            // bike category
            Cursor baseCursor = queryLatestGhost(trackId);
            if (baseCursor != null) {
                Bike.BikeType bikeType = null;
                // Column 2 of queryLatestGhost is bike_id; a missing bare row, or one already
                // reported, gives null and no second query.
                if (baseCursor.getCount() == 1) {
                    baseCursor.moveToFirst();
                    bikeType = Bike.BikeType.fromIndex(baseCursor.getInt(2));
                }
                baseCursor.close();
                if (bikeType != null) {
                    cursor = queryGhostCursor(trackId, Bike.categoryByType.get(bikeType));
                }
            }
        }
        return cursor;
    }

    /**
     * Returns a cursor positioned before the first row, holding at most one row: the current
     * player's row for this key with the highest stored time. It returns null on any error and
     * when that time is already in reported_ghosts within 0.0001.
     */
    private Cursor queryLatestGhost(String trackId) {
        SQLiteDatabase database = this.openReadDatabase();
        Cursor cursor = null;
        boolean reported = false;
        String userId = RankingManager.getInstance().resolvePlayerId();
        try {
            cursor = database.query("ranking_ghosts",
                    new String[]{"ghost_data", "time", "bike_id"},
                    String.format("%s=? AND %s=?", "player_id", "best_time_id"),
                    new String[]{userId, trackId}, null, null,
                    "time DESC", "1");

            // The limit of 1 means at most one pass. moveToNext followed by moveToPrevious reads
            // the time and then puts the cursor back before the first row, so callers can call
            // moveToFirst.
            for(int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToNext();
                float time = cursor.getFloat(1);
                cursor.moveToPrevious();

                // Check for a matching entry in the reported table within a small tolerance
                Cursor reportedCursor = this.openReadDatabase().query("reported_ghosts",
                        new String[]{ "time" },
                        String.format("%s=? AND %s=? AND %s>%s AND %s<%s",
                                "player_id", "best_time_id",
                                "time", Float.toString(time - 0.0001f),
                                "time", Float.toString(time + 0.0001f)),
                        new String[] {userId, trackId}, null, null, null, "1");

                reported = reportedCursor.getCount() > 0;

                reportedCursor.close();
            }
        } catch(Exception e) {
        	AnalyticsTracker.getInstance().logException(e);
            // On error the caller receives null, the same as when nothing is stored.
            cursor = null;
        }

        // Skip ghosts whose time has already been reported
        if(reported) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Returns -1 when queryLatestGhost finds no row or the row was reported; updateFacebookId
     * treats any value of zero or below as "no stored time".
     */
    public float getBestTime(String trackId) {
        float bestTime = -1;
        Cursor cursor = queryLatestGhost(trackId);
        if(cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                bestTime = cursor.getFloat(1);
            }
            cursor.close();
        }

        return bestTime;
    }

    /**
     * Example: "track7" with a bike whose category ordinal is 2 reads the row "track7_002".
     */
    public float getBestTimeForBike(String trackId, Bike.BikeType bikeType) {
        // Create category dependent key for this track
        return getBestTime(ghostKeyForBike(trackId, bikeType));
    }

    /**
     * Reads the bike of the current player's bare track row, or null when there is none or its
     * time was reported.
     */
    public Bike.BikeType getBestBike(String trackId) {
        Bike.BikeType bikeType = null;
        Cursor cursor = queryLatestGhost(trackId);
        if(cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                bikeType = Bike.BikeType.fromIndex(cursor.getInt(2));
            }
            cursor.close();
        }
        return bikeType;
    }

    /**
     * Returns the bike actually stored in the category row that matches this bike's category,
     * which can be another bike of the same category; null when nothing unreported is stored.
     */
    public Bike.BikeType getStoredBike(String trackId, Bike.BikeType bikeType) {
        Bike.BikeType bestBikeType = null;
        Cursor cursor = queryGhostCursor(trackId, Bike.categoryByType.get(bikeType));
        if(cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                bestBikeType = Bike.BikeType.fromIndex(cursor.getInt(2));
            }
            cursor.close();
        }
        return bestBikeType;
    }

    private String ghostKeyForBike(String trackId, Bike.BikeType bikeType) {
        // Three-digit zero padding keeps the suffix exactly four characters, "_" plus three
        // digits, which findByPrefix removes with LENGTH(...)-4; ordinals of 1000 or more would
        // produce a longer suffix.
        return String.format("%s_%03d", trackId, Bike.categoryByType.get(bikeType).ordinal());
    }

    private String ghostKeyForCategory(String trackId, Bike.BikeCategory bikeCategory) {
        return String.format("%s_%03d", trackId, bikeCategory.ordinal());
    }

    /**
     * Example: ("track7_002", "p1") gives "track7_002_p1", the key format used for the sync
     * stamps.
     */
    private String compositeKey(String prefix, String suffix) {
        return String.format("%s_%s", prefix, suffix);
    }

    private SQLiteDatabase openReadDatabase() {
        return this.databaseHelper.getReadableDatabase();
    }

    private SQLiteDatabase openWriteDatabase() {
        return this.databaseHelper.getWritableDatabase();
    }

    /**
     * Serializes the ghost (a null ghost still produces a serialized null), decodes the bytes as
     * UTF-8 text, and concatenates player, key, bike name, ghost text, time and two salts without
     * separators before hashing. A serialization failure leaves the ghost text empty.
     */
    private String computeSignature(String playerId, String trackBase, Bike.BikeType bikeType,
                                    SampleRecording ghost, float time) {
        String ghostData = "";
        try {
            ghostData = new String(serializeGhost(ghost), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AnalyticsTracker.getInstance()
                    .logException(e);
        } catch (IOException e) {
            AnalyticsTracker.getInstance()
                    .logException(e);
        }
        // String.valueOf(time) must match between writing and checking; collectPendingGhosts reads
        // the time back as a float, so a row verifies only if that float prints the same way.
        String signatureData = String.format("%s%s%s%s%s%s%s", playerId, trackBase, bikeType.toString(),
                ghostData, String.valueOf(time), saltKeys[0], saltKeys[2]);
        return md5Hex(signatureData);
    }

    /**
     * Returns the 16-byte MD5 digest as 32 uppercase hex characters, or null when MD5 is
     * unavailable. getBytes uses the platform default charset.
     */
    private static String md5Hex (final String message) {
        MessageDigest md;
        String hex32 = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            hex32 = toHex(md.digest()).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            AnalyticsTracker.getInstance()
                    .logException(e);
        }
        return hex32;
    }

    private static String toHex(byte[] data) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0x0F after the shift strips sign extension, and shifting back means
            // highNibble | lowNibble equals the unsigned byte value. Example: byte -1 gives 0xF0 |
            // 0x0F = 255, printed as "ff".
            int highNibble = ((data[i] >> 4) & 0x0F) << 4;
            int lowNibble = data[i] & 0x0F;
            // Pad to two digits when the high nibble is zero
            if (highNibble == 0) {
                hexString.append('0');
            }
            hexString.append(Integer.toHexString(highNibble | lowNibble));
        }
        return hexString.toString();
    }

    /**
     * Java object serialization of the recording; the stream is closed before the buffer is read
     * so that everything written reaches it.
     */
    private byte[] serializeGhost(SampleRecording ghost) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objStream = new ObjectOutputStream(byteArrayOutputStream);
        objStream.writeObject(ghost);
        objStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * A null blob gives a null ghost without opening a stream; bytes that do not hold a
     * SampleRecording raise ClassCastException, which the callers do not catch.
     */
    private SampleRecording deserializeGhost(byte[] serializedGhost) throws IOException, ClassNotFoundException {
        SampleRecording ghost = null;
        if(serializedGhost != null) {
            ByteArrayInputStream byteArrayInputStream =
                    new ByteArrayInputStream(serializedGhost);
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            ghost = (SampleRecording) objectInputStream.readObject();
        }
        return ghost;
    }

	/**
	 * True when no stamp exists for this track and the current player, or when the stamp is at
	 * least 180000 ms old. Example: stamped at T and checked at T + 120000 gives false; at T +
	 * 180000 it gives true.
	 */
	public boolean needsRefresh(String trackName) {
        String trackLastSyncTimeKey = compositeKey(trackName, RankingManager.getInstance().resolvePlayerId());
		// A missing stamp is given an interval just over the timeout, so this value alone would
		// already make the result true.
		long trackLastSyncTimeInterval =
				this.lastSyncTimes.containsKey(trackLastSyncTimeKey) ?
						NtpTime.currentTime().getTime() - this.lastSyncTimes.get(trackLastSyncTimeKey) :
						cacheTimeoutMillis + 1;

		return !this.lastSyncTimes.containsKey(trackLastSyncTimeKey) ||
				trackLastSyncTimeInterval >= cacheTimeoutMillis;
	}

}
