// Stand-in for the old AWS SDK com.amazonaws.services.dynamodb.model.Key: hash key and optional
// range key.
package com.amazonaws.services.dynamodb.model;

import java.util.Objects;

public class Key {
    private AttributeValue hashKeyElement;
    private AttributeValue rangeKeyElement;

    public Key(AttributeValue hashKeyElement) {
        this.hashKeyElement = hashKeyElement;
    }

    public Key(AttributeValue hashKeyElement, AttributeValue rangeKeyElement) {
        this.hashKeyElement = hashKeyElement;
        this.rangeKeyElement = rangeKeyElement;
    }

    public AttributeValue getHashKeyElement() {
        return hashKeyElement;
    }

    public AttributeValue getRangeKeyElement() {
        return rangeKeyElement;
    }

    /** The store's id of the item: hash and range values. */
    public String storeId() {
        return text(hashKeyElement) + "\u0000" + (rangeKeyElement == null ? "" : text(rangeKeyElement));
    }

    static String text(AttributeValue v) {
        return v == null ? "" : v.getS() != null ? v.getS() : String.valueOf(v.getN());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && Objects.equals(hashKeyElement, ((Key) o).hashKeyElement)
                && Objects.equals(rangeKeyElement, ((Key) o).rangeKeyElement);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hashKeyElement, rangeKeyElement);
    }
}
