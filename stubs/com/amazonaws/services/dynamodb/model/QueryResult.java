// Stand-in for the old AWS SDK com.amazonaws.services.dynamodb.model.QueryResult.
package com.amazonaws.services.dynamodb.model;

import java.util.List;
import java.util.Map;

/**
 * Lacks the SDK's lastEvaluatedKey.
 */
public class QueryResult {
    private final List<Map<String, AttributeValue>> items;

    public QueryResult(List<Map<String, AttributeValue>> items) {
        this.items = items;
    }

    public List<Map<String, AttributeValue>> getItems() {
        return items;
    }
}
