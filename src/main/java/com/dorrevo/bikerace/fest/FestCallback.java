package com.dorrevo.bikerace.fest;

/**
 * Outcome callback with no payload; results are read elsewhere.
 */
public interface FestCallback {
    /**
     * Method called when operation completed successfully
     */
    void onSuccess();

    /**
     * Method called when an error happened during the processing of the operation
     */
    void onError();
}
