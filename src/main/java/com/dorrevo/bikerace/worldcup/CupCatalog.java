package com.dorrevo.bikerace.worldcup;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.worldcup.CupItemKey.ItemSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player's collection of World Cup parts. Each of the 13 cup bikes is built from four parts
 * (suit, helmet, front, back); a part counts as claimed once its score (how many times it was
 * won) is above zero, and a bike is complete when all four of its parts are claimed.
 * <p>
 * Scores are read from and written to GameProgress (getCupScore / updateWorldCupScores). With no
 * GameProgress the catalog keeps its scores in memory only.
 */
public class CupCatalog
{
    /** Told when a claim completes the last missing part of a bike. */
    public interface BikeUnlockListener
    {
        void onBikeUnlocked(Bike.BikeType bikeType);
    }

    /** Parts of this tier or above (the rarest weights) are rare; the others are ordinary. */
    static final int RARE_MIN_TIER = 4;

    private final GameProgress progress;
    private final HashMap<CupItemKey, Integer> scores = new HashMap<CupItemKey, Integer>();

    public CupCatalog(GameProgress progress)
    {
        this.progress = progress;
        if (progress != null)
        {
            for (Bike.BikeType bike : Bike.eventTypes)
            {
                for (CupItemKey key : getItemsForBike(bike))
                {
                    scores.put(key, progress.getCupScore(key));
                }
            }
        }
    }

    /** The four parts of a cup bike in slot order; empty for any other bike. */
    public static CupItemKey[] getItemsForBike(Bike.BikeType bike)
    {
        if (bike == null || !bike.isWorldCup())
        {
            return new CupItemKey[0];
        }
        ItemSlot[] slots = ItemSlot.values();
        CupItemKey[] keys = new CupItemKey[slots.length];
        for (int i = 0; i < slots.length; i++)
        {
            keys[i] = new CupItemKey(bike, slots[i]);
        }
        return keys;
    }

    /** The bike's parts below the rare tier: those the coin machine gives. */
    public static CupItemKey[] ordinaryItems(Bike.BikeType bike)
    {
        return filterByRarity(bike, false);
    }

    /** The bike's parts of the rare tiers: those the gem machine gives. */
    public CupItemKey[] rareItems(Bike.BikeType bike)
    {
        return filterByRarity(bike, true);
    }

    public static boolean isRare(CupItemKey key)
    {
        return key.getTier() >= RARE_MIN_TIER;
    }

    private static CupItemKey[] filterByRarity(Bike.BikeType bike, boolean rare)
    {
        List<CupItemKey> result = new ArrayList<CupItemKey>();
        for (CupItemKey key : getItemsForBike(bike))
        {
            if (isRare(key) == rare)
            {
                result.add(key);
            }
        }
        return result.toArray(new CupItemKey[result.size()]);
    }

    public synchronized int getScore(CupItemKey key)
    {
        Integer score = scores.get(key);
        return score == null ? 0 : score.intValue();
    }

    public synchronized boolean isClaimed(CupItemKey key)
    {
        return getScore(key) > 0;
    }

    public synchronized CupItemKey[] getOwnedParts(Bike.BikeType bike)
    {
        return partsClaimed(bike, true);
    }

    public synchronized CupItemKey[] getMissingParts(Bike.BikeType bike)
    {
        return partsClaimed(bike, false);
    }

    /** True once every part of the cup bike is claimed; false for any other bike. */
    public synchronized boolean isComplete(Bike.BikeType bike)
    {
        return bike != null && bike.isWorldCup() && getMissingParts(bike).length == 0;
    }

    private CupItemKey[] partsClaimed(Bike.BikeType bike, boolean claimed)
    {
        List<CupItemKey> result = new ArrayList<CupItemKey>();
        for (CupItemKey key : getItemsForBike(bike))
        {
            if (isClaimed(key) == claimed)
            {
                result.add(key);
            }
        }
        return result.toArray(new CupItemKey[result.size()]);
    }

    /**
     * Adds one to the part's score and saves it. When this claim supplies the last missing part
     * of its bike, the listener (may be null) hears onBikeUnlocked once. Returns true when the
     * part was new to the collection, false for a repeat or a key that is no cup part.
     */
    public boolean claim(CupItemKey key, BikeUnlockListener listener)
    {
        boolean wasNew;
        boolean completed;
        synchronized (this)
        {
            if (key == null || key.getCup() == null || !key.getCup().isWorldCup() || key.getSlot() == null)
            {
                return false;
            }
            CupItemKey stored = new CupItemKey(key);
            int score = getScore(stored);
            wasNew = score == 0;
            scores.put(stored, score + 1);
            completed = wasNew && isComplete(stored.getCup());
            if (progress != null)
            {
                HashMap<CupItemKey, Integer> changed = new HashMap<CupItemKey, Integer>();
                changed.put(stored, score + 1);
                progress.updateWorldCupScores(changed);
            }
        }
        if (completed && listener != null)
        {
            listener.onBikeUnlocked(key.getCup());
        }
        return wasNew;
    }
}
