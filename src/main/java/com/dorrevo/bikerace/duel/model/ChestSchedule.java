/*
 * Holds the timing state of two reward chests parsed from server JSON: a free chest that unlocks
 * at a date, and a victory chest that unlocks at a date and then also needs its win count to reach
 * a maximum. Every availability check, state and countdown text compares a stored Date with the
 * device clock through UpgradeTimer.secondsBetween and UpgradeTimer.now, so results change from
 * call to call while no field is updated. The state methods build on the availability checks, and
 * the countdown texts split the remaining whole seconds into hours, minutes and seconds.
 */
package com.dorrevo.bikerace.duel.model;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ChestSchedule {

	private static String freeChestKey = "freeChest";
	private static String firstChestDateKey = "dateFirstChestToBeAvailable";
	private static String secondChestDateKey = "dateSecondChestToBeAvailable";
	private static String totalTimeKey = "totalTime";
	private static String typeKey = "type";
	
	private static String victoryChestKey = "victoryChest";
	private static String dateToBeAvailableKey = "dateToBeAvailable";
	private static String victoriesCountKey = "victoriesCount";
	private static String victoriesMaxKey = "victoriesMax";
	
	public enum ChestType {
		FREE,
		VICTORY
	}
	
	public enum ChestState {
		READY_TO_OPEN,
		WAITING_NEXT,
		COLLECTING_VICTORY
	}

	private String freeChestType;
	private Date firstChestDate;
	private Date secondChestDate;
	private double freeChestTotalTime;

	private String victoryChestType;
	private Date victoryChestDate;
	private int victoriesCount;
	private int victoriesMax;
	private double victoryTotalTime;
	
	public String getFreeChestType() {
		return freeChestType;
	}
	
	/**
	 * Reads each value from the nested free and victory objects. A missing or mistyped key throws
	 * JSONException, which is only printed, so that field and every later one keep their defaults
	 * (null dates, zero numbers). An unparseable date string does not throw here, because
	 * parseDate falls back to the current time.
	 */
	public ChestSchedule(JSONObject json) {
		try {
			firstChestDate = UpgradeTimer.parseDate(json.getJSONObject(freeChestKey).getString(firstChestDateKey));
			secondChestDate = UpgradeTimer.parseDate(json.getJSONObject(freeChestKey).getString(secondChestDateKey));
			freeChestTotalTime = json.getJSONObject(freeChestKey).getDouble(totalTimeKey);
			freeChestType = json.getJSONObject(freeChestKey).getString(typeKey);

			victoryChestDate = UpgradeTimer.parseDate(json.getJSONObject(victoryChestKey).getString(dateToBeAvailableKey));
			victoryChestType = json.getJSONObject(victoryChestKey).getString(typeKey);
			victoriesCount = json.getJSONObject(victoryChestKey).getInt(victoriesCountKey);
			victoriesMax = json.getJSONObject(victoryChestKey).getInt(victoriesMaxKey);
			victoryTotalTime = json.getJSONObject(victoryChestKey).getDouble(totalTimeKey);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * secondsBetween truncates toward zero, so the chest counts as available only once its date is
	 * at least one full second in the past: 1500 ms past gives -1 and true, while 800 ms past
	 * gives 0 and false.
	 */
	public boolean isVictoryChestAvailable() {
		double secondsLeft = UpgradeTimer.secondsBetween(getVictoryChestDate(), UpgradeTimer.now(), TimeUnit.SECONDS);
		
		return (secondsLeft < 0.0);
	}
	
	public boolean canOpenVictoryChest() {
		return (isVictoryChestAvailable() && getVictoriesCount() >= getVictoriesMax());
	}

	public ChestState getFreeChestState() {
		return isFreeChestAvailable()? ChestState.READY_TO_OPEN : ChestState.WAITING_NEXT;
	}

	/**
	 * Before the date the state is WAITING_NEXT; after it, READY_TO_OPEN once victoriesCount
	 * reaches victoriesMax, otherwise COLLECTING_VICTORY.
	 */
	public ChestState getVictoryChestState() {
		return !isVictoryChestAvailable()? ChestState.WAITING_NEXT :
				canOpenVictoryChest()? ChestState.READY_TO_OPEN : ChestState.COLLECTING_VICTORY;
	}
	
	public boolean isFreeChestAvailable() {
		double secondsLeft = UpgradeTimer.secondsBetween(getFreeChestDate(), UpgradeTimer.now(), TimeUnit.SECONDS);
		
		return (secondsLeft < 0.0);
	}
	
	public String getFreeChestCountdownText(){
		String upgradeTimer = "";
		
		
		if(isFreeChestAvailable()) {
			upgradeTimer = "OPEN NOW ";
		} else{
			// Counts down to firstChestDate, the same date isFreeChestAvailable checks. Example:
			// 3725 s gives 1 h, 2 min, 5 s and the text "1h 02m "; 125 s gives "2m 05s "; 42 s
			// gives "42s ". At exactly 0 s the chest is not yet available and no branch matches,
			// so the text stays empty.
			long secondsLeft = UpgradeTimer.secondsBetween(firstChestDate, UpgradeTimer.now(), TimeUnit.SECONDS);
			
			long hours = (secondsLeft / 3600);
			long minutes = (secondsLeft - hours * 3600) / 60;
			long seconds = secondsLeft - hours * 3600 - minutes * 60;
			
			if(secondsLeft > 0){
				if(hours > 0){
					upgradeTimer = String.format("%dh %02dm ", hours, minutes);
				} else if(minutes > 0){
					upgradeTimer = String.format("%dm %02ds ", minutes, seconds);
				} else
					upgradeTimer = String.format("%02ds ", secondsLeft);
			}
		}
		
		return upgradeTimer;
	}
	
	public String getVictoryChestCountdownText() {
		String upgradeTimer = "";
		
		if (this.isVictoryChestAvailable()) {
			if (this.getVictoriesMax() <= this.getVictoriesCount()) {
				upgradeTimer = "OPEN NOW ";
			}
			else {
				// The subtraction runs before the concatenation, so a max of 5 and a count of 3
				// give "2 victories left ".
				upgradeTimer = String.valueOf(this.getVictoriesMax() - this.getVictoriesCount() + " victories left ");
			}
		} else {
			
			long secondsLeft = this.getVictoryChestSecondsLeft();
			
			if (secondsLeft > 0) {
				long hours = (secondsLeft / 3600);
				long minutes = (secondsLeft - hours * 3600) / 60;
				long seconds = secondsLeft - hours * 3600 - minutes * 60;
				
				// Unlike the free-chest text there is no seconds-only form, so 42 s shows as "0m
				// 42s ".
				if (hours > 0) {
					upgradeTimer = String.format("%dh %02dm ", hours, minutes);
				}
				else  {
					upgradeTimer = String.format("%dm %02ds ", minutes, seconds);
				}
			}
		}
		
		return upgradeTimer;
	}
	
	public double getFreeChestTotalTime(){
		return freeChestTotalTime;
	}
	
	public Date getFreeChestDate(){
		return firstChestDate;
	}

	public long getFreeChestSecondsLeft() {
		return UpgradeTimer.secondsBetween(firstChestDate, UpgradeTimer.now(), TimeUnit.SECONDS);
	}
	
	public Date getSecondChestDate() {
		return secondChestDate;
	}
	
	public long getSecondChestSecondsLeft() {
		return UpgradeTimer.secondsBetween(secondChestDate, UpgradeTimer.now(), TimeUnit.SECONDS);
	}
	
	public String getVictoryChestType() {
		return victoryChestType;
	}
	
	public Date getVictoryChestDate() {
		return victoryChestDate;
	}
	
	public long getVictoryChestSecondsLeft() {
		return UpgradeTimer.secondsBetween(victoryChestDate, UpgradeTimer.now(), TimeUnit.SECONDS);
	}
	
	public int getVictoriesCount() {
		return victoriesCount;
	}
	
	public int getVictoriesMax() {
		return victoriesMax;
	}
	
}
