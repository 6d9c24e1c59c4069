/*
 * Holds one lap result: a score, a bike type, the player entries, an accepted flag and a
 * timestamp. Only the long constructor sets the timestamp; the other constructor leaves it at 0.
 */
package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.multiplayer.PlayerEntry;

import java.util.List;

public class LapResult{
  private long time;
  private Float score;
  private Bike.BikeType bike;
  private List<PlayerEntry> players;
  private boolean accepted = false;

  /**
   * Leaves score, bike and players null.
   */
  public LapResult(long time){
    super();
    this.time = time;
  }
  public LapResult(Float score, Bike.BikeType bike, List<PlayerEntry> players) {
    this.score = score;
    this.bike = bike;
    this.players = players;
  }

  public Float getScore() {
    return score;
  }

  public Bike.BikeType getBike() {
    return bike;
  }

  public List<PlayerEntry> getPlayers() {
    return players;
  }

  public boolean isAccepted() {
    return accepted;
  }

  public void setScore(Float score) {
    this.score = score;
  }

  /**
   * Takes an index and converts it with Bike.BikeType.fromIndex rather than taking a type.
   */
  public void setBike(int bike_index) {
    this.bike = Bike.BikeType.fromIndex(bike_index);
  }

  public void setPlayers(List<PlayerEntry> players) {
    this.players = players;
  }

  public void setAccepted(boolean accepted) {
    this.accepted = accepted;
  }
  public long getTimestamp(){
    return time;
  }
}
