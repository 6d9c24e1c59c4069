/*
 * One no-argument callback, onComplete, carrying no result or error.
 */
package com.dorrevo.bikerace.duel;

public interface DuelCompletionListener
{
      void onComplete();
}
