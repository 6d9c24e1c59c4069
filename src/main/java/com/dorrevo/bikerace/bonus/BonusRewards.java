/*
 * Decides whether to grant a bonus item when tryAward is called with a crash count and a score,
 * and records each grant in private preferences. tryAward first checks the experiment group, VIP
 * and subscriber status, connectivity, and whether the player owns at least one of three bike
 * types. It then loads the stored last-award date, the award count and the remote threshold table
 * into static fields. The helper methods read those fields, so they only give meaningful results
 * after tryAward has filled them in the same call. The award count picks the threshold row, so
 * each grant moves the player to the next row, and a grant is refused when the stored date equals
 * today's.
 */
package com.dorrevo.bikerace.bonus;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.abtest.ABTestManager;
import com.dorrevo.bikerace.text.ConnectivityChecker;
import com.dorrevo.bikerace.vip.VipManager;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.engine.geometry.GeometryUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BonusRewards {
    private static SharedPreferences prefs;
    private static String lastAwardDate;

    private static int awardCount;

    /**
     * Rows are indexed by awardCount. Column 0 is the crash threshold and column 1 is the score
     * threshold.
     */
    private static int[][] thresholds;
    private static GameProgress profile;

    public static boolean tryAward(Context context, int crashes, int score) {
        boolean itemAwarded = false;

        VipManager vip = VipManager.getInstance();
        boolean vipEnabled = false;
        String sessionInfo = BuildFlags.SessionInfo.getExperimentKey();
        int groupId = ABTestManager.getInstance().getGroup(sessionInfo);
        if ((groupId == 1 || groupId == 2 || groupId == 3) || vip.isVipEnabled() || vip.isSubscriber()) {
            vipEnabled = true;
        }

        // bonus rewards are only given outside these test groups and without VIP
        if (!vipEnabled && ConnectivityChecker.isConnected(context)) {
            profile = GameProgress.getInstance();
            if (profile.isBikeAvailable(Bike.BikeType.GHOST) || profile.isBikeAvailable(Bike.BikeType.ULTRA) || profile.isBikeAvailable(Bike.BikeType.SUPER)) {
                //gather preferences
                prefs = context.getSharedPreferences("bonusr", Context.MODE_PRIVATE);
                lastAwardDate = prefs.getString("lt", null);
                awardCount = prefs.getInt("ts", 0);

                thresholds = AppRemoteConfig.getInstance().getBonusThresholds();


                if(!isAwardedToday()) {
                    int secondThreshold = getSecondThreshold();
                    int firstThreshold = getFirstThreshold();
                    if(secondThreshold > -1 && firstThreshold > -1) {
                        // With row {3, 500}, 4 crashes award at any score, 3 crashes need a score
                        // of at least 500, and 2 crashes never award.
                        if((score >= secondThreshold && crashes >= firstThreshold) || crashes > firstThreshold  ) {
                            awardCount++;
                            // Storing today's date makes isAwardedToday true, which blocks further
                            // awards until the formatted date changes.
                            prefs.edit().putString("lt", getTodayDate()).putInt("ts", awardCount).apply() ;
                            GeometryUtils.commitInBackground(prefs);
                            itemAwarded = true;
                        }
                    }
                }

            }

        }

        return itemAwarded;

    }

    private static int getFirstThreshold() {
        // Returns -1 when no table is configured or every row has been used, and that stops all
        // further awards.
        if (thresholds == null || awardCount >= thresholds.length) {
            return -1;
        }
        return thresholds[awardCount][0];
    }

    private static int getSecondThreshold() {
        if (thresholds == null || awardCount >= thresholds.length) {
            return -1;
        }
        return thresholds[awardCount][1];
    }

    /**
     * Both the stored date and today's date use this day, month and two-digit year pattern, so
     * they can be compared as strings.
     */
    private static String getTodayDate(){
        long now = NtpTime.currentTime().getTime();
        Date date = new Date(now);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        return sdf.format(date);

    }

    private static boolean isAwardedToday() {
        return (lastAwardDate != null) && getTodayDate().equals(lastAwardDate);
    }


}
