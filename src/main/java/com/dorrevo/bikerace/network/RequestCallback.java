/*
 * Receives a request's outcome: success, error, exception, or done-from-cache.
 */
package com.dorrevo.bikerace.network;

public interface RequestCallback {
  void onDone();

  void onError(int code, String messages, String response);

  void onSuccess(String result);

  void onException(Throwable exception);
}
