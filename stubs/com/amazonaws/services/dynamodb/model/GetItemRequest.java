// Stand-in for the old AWS SDK com.amazonaws.services.dynamodb.model.GetItemRequest.
package com.amazonaws.services.dynamodb.model;

/**
 * Lacks the SDK's attributesToGet and consistentRead settings.
 */
public class GetItemRequest {
    private String tableName;
    private Key key;

    public GetItemRequest withTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public GetItemRequest withKey(Key key) {
        this.key = key;
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public Key getKey() {
        return key;
    }
}
