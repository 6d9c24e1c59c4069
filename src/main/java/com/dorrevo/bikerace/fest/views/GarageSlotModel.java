/*
 * Holds the display data for one garage grid slot: a state that picks the layout, a click
 * listener, chest data, and either a FestRank or a BikeType plus a FestBikePart. The two
 * constructors differ only in which of bike and bikePart they fill, and the other is set to null.
 * Every field is fixed at construction except selected. GarageSlotViewHolder reads the model
 * through its getters when it binds a cell.
 */
package com.dorrevo.bikerace.fest.views;

import android.view.View;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.fest.FestBikePart;
import com.dorrevo.bikerace.fest.FestRank;

public class GarageSlotModel {
    /**
     * The state picks the bind path in GarageSlotViewHolder.bind. FULL reads bike or bikePart
     * depending on the garage mode. INCOMPLETE reads part, and CHEST reads chestLevel, open and
     * stars. ADD_SLOT, EMPTY and CATALOG use only the listener.
     */
    public enum SlotState { FULL, INCOMPLETE, ADD_SLOT, EMPTY, CATALOG, CHEST }
    private SlotState state;
    private View.OnClickListener clickListener;
    private int stars;
    private boolean open;
    private int chestLevel;
    private BikeType bikePart;
    private FestRank bike;
    private FestBikePart part;
    private boolean showDetails;
    private boolean highlighted;
    private boolean selected;

    /**
     * For a slot backed by a FestRank; bikePart is forced to null, so getBikePart returns null
     * here.
     */
    public GarageSlotModel(
            SlotState state,
            View.OnClickListener clickListener,
            int chestLevel,
            boolean open,
            int stars,
            FestRank bike,
            FestBikePart part,
            boolean showDetails,
            boolean highlighted,
            boolean selected) {
        this.state = state;
        this.clickListener = clickListener;
        this.stars = stars;
        this.open = open;
        this.chestLevel = chestLevel;
        this.bikePart = null;
        this.bike = bike;
        this.part = part;
        this.showDetails = showDetails;
        this.highlighted = highlighted;
        this.selected = selected;
    }

    /**
     * For a slot backed by a BikeType, which bind reads for FULL slots in CATALOG mode; bike is
     * forced to null.
     */
    public GarageSlotModel(
            SlotState state,
            View.OnClickListener clickListener,
            int chestLevel,
            boolean open,
            int stars,
            BikeType bikePart,
            FestBikePart part,
            boolean showDetails,
            boolean highlighted,
            boolean selected) {
        this.state = state;
        this.clickListener = clickListener;
        this.stars = stars;
        this.open = open;
        this.chestLevel = chestLevel;
        this.bikePart = bikePart;
        this.bike = null;
        this.part = part;
        this.showDetails = showDetails;
        this.highlighted = highlighted;
        this.selected = selected;
    }

    public SlotState getState() {
        return state;
    }
    public View.OnClickListener getClickListener() {
        return clickListener;
    }
    public int getStars() {
        return stars;
    }
    public boolean isOpen() {
        return open;
    }
    public int getChestLevel() {
        return chestLevel;
    }
    public BikeType getBikePart() {
        return bikePart;
    }
    public FestRank getBike() {
        return bike;
    }
    public FestBikePart getPart() {
        return part;
    }
    public boolean isShowDetails() {
        return showDetails;
    }
    public boolean isHighlighted() {
        return highlighted;
    }
    public boolean isSelected() { return selected; }
    /**
     * The only mutable field, so a slot can be toggled in place; the checkbox shows the new value
     * only when the slot is bound again.
     */
    public void setSelected(boolean selected) { this.selected = selected; }
}
