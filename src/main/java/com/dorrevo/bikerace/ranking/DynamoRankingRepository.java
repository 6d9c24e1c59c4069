/*
 * Reads and writes race rankings and ghost recordings in one DynamoDB table whose hash key is the
 * player id and whose range key is a best-time id. The range key is either a plain level id or a
 * mode id, which is the level id with the bike category appended. Ghost lookups go through
 * queryGhost and single-item queries. Ranking lists split their keys into batches for
 * batchGetRankings, which drops flagged or incomplete rows. Uploads go through
 * buildUpdateAttributes, and reports reuse it to set the hacker flag on both the plain row and the
 * mode row.
 */
package com.dorrevo.bikerace.ranking;

import android.util.Log;

import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodb.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodb.model.BatchGetItemResult;
import com.amazonaws.services.dynamodb.model.BatchResponse;
import com.amazonaws.services.dynamodb.model.ComparisonOperator;
import com.amazonaws.services.dynamodb.model.Condition;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.KeysAndAttributes;
import com.amazonaws.services.dynamodb.model.QueryRequest;
import com.amazonaws.services.dynamodb.model.UpdateItemRequest;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.Bike.BikeCategory;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.codec.FrameCodec;
import com.dorrevo.bikerace.imagecache.LevelIds;
import com.dorrevo.bikerace.multiplayer.SampleRecording;
import com.dorrevo.bikerace.text.CollectionUtils;
import com.dorrevo.clock.NtpTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamoRankingRepository {

	private final String logTag = "DynamoRankingRepository";
	private final String tableName;
	private final com.amazonaws.services.dynamodb.AmazonDynamoDBClient client;
	/**
	 * Gate for uploadReport; when null or disabled, reports are only logged and never written.
	 */
	private final RankingSource.EnabledCheck reportSwitch;

	public DynamoRankingRepository( String tableName,
									com.amazonaws.services.dynamodb.AmazonDynamoDBClient client,
									RankingSource.EnabledCheck reportSwitch) {
		this.tableName = tableName;
		this.client = client;
		this.reportSwitch = reportSwitch;
	}

	public DynamoRankingRepository( String tableName,
									com.amazonaws.services.dynamodb.AmazonDynamoDBClient client) {
		// With no report switch, uploadReport never writes anything.
		this(tableName, client, null);
	}

	public SampleRecording loadGhost(String playerId, String bestTimeId) {
		// Plain level key, not the per-category mode key used by loadGhostIfFaster.
		Key k = makeKey(bestTimeId, playerId);

		return queryGhost(k, null);
	}

	/**
	 * Get's a ghost only if it's time is not greater than the given threshold.
	 * @param playerId current player id
	 * @param bestTimeId best time id
	 * @param maxTime ghosts with times higher than this value won't be returned
	 * @return the SampleRecording (null if doesn't exist or if it is higher than the given threshold)
	 */
	public SampleRecording loadGhostIfFaster(String playerId, String bestTimeId, Bike.BikeType bike, Float maxTime) {

		SampleRecording rec = null;
		try {
			// The lookup uses the mode row for the bike's category, so the row id is bestTimeId
			// plus the category suffix.
			Key k = makeBikeKey(bestTimeId, playerId, bike);
			rec = queryGhost(k, maxTime);
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logException(e);
		}

		return rec;
	}

	private SampleRecording queryGhost(Key key, Float maxTime) {
		SampleRecording rec = null;

		try {
			// Prepare request
			Condition cond = new Condition()
			.withComparisonOperator(ComparisonOperator.EQ)
			.withAttributeValueList(key.getRangeKeyElement());

			// Queries the player's hash key with an EQ condition on the range key, so at most the
			// one matching row is expected; only the first item is read.
			QueryRequest req = new QueryRequest()
			.withTableName(tableName)
			.withHashKeyValue(key.getHashKeyElement())
			.withRangeKeyCondition(cond);

			// Only frames and time are fetched; other attributes in the row are ignored.
			Collection<String> attrs = new ArrayList<String>();
			attrs.add("frames");
			attrs.add("time");
			req.setAttributesToGet(attrs);

			// Perform request
			List<Map<String, AttributeValue>> results = this.client.query(req).getItems();

			// Process response
			if (!results.isEmpty()) {

				Map<String, AttributeValue> r = results.get(0);
				SampleRecording current = readFrames(r);
				float currentTime = readTime(r);

				// A null maxTime disables the threshold. A row without a time reads as -1 and so
				// passes any non-negative threshold.
				if (maxTime == null || currentTime <= maxTime) {
					rec = current;
				}

			}

		} catch (Exception e) {
			// Any query or decode error is logged and results in null, so callers cannot tell an
			// error from "no ghost".
			AnalyticsTracker.getInstance().logError(e);
		}

		return rec;
	}

	public List<RankingEntry> listRankingsExcluding(List<String> playerIds, String bestTimeId, List<RankingEntry> excludingList) {


		List<RankingEntry> result = null;

		try {
			// build keys
			List<Key> keys = new LinkedList<Key>();
			// A null playerIds throws here; the catch below turns that into a null result.
			Iterator<String> it = playerIds.iterator();
			while (it.hasNext()) {
				String playerId = it.next();
				keys.add(makeKey(bestTimeId, playerId));
			}

			// build exclude set
			Set<Key> excludingSet = new HashSet<Key>();

			// Excluded entries are matched by Key equality, so they are rebuilt with the same
			// makeKey call as the lookup keys.
			if (excludingList != null) {
				for (RankingEntry entry : excludingList) {
					excludingSet.add(makeKey(bestTimeId, entry.getPlayerId()));
				}
			}
			
			result = new ArrayList<RankingEntry>();
			// Each partition of at most 75 keys becomes one batchGetRankings call, and the results
			// are appended in batch order.
			Iterator<List<Key>> batchIt = CollectionUtils.partition(keys, 75).iterator();
			while (batchIt.hasNext()) {
				List<RankingEntry> partialRankings = batchGetRankings(batchIt.next());
				
				Iterator<RankingEntry> partialIt = partialRankings.iterator();
				
				while (partialIt.hasNext()) {
					RankingEntry entry = partialIt.next();
					
					// add only if it isn't in the excluded set
					if (!excludingSet.contains(makeKey(bestTimeId, entry.getPlayerId()))) {
						result.add(entry);
					}
				}
			}

		} catch (Exception e) {
			AnalyticsTracker.getInstance().logError(e);
			// Any failure in any batch discards the partial results and returns null, not an empty
			// list.
			result = null;
		}

		return result;
	}

	public List<RankingEntry> listRankings(String bestTimeId, List<String> playerIds) {
		List<RankingEntry> result = null;

		try {
			// build keys
			List<Key> keys = new LinkedList<Key>();
			Iterator<String> it = playerIds.iterator();
			while (it.hasNext()) {
				String playerId = it.next();
				keys.add(makeKey(bestTimeId, playerId));
			}

			// Batch get
			result = new ArrayList<RankingEntry>();
			// Same batching as listRankingsExcluding, without filtering; an empty playerIds list
			// gives an empty list.
			Iterator<List<Key>> batchIt = CollectionUtils.partition(keys, 75).iterator();
			while (batchIt.hasNext()) {
				result.addAll(batchGetRankings(batchIt.next()));
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logError(e);
			result = null;
		}

		return result;
	}

	public List<RankingEntry> listRankingsExcludingMode(List<String> playerIds,
														String bestTimeId,
														BikeCategory category,
														List<RankingEntry> excludingList) {
		List<RankingEntry> result = null;

		try {
			// build keys
			List<Key> keys = new ArrayList<Key>();
			Iterator<String> it = playerIds.iterator();
			while (it.hasNext()) {
				String playerId = it.next();
				// Mode keys are used here, so the results come from the per-category rows, for
				// example level "3_7" with category ordinal 2 reads row "3_7_002".
				keys.add(makeModeKey(bestTimeId, playerId, category));
			}

			// build exclude set
			Set<Key> excludingSet = new HashSet<Key>();

			if (excludingList != null) {
				for (RankingEntry entry : excludingList) {
					// Excluded players get the same category as the lookup keys, so the set
					// entries can match the mode keys of the fetched entries.
					excludingSet.add(makeModeKey(bestTimeId, entry.getPlayerId(), category));
				}
			}
			
			result = new ArrayList<RankingEntry>();
			Iterator<List<Key>> batchIt = CollectionUtils.partition(keys, 75).iterator();
			while (batchIt.hasNext()) {
				List<RankingEntry> partialRankings = batchGetRankings(batchIt.next());
				
				Iterator<RankingEntry> partialIt = partialRankings.iterator();
				while (partialIt.hasNext()) {
					RankingEntry entry = partialIt.next();
					
					// add only if it isn't in the excluded set
					if (!excludingSet.contains(makeModeKey(bestTimeId, entry.getPlayerId(), category))) {
						result.add(entry);
					}
				}
			}

		} catch (Exception e) {
			AnalyticsTracker.getInstance().logError(e);
			result = null;
		}

		return result;
	}
	
	
	/**
	 * Ranking backend lookup is disabled here: always returns an empty list.
	 */
	public List<RankingEntry> listRankingsDisabled(List<String> playerIds, String bestTimeId) {
		return new ArrayList<RankingEntry>();
	}

	public List<RankingEntry> listRankingsByModeDisabled(List<String> playerIds,
			String bestTimeId, BikeCategory category) {
		return new ArrayList<RankingEntry>();
	}
	
	/**
	 * Returns ranking entries for the given keys in response order. Rows flagged as hacker are
	 * skipped, as are rows missing a player id or bike, or with a time of zero or less. The
	 * facebook id passed to RankingEntry is always null.
	 */
	private List<RankingEntry> batchGetRankings(List<Key> keys) {
		BatchGetItemRequest req = new BatchGetItemRequest();
		Map<String, KeysAndAttributes> items = new HashMap<String, KeysAndAttributes>();

		// Set attributes to get
		KeysAndAttributes ka = new KeysAndAttributes()
		.withKeys(keys);
		Collection<String> attrs = new ArrayList<String>();
		attrs.add("best_time_id");
		attrs.add("player_id");
		attrs.add("time");
		attrs.add("bike");
		attrs.add("hacker");
		ka.setAttributesToGet(attrs);

		// Perform batch get
		items.put(tableName, ka);
		req.setRequestItems(items);
		List<Map<String, AttributeValue>> results = new ArrayList<Map<String, AttributeValue>>();
		// Repeats the request with the unprocessed keys from each response until none are left; a
		// null or empty unprocessed map ends the loop.
		while (req.getRequestItems() != null && !req.getRequestItems().isEmpty()) {
			BatchGetItemResult batchResult = this.client.batchGetItem(req);
			// Only the response for this table is read; a missing response for it adds nothing on
			// that pass.
			BatchResponse response = batchResult.getResponses().get(tableName);
			if (response != null) {
				results.addAll(response.getItems());
			}
			req.setRequestItems(batchResult.getUnprocessedKeys());
		}
		List<RankingEntry> rankingEntries = new ArrayList<RankingEntry>();

		for (Map<String, AttributeValue> r : results) {
			// Skip hackers
			if (isHacker(r)) {
				continue;
			}

			String bestTimeId = readBestTimeId(r);
			String playerId = readPlayerId(r);
			BikeType bike = readBike(r);
			float time = readTime(r);

			// A missing time reads as -1, so rows without a time are left out here.
			if (playerId != null && bike != null &&  time > 0) {
				rankingEntries.add(new RankingEntry(bestTimeId, null, playerId, bike, time));
			}
		}

		return rankingEntries;
	}

	/**
	 * Returns null when the upload was made, or the stored entry when it holds a better positive
	 * time. Only the plain level row is written; the mode row is not touched.
	 */
	public RankingEntry uploadGhost(String playerId, String bestTimeId, SampleRecording currentRecording, float currentScore, BikeType currentBikeType, String currentFacebookId) {
		RankingEntry currentRequestResult = null;
		// Check ghost
		RankingEntry entry = getRanking(playerId, bestTimeId);

		// An upload happens when there is no row, when the stored time is missing (read as -1), or
		// when the new score ties or beats it. For example, a stored 40.0 with a new 38.5 uploads,
		// and a stored 40.0 with a new 41.0 returns the stored entry.
		if (entry == null || entry.getBestTime() < 0 || currentScore <= entry.getBestTime()) {
			// No better time stored yet, upload it.
			Map<String, AttributeValueUpdate> updates = buildUpdateAttributes(currentRecording, currentScore, currentBikeType, currentFacebookId);
			UpdateItemRequest req = new UpdateItemRequest(tableName, makeKey(bestTimeId, playerId), updates);
			this.client.updateItem(req);
			Log.d(logTag, "Ghost uploaded (player_id: " + playerId + ", best_time_id: " + bestTimeId + ")");
		} else if (entry != null && entry.getBestTime() > 0) {
			currentRequestResult = entry;
		}
		
		return currentRequestResult;
	}

	public void uploadReport(String playerId, int worldId, int fase, BikeType currentBikeType) {
		String bestTimeId = buildBestTimeId(worldId, fase);
		// The category comes from Bike.categoryByType, so the mode id matches what makeBikeKey
		// builds for the same bike type.
		String modeId = buildModeKey(bestTimeId, Bike.categoryByType.get(currentBikeType));
		
		if(reportSwitch != null && reportSwitch.isEnabled()) {
			try {
				// Upload report
				Map<String, AttributeValueUpdate> updates = buildUpdateAttributes(null, 0, null, null);
				updates.put("hacker", new AttributeValueUpdate()
						.withValue(new AttributeValue().withS("1")));
				UpdateItemRequest req = new UpdateItemRequest(tableName, makeKey(bestTimeId, playerId), updates);
				this.client.updateItem(req);
				
				Log.d(logTag, "Report uploaded (player_id: " + playerId + ", best_time_id: " + bestTimeId + ")");
	
				// The same update map is written a second time to the mode row, so both the plain
				// and per-category rankings carry the flag.
				req = new UpdateItemRequest(tableName, makeKey(modeId, playerId), updates);
				this.client.updateItem(req);
				
				Log.d(logTag, "Report uploaded (player_id: " + playerId + ", best_time_id: " + modeId + ")");
			
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logException(e);
				
				Log.d(logTag, "Report FAIL to upload (player_id: " + playerId + ", best_time_id: " + bestTimeId + " and " + modeId + " )" + " -> report not enabled");
			}
		} else {
			Log.d(logTag, "Quit updateReportGhost (player_id: " + playerId + ", best_time_id: " + bestTimeId + " and " + modeId + " )" + " -> report not enabled");
		}
	}

	public boolean isReported(String playerId, String bestTimeId, BikeCategory category) {
		// Always returns false without querying the table.
		Log.d(logTag, "Quit isReported (player_id: " + playerId + ", best_time_id: " + bestTimeId + ")" + " -> report not enabled");
		return false;
	}

	/**
	 * Unlike the public loaders, this does not catch exceptions, so query failures propagate out
	 * of uploadGhost.
	 */
	private RankingEntry getRanking(String playerId, String bestTimeId) {
		
		// prepare request
		Key k = makeKey(bestTimeId, playerId);

		Condition cond = new Condition()
				.withComparisonOperator(ComparisonOperator.EQ)
				.withAttributeValueList(k.getRangeKeyElement());

		QueryRequest req = new QueryRequest()
				.withTableName(tableName)
				.withHashKeyValue(k.getHashKeyElement())
				.withRangeKeyCondition(cond);

		Collection<String> attrs = new ArrayList<String>();
		attrs.add("time");
		attrs.add("bike");
		req.setAttributesToGet(attrs);

		// perform request
		List<Map<String, AttributeValue>> results = this.client.query(req).getItems();

		RankingEntry entry = null;

		if (!results.isEmpty()) {
			Map<String, AttributeValue> r = results.get(0);
			BikeType bike = readBike(r);
			float time = readTime(r);

			// A row without a bike gives a null bike here, which uploadGhost does not check.
			entry = new RankingEntry(bestTimeId, null, playerId, bike, time);
		}

		return entry;
	}

	private static String buildBestTimeId(int worldId, int fase) {
		// For worldId 999, the id comes from LevelIds at index fase-1. Otherwise it is
		// "world_fase", for example world 3, fase 7 gives "3_7".
		if(worldId == 999) {
			return LevelIds.getInstance().getLevelId(fase-1);
		}else {
			return String.format("%d_%d", worldId, fase);
		}
	}

	protected static String buildModeKey(String bestTimeId, BikeCategory category) {
		// Appends the category ordinal padded to three digits, for example "3_7" with ordinal 2
		// gives "3_7_002".
		return String.format("%s_%03d", bestTimeId, category.ordinal());
	}

	protected static Key makeKey(String bestTimeId, String playerId) {
		AttributeValue bt = new AttributeValue().withS(bestTimeId);
		AttributeValue pl = new AttributeValue().withS(playerId);

		// Key takes the hash element first, so the player id is the hash key and the best-time id
		// is the range key, despite the parameter order.
		return new Key(pl, bt);
	}

	protected static Key makeBikeKey(String bestTimeId, String playerId, BikeType bike) {
		// The bike type is mapped to its category first, so all bikes of one category share a row.
		AttributeValue bt = new AttributeValue().withS(buildModeKey(bestTimeId, Bike.categoryByType.get(bike)));
		AttributeValue pl = new AttributeValue().withS(playerId);

		return new Key(pl, bt);
	}

	protected static Key makeModeKey(String bestTimeId, String playerId, BikeCategory category) {
		AttributeValue bt = new AttributeValue().withS(buildModeKey(bestTimeId, category));
		AttributeValue pl = new AttributeValue().withS(playerId);

		return new Key(pl, bt);
	}

	/**
	 * Omits bike when null, time when the score is zero or less, frames when there is no
	 * recording, and facebook id when null. It always resets hacker to "0" and stamps the
	 * timestamp from NtpTime, so every upload clears an earlier report.
	 */
	private static Map<String, AttributeValueUpdate> buildUpdateAttributes(SampleRecording currentRecording, float currentScore, BikeType currentBikeType, String currentFacebookId) {
		Map<String, AttributeValueUpdate> updates = new HashMap<String, AttributeValueUpdate>();

		// Put bike
		if (currentBikeType != null) {
			updates.put("bike", new AttributeValueUpdate()
					.withValue(new AttributeValue().withS(Integer.toString(currentBikeType.ordinal()))));
		}

		// Put time
		if (currentScore > 0) {
			// The time is stored as a string attribute; readTime also accepts the number form when
			// reading.
			updates.put("time", new AttributeValueUpdate()
					.withValue(new AttributeValue().withS(Float.toString(currentScore))));
		}

		// Put recording if exists

		if (currentRecording != null) {
			updates.put("frames", new AttributeValueUpdate()
					.withValue(new AttributeValue(FrameCodec.encode(currentRecording.getSamples()))));
		}

		// put facebook id
		if (currentFacebookId != null) {
			updates.put("facebook_id", new AttributeValueUpdate()
					.withValue(new AttributeValue().withS(currentFacebookId)));
		}

		// clear hacker flag
		updates.put("hacker", new AttributeValueUpdate()
				.withValue(new AttributeValue().withS("0")));

		// put updated timestamp
		updates.put("timestamp", new AttributeValueUpdate()
				.withValue(new AttributeValue().withS(Long.toString(NtpTime.currentTime().getTime()))));

		return updates;
	}

	private static String readBestTimeId(Map<String, AttributeValue> r) {
		AttributeValue val = r.get("best_time_id");
		if (val != null) {
			return val.getS();
		} else {
			return null;
		}
	}

	private static String readPlayerId(Map<String, AttributeValue> r) {
		AttributeValue val = r.get("player_id");
		if (val != null) {
			return val.getS();
		} else {
			return null;
		}
	}

	private static float readTime(Map<String, AttributeValue> r) {
		// -1 signals a missing time and is what the callers' positive-time checks filter out.
		float time = -1.0f;
		AttributeValue timeAttr = r.get("time");
		if(timeAttr != null) {
			String timeText = null;
			// The string form is tried first, then the number form; for example, S "42.5" parses
			// to 42.5f.
			timeText = timeAttr.getS();
            if(timeText == null){
                timeText = timeAttr.getN();
            }
			if (timeText != null)
			{
				time = Float.parseFloat(timeText);
			}
		}

		return time;
	}

	private static BikeType readBike(Map<String, AttributeValue> r) {
		AttributeValue bikeVal = r.get("bike");
		BikeType bike = null;
		if (bikeVal != null) {
			String text = null;
			text = bikeVal.getS();
            if(text == null){
                text = bikeVal.getN();
            }
			// The stored value is the BikeType ordinal as text, matching what
			// buildUpdateAttributes writes.
			bike = BikeType.fromIndex(Integer.parseInt(text));
		}

		return bike;
	}

	private static SampleRecording readFrames(Map<String, AttributeValue> r) {
		String frames = null;

		AttributeValue framesVal = r.get("frames");

		if (framesVal != null) {
			frames = framesVal.getS();
			// The string attribute is passed to FrameCodec.decode, mirroring the encode call used
			// when uploading.
			return new SampleRecording(FrameCodec.decode(frames));
		} else {
			return null;
		}
	}

	/**
	 * A row counts as flagged only when the hacker attribute exists and parses to 1. The string
	 * form is read first, then the number form; a missing attribute means not flagged.
	 */
	private static boolean isHacker(Map<String, AttributeValue> r) {
		String hackerText = null;
		AttributeValue hacker = r.get("hacker");

		if (hacker != null) {
			hackerText = hacker.getS();
		}
        if(hackerText == null && hacker != null){
            hackerText = hacker.getN();
        }

		// Skip hackers
		return (hacker != null && Integer.parseInt(hackerText) == 1);
	}
}
