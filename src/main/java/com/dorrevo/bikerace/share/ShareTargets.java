/*
 * Builds the list of share destinations that are offered for an activity.
 */
package com.dorrevo.bikerace.share;

import android.app.Activity;

import com.dorrevo.bikerace.share.targets.EmailShareTarget;
import com.dorrevo.bikerace.share.targets.FacebookShareTarget;
import com.dorrevo.bikerace.share.targets.MoreShareTarget;
import com.dorrevo.bikerace.share.targets.SmsShareTarget;
import com.dorrevo.bikerace.share.targets.WhatsAppShareTarget;

import java.util.ArrayList;
import java.util.List;

public class ShareTargets {
    public static List<ShareTarget> availableTargets(Activity activity) {
        List<ShareTarget> targets = new ArrayList<ShareTarget>();
        // All five targets are created on each call, and only those whose isAvailable returns true
        // are kept, in this order; FacebookShareTarget is always kept because its isAvailable
        // always returns true.
        for (ShareTarget target : new ShareTarget[] {
                new EmailShareTarget(activity),
                new WhatsAppShareTarget(activity),
                new FacebookShareTarget(activity),
                new SmsShareTarget(activity),
                new MoreShareTarget(activity)
        }) {
            if (target.isAvailable())
                targets.add(target);
        }
        return targets;
    }
}
