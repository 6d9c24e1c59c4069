/*
 * Subscribes or unsubscribes a user for push, failing with PushException.
 */
package com.dorrevo.bikerace.push.legacy;

public interface PushClient {
    void subscribe(String userId, String platformType) throws PushException;
    void unsubscribe(String userId, String endpoint) throws PushException;
}
