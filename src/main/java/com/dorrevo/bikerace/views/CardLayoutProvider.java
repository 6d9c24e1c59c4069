package com.dorrevo.bikerace.views;

import android.view.View;

public interface CardLayoutProvider {
  public View getView();
  /**
   * Returns the span that a fling at velX, velY from currentSpan lands on.
   */
  public int layoutSpan(int currentSpan, int velX, int velY);
}
