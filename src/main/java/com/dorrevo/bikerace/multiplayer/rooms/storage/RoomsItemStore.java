package com.dorrevo.bikerace.multiplayer.rooms.storage;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodb.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodb.model.BatchGetItemResult;
import com.amazonaws.services.dynamodb.model.BatchResponse;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.KeysAndAttributes;
import com.amazonaws.services.dynamodb.model.UpdateItemRequest;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.codec.FrameCodec;
import com.dorrevo.bikerace.fest.store.FestStore;
import com.dorrevo.bikerace.multiplayer.rooms.RoomGhost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the room ghosts in a DynamoDB table: one item per turn and player (hash key the turn id,
 * range key the player id) with the attributes bike (ordinal), time and frames, as FestStore keeps
 * laps.
 */
public class RoomsItemStore {
	/** DynamoDB reads at most 100 keys in one batch. */
	private static final int BATCH_SIZE = 100;

	private final String tableName;
	private final AmazonDynamoDBClient client;

	public RoomsItemStore(String tableName, AmazonDynamoDBClient client) {
		this.tableName = tableName;
		this.client = client;
	}

	/**
	 * The stored ghosts of these players in this turn; players without one are left out.
	 * attributesToGet null reads every attribute.
	 */
	public List<RoomGhost> loadTurns(List<String> playerIds, String turnId, Collection<String> attributesToGet) {
		List<RoomGhost> ghosts = new ArrayList<RoomGhost>();
		if (playerIds == null || turnId == null) {
			return ghosts;
		}
		for (int start = 0; start < playerIds.size(); start += BATCH_SIZE) {
			List<Key> keys = new ArrayList<Key>();
			for (String playerId : playerIds.subList(start, Math.min(playerIds.size(), start + BATCH_SIZE))) {
				keys.add(buildKey(turnId, playerId));
			}
			KeysAndAttributes ka = new KeysAndAttributes().withKeys(keys);
			if (attributesToGet != null) {
				List<String> attrs = new ArrayList<String>(attributesToGet);
				attrs.add("player_id");
				ka.setAttributesToGet(attrs);
			}
			Map<String, KeysAndAttributes> items = new HashMap<String, KeysAndAttributes>();
			items.put(tableName, ka);
			while (items != null && !items.isEmpty()) {
				BatchGetItemRequest request = new BatchGetItemRequest();
				request.setRequestItems(items);
				BatchGetItemResult result = client.batchGetItem(request);
				BatchResponse response = result.getResponses().get(tableName);
				if (response != null) {
					for (Map<String, AttributeValue> item : response.getItems()) {
						ghosts.add(fromAttributes(item));
					}
				}
				items = result.getUnprocessedKeys();
			}
		}
		return ghosts;
	}

	/** Writes the player's ghost for the turn, replacing the attributes the ghost has. */
	public void saveTurn(String turnId, String playerId, RoomGhost ghost) {
		Map<String, AttributeValueUpdate> attrs = FestStore.toAttributes(ghost);
		attrs.put("player_id", new AttributeValueUpdate().withValue(new AttributeValue().withS(playerId)));
		client.updateItem(new UpdateItemRequest(tableName, buildKey(turnId, playerId), attrs));
	}

	private static Key buildKey(String turnId, String playerId) {
		return new Key(new AttributeValue().withS(turnId), new AttributeValue().withS(playerId));
	}

	private static RoomGhost fromAttributes(Map<String, AttributeValue> item) {
		Float time = item.get("time") != null ? Float.valueOf(item.get("time").getN()) : null;
		Bike.BikeType bike = item.get("bike") != null ? Bike.BikeType.fromIndex(Integer.parseInt(item.get("bike").getN())) : null;
		String playerId = item.get("player_id") != null ? item.get("player_id").getS() : null;
		return new RoomGhost(time, bike, item.get("frames") != null ? FrameCodec.decode(item.get("frames").getS()) : null,
				playerId, null);
	}
}
