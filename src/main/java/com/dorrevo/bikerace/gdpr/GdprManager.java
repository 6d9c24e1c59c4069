/*
 * Wraps a GDPR consent helper in a process-wide singleton that shows or dismisses the app's
 * consent dialog on whichever activity is current. init must run before getInstance, which
 * otherwise throws. The helper's listener reacts when the need to ask for consent changes. With an
 * activity registered it updates the dialog at once; otherwise it sets pendingPrompt, and the next
 * setActivity with a non-null activity replays the prompt from the helper library's current state.
 * The activity and the pending flag are static, so all callers share them.
 */
package com.dorrevo.bikerace.gdpr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.gdpr.OnConsentResolvedCallback;
import com.eldatec.libs.gdpr.OnShouldAskForConsentListener;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.BaseActivity;

public class GdprManager {

    private GDPRHelper helper = null;

    private GdprManager(Context context) {
        this.helper = createHelper(context);
    }

    public GDPRHelper getHelper() {
        return helper;
    }

    /**
     * Opens the privacy policy in a browser through the registered activity. Any exception from
     * startActivity, including one raised when no activity is set, is logged rather than thrown.
     */
    public void openPrivacyPolicy() {
        Uri uri = Uri.parse("https://app-policies.example/privacy_policy.html");
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(launchBrowser);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(e);
        }
    }

    /**
     * A null activity is reported to Crashlytics but still stored, so consent updates that arrive
     * afterwards are deferred until a real activity is set.
     */
    public void setActivity(BaseActivity currentActivity) {
        if (currentActivity == null) {
            Crashlytics.logException(new Throwable("GdprManager: null activity"));
        }
        activity = currentActivity;
        if (pendingPrompt && activity != null) {
            pendingPrompt = false;
            // Reads the helper library's current answer rather than the value that set the flag,
            // so a state that changed again while no activity was present is shown as it stands
            // now.
            applyConsentPrompt(GDPRHelper.getInstance().shouldAskForConsent());
        }
    }

    public void onActivityStart(Context context) {
        helper.onActivityStart(context);
    }

    public void grantConsent() {
        helper.grantConsent();
    }

    private static GdprManager instance = null;
    private static BaseActivity activity = null;
    // Set when the consent state changed before an activity was available
    private static boolean pendingPrompt = false;

    public static GdprManager getInstance() {
        synchronized (GdprManager.class) {
            if (instance == null) {
                throw new IllegalStateException("Call init() first");
            }
            return instance;
        }
    }

    public static void init(Context context) {
        synchronized (GdprManager.class) {
            if (instance == null) {
                instance = new GdprManager(context);
            }
        }
    }

    private GDPRHelper createHelper(Context context) {
        OnShouldAskForConsentListener shouldAskForConsentListener = new OnShouldAskForConsentListener() {
            @Override
            public void gdprConsentStatusUpdated(GDPRHelper.ConsentStatus status) {
                Log.d("GDPRHelper", "Consent Status updated");
            }

            @Override
            public void shouldAskForConsentUpdated(boolean shouldAskForConsent) {
                Log.d("GDPRHelper", "shouldAskForConsent updated: " + shouldAskForConsent);
                if (activity != null) {
                    pendingPrompt = false;
                    applyConsentPrompt(shouldAskForConsent);
                } else {
                    pendingPrompt = true;
                }
            }
        };

        OnConsentResolvedCallback consentResolvedCallback = new OnConsentResolvedCallback() {
            @Override
            public void onConsentResolved(GDPRHelper.ConsentStatus status) {
                Log.d("GDPRHelper", "Consent Resolved");
            }
        };

        GDPRHelper.Builder builder = new GDPRHelper.Builder(context);
        builder.addListener(shouldAskForConsentListener);
        builder.addOnConsentResolvedCallback(consentResolvedCallback);
        return builder.build();
    }

    /**
     * Callers must make sure activity is non-null; both call sites check this before calling.
     */
    private void applyConsentPrompt(boolean shouldAskForConsent) {
        if (shouldAskForConsent) {
            activity.showDialogById(BaseActivity.DialogId.GDPR.ordinal());
        } else {
            activity.dismissGdpr();
        }
    }

}
