// Stand-in for the old AWS SDK com.amazonaws.services.dynamodb.model.ComparisonOperator.
package com.amazonaws.services.dynamodb.model;

public enum ComparisonOperator {
    EQ, BEGINS_WITH
}
