/*
 * Immutable record of a gift level, with its id, level name and sender, plus a localized line that
 * names the sender.
 */
package com.dorrevo.bikerace.gifts;

import android.content.Context;

import com.xinggang.motofree.R;

/** A user level a friend sent the player. */
public class Gift {
    private final String id;
    private final String levelName;
    private final String senderName;

    public Gift(String id, String levelName, String senderName) {
        this.id = id;
        this.levelName = levelName;
        this.senderName = senderName;
    }

    public String getId() {
        return id;
    }

    public String getLevelName() {
        return levelName;
    }

    public String getSenderName() {
        return senderName;
    }

    /** "<sender> sent you a gift!" */
    public String getDescription(Context context) {
        // Formats the string resource with the sender's name as its argument.
        return context.getString(R.string.CustomLevels_GotGift, senderName);
    }
}
