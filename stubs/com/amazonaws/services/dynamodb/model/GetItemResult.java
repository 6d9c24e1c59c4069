// Stand-in for the old AWS SDK com.amazonaws.services.dynamodb.model.GetItemResult.
package com.amazonaws.services.dynamodb.model;

import java.util.Map;

public class GetItemResult {
    private final Map<String, AttributeValue> item;

    public GetItemResult(Map<String, AttributeValue> item) {
        this.item = item;
    }

    /** Null when no item has the key. */
    public Map<String, AttributeValue> getItem() {
        return item;
    }
}
