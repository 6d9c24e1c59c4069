package com.dorrevo.bikerace.multiplayer;

import android.util.Base64;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodb.model.ComparisonOperator;
import com.amazonaws.services.dynamodb.model.Condition;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.QueryRequest;
import com.amazonaws.services.dynamodb.model.UpdateItemRequest;
import com.dorrevo.bikerace.match.MultiplayerMatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where friend matches live, shared by both players: one DynamoDB item per match (hash key the
 * match id, attribute "record" the serialized MultiplayerMatch) and one index item per player and
 * match (hash key the player id, range key the match id) to list a player's games.
 */
class MatchRepository {
	static final String MATCH_TABLE = "multiplayer_match";
	static final String PLAYER_MATCHES_TABLE = "multiplayer_player_matches";

	private final AmazonDynamoDBClient client;

	MatchRepository(AmazonDynamoDBClient client) {
		this.client = client;
	}

	/** The stored match, or null when there is none or it cannot be read. */
	MultiplayerMatch load(String matchId) {
		if (matchId == null) {
			return null;
		}
		Map<String, AttributeValue> item = client.getItem(new GetItemRequest().withTableName(MATCH_TABLE)
				.withKey(new Key(new AttributeValue().withS(matchId)))).getItem();
		if (item == null || item.get("record") == null) {
			return null;
		}
		try {
			ObjectInputStream in = matchInput(Base64.decode(item.get("record").getS(), Base64.NO_WRAP));
			return (MultiplayerMatch) in.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	/** A stream that only resolves the game's own classes and the core java.lang and java.util types. */
	private static ObjectInputStream matchInput(byte[] data) throws IOException {
		return new ObjectInputStream(new ByteArrayInputStream(data)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName().replaceFirst("^\\[+L?", "");
				if (name.length() > 1 && !name.startsWith("com.dorrevo.bikerace.")
						&& !name.startsWith("java.lang.") && !name.startsWith("java.util.")) {
					throw new InvalidClassException(name, "not allowed in a match record");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy", "not allowed in a match record");
			}
		};
	}

	/** Writes the match and makes sure both players' indexes list it. */
	void save(MultiplayerMatch match) {
		String encoded;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(match);
			out.close();
			encoded = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Map<String, AttributeValueUpdate> attrs = new HashMap<String, AttributeValueUpdate>();
		attrs.put("record", new AttributeValueUpdate().withValue(new AttributeValue().withS(encoded)));
		client.updateItem(new UpdateItemRequest(MATCH_TABLE, new Key(new AttributeValue().withS(match.getId())), attrs));
		for (String playerId : new String[]{match.getCreatorId(), match.getOpponentId()}) {
			Map<String, AttributeValueUpdate> index = new HashMap<String, AttributeValueUpdate>();
			index.put("match_id", new AttributeValueUpdate().withValue(new AttributeValue().withS(match.getId())));
			client.updateItem(new UpdateItemRequest(PLAYER_MATCHES_TABLE,
					new Key(new AttributeValue().withS(playerId), new AttributeValue().withS(match.getId())), index));
		}
	}

	/** The ids of every match this player takes part in. */
	List<String> matchIdsOf(String playerId) {
		List<String> ids = new ArrayList<String>();
		if (playerId == null) {
			return ids;
		}
		QueryRequest request = new QueryRequest().withTableName(PLAYER_MATCHES_TABLE)
				.withHashKeyValue(new AttributeValue().withS(playerId))
				.withRangeKeyCondition(new Condition().withComparisonOperator(ComparisonOperator.BEGINS_WITH)
						.withAttributeValueList(new AttributeValue().withS("")));
		for (Map<String, AttributeValue> item : client.query(request).getItems()) {
			if (item.get("match_id") != null) {
				ids.add(item.get("match_id").getS());
			}
		}
		return ids;
	}
}
