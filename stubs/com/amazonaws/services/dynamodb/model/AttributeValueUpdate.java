// Stand-in for the old AWS SDK com.amazonaws.services.dynamodb.model.AttributeValueUpdate (PUT of
// one attribute's value).
package com.amazonaws.services.dynamodb.model;

public class AttributeValueUpdate {
    private AttributeValue value;

    public AttributeValue getValue() {
        return value;
    }

    public AttributeValueUpdate withValue(AttributeValue value) {
        this.value = value;
        return this;
    }
}
