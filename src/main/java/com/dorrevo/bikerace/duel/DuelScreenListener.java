package com.dorrevo.bikerace.duel;

/**
 * Header taps a duel screen reports back to its owner: more rubies, more coins, league and back.
 */
public interface DuelScreenListener
{
  public void onMoreRubiesClick();
  public void onLeagueClick();
  public void onMoreCoinsClick();
  public void onBackClick();
}
