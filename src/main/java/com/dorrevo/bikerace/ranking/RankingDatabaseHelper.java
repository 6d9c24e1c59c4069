/*
 * Creates and upgrades the SQLite database that holds two tables, each keyed by player id together
 * with best time id. One table stores the bike, time, ghost data, a pending-update flag and a
 * signature, and the other stores only the bike and time. Upgrading drops both tables and rebuilds
 * them through onCreate, so stored rows do not survive a version change.
 */
package com.dorrevo.bikerace.ranking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RankingDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes the open helper run onUpgrade on existing installs, which erases
     * every stored row.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "ranking";

    public static final String RANKING_GHOSTS_TABLE_NAME = "ranking_ghosts";
    public static final String REPORTED_GHOSTS_TABLE_NAME = "reported_ghosts";

    public RankingDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The numbered comments give each column's zero-based position in the table. The composite
        // primary key rejects a second row for the same player and best time pair.
        final String rankingGhostTable = String.format("CREATE TABLE %s (%s TEXT NOT NULL, %s TEXT NOT NULL," +
                " %s INT, %s REAL, %s BLOB, %s INT, %s TEXT, %s TEXT, PRIMARY KEY (%s, %s))",
            RANKING_GHOSTS_TABLE_NAME,
            "player_id", // 0
            "best_time_id", // 1
            "bike_id", // 2
            "time", // 3
            "ghost_data", // 4
            "update_pending", // 5
            "signature", // 6
            "facebook_id", // 7
            "player_id", "best_time_id");

        final String reportedGhostsTable = String.format("CREATE TABLE %s (%s TEXT NOT NULL, %s TEXT NOT NULL," +
                " %s INT, %s REAL, PRIMARY KEY (%s, %s))",
            REPORTED_GHOSTS_TABLE_NAME,
            "player_id", // 0
            "best_time_id", // 1
            "bike_id", // 2
            "time", // 3
            "player_id", "best_time_id");

        db.execSQL(rankingGhostTable);
        db.execSQL(reportedGhostsTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped whatever oldVersion was, so ghosts and reports are discarded
        // rather than migrated.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", RANKING_GHOSTS_TABLE_NAME));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", REPORTED_GHOSTS_TABLE_NAME));
        onCreate(db);
    }
}
