/*
 * Sends a share as an email through the system ACTION_SEND intent, and shows a dialog when email
 * sharing is turned off in the application or when no app can take the intent.
 */
package com.dorrevo.bikerace.share.targets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Html;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.share.ShareTarget;
import com.xinggang.motofree.R;

public class EmailShareTarget extends ShareTarget {
    private Activity activity;

    public EmailShareTarget(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public boolean isAvailable() {
        return ((BikeRaceApplication)activity.getApplication()).isEmailEnabled();
    }

    @Override
    protected void sendShare(String message, String title, String link)
    {
        // Availability is checked again at send time, so a target taken from an older list still
        // follows the current application flag.
        if (isAvailable()) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The message/rfc822 type limits the handlers to email-capable apps.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
            // Html.fromHtml turns any markup in the message into styled text for the body.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message));

            try {
                // The request code is the EMAIL constant's ordinal, so the activity's result
                // handler can tell which share returned; analytics is logged only if the launch
                // does not throw.
                activity.startActivityForResult(emailIntent, BaseActivity.ShareType.EMAIL.ordinal());
                AnalyticsTracker.getInstance().trackBestTimeShared("email");
            } catch (ActivityNotFoundException exception) {
                showUnavailableMessage();
            }

        } else {
            showUnavailableMessage();
        }
    }

    @Override
    public int getIconRes() {
        return R.drawable.sharicon_mail;
    }

    @Override
    public String getName() {
        return "EMAIL";
    }

    private void showUnavailableMessage() {
        // Posted with runOnUiThread, so the dialog is created on the UI thread whichever thread
        // calls sendShare.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    GenericDialog dialog = new GenericDialog(activity, context.getString(R.string.MultiplayerMain_ShareUnavailable), context.getString(R.string.General_OK), null);
                    dialog.show();
                }
            }
        });
    }
}
