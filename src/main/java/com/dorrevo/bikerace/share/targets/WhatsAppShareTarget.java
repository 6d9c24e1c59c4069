/*
 * Sends the share message as plain text straight to the app with package com.whatsapp when the
 * application enables this option.
 */
package com.dorrevo.bikerace.share.targets;

import android.app.Activity;
import android.content.Intent;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.share.ShareTarget;
import com.xinggang.motofree.R;

public class WhatsAppShareTarget extends ShareTarget {
    Activity activity;

    public WhatsAppShareTarget(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public boolean isAvailable() {
        return ((BikeRaceApplication) activity.getApplication()).isWhatsAppEnabled();
    }

    @Override
    protected void sendShare(String message, String title, String link) {
        // When the option is disabled, nothing is sent and no message is shown, unlike the email,
        // SMS and more targets.
        if (isAvailable()) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.setType("text/plain");
            // setPackage skips the chooser and targets only that package.
            sendIntent.setPackage("com.whatsapp");
            context.startActivity(sendIntent);
            // Analytics is logged right after the launch call returns.
            AnalyticsTracker.getInstance().trackBestTimeShared("whatsapp");
        }
    }

    @Override
    public int getIconRes() {
        return R.drawable.sharicon_whats;
    }

    @Override
    public String getName() {
        return "WHATSAPP";
    }
}
