// Stand-in for the old AWS SDK com.amazonaws.services.dynamodb.model.BatchResponse (one table's
// items of a batch get).
package com.amazonaws.services.dynamodb.model;

import java.util.List;
import java.util.Map;

public class BatchResponse {
    private final List<Map<String, AttributeValue>> items;

    public BatchResponse(List<Map<String, AttributeValue>> items) {
        this.items = items;
    }

    public List<Map<String, AttributeValue>> getItems() {
        return items;
    }
}
