// Stand-in for the missing parts of HelpStack (MIT, relocated here as com.melnerix.helpstack; not
// served by any registry): only the members the support library calls.
// The help screens themselves are not part of the stand-in: showHelp does nothing.
package com.melnerix.helpstack;

import android.app.Activity;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;
import com.melnerix.helpstack.logic.HSGear;

public class HSHelpStack {
    private static HSHelpStack instance;

    private final RequestQueue requestQueue;
    private HelpStackListener listener = new HelpStackListener() {
    };
    private HSGear gear;

    private HSHelpStack(Context context, HttpStack httpStack) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext() != null ? context.getApplicationContext() : context, httpStack);
    }

    public static synchronized HSHelpStack getInstance(Context context, HttpStack httpStack) {
        if (instance == null) {
            instance = new HSHelpStack(context, httpStack);
        }
        return instance;
    }

    public void setListener(HelpStackListener listener) {
        this.listener = listener;
    }

    public HelpStackListener getListener() {
        return listener;
    }

    public void setGear(HSGear gear) {
        this.gear = gear;
    }

    public HSGear getGear() {
        return gear;
    }

    public void setShowReportIssue(boolean showReportIssue) {
    }

    public void showHelp(Activity activity) {
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
