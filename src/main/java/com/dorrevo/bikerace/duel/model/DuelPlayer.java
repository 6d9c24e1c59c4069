/*
 * Holds a duel player's profile as read from one server JSON object: identity, currency counts,
 * bike level, trophies, ranking and league data, upgrade timing and win streak. The JSON
 * constructor reads every field with the throwing getters except winStreak, so a missing or
 * mistyped key aborts construction with JSONException. Malformed league entries are only logged
 * and skipped. Copies made through clone or copy are shallow, so the leagues list, current league
 * and upgrade timer stay shared with the original. Upgrade costs and displayed level values both
 * derive from BikePhysics level factors.
 */
package com.dorrevo.bikerace.duel.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import com.dorrevo.bikerace.physics.BikePhysics;
import com.dorrevo.bikerace.text.NameAbbreviator;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.facebook.FacebookUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DuelPlayer implements Cloneable {
	private String uid;
	private String publicId;
	private String name;
	private String locale;
    private String fbId;
    private FacebookUser nameSource;

    private int gemsCount;
    private int coinsCount;
    private int coinsPot;
    private int bikeLevel;
    private int trophies;

    private int gemsToFillPot;
    private boolean maxLevel;
    private boolean pendingUpgrade;

    private boolean rankingUnlocked;
    private long globalRank;
    private long localRank;
    private int minTrophiesToUnlockLeaderboard;

    private League currentLeague;
    private ArrayList<League> leagues;

    private UpgradeTimer upgradeInfo;

    /**
     * Holds not a date but the server clock's lead over the NTP clock in milliseconds, as computed
     * by parseServerDate; 0 when the date string fails to parse.
     */
    private long serverDate;
    /**
     * Set only through setTimeOffset; the JSON constructor leaves it at 0.
     */
    private long timeOffset;
    
    private ChestSchedule listener;

    private int winStreak;
    // 1-based place among friends, -1 when not ranked there; set from the friends ranking
    private int friendsRank = -1;

    public Object clone() {
        return this.copy();
    }
    
    public ChestSchedule getListener() {
        return listener;
    }
    
    public void setListener(ChestSchedule listener) {
        this.listener = listener;
    }

    public DuelPlayer(JSONObject json) throws JSONException {

        uid = json.getString("uid");
        publicId = json.getString("publicId");
        name = json.getString("name");
        // Stored lower-cased, using the default locale's case rules.
        locale = json.getString("locale").toLowerCase();
        fbId = json.getString("fbId");

        gemsCount = json.getInt("gemsCount");
        coinsCount = json.getInt("coinsCount");
        coinsPot = json.getInt("coinsPot");
        bikeLevel = json.getInt("bikeLevel");
        trophies = json.getInt("trophies");

        gemsToFillPot = json.getInt("gemsToFillPot");
        maxLevel = json.getBoolean("isMaxLevel");
        pendingUpgrade = json.getBoolean("isPendingUpgrade");

        rankingUnlocked = json.getBoolean("isRankingUnlocked");
        globalRank = json.getLong("globalRank");
        localRank = json.getLong("localRank");
        minTrophiesToUnlockLeaderboard =  json.getInt("minTrophiesToUnlockLeaderboard");
        currentLeague = new League(json.getJSONObject("currentLeague"));
        leagues = parseLeagues(json.getJSONArray("leagues"));
        upgradeInfo = new UpgradeTimer(json.getJSONObject("upgradeInfo"));
        
        serverDate = parseServerDate(json.getString("serverDate"));
        // The only optional key: a missing winStreak yields 0 instead of an exception.
        winStreak = json.optInt("winStreak", 0);
 
        decodeName();
    }

    public DuelPlayer(){

    }

    /**
     * Field-by-field shallow copy through Object.clone; because the class implements Cloneable,
     * clone succeeds and the catch branch, which would leave the result null, is not reached.
     */
    public DuelPlayer copy() {
        DuelPlayer copy = null;
        try {
            copy = (DuelPlayer) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

    public void setGlobalRank(long rank) {
        this.globalRank = rank;
    }

    public void setLocalRank(long rank) {
        this.localRank = rank;
    }

    public String getUid() {
        return uid;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getName() {
        return name;
    }

    public int getGemsCount() {
        return gemsCount;
    }

    public int getCoinsCount() {
        return coinsCount;
    }

    public int getCoinsPot() {
        return coinsPot;
    }

    public int getBikeLevel() {
        return bikeLevel;
    }

    public int getTrophies() {
        return trophies;
    }

    public String getLocale() {
        return locale;
    }

    public UpgradeTimer getUpgradeInfo() {
        return upgradeInfo;
    }

    public int getGemsToFillPot() {
        return gemsToFillPot;
    }

    public long getGlobalRank() {
        return globalRank;
    }

    public long getLocalRank() {
        return localRank;
    }

    public boolean isRankingUnlocked() {
        return rankingUnlocked;
    }

    public int getMinTrophiesToUnlockLeaderboard() {
        return minTrophiesToUnlockLeaderboard;
    }

    public long getServerDate() {
        return serverDate;
    }

    public League getCurrentLeague() {
        return currentLeague;
    }

    public ArrayList<League> getLeagues() {
        return leagues;
    }

    // Replaces the name with the abbreviated name of the linked user, if any
    private void decodeName() {
        if (nameSource != null) {
            name = NameAbbreviator.abbreviate(nameSource.getName());
        }
    }

    /**
     * Cost of upgrading from the current bikeLevel, computed by upgradeCostForLevel.
     */
    public int getUpgradeCost() {
        return upgradeCostForLevel(bikeLevel);
    }

    /**
     * Cost is 100 times the cube of the level factor, truncated toward zero: a factor of 1.5 gives
     * 100 * 3.375 = 337.5, returned as 337. Unlike getNextLevelValue, this truncates rather than
     * rounds.
     */
    public int upgradeCostForLevel(int lvl) {
        double ratio = BikePhysics.getLevelFactor(lvl);
        return (int)(100 * Math.pow(ratio, 3));
    }

    private ArrayList<League> parseLeagues(JSONArray leagues) {
        ArrayList<League> result = new ArrayList<League>();
        // Each element is parsed on its own; one that isn't an object or that League rejects is
        // logged and dropped, so the result can be shorter than the array.
        for (int i = 0; i < leagues.length(); i++) {
            try {
                JSONObject league = leagues.getJSONObject(i);
                result.add(new League(league));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    private long parseServerDate(String dateString) {
        // The pattern expects millisecond precision and a literal trailing Z; the GMT zone makes
        // the fields read as UTC instead of device local time.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        long date = 0;
        
		try {
			// The difference is taken against the NTP-corrected clock, not the device clock: a
			// server time five seconds ahead of the NTP time yields 5000, and a server behind it
			// yields a negative value.
			date = formatter.parse(dateString).getTime() - NtpTime.currentTime().getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return date;
    }
    
    public int getWinStreak() {
        return winStreak;
    }

    public int getFriendsRank() {
        return friendsRank;
    }

    public void setFriendsRank(int rank) {
        this.friendsRank = rank;
    }

    /**
     * The bike's speed value shown for a level: 100 times the level factor, rounded. Level 0 has
     * factor 1 and so shows 100.
     */
    public long getNextLevelValue(int lvl) {
        return Math.round(100 * BikePhysics.getLevelFactor(lvl));
    }

    public long getCurrentLevelValue() {
        return getNextLevelValue(bikeLevel);
    }

    public long getTimeOffset() {
    	return timeOffset;
    }
    
    public void setTimeOffset(long offset) {
    	timeOffset = offset;
    }

}
