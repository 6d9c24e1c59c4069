package com.dorrevo.bikerace.duel;

/**
 * Actions a duel screen reports back to its owner: play, pause, back and hide.
 */
public interface DuelScreenListener
{
  public void onPlay();
  public void onPause2();
  public void onBack();
  public void onHide();
}
