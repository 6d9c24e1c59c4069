/*
 * Shares the message as plain text through the system app chooser, titled with the share title, or
 * shows a dialog when this option is turned off in the application.
 */
package com.dorrevo.bikerace.share.targets;

import android.app.Activity;
import android.content.Intent;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.share.ShareTarget;
import com.xinggang.motofree.R;

public class MoreShareTarget extends ShareTarget {
    private Activity activity;

    public MoreShareTarget(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public boolean isAvailable() {
        return ((BikeRaceApplication)activity.getApplication()).isMoreEnabled();
    }

    @Override
    protected void sendShare(String message, String title, String link)
    {
        // Checked again at send time, so the current application flag applies even to a target
        // taken from an older list.
        if (isAvailable()) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            // createChooser makes the system show the picker, with the title as its heading,
            // instead of opening a default app.
            context.startActivity(Intent.createChooser(emailIntent, title));
            // Logged as soon as the chooser is launched, before the user picks an app or cancels.
            AnalyticsTracker.getInstance().trackBestTimeShared("more");
        } else {
            showUnavailableMessage();
        }
    }

    @Override
    public int getIconRes() {
        return R.drawable.sharicon_dots;
    }

    @Override
    public String getName() {
        return "MORE";
    }

    private void showUnavailableMessage() {
        // Dialog creation is posted to the UI thread whichever thread called sendShare.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    GenericDialog dialog = new GenericDialog(activity, context.getString(R.string.MultiplayerMain_MoreUnavailable), context.getString(R.string.General_OK), null);
                    dialog.show();
                }
            }
        });
    }
}
