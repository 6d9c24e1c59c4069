package com.dorrevo.bikerace.worldcup;

import com.dorrevo.bikerace.Bike;

// Identifies one item (suit/helmet/front/back) of a cup.
public class CupItemKey
{
    public enum ItemSlot
    {
        SUIT,
        HELMET,
        FRONT,
        BACK
    }

    private Bike.BikeType cup;
    private ItemSlot slot;

    public CupItemKey(final Bike.BikeType cup, final ItemSlot slot)
    {
        this.cup = cup;
        this.slot = slot;
    }

    public CupItemKey(final CupItemKey other)
    {
        this.cup = other.cup;
        this.slot = other.slot;
    }

    public Bike.BikeType getCup()
    {
        return cup;
    }

    public ItemSlot getSlot()
    {
        return slot;
    }

    // The tier (1..5) derived from the item's price; 0 if the price is above every tier threshold.
    public int getTier()
    {
        return WorldCupPrices.tierOf(this);
    }

    // The item's price from the price table.
    public int getPrice()
    {
        // Both this and getTier throw NullPointerException when the key has no entry in the price
        // table, because the map result is unboxed.
        return WorldCupPrices.priceOf(this);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cup == null) ? 0 : cup.hashCode());
        result = prime * result + ((slot == null) ? 0 : slot.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null || !(obj instanceof CupItemKey))
            return false;
        CupItemKey other = (CupItemKey) obj;
        // Equality uses exactly the fields hashCode uses, so a separately built key finds the same
        // price entry; identity comparison is enough for enum constants.
        return cup == other.cup && slot == other.slot;
    }
}
