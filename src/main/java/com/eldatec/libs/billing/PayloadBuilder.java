package com.eldatec.libs.billing;

import java.util.Map;

/** Supplies extra key/values sent with each receipt verification. */
public abstract class PayloadBuilder {

    /** Sends no payload. */
    public static final PayloadBuilder EMPTY = new PayloadBuilder() {
    };

    /** Null or empty means no payload. */
    public Map<String, String> onPayloadRequested() {
        return null;
    }
}
