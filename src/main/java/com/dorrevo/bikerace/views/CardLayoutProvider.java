package com.dorrevo.bikerace.views;

import android.view.View;

public interface CardLayoutProvider {
  public View getView();
  /**
   * Returns how many of the spanCount columns the item at position takes.
   */
  public int layoutSpan(int position, int viewType, int spanCount);
}
