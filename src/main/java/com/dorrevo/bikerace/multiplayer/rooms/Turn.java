/*
 * Models one turn of a season: its id, track string, ranking results, champion, end time and turn
 * count. parseTurn builds a Turn from server JSON and returns null on any error. refresh fetches
 * the current turn for the stored seasonId and folds it into this instance through mergeFrom, so
 * objects holding the Turn, such as a Season's turn list, see the update without replacing it.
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

/**
 * One turn of a season. trackId and variant come from the track string, and change with it only
 * when a merge brings a new turn.
 */
public class Turn {
	/**
	 * Starts empty so hasBestTime can iterate before any ranking is parsed.
	 */
	private List<TurnResult> results = Collections.unmodifiableList(new ArrayList<TurnResult>());
	private String id, track, seasonId;
	private ApiClient client;
	private int trackId, variant;
	private PlayerScore champion;
	private long endsAt;
	private int turnCount;

	private Turn(ApiClient client, String id, String track, String seasonId, int trackId, int variant, PlayerScore champion, long endsAt, int turnCount) {
		this.id = id;
		this.track = track;
		this.seasonId = seasonId;
		this.client = client;
		this.trackId = trackId;
		this.variant  = variant;
		this.champion = champion;
		this.endsAt = endsAt;
		this.turnCount = turnCount;
	}

	public int getVariant() {
		return variant;
	}

	public int getTrackId() {
		return trackId;
	}

	public String getId() {
		return id;
	}

	public String getTrack() {
		return track;
	}

	public List<TurnResult> getResults() {
		return results;
	}

	public boolean hasBestTime() {
		// True if any result has a positive time; rows stored with the -1 marker do not count.
		for (TurnResult r : results)
			if (r.hasBestTime())
				return true;
		return false;
	}

	public long getEndsAt() {
		return endsAt;
	}

	public int getTurnCount() {
		return turnCount;
	}

	public boolean isCurrentChampion(String playerName) {
		try {
			return champion != null && champion.getPlayerName().equals(playerName);
		} catch (Exception e) {}
		return false;
	}

	public interface TurnCallback {
		void onSuccess();

		void onFailure();
	}

	public void refresh(final TurnCallback callback) {
		// Same callback pattern as Season.refresh. A reply that parses to null is ignored by
		// mergeFrom and still reported as success.
		client.get(RoomEndpoints.RoomUrls.currentTurnUrl(seasonId), 0, HttpURLConnection.HTTP_OK, new RequestCallback() {

			@Override
			public void onSuccess(String content) {
				try {
					Turn turn = parseTurn(new JSONObject(content).getJSONObject("turn"), seasonId, client);
					mergeFrom(turn);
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

	public static Turn parseTurn(JSONObject json, String seasonId, ApiClient client) {
		// "id", "track" and "ends_at" are read with get calls, so a missing key throws and the
		// whole turn is null. "turn_count" defaults to 0, and ranking rows that fail to parse are
		// dropped.
		try {
			int variant = -1;
			String id = json.getString("id");
			String track = json.getString("track");
			int turnCount = json.optInt("turn_count");
			JSONArray a = json.optJSONArray("ranking");
			List<TurnResult> results = new ArrayList<TurnResult>();
			if (a != null)
				for (int i = 0; i < a.length(); i++) {
					TurnResult r = TurnResult.parseResult(a.getJSONObject(i));
					if (r != null)
						results.add(r);
				}
			long endsAt = FestResources.parseIsoTimestamp(json.getString("ends_at"));
			
			int trackId = -1;
			if (track != null) {
				// Track "12_3" gives trackId 12 and variant 3. A track without an underscore or
				// with non-numeric parts throws, so the turn parses to null.
				trackId = Integer.parseInt(track.split("_")[0]);
				variant = Integer.parseInt(track.split("_")[1]);
			}
			
			Turn t =  new Turn(client, id, track, seasonId, trackId, variant, PlayerScore.fromJson(json.optJSONObject("current_champion")), endsAt, turnCount);
			t.results = Collections.unmodifiableList(results);
			return t;
		} catch (Exception e) {}
		return null;
	}

	void mergeFrom(Turn other) {
		// A new id replaces every data field. The same id keeps track, trackId and variant and
		// updates the rest. Because parseTurn always sets a non-null results list, a same-id merge
		// from a parsed turn always takes the new results.
		if (other == null)
			return;
		if (!id.equals(other.id)) {
			id = other.id;
			track = other.track;
			trackId = other.trackId;
			variant = other.variant;
			results = other.results;
			endsAt = other.endsAt;
			champion = other.champion;
			turnCount = other.turnCount;
		} else {
			if (track == null)
				track = other.track;
			if (results == null || other.results != null)
				results = other.results;
			// Takes other's end time when it is positive, or when this one is still unknown
			// (negative).
			if (endsAt < 0 || other.endsAt > 0)
				endsAt = other.endsAt;
			if (champion == null || other.champion != null)
				champion = other.champion;
			// turnCount is always overwritten, even with the 0 that parseTurn uses when the key is
			// absent.
			turnCount = other.turnCount;
		}
	}
}
