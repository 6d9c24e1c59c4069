package com.eldatec.libs.billing.google;

import org.json.JSONObject;

/**
 * 
 * All the implementations for this interface must be synchronous, as they'll be called in a 
 * background thread.
 * The result will be decided by the implementation depending on how the external server 
 * responds.
 *
 */
public interface ReceiptVerifierServer {
    /**
     * Verifies against a server the receipt for a purchase. The implementation must be 
     * synchronous as it is going to be called from a background thread.
     * @param serverAddress The address of the server to contact.
     * @param json       The JSON representation of the ReceiptVerifier's purchase.
     * @return The result after contacting the server.
     */
    Result verify(String serverAddress, JSONObject json);
    
    /**
     * signature and timestamp are read only for SUCCESS, to check the answer.
     * subscriptionExpireTimestampSec is in seconds, and values of 0 or below mean no expiration.
     */
    public static class Result {
        public String signature;
        public String timestamp;
        public ResultCode code;
        public long subscriptionExpireTimestampSec;
    }
    
    /**
     * SUCCESS and FAILURE end verification for every server. KEEP_TRYING counts as one failed
     * server toward a retry.
     */
    public static enum ResultCode {
        SUCCESS, KEEP_TRYING, FAILURE
    }
}
