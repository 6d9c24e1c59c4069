// Stand-in for the old AWS SDK com.amazonaws.services.dynamodb.model.Condition (range-key test).
package com.amazonaws.services.dynamodb.model;

import java.util.Arrays;
import java.util.List;

public class Condition {
    private ComparisonOperator comparisonOperator;
    private List<AttributeValue> attributeValueList;

    public Condition withComparisonOperator(ComparisonOperator op) {
        this.comparisonOperator = op;
        return this;
    }

    /**
     * Replaces the list, unlike the SDK, whose varargs form appends to it.
     */
    public Condition withAttributeValueList(AttributeValue... values) {
        this.attributeValueList = Arrays.asList(values);
        return this;
    }

    public ComparisonOperator getComparisonOperator() {
        return comparisonOperator;
    }

    public List<AttributeValue> getAttributeValueList() {
        return attributeValueList;
    }
}
