/*
 * Keeps the client's view of a room group's current season: turns, ranking, champion, time bounds
 * and counters. parseSeason builds a Season from a server JSON object and, as a side effect, may
 * store a current attempt on the Room. refresh fetches the current season and folds it into this
 * same instance through mergeFrom, so holders keep one object across updates. loadTurns fetches
 * earlier turns, guarded by the turnsLoading and turnsLoaded flags, and replaces the turn list
 * with them followed by lastTurn.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.network.RequestCallback;

public class Season {
	/**
	 * Both lists start empty so hasRankedPoints and findTurn can iterate before any data arrives.
	 */
	private List<Turn> turns = Collections.unmodifiableList(new ArrayList<Turn>());
	private List<RankingEntry> ranking = Collections.unmodifiableList(new ArrayList<RankingEntry>());
	private long startsAt, endsAt;
	private PlayerScore champion;
	private String id;
	private Turn lastTurn, attempt;
	private Room context;
	private ApiClient client;
	/**
	 * turnsLoading blocks overlapping loadTurns requests; turnsLoaded blocks repeat requests once
	 * one has succeeded.
	 */
	private boolean turnsLoading = false;
	private boolean turnsLoaded = false;
	private int playerPosition;
	/**
	 * These defaults match the fallbacks parseSeason uses when "season_count" or "number_of_turns"
	 * is absent.
	 */
	private int seasonCount = 1;
	private int numberOfTurns = 7;
	/**
	 * Whether the server has worked out the results of the turns that ended ("results_updated";
	 * true when the reply does not say).
	 */
	private boolean resultsUpdated = true;

	private Season(ApiClient client, String id, long startsAt, long endsAt, Turn lastTurn, PlayerScore champion, Room context, int playerPosition, int seasonCount, int numberOfTurns) {
		this.id = id;
		this.champion = champion;
		this.lastTurn = lastTurn;
		this.context = context;
		this.client = client;
		this.startsAt = startsAt;
		this.endsAt = endsAt;
		this.playerPosition = playerPosition;
		this.seasonCount = seasonCount;
		
		this.numberOfTurns  = numberOfTurns;
	}

	public String getId() {
		return id;
	}

	public int getPlayerPosition() {
		return playerPosition;
	}

	public int getSeasonCount() {
		return seasonCount;
	}
	
	
	
	public Turn getLastTurn() {
		return lastTurn;
	}

	public List<Turn> getTurns() {
		return turns;
	}

	public List<RankingEntry> getRanking() {
		return ranking;
	}

	public long getEndsAt() {
		return endsAt;
	}

	public boolean hasRankedPoints() {
		// True as soon as one entry had non-null points in the JSON; an empty ranking gives false.
		for (RankingEntry r : ranking)
			if (r.hasPoints())
				return true;
		return false;
	}

	public boolean isTurnsLoaded() {
		return turnsLoaded;
	}

	public boolean isResultsUpdated() {
		return resultsUpdated;
	}

	public int getNumberOfTurns() {
		return numberOfTurns;
	}
	
	public Turn getAttempt() {
		return attempt;
	}
	
	public Turn findTurn(String turnId) {
		// Skips null entries, since a turn that fails to parse is added as null and lastTurn may
		// also be null.
		for (Turn t : turns)
			if (t != null && t.getId().equals(turnId))
				return t;
		return null;
	}

	public boolean isCurrentChampion(String playerName) {
		// Any exception while reading the champion's name counts as "not the champion".
		try {
			return champion != null && champion.getPlayerName().equals(playerName);
		} catch (Exception e) {}
		return false;
	}

	public interface SeasonCallback {
		void onSuccess();
	
		void onFailure();
	}

	public void refresh(final SeasonCallback callback) {
		// Requests the current season for the room's group id. A reply that parseSeason rejects
		// yields null, which mergeFrom ignores, and the callback still gets onSuccess. Only
		// malformed outer JSON reaches onFailure.
		client.get(RoomEndpoints.RoomUrls.currentSeasonUrl(context.getGroupId()), 0, HttpURLConnection.HTTP_OK, new RequestCallback() {

			@Override
			public void onSuccess(String content) {
				try {
					Season s =  parseSeason(new JSONObject(content).getJSONObject("season"),  context, client);
					mergeFrom(s);
					if (callback != null) {
						callback.onSuccess();
					}
				} catch (JSONException e) {
					if (callback != null) {
						callback.onFailure();
					}
				}
			}

			@Override
			public void onDone() {
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onError(int statusCode, String body, String url) {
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

		}, null);
	}

	public void loadTurns(final SeasonCallback callback) {
		// An ignored call never invokes its callback, so a caller arriving while a load is in
		// flight gets no notification.
		if (turnsLoaded || turnsLoading)
			return;
		turnsLoading = true;
		client.get(RoomEndpoints.RoomUrls.previousTurnsUrl(context.getGroupId()), 0, HttpURLConnection.HTTP_OK, new RequestCallback() {

			@Override
			public void onSuccess(String content) {
				try {
					// The server array is read back to front and lastTurn goes at the end. For a
					// reply [a, b, c], turns becomes [c, b, a, lastTurn], which is why the
					// capacity is length + 1.
					JSONArray a = new JSONObject(content).getJSONArray("turns");
					if (a != null) {
						List<Turn> l = new ArrayList<Turn>(a.length() + 1);
						// Parse turns array
						for (int i = a.length() - 1; i >= 0; i--)
							l.add(Turn.parseTurn(a.getJSONObject(i), context.getGroupId(), client));
						// Append last turn
						l.add(lastTurn);
						turns = l;
					}
					turnsLoaded = true;
					if (callback != null) {
						callback.onSuccess();
					}
				} catch (JSONException e) {
					if (callback != null) {
						callback.onFailure();
					}
				}
				// Cleared after both the success and the parse-failure branch, so a failed parse
				// allows a retry.
				turnsLoading = false;
			}

			@Override
			public void onDone() {
				if (callback != null) {
					callback.onSuccess();
				}
				// Clearing turnsLoaded lets a later loadTurns call fetch again.
				turnsLoaded = false;
				turnsLoading = false;
			}

			@Override
			public void onError(int statusCode, String body, String url) {
				if (callback != null) {
					callback.onFailure();
				}
				turnsLoading = false;
			}

			@Override
			public void onException(Throwable e) {
				if (callback != null) {
					callback.onFailure();
				}
				turnsLoading = false;
			}

		}, null);
	}

	public static Season parseSeason(JSONObject json, Room context, ApiClient client) {

		try {
			String id = json.getString("id");
			List<RankingEntry> ranking = null;
			JSONArray a = json.optJSONArray("ranking");

			JSONObject deltas = json.optJSONObject("ranking_deltas");

			if (a != null) {
				ranking = new ArrayList<RankingEntry>(a.length());
				for (int i = 0; i < a.length(); i++) {
					RankingEntry r = RankingEntry.parseEntry(a.getJSONObject(i));
					if (r != null) {
						if (deltas != null && r.getPlayerId() != null) {
							// Delta is looked up by player id in the "ranking_deltas" object,
							// defaulting to 0. For example, deltas {"p1": 3} give the entry for p1
							// a delta of 3.
							r.setDelta(deltas.optInt(r.getPlayerId(), 0));
						}
						ranking.add(r);
					}
				}
			}

			List<Turn> turns = null;
			a = json.optJSONArray("turns");
			if (a != null) {
				turns = new ArrayList<Turn>(a.length());
				for (int i = 0; i < a.length(); i++)
					turns.add(Turn.parseTurn(a.getJSONObject(i), context.getGroupId(), client));
			}

			PlayerScore champion = PlayerScore.fromJson(json.optJSONObject("current_champion"));
			String startsAtString = json.optString("starts_at");
			long startsAt = -1;
			if (startsAtString != null) {
				startsAt = FestResources.parseIsoTimestamp(startsAtString);
			}

			String endsAtString = json.optString("ends_at");
			long endsAt = -1;
			// isNull is true both for a missing key and for JSON null, so either leaves endsAt at
			// -1.
			if (!json.isNull("ends_at")) {
				endsAt = FestResources.parseIsoTimestamp(json.getString("ends_at"));
			}

			// -1 means "no position"; mergeFrom relies on that marker.
			int playerPosition = json.optInt("player_position", -1);

			Turn turnToSet = null;
			// The last element of the "turns" array becomes lastTurn. Its id also ties any current
			// attempt to that turn.
			if (turns != null && turns.size() > 0) {
				turnToSet = turns.get(turns.size() -1);
			}
			
			//at this moment, the server can set an attempt in a season, so lets handle it
			JSONObject attempt = json.optJSONObject("current_attempt");
			if (attempt != null) {
				// Writes straight onto the shared Room, so parsing a season can change the room's
				// attempt even if the result is later discarded.
				RoomAttempt roomAttempt = RoomAttempt.fromJson(attempt, context, turnToSet != null ? turnToSet.getId() : null, client);
				context.setCurrentAttempt(roomAttempt);
			}
			
			
			int seasonCount = json.optInt("season_count", 1);
			int numberOfTurns  = json.optInt("number_of_turns", 7);


			Season s = new Season(client, id, startsAt, endsAt, turnToSet, champion, context, playerPosition, seasonCount, numberOfTurns);
			if (turns != null)
				s.turns = turns;
			if (ranking != null)
				s.ranking = Collections.unmodifiableList(ranking);
			// The absent-key default of true matches the field's initial value.
			s.resultsUpdated = json.optBoolean("results_updated", true);
			return s;
		} catch (Exception e) {}
		return null;
	}


	/**
	 * A different id means a new season, so every data field is replaced. The same id merges field
	 * by field and keeps known values where other lacks them: with startsAt 100 here and -1 in
	 * other, 100 stays; with -1 here and 200 in other, 200 is taken. context, client and attempt
	 * are never touched.
	 */
	void mergeFrom(Season other) {
		if (other == null)
			return;
		if (!id.equals(other.id)) {
			// We have a new season now, we're cool
			id = other.id;
			lastTurn = other.lastTurn;
			champion = other.champion;
			startsAt = other.startsAt;
			endsAt = other.endsAt;
			ranking = other.ranking;
			turns = other.turns;
			numberOfTurns = other.numberOfTurns;
			// A Season from parseSeason always carries turnsLoaded false, so after a refresh the
			// next loadTurns call fetches again.
			turnsLoaded = other.turnsLoaded;
			playerPosition = other.playerPosition;
			seasonCount = other.seasonCount;
			resultsUpdated = other.resultsUpdated;
		} else {
			// Same season, let's expand this
			if (lastTurn == null || other.lastTurn != null)
				lastTurn = other.lastTurn;
			if (champion == null)
				champion = other.champion;
			if (startsAt < 0 && other.startsAt >= 0)
				startsAt = other.startsAt;
			if (endsAt < 0 && other.endsAt >= 0)
				endsAt = other.endsAt;
			if (ranking == null || other.ranking != null)
				ranking = other.ranking;
			if (turns == null || other.turns != null)
				turns = other.turns;
			// Taken from other whenever other knows a position, or when this one is unknown (-1).
			if (playerPosition < 0 || other.playerPosition >= 0)
				playerPosition = other.playerPosition;

			// These are overwritten whatever other holds.
			resultsUpdated = other.resultsUpdated;
			turnsLoaded = other.turnsLoaded;
			numberOfTurns = other.numberOfTurns;
			seasonCount = other.seasonCount;
		}
	}
	
	public void setAttempt(Turn turn) {
		// Only this setter changes attempt; neither the parser nor mergeFrom sets it.
		this.attempt = turn;
	}
}
