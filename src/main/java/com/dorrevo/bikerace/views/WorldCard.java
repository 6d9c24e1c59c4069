package com.dorrevo.bikerace.views;

import android.view.View;

/**
 * The data behind one card of the world-selection lists. WorldSelectionFragment builds one card
 * per world id once (a static map shared by every adapter), fills the progress fields when the
 * card is first shown (loaded) and WorldItemHolder.bind copies the fields into its views.
 */
public class WorldCard {
    /** The world id; -1 and -2 are the holiday and advanced pack cards, 999 the custom levels. */
    public final int worldId;

    /** The card image in its normal state. */
    public final int unlockedIconRes;
    /** The card image while pressed or selected. */
    public final int lockedIconRes;

    /** Shows the lock icon; the card then leads to the unlock path instead of the levels. */
    public boolean locked;
    public int starCount = 0;
    /** The star total shown after the slash; 0 or less hides the star text. */
    public int maxStars;
    public boolean hideStars;
    public boolean newRibbonShown;
    public boolean showNumberTwo;
    public boolean showNumberThree;
    public boolean showNumberFour;

    /** A hidden card (a world that is not enabled) is bound with its views gone. */
    public boolean hidden = false;
    /** A highlighted card pulses. */
    public boolean highlighted = false;
    /** Set once the fragment has filled in the progress fields for the current adapter. */
    public boolean loaded = false;

    public View.OnClickListener clickListener = null;

    public WorldCard(int worldId, int iconRes, int pressedIconRes, boolean locked, int maxStars,
                     boolean hideStars, boolean newRibbonShown, boolean showNumberTwo,
                     boolean showNumberThree, boolean showNumberFour) {
        this.worldId = worldId;
        this.unlockedIconRes = iconRes;
        this.lockedIconRes = pressedIconRes;
        this.locked = locked;
        this.maxStars = maxStars;
        this.hideStars = hideStars;
        this.newRibbonShown = newRibbonShown;
        this.showNumberTwo = showNumberTwo;
        this.showNumberThree = showNumberThree;
        this.showNumberFour = showNumberFour;
    }
}
