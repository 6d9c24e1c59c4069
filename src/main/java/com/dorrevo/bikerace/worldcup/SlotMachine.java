package com.dorrevo.bikerace.worldcup;

import com.dorrevo.bikerace.Bike;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * One slot machine of the shop: it draws a part from its WeightedSelector (odds by weight, the
 * boosted cup's parts multiplied), under these rules:
 * <ul>
 * <li>only parts the player has not claimed, and only of bikes the player does not own;</li>
 * <li>when the selector's draw lands on a part that is not allowed, it draws again (a few times),
 * then picks among the allowed parts by weight alone;</li>
 * <li>with no allowed part left, the machine gives nothing (it is not available).</li>
 * </ul>
 */
class SlotMachine
{
    private static final int MAX_REDRAWS = 32;

    private final WeightedSelector selector;
    private final CupCatalog catalog;
    private final Random random;

    SlotMachine(WeightedSelector selector, CupCatalog catalog, Random random)
    {
        this.selector = selector;
        this.catalog = catalog;
        this.random = random;
    }

    /** The parts this machine may still give, given the bikes the player owns. */
    List<CupItemKey> allowedParts(Set<Bike.BikeType> ownedBikes)
    {
        List<CupItemKey> allowed = new ArrayList<CupItemKey>();
        for (CupItemKey key : selector.getKeys())
        {
            if (isAllowed(key, ownedBikes))
            {
                allowed.add(key);
            }
        }
        return allowed;
    }

    boolean isAvailable(Set<Bike.BikeType> ownedBikes)
    {
        return !allowedParts(ownedBikes).isEmpty();
    }

    private boolean isAllowed(CupItemKey key, Set<Bike.BikeType> ownedBikes)
    {
        return !catalog.isClaimed(key) && (ownedBikes == null || !ownedBikes.contains(key.getCup()));
    }

    /** Draws a part under the rules above; null when nothing is left to give. */
    CupItemKey draw(Bike.BikeType boostedCup, Set<Bike.BikeType> ownedBikes)
    {
        List<CupItemKey> allowed = allowedParts(ownedBikes);
        if (allowed.isEmpty())
        {
            return null;
        }
        for (int i = 0; i < MAX_REDRAWS; i++)
        {
            CupItemKey key = selector.pickWeighted(boostedCup);
            if (key != null && isAllowed(key, ownedBikes))
            {
                return key;
            }
        }
        int total = 0;
        for (CupItemKey key : allowed)
        {
            total += key.getPrice();
        }
        int next = random.nextInt(Math.max(total, 1));
        for (CupItemKey key : allowed)
        {
            next -= key.getPrice();
            if (next < 0)
            {
                return key;
            }
        }
        return allowed.get(allowed.size() - 1);
    }
}
