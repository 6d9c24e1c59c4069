package com.dorrevo.bikerace.push.legacy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Receives push broadcasts and hands them on to the push receiver,
 * directly on Android O and later, through a service start before that.
 */
public class PushBroadcastReceiver extends BroadcastReceiver {
    /**
     * The intent is redirected to the class named by getReceiverClassName before it is passed on,
     * so a subclass can route it elsewhere.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PushBroadcastReceiver", "onReceive: " + intent.getAction());

        //  Change some properties of the intent
        intent.setClassName(context, getReceiverClassName(context));

        // From O on, startService from the background throws IllegalStateException, so the
        // notification is shown here instead.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Log.v("PushBroadcastReceiver", "showPushNotification: " + intent.getAction());
            PushReceiver.showPushNotification(context, intent, false);
        } else {
            Log.v("PushBroadcastReceiver", "startService: " + intent.getAction());
            context.startService(intent);
        }

        // Marks an ordered broadcast as handled.
        setResult(Activity.RESULT_OK, null, null);
    }

    protected String getReceiverClassName(Context context) {
        return "com.dorrevo.bikerace.push.legacy.PushReceiver";
    }
}
