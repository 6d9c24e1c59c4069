// Stand-in for the old (2011, Key-based) AWS SDK client com.amazonaws.services.dynamodb.AmazonDynamoDBClient.
// No network: the items live in the local store on this machine (com.amazonaws.local.LocalAwsStore),
// one file per table. Only the calls the game makes: getItem, updateItem, query (hash key plus an
// EQ/BEGINS_WITH range condition) and batchGetItem. Items come back with their key attributes under
// the key names of their table, where the table's key schema is known (the ranking tables).
package com.amazonaws.services.dynamodb;

import com.amazon.aws.tvmclient.PropertyLoader;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.local.LocalAwsStore;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodb.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodb.model.BatchGetItemResult;
import com.amazonaws.services.dynamodb.model.BatchResponse;
import com.amazonaws.services.dynamodb.model.Condition;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.GetItemResult;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.KeysAndAttributes;
import com.amazonaws.services.dynamodb.model.QueryRequest;
import com.amazonaws.services.dynamodb.model.QueryResult;
import com.amazonaws.services.dynamodb.model.UpdateItemRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AmazonDynamoDBClient {
    private static final String HASH = "\u0000hash";
    private static final String RANGE = "\u0000range";
    /** Hash and range key names of the tables whose key schema the game reads back. */
    private static final Map<String, String[]> KEY_NAMES = new HashMap<>();

    static {
        KEY_NAMES.put(PropertyLoader.getInstance().getRankingTableName(), new String[]{"player_id", "best_time_id"});
        KEY_NAMES.put(PropertyLoader.getInstance().getRankingReportTableName(), new String[]{"player_id", "best_time_id"});
    }

    public AmazonDynamoDBClient() {
    }

    public GetItemResult getItem(GetItemRequest request) {
        check(request.getTableName(), request.getKey());
        final String id = request.getKey().storeId();
        HashMap<String, String[]> stored = LocalAwsStore.update("ddb", request.getTableName(), content -> copy(content.get(id)));
        return new GetItemResult(stored == null ? null : toItem(request.getTableName(), stored, null));
    }

    public void updateItem(UpdateItemRequest request) {
        check(request.getTableName(), request.getKey());
        final Key key = request.getKey();
        final Map<String, AttributeValueUpdate> updates = request.getAttributeUpdates();
        LocalAwsStore.update("ddb", request.getTableName(), content -> {
            HashMap<String, String[]> item = copy(content.get(key.storeId()));
            if (item == null) {
                item = new HashMap<>();
                item.put(HASH, encode(key.getHashKeyElement()));
                if (key.getRangeKeyElement() != null) {
                    item.put(RANGE, encode(key.getRangeKeyElement()));
                }
            }
            if (updates != null) {
                for (Map.Entry<String, AttributeValueUpdate> e : updates.entrySet()) {
                    if (e.getValue() != null && e.getValue().getValue() != null) {
                        item.put(e.getKey(), encode(e.getValue().getValue()));
                    }
                }
            }
            content.put(key.storeId(), item);
            return null;
        });
    }

    public QueryResult query(QueryRequest request) {
        if (request.getTableName() == null || request.getHashKeyValue() == null) {
            throw new AmazonServiceException("table name and hash key value are required");
        }
        final String[] hash = encode(request.getHashKeyValue());
        final Condition cond = request.getRangeKeyCondition();
        final Collection<String> attrs = request.getAttributesToGet();
        List<Map<String, AttributeValue>> items = LocalAwsStore.update("ddb", request.getTableName(), content -> {
            List<Map<String, AttributeValue>> out = new ArrayList<>();
            for (Serializable s : content.values()) {
                @SuppressWarnings("unchecked")
                HashMap<String, String[]> item = (HashMap<String, String[]>) s;
                if (!java.util.Arrays.equals(item.get(HASH), hash) || !matches(item.get(RANGE), cond)) {
                    continue;
                }
                out.add(toItem(request.getTableName(), item, attrs));
            }
            return out;
        });
        return new QueryResult(items);
    }

    public BatchGetItemResult batchGetItem(BatchGetItemRequest request) {
        Map<String, BatchResponse> responses = new HashMap<>();
        for (Map.Entry<String, KeysAndAttributes> e : request.getRequestItems().entrySet()) {
            final KeysAndAttributes ka = e.getValue();
            if (ka.getKeys().size() > 100) {
                throw new AmazonServiceException("too many keys in one batch");
            }
            List<Map<String, AttributeValue>> items = LocalAwsStore.update("ddb", e.getKey(), content -> {
                List<Map<String, AttributeValue>> out = new ArrayList<>();
                for (Key k : ka.getKeys()) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, String[]> item = (HashMap<String, String[]>) content.get(k.storeId());
                    if (item != null) {
                        out.add(toItem(e.getKey(), item, ka.getAttributesToGet()));
                    }
                }
                return out;
            });
            responses.put(e.getKey(), new BatchResponse(items));
        }
        return new BatchGetItemResult(responses);
    }

    private static void check(String table, Key key) {
        if (table == null || key == null || key.getHashKeyElement() == null) {
            throw new AmazonServiceException("table name and hash key are required");
        }
    }

    private static boolean matches(String[] range, Condition cond) {
        if (cond == null) {
            return true;
        }
        if (range == null || cond.getAttributeValueList() == null || cond.getAttributeValueList().isEmpty()) {
            return false;
        }
        String[] want = encode(cond.getAttributeValueList().get(0));
        switch (cond.getComparisonOperator()) {
            case BEGINS_WITH:
                return range[0].equals(want[0]) && range[1].startsWith(want[1]);
            case EQ:
            default:
                return java.util.Arrays.equals(range, want);
        }
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, String[]> copy(Serializable s) {
        return s == null ? null : new HashMap<>((HashMap<String, String[]>) s);
    }

    private static String[] encode(AttributeValue v) {
        return v.getS() != null ? new String[]{"S", v.getS()} : new String[]{"N", v.getN()};
    }

    private static Map<String, AttributeValue> toItem(String table, HashMap<String, String[]> stored, Collection<String> attrs) {
        Map<String, AttributeValue> item = new LinkedHashMap<>();
        String[] keyNames = KEY_NAMES.get(table);
        for (Map.Entry<String, String[]> e : stored.entrySet()) {
            String name = e.getKey();
            if (keyNames != null && (name.equals(HASH) || name.equals(RANGE))) {
                name = keyNames[name.equals(HASH) ? 0 : 1];
            }
            if (name.startsWith("\u0000") || (attrs != null && !attrs.contains(name))) {
                continue;
            }
            String[] tv = e.getValue();
            item.put(name, "S".equals(tv[0]) ? new AttributeValue().withS(tv[1]) : new AttributeValue().withN(tv[1]));
        }
        return item;
    }
}
