// Stand-in for the old AWS SDK com.amazonaws.services.dynamodb.model.UpdateItemRequest (puts the
// given attributes on the item, creating it when absent).
package com.amazonaws.services.dynamodb.model;

import java.util.Map;

public class UpdateItemRequest {
    private final String tableName;
    private final Key key;
    private final Map<String, AttributeValueUpdate> attributeUpdates;

    public UpdateItemRequest(String tableName, Key key, Map<String, AttributeValueUpdate> attributeUpdates) {
        this.tableName = tableName;
        this.key = key;
        this.attributeUpdates = attributeUpdates;
    }

    public String getTableName() {
        return tableName;
    }

    public Key getKey() {
        return key;
    }

    public Map<String, AttributeValueUpdate> getAttributeUpdates() {
        return attributeUpdates;
    }
}
