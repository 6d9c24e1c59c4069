// Stand-in for the old AWS SDK com.amazonaws.services.dynamodb.model.QueryRequest.
package com.amazonaws.services.dynamodb.model;

import java.util.Collection;

/**
 * Lacks the SDK's limit, paging, ordering and consistent-read options.
 */
public class QueryRequest {
    private String tableName;
    private AttributeValue hashKeyValue;
    private Condition rangeKeyCondition;
    private Collection<String> attributesToGet;

    public QueryRequest withTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public QueryRequest withHashKeyValue(AttributeValue hashKeyValue) {
        this.hashKeyValue = hashKeyValue;
        return this;
    }

    public QueryRequest withRangeKeyCondition(Condition rangeKeyCondition) {
        this.rangeKeyCondition = rangeKeyCondition;
        return this;
    }

    public void setAttributesToGet(Collection<String> attributesToGet) {
        this.attributesToGet = attributesToGet;
    }

    public String getTableName() {
        return tableName;
    }

    public AttributeValue getHashKeyValue() {
        return hashKeyValue;
    }

    public Condition getRangeKeyCondition() {
        return rangeKeyCondition;
    }

    public Collection<String> getAttributesToGet() {
        return attributesToGet;
    }
}
