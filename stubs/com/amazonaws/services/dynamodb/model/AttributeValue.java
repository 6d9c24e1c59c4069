// Stand-in for the old (2011) AWS SDK com.amazonaws.services.dynamodb.model.AttributeValue:
// a string (S) or number (N) value.
package com.amazonaws.services.dynamodb.model;

import java.io.Serializable;

/**
 * Holds only S and N values, while the SDK class also has set types such as SS and NS.
 */
public class AttributeValue implements Serializable {
    private String s;
    private String n;

    public AttributeValue() {
    }

    public AttributeValue(String s) {
        this.s = s;
    }

    public String getS() {
        return s;
    }

    public AttributeValue withS(String s) {
        this.s = s;
        return this;
    }

    public String getN() {
        return n;
    }

    public AttributeValue withN(String n) {
        this.n = n;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AttributeValue)) {
            return false;
        }
        AttributeValue v = (AttributeValue) o;
        return java.util.Objects.equals(s, v.s) && java.util.Objects.equals(n, v.n);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(s, n);
    }

    @Override
    public String toString() {
        return s != null ? "{S: " + s + "}" : "{N: " + n + "}";
    }
}
