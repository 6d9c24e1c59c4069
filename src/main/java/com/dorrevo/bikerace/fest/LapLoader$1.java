package com.dorrevo.bikerace.fest;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Gathers results for several laps and reports once limit replies have arrived, successes and
 * failures alike.
 */
class LapLoader$1 implements LapLoader.LapCallback {
  int index;
  ArrayList results;
  LapLoader.LapsCallback callback;
  int limit;

  private void flushResults() {
    // Drop the placeholders of failed loads without breaking the iteration
    Iterator iterator = results.iterator();
    while (iterator.hasNext()) {
      if (iterator.next() instanceof LapLoader.PlaceholderLap) {
        iterator.remove();
      }
    }

    if (results.size() > 0) {
      callback.onLoaded(
        (LapResult[]) results.toArray(new LapResult[results.size()]));
    } else {
      callback.onFailure();
    }
  }

  @Override
  public void onLoaded(LapResult result) {
    synchronized (results) {
      // add(index, ...) throws if index is larger than the current size of the list.
      results.add(Math.min(index, results.size()), result);

      if (results.size() >= limit) {
        flushResults();
      }
    }
  }

  @Override
  public void onFailure() {
    synchronized (results) {
      results.add(Math.min(index, results.size()), new LapLoader.PlaceholderLap());
      if (results.size() >= limit) {
        flushResults();
      }
    }
  }
}
