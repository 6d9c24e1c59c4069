/*
 * Opens the device messaging app with the share message filled in when SMS sharing is enabled in
 * the application, and shows a dialog when it is disabled or when no app can handle the intent.
 */
package com.dorrevo.bikerace.share.targets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.achievements.AchievementTracker;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.share.ShareTarget;
import com.xinggang.motofree.R;

public class SmsShareTarget extends ShareTarget {
	private Activity activity;
	
	public SmsShareTarget(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public boolean isAvailable() {
		return ((BikeRaceApplication)activity.getApplication()).isSmsEnabled();
	}
	
	@Override
	protected void sendShare(String message, String title, String link)
	{
        if (isAvailable()) {
            // ACTION_VIEW with the sms_body extra and the mms-sms directory type asks a messaging
            // app to open a new message with that body.
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.putExtra("sms_body", message);
            smsIntent.setType("vnd.android-dir/mms-sms");
            try {
                String achvname = "AchievCreateGameSMS";
                // If at least one achievement is found under this name, GameProgress reloads its
                // status before the messaging app opens.
                if (AchievementTracker.getInstance(context).findAchievements(achvname).size() > 0) {
                	GameProgress.getInstance().reloadStatus();
                }
                // The request code is the SMS constant's ordinal, so the activity can tell this
                // result apart; analytics is logged only when the launch does not throw.
                activity.startActivityForResult(smsIntent, BaseActivity.ShareType.SMS.ordinal());
                AnalyticsTracker.getInstance().trackBestTimeShared("sms");
            } catch (ActivityNotFoundException ex) {
                // When no app handles the intent, a no-client message is shown, which is different
                // from the disabled message below.
                if (activity != null) {
                	GenericDialog dialog = new GenericDialog(activity, context.getString(R.string.Find_SendSms_NoClientApp), context.getString(R.string.General_OK), null);
                	dialog.show();
                }
            }
        } else {
            if (activity != null) {
            	GenericDialog dialog = new GenericDialog(activity, context.getString(R.string.MultiplayerMain_SmsUnavailable), context.getString(R.string.General_OK), null);
            	dialog.show();
            }
        }
	}

	@Override
	public int getIconRes() {
		return R.drawable.sharicon_sms;
	}

	@Override
	public String getName() {
		return "SMS";
	}
}
