/*
 * Tracks a timed upgrade parsed from server JSON: its coin amounts, total duration, gem pricing
 * constant and end date. It reports the seconds remaining, whether the upgrade is finished, its
 * gem cost and formatted duration texts. getSecondsLeft measures against NtpTime.currentTime()
 * shifted by the lobby player's time offset from DuelManager. The static parseDate, secondsBetween
 * and now helpers use the device clock and are also used by ChestSchedule.
 */
package com.dorrevo.bikerace.duel.model;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.clock.NtpTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeTimer {

	private long coinsPotAfterUpgrade;
	private long coinsToUpgrade;
	private double upgradeTotalTime;
	private double secondsPerGemConstant;
	
	private Date upgradeEndDate;
	
	/**
	 * org.json's getString turns a JSON null into the text "null", which leaves upgradeEndDate
	 * null: getSecondsLeft then reports 0 and isUpgradeFinished reports false. A JSONException is
	 * only printed, so the remaining fields keep their defaults.
	 */
	public UpgradeTimer(JSONObject json){
		try {
			String upgradeEndDateString = json.getString("upgradeEndDate");
			this.coinsPotAfterUpgrade = json.getLong("coinsPotAfterUpgrade");
			this.coinsToUpgrade = json.getLong("coinsToUpgrade");
			this.upgradeTotalTime = json.getDouble("upgradeTotalTime");
			this.secondsPerGemConstant = json.getDouble("secondsPerGemConstant");
			
			this.upgradeEndDate = upgradeEndDateString.equals("null")? null : parseDate(upgradeEndDateString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads UTC timestamps with milliseconds and a literal Z, in GMT. A new SimpleDateFormat per
	 * call means no formatter is shared between threads. On a parse failure the current device
	 * time is returned, so a bad string reads as now.
	 */
	public static Date parseDate(String aDate) {

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date = now();
		
		try {
			date = dateFormat.parse(aDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return date;
	}
	
	public long getSecondsLeft(){
		long secondsLeft = 0;
		
		if(upgradeEndDate != null) {				
			long nowTime = DuelManager.getInstance().getLobby().player.getTimeOffset();
			Date currentTime = new Date(nowTime + NtpTime.currentTime().getTime());
			
			secondsLeft = UpgradeTimer.secondsBetween(upgradeEndDate, currentTime, TimeUnit.SECONDS);
		}
		
		return secondsLeft;
	}

	public int getGemCost(){
		long secondsLeft = getSecondsLeft();
		
		// Remaining seconds are divided by secondsPerGemConstant, rounded up, and never cost less
		// than 1 gem. For example, 250 s with a constant of 60 gives ceil(4.17) = 5 gems, and 0 or
		// fewer seconds give 1.
		return (int) Math.max((double) 1, Math.ceil(secondsLeft / this.secondsPerGemConstant));
	}

	/**
	 * The caller picks the unit. The millisecond difference end minus start is converted with
	 * truncation toward zero, so it turns negative once end is in the past: -1500 ms gives -1
	 * second.
	 */
	public static long secondsBetween(Date end, Date start, TimeUnit timeUnit) {
		long difference = end.getTime() - start.getTime();
		return timeUnit.convert(difference, TimeUnit.MILLISECONDS);
	}
	
	public long getCoinsToUpgrade() {
		return coinsToUpgrade;
	}
	
	public long getCoinsPotAfterUpgrade() {
		return coinsPotAfterUpgrade;
	}

	public Date getUpgradeEndDate() {
		return upgradeEndDate;
	}
	
	public String getUpgradeTimeText(boolean packUp) {
		try {
			if (packUp)
				return formatShortDuration((long) upgradeTotalTime);
			return formatDuration((long) upgradeTotalTime);
		}catch (Exception ex) {
			String viewName = UpgradeTimer.this.getClass().getName();
			String methodName = "getUpgradeTimeFormated";
			AnalyticsTracker.getInstance().logExceptionWithMessage(viewName, methodName, ex);
		}
		return "";
	}
	public String getUpgradeTimeTextPlusOne(boolean packUp) {
		String upgradeTime = "";
		try {
			// One second is added before formatting, so 59 s left shows as "1m 0s " in the short
			// form.
			long upgradeTimePlusOne = this.getSecondsLeft() + 1;
			if (packUp)
				upgradeTime =  formatShortDuration(upgradeTimePlusOne);
			else
				upgradeTime = formatDuration(upgradeTimePlusOne);
		} catch (Exception ex) {
			String viewName = UpgradeTimer.this.getClass().getName();
			String methodName = "getUpgradeTimeFormated";
			AnalyticsTracker.getInstance().logExceptionWithMessage(viewName, methodName, ex);
		}
		return upgradeTime;
	}
	
	public boolean isUpgradeFinished() {
		
		if(upgradeEndDate == null){
			return false;
		}
		
		long upgradeSecondsLeft = getSecondsLeft();

		return upgradeSecondsLeft <= 0;
	}

	public static Date now() {
		
		return new Date();
	}
	
	private String formatDuration (long durationInSeconds) {
		String answer = "";
		
		// Example: 90061 s splits into 1 day, 1 hour, 1 minute and 1 second, but shows as "1 day 1
		// hour ".
		int days = (int) (durationInSeconds / (60 * 60 * 24));
		int daysInHours = (int) (durationInSeconds % (60 * 60 * 24));
		int hours = daysInHours / (60 * 60);
		int hoursInMinutes = daysInHours % (60 * 60);
		int minutes = hoursInMinutes / 60;
		int seconds = hoursInMinutes % 60;
			
		// minutes are only shown below one day, seconds only below one hour
		boolean showSeconds = true;
		boolean showMinutes = true;
		if (days > 0) {
			answer += days + " day" + (days == 1 ? " " : "s ");
			showMinutes = false;
			showSeconds = false;
		}
		if (hours > 0) {
			answer += hours  + " hour" + (hours == 1 ? " " : "s ");
			showSeconds = false;
		}
		if (minutes > 0 && showMinutes) {
			answer += minutes + " minute" + (minutes == 1 ? " " : "s ");
		}
		if (seconds > 0 && showSeconds) {
			answer += seconds + " second" + (seconds == 1 ? " " : "s ");
		}
		
		// Reached at 0 s, and also for negative input, whose parts all fail the greater-than-zero
		// tests.
		if (answer.isEmpty()) {
			answer = "0 seconds ";
		}
		
		return answer;
	}
	
	private String formatShortDuration (long durationInSeconds) {
		String answer = "";
		int hours = (int) (durationInSeconds / (60 * 60));
		int hoursInMinutes = (int) (durationInSeconds % (60 * 60));
		int minutes = hoursInMinutes / 60;
		int seconds = hoursInMinutes % 60;
		
		if (hours > 0) {
			answer += hours + "h ";
		}
		if (minutes > 0) {
			answer += minutes + "m ";
		}
		
		// Seconds are appended even when zero, so 3600 s gives "1h 0s ".
		answer += seconds + "s ";
		
		return answer;
	}
}
