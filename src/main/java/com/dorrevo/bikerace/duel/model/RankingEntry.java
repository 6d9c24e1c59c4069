package com.dorrevo.bikerace.duel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a duel ranking (global, country or friends) as the duel server sends it:
 * {position, playerId, name, bikeLevel, league, trophies}. The position is 1-based, the bike level
 * 0-based and the league is the 1-based league id.
 */
public class RankingEntry {
	private final int position;
	private final String playerId;
	private final String name;
	private final int level;
	private final int league;
	private final int trophies;

	public RankingEntry(int position, String playerId, String name, int level, int league, int trophies) {
		this.position = position;
		this.playerId = playerId;
		this.name = name;
		this.level = level;
		this.league = league;
		this.trophies = trophies;
	}

	public RankingEntry(JSONObject json) throws JSONException {
		this(json.getInt("position"), json.getString("playerId"), json.getString("name"),
				json.getInt("bikeLevel"), json.getInt("league"), json.getInt("trophies"));
	}

	/**
	 * Rows that are not objects or miss a key are skipped; a null array gives an empty list.
	 */
	public static ArrayList<RankingEntry> parseList(JSONArray rows) {
		ArrayList<RankingEntry> result = new ArrayList<RankingEntry>();
		for (int i = 0; rows != null && i < rows.length(); i++) {
			try {
				result.add(new RankingEntry(rows.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public int getPosition() {
		return position;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public int getLeague() {
		return league;
	}

	public int getTrophies() {
		return trophies;
	}
}
