/*
 * Stores lap results in DynamoDB with one item per lap and player. buildKey turns a prefix, lap id
 * and player id into the table key used by both loadRecord and saveRecord, so a record saved with
 * some arguments is read back with the same ones. toAttributes and fromAttributes convert between
 * a LapResult and the item's "bike", "time" and "frames" attributes, and each attribute is skipped
 * when absent.
 */
package com.dorrevo.bikerace.fest.store;

import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodb.model.ComparisonOperator;
import com.amazonaws.services.dynamodb.model.Condition;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.QueryRequest;
import com.amazonaws.services.dynamodb.model.QueryResult;
import com.amazonaws.services.dynamodb.model.UpdateItemRequest;
import com.dorrevo.bikerace.codec.FrameCodec;
import com.dorrevo.bikerace.fest.LapResult;
import com.dorrevo.clock.NtpTime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes one LapResult per player and lap in a DynamoDB table. The hash key is
 * "<prefix>_<lapId>" and the range key is the player id.
 */
public class FestStore {
	private final String tableName;
	private final com.amazonaws.services.dynamodb.AmazonDynamoDBClient client;

	public FestStore(String tableName, com.amazonaws.services.dynamodb.AmazonDynamoDBClient client) {
		this.tableName = tableName;
		this.client = client;
	}

	/**
	 * Queries one hash key with the range key equal to the player id, so at most one item matches.
	 * It returns null when nothing matches, and otherwise a LapResult rebuilt by fromAttributes.
	 */
	public LapResult loadRecord(String hashKeyPrefix, String lapId, String playerId) {
		Key key = buildKey(hashKeyPrefix, lapId, playerId);

		Condition rangeKeyCondition = new Condition()
			.withComparisonOperator(ComparisonOperator.EQ)
			.withAttributeValueList(key.getRangeKeyElement());

		QueryRequest queryRequest = new QueryRequest()
			.withTableName(tableName)
			.withHashKeyValue(key.getHashKeyElement())
			.withRangeKeyCondition(rangeKeyCondition);

		QueryResult queryResult = client.query(queryRequest);

		List<Map<String, AttributeValue>> items = queryResult.getItems();

		return items.isEmpty()
				? null
				: fromAttributes(items.get(0));
	}

	/**
	 * UpdateItem creates the item if it is missing and replaces only the attributes in the map. A
	 * null field in lapResult adds no entry, so the value already stored for it stays as it was.
	 */
	public void saveRecord(String hashKeyPrefix, String lapId, String playerId, LapResult lapResult) {
		Map<String, AttributeValueUpdate> updateItems = toAttributes(lapResult);

		UpdateItemRequest updateItemRequest = new UpdateItemRequest(tableName, buildKey(hashKeyPrefix, lapId, playerId), updateItems);
		client.updateItem(updateItemRequest);
	}

	protected static String formatHashKey(String hashKeyPrefix, String lapId) {
		// For example, prefix "fest" and lap "42" give "fest_42".
		return String.format("%s_%s", hashKeyPrefix, lapId);
	}

	protected static Key buildKey(String hashKeyPrefix, String lapId, String playerId) {
		String hashKey = formatHashKey(hashKeyPrefix, lapId);
		// Both key parts are stored as string attributes.
		AttributeValue hashAttr = new AttributeValue().withS(hashKey);
		AttributeValue rangeAttr = new AttributeValue().withS(playerId);
		return new Key(hashAttr, rangeAttr);
	}

	public static Map<String, AttributeValueUpdate> toAttributes(LapResult lapResult) {
		Map<String, AttributeValueUpdate> attrs = new HashMap<String, AttributeValueUpdate>();
		// The bike is saved as its enum ordinal, so reordering that enum changes what the stored
		// numbers mean.
		if (lapResult.getBike() != null)
			attrs.put("bike", new AttributeValueUpdate().withValue(new AttributeValue().withN(Integer.toString(
					lapResult.getBike().ordinal()))));
		// The score is stored under "time" as a float number string; for example, 12.5 becomes
		// "12.5".
		if (lapResult.getScore() != null)
			attrs.put("time",
					new AttributeValueUpdate().withValue(new AttributeValue().withN(Float.toString(
							lapResult.getScore().floatValue()))));
		if (lapResult.getPlayers() != null)
			attrs.put("frames", new AttributeValueUpdate().withValue(new AttributeValue(FrameCodec.encode(lapResult
					.getPlayers()))));
		return attrs;
	}

	private static LapResult fromAttributes(Map<String, AttributeValue> item) {
		// Each result read back gets the current NtpTime time in its constructor, not a value
		// taken from the table.
		LapResult res = new LapResult(NtpTime.currentTime().getTime());
		// A missing attribute leaves the LapResult's own value in place. A stored number that
		// cannot be parsed throws NumberFormatException.
		if (item.get("bike") != null)
			res.setBike(Integer.parseInt(item.get("bike").getN()));
		if (item.get("time") != null)
			res.setScore(Float.valueOf(Float.parseFloat(item.get("time").getN())));
		if (item.get("frames") != null)
			res.setPlayers(FrameCodec.decode(item.get("frames").getS()));
		return res;
	}
}
