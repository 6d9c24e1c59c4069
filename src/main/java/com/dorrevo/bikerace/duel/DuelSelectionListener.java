package com.dorrevo.bikerace.duel;

/**
 * Receives the adapter position of the tapped header.
 */
public interface DuelSelectionListener {
  public void onHeaderClick(int index);
}
