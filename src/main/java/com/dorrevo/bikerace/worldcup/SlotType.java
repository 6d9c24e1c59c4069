package com.dorrevo.bikerace.worldcup;

/**
 * The pages of the World Cup shop: the bike cards, the two slot machines (coins and gems), the
 * gem shop and the five-day daily bonus.
 */
public final class SlotType
{
    public enum Page
    {
        BIKE,
        SLOT_ORDINARY,
        SLOT_RARE,
        GEM_SHOP,
        DAILY_BONUS
    }

    private SlotType()
    {
    }
}
