// Stand-in for the missing parts of HelpStack (MIT, relocated here as com.melnerix.helpstack; not
// served by any registry): only the members the support library calls.
// Keeps the player's help-desk user and tickets in the app's preferences.
package com.melnerix.helpstack.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.melnerix.helpstack.model.HSCachedTicket;
import com.melnerix.helpstack.model.HSUser;

public class HSSource {
    private static final String PREFS = "helpstack_source";
    private static final Gson GSON = new Gson();
    private static HSSource instance;

    private final SharedPreferences prefs;

    private HSSource(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized HSSource getInstance(Context context) {
        if (instance == null) {
            instance = new HSSource(context);
        }
        return instance;
    }

    public HSCachedTicket getCachedTicket() {
        HSCachedTicket cached = GSON.fromJson(prefs.getString("tickets", "{}"), HSCachedTicket.class);
        return cached != null ? cached : new HSCachedTicket();
    }

    public void doSaveNewUserPropertiesForGearInCache(HSUser user) {
        prefs.edit().putString("user", GSON.toJson(user)).apply();
    }

    public HSUser getUser() {
        String json = prefs.getString("user", null);
        return json != null ? GSON.fromJson(json, HSUser.class) : null;
    }

    public void clearTicketDraft() {
        prefs.edit().remove("draft").apply();
    }
}
