// Stand-in for the old AWS SDK com.amazonaws.services.dynamodb.model.KeysAndAttributes.
package com.amazonaws.services.dynamodb.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class KeysAndAttributes {
    private List<Key> keys = new ArrayList<>();
    private Collection<String> attributesToGet;

    public KeysAndAttributes withKeys(Collection<Key> keys) {
        // Throws on null keys, unlike the SDK, which then stores null.
        this.keys = new ArrayList<>(keys);
        return this;
    }

    public void setAttributesToGet(Collection<String> attributesToGet) {
        this.attributesToGet = attributesToGet;
    }

    public List<Key> getKeys() {
        return keys;
    }

    public Collection<String> getAttributesToGet() {
        return attributesToGet;
    }
}
