/*
 * Holds a fixed table of item prices keyed by cup and slot, plus five price thresholds that turn a
 * price into a tier from 5 for the cheapest band down to 1. Both tables are built in static
 * initializers as unmodifiable maps, and code in the same package can swap either one whole
 * through setPrices or setTierThresholds. tierOf looks up the item's price and scans the
 * thresholds from tier 5 downward. tierForRarity and secondaryTierForRarity apply the same
 * thresholds to prices read from AppRemoteConfig instead of from the table.
 */
package com.dorrevo.bikerace.worldcup;

import android.annotation.SuppressLint;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.worldcup.CupItemKey.ItemSlot;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Item prices per cup and slot, and the price thresholds that map a price to a tier.
@SuppressLint("UseSparseArrays")
public class WorldCupPrices
{
    // The price of every cup item.
    public static Map<CupItemKey, Integer> prices;

    /**
     * Keys compare by cup and slot through CupItemKey.equals and hashCode, so a key built
     * elsewhere finds these entries. A repeated cup and slot pair would overwrite the earlier put
     * instead of adding an entry.
     */
    static
    {
        // The table is filled through this local map and assigned to prices only once it is
        // complete. Thirteen cups with four slots each give 52 entries, and that count is what
        // setPrices checks.
        Map<CupItemKey, Integer> _prices = new HashMap<CupItemKey, Integer>();

        // Australia
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_AUSTRALIA, ItemSlot.SUIT), 600);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_AUSTRALIA, ItemSlot.FRONT), 750);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_AUSTRALIA, ItemSlot.HELMET), 5000);
        // 12500 is above 6667 but not above 50000, so with the default thresholds this item is
        // tier 2.
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_AUSTRALIA, ItemSlot.BACK), 12500);

        // Brazil
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_BRAZIL, ItemSlot.SUIT), 429);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_BRAZIL, ItemSlot.FRONT), 600);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_BRAZIL, ItemSlot.HELMET), 2500);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_BRAZIL, ItemSlot.BACK), 3333);

        // USA
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_USA, ItemSlot.SUIT), 100);
        // 375 equals the tier-5 threshold, and the <= test in tierOf keeps it in tier 5.
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_USA, ItemSlot.FRONT), 375);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_USA, ItemSlot.HELMET), 500);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_USA, ItemSlot.BACK), 500);

        // France
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_FRANCE, ItemSlot.SUIT), 2500);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_FRANCE, ItemSlot.FRONT), 10000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_FRANCE, ItemSlot.HELMET), 10000);
        // 100000 is above 50000 but within 1000000, so it lands in tier 1.
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_FRANCE, ItemSlot.BACK), 100000);

        // Germany
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_GERMANY, ItemSlot.SUIT), 6250);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_GERMANY, ItemSlot.FRONT), 10000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_GERMANY, ItemSlot.HELMET), 100000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_GERMANY, ItemSlot.BACK), 100000);

        // Japan
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_JAPAN, ItemSlot.SUIT), 100000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_JAPAN, ItemSlot.FRONT), 100000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_JAPAN, ItemSlot.HELMET), 100000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_JAPAN, ItemSlot.BACK), 100000);

        // Netherlands
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_NETHERLANDS, ItemSlot.SUIT), 1000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_NETHERLANDS, ItemSlot.FRONT), 2000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_NETHERLANDS, ItemSlot.HELMET), 6667);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_NETHERLANDS, ItemSlot.BACK), 16667);

        // Spain
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_SPAIN, ItemSlot.SUIT), 50000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_SPAIN, ItemSlot.FRONT), 100000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_SPAIN, ItemSlot.HELMET), 100000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_SPAIN, ItemSlot.BACK), 100000);

        // England
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_ENGLAND, ItemSlot.SUIT), 333);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_ENGLAND, ItemSlot.FRONT), 500);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_ENGLAND, ItemSlot.HELMET), 600);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_ENGLAND, ItemSlot.BACK), 3333);

        // Argentina
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_ARGENTINA, ItemSlot.SUIT), 5000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_ARGENTINA, ItemSlot.FRONT), 10000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_ARGENTINA, ItemSlot.HELMET), 50000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_ARGENTINA, ItemSlot.BACK), 100000);

        // Italy
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_ITALY, ItemSlot.SUIT), 600);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_ITALY, ItemSlot.FRONT), 600);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_ITALY, ItemSlot.HELMET), 2500);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_ITALY, ItemSlot.BACK), 10000);

        // Belgium
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_BELGIUM, ItemSlot.SUIT), 5000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_BELGIUM, ItemSlot.FRONT), 5000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_BELGIUM, ItemSlot.HELMET), 10000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_BELGIUM, ItemSlot.BACK), 100000);

        // Mexico
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_MEXICO, ItemSlot.SUIT), 50000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_MEXICO, ItemSlot.FRONT), 50000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_MEXICO, ItemSlot.HELMET), 100000);
        _prices.put(new CupItemKey(Bike.BikeType.WORLDCUP_MEXICO, ItemSlot.BACK), 100000);

        // All the prices are unmodifiable
        prices = Collections.unmodifiableMap(_prices);
    }

    // Replaces the prices; ignored unless the new map has as many entries as the current one.
    static void setPrices(final Map<CupItemKey, Integer> newPrices)
    {
        // Only the entry count is compared, so with the default 52-entry table a replacement needs
        // exactly 52 entries. A null map or one of any other size leaves the current prices in
        // place.
        if (newPrices != null && newPrices.size() == prices.size())
            prices = Collections.unmodifiableMap(newPrices);
    }

    // Highest price that still falls into each tier.
    private static Map<Integer, Integer> tierThresholds;

    static
    {
        // Tier t covers prices above the threshold of tier t+1 up to its own threshold, so the
        // values must rise from tier 5 to tier 1 for tierOf's scan to form bands; with these
        // values, 376 to 750 is tier 4.
        Map<Integer, Integer> _tierThresholds = new HashMap<Integer, Integer>();
        _tierThresholds.put(5, 375);     // tier 5: <= 375
        _tierThresholds.put(4, 750);     // tier 4: <= 750
        _tierThresholds.put(3, 6667);    // tier 3: <= 6667
        _tierThresholds.put(2, 50000);   // tier 2: <= 50000
        _tierThresholds.put(1, 1000000); // tier 1: <= 1000000
        tierThresholds = Collections.unmodifiableMap(_tierThresholds);
    }

    // Replaces the tier thresholds; the list must hold exactly five values, ordered from tier 5
    // down to tier 1.
    static void setTierThresholds(final List<Integer> thresholdsTier1To5)
    {
        // A null list or a list of any size other than five is ignored and the current thresholds
        // stay. The list reads from the cheapest band upward, so [375, 750, 6667, 50000, 1000000]
        // reproduces the defaults.
        if (thresholdsTier1To5 != null && thresholdsTier1To5.size() == 5)
        {
            // A new map is built and assigned in one step instead of editing the current map in
            // place.
            Map<Integer, Integer> _tierThresholds = new HashMap<Integer, Integer>();
            _tierThresholds.put(5, thresholdsTier1To5.get(0));
            _tierThresholds.put(4, thresholdsTier1To5.get(1));
            _tierThresholds.put(3, thresholdsTier1To5.get(2));
            _tierThresholds.put(2, thresholdsTier1To5.get(3));
            _tierThresholds.put(1, thresholdsTier1To5.get(4));
            tierThresholds = Collections.unmodifiableMap(_tierThresholds);
        }
    }

    // The highest tier whose threshold is at least the item's price; 0 if no threshold is.
    public static int tierOf(final CupItemKey item)
    {
        // The item must have an entry here: get returns null for a missing key, and unboxing null
        // into int throws NullPointerException.
        int price = prices.get(item);

        // The scan returns the cheapest band that holds the price. For 600, the test fails against
        // 375 at tier 5 and passes against 750 at tier 4, so the result is 4; a price of 100000
        // falls through to tier 1.
        for (int tier = 5; tier > 0; tier--)
        {
            if (price <= tierThresholds.get(tier))
                return tier;
        }

        // Reached only when the price exceeds every threshold, which with the defaults means any
        // price above 1000000.
        return 0;
    }

    public static int priceOf(final CupItemKey item)
    {
        // This is the same lookup as in tierOf without the tier scan, and the same missing-key
        // precondition applies.
        return prices.get(item);
    }

    // The tier of the configured price for the given rarity: counts down from tier 5 while the
    // price exceeds the tier's threshold, never below tier 1.
    public static int tierForRarity(final WorldCupManager.Rarity rarity, final AppRemoteConfig config)
    {
        int tier = 5;
        // Any rarity other than RARE reads the ordinary price.
        int price = rarity == WorldCupManager.Rarity.RARE
                ? config.getWorldCupRarePrice()
                : config.getWorldCupOrdinaryPrice();

        // Unlike tierOf, the loop stops at tier 1 without testing its threshold, so a price above
        // every threshold gives 1 instead of 0. For a price of 2000, 2000 > 375 drops to tier 4,
        // 2000 > 750 drops to tier 3, and 2000 <= 6667 stops there.
        while (1 < tier && price > tierThresholds.get(tier))
            tier--;

        return tier;
    }

    // Same as tierForRarity, using the secondary configured prices.
    public static int secondaryTierForRarity(final WorldCupManager.Rarity rarity, final AppRemoteConfig config)
    {
        int tier = 5;
        int price = rarity == WorldCupManager.Rarity.RARE
                ? config.getWorldCupRarePriceSecondary()
                : config.getWorldCupOrdinaryPriceSecondary();

        // This is the same scan as tierForRarity with only the config getters changed, so changing
        // the tier rule means editing both methods.
        while (1 < tier && price > tierThresholds.get(tier))
            tier--;

        return tier;
    }
}
