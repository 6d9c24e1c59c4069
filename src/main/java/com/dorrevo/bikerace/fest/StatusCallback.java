/*
 * Reports only whether an operation succeeded or failed, without details.
 */
package com.dorrevo.bikerace.fest;

public interface StatusCallback {
    void onSuccess();

    void onFailure();
}
