// Stand-in for the old AWS SDK com.amazonaws.services.dynamodb.model.BatchGetItemRequest.
package com.amazonaws.services.dynamodb.model;

import java.util.Map;

public class BatchGetItemRequest {
    private Map<String, KeysAndAttributes> requestItems;

    public void setRequestItems(Map<String, KeysAndAttributes> requestItems) {
        this.requestItems = requestItems;
    }

    public Map<String, KeysAndAttributes> getRequestItems() {
        return requestItems;
    }
}
