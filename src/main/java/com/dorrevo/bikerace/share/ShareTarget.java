/*
 * Base class for share destinations: share and shareRace build the message text, then pass it with
 * a title and the link to the subclass's sendShare, which does the actual sending.
 */
package com.dorrevo.bikerace.share;

import android.content.Context;

import com.dorrevo.bikerace.multiplayer.MultiplayerManager;

public abstract class ShareTarget {
    protected Context context;

    public ShareTarget(Context context) {
        this.context = context;
    }

    public void share(String inviteCode) {
        String message = String.format("Let's play Bike Race? Click this link to start a race with me. %s", inviteCode);
        sendShare(message, "Let's race!", inviteCode);
    }

    public void shareRace(String playerName, String trackName, String link) {
        // playerName must be non-null; when it matches the logged-in player's name, the message
        // says myself instead.
        if(playerName.equals(MultiplayerManager.getInstance().getPlayerName()))
            playerName = "myself";

        String message;

        // A null trackName selects the shorter wording without the track.
        if(trackName != null)
            message= String.format("Check out this race of %s on %s. %s", playerName, trackName, link);
        else
            message= String.format("Check out this race of %s. %s", playerName, link);
        sendShare(message, "Share Best Time", link);
    }

    protected abstract void sendShare(String message, String title, String link);

    public abstract boolean isAvailable();
    public abstract int getIconRes();
    public abstract String getName();
}
