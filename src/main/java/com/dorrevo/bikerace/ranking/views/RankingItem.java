package com.dorrevo.bikerace.ranking.views;

import android.view.View;

import com.dorrevo.bikerace.Bike;

import java.io.Serializable;

/**
 * The class to represent the data for a ranking in a
 * {@link android.support.v7.widget.RecyclerView}. It's used by different view holders in the
 * ranking and end race screens.
 */
public class RankingItem implements Serializable {

    private int position;
    private float time;
    private String playerName;
    private Bike.BikeType bike;
    private boolean highlighted;
    private boolean facebookFriend;
    private transient View.OnClickListener watchListener;
    private transient View.OnClickListener shareListener;

    /**
     * Copy constructor.
     *
     * @param other the object to be copied.
     */
    public RankingItem(RankingItem other) {
        // This is a shallow copy. The bike and both listeners are the same instances as in other,
        // and a null other throws.
        this(other.getPosition(),
                other.getTime(),
                other.getPlayerName(),
                other.getBike(),
                other.isHighlighted(),
                other.isFacebookFriend(),
                other.getWatchListener(),
                other.getShareListener());
    }

    /**
     * Constructs the data object with all the necessary data to render a ranking item view.
     *
     * @param position Rank position.
     * @param time Time taken in the distance (in seconds).
     * @param playerName Name of the player.
     * @param bike The {@link com.dorrevo.bikerace.Bike.BikeType} of the bike used.
     * @param highlighted If the player's item should be highlighted.
     * @param facebookFriend If the Facebook icon should be shown for this player.
     * @param watchListener A click listener to be triggered when the watch button is tapped.
     * @param shareListener A click listener to be triggered when the share button is tapped.
     */
    public RankingItem(int position, float time, String playerName, Bike.BikeType bike, boolean highlighted, boolean facebookFriend, View.OnClickListener watchListener, View.OnClickListener shareListener) {
        this.position = position;
        this.time = time;
        this.playerName = playerName;
        this.bike = bike;
        this.highlighted = highlighted;
        this.facebookFriend = facebookFriend;
        this.watchListener = watchListener;
        this.shareListener = shareListener;
    }

    /**
     * Position is the only field with a setter. The end-race holder reads it when clicked, so a
     * change here affects a row that is already bound.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public float getTime() {
        return time;
    }

    public String getPlayerName() {
        return playerName;
    }

    public Bike.BikeType getBike() {
        return bike;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isFacebookFriend() {
        return facebookFriend;
    }

    public View.OnClickListener getWatchListener() {
        return watchListener;
    }

    public View.OnClickListener getShareListener() {
        return shareListener;
    }

    /**
     * Copies the information from other to this ranking item.
     *
     * @param other the object to be copied.
     */
    public void copyFrom(RankingItem other) {
        // Fields are copied one by one with the same shallow sharing as the copy constructor.
        // Copying from this object leaves it unchanged.
        position = other.position;
        time = other.time;
        playerName = other.playerName;
        bike = other.bike;
        highlighted = other.highlighted;
        facebookFriend = other.facebookFriend;
        watchListener = other.watchListener;
        shareListener = other.shareListener;
    }

    /**
     * Clears all fields from this object.
     */
    public void clear() {
        // After clear the position is 0, which the end-race holder shows as an empty row. The null
        // name and bike make the name and bike bind steps throw, and those exceptions are caught.
        position = 0;
        time = 0;
        playerName = null;
        bike = null;
        highlighted = false;
        facebookFriend = false;
        watchListener = null;
        shareListener = null;
    }
}
