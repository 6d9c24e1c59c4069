// Stand-in for the old AWS SDK com.amazonaws.services.dynamodb.model.BatchGetItemResult.
package com.amazonaws.services.dynamodb.model;

import java.util.HashMap;
import java.util.Map;

public class BatchGetItemResult {
    private final Map<String, BatchResponse> responses;

    public BatchGetItemResult(Map<String, BatchResponse> responses) {
        this.responses = responses;
    }

    public Map<String, BatchResponse> getResponses() {
        return responses;
    }

    // The stand-in answers every key at once, so none is left over.
    public Map<String, KeysAndAttributes> getUnprocessedKeys() {
        return new HashMap<>();
    }
}
