package com.dorrevo.bikerace.worldcup;

import android.content.Context;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameProgress;
import com.eldatec.libs.remoteconfig.UpdateListener;

import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The World Cup event: whether it runs (the remote end time, or the player's own trial windows,
 * see WorldCupFallbackState and WorldCupPersistentState), the cup rotation, the collection of
 * parts, the two slot machines (coins for ordinary parts, gems for rare parts), the daily bonus,
 * the rewarded video and the second chance.
 */
public class WorldCupManager
{
    /** The currency of a slot machine: coins (ORDINARY) or gems (RARE). */
    public enum CurrencyType
    {
        ORDINARY,
        RARE
    }

    /** Which machine the current cup's boosted chance applies to. */
    public enum Rarity
    {
        ORDINARY,
        RARE
    }

    /** Coins for one spin of the ordinary machine. */
    public static final int ORDINARY_SPIN_PRICE = 500;
    /** Gems for one spin of the rare machine. */
    public static final int RARE_SPIN_PRICE = 5;
    /** Gems granted for a watched rewarded video (the gem shop's video item). */
    public static final int VIDEO_REWARD_GEMS = 2;

    private static final long DAY = 24L * 60 * 60 * 1000;
    /** One cup period; the rotation counts back this many periods from the end time. */
    static final long CUP_PERIOD_MS = DAY;
    static final int ROTATION_PERIODS = 28;

    static WorldCupManager instance;

    private final GameProgress progress;
    private final ChainedTimer timer;
    private final ChainedTimer eventTimer;
    private final CupCatalog collection;
    private final DailyBonusManager dailyBonusManager;
    private final SlotMachine ordinaryMachine;
    private final SlotMachine rareMachine;
    private final WorldCupScheduler scheduler;
    private final WeightedSelector rareSelector;
    private final WeightedSelector ordinarySelector;
    private boolean schedulerRunning;
    private int videoFailures;

    /** Builds the manager of the app; later calls are ignored. */
    public static synchronized void init(Context context)
    {
        if (instance == null)
        {
            GameProgress progress = GameProgress.getInstance();
            AppRemoteConfig config = AppRemoteConfig.getInstance();
            ChainedTimer eventTimer = new WorldCupFallbackState(context, config, progress);
            ChainedTimer timer = new WorldCupPersistentState(context, progress, config, AnalyticsTracker.getInstance(), eventTimer);
            timer.resetAll();
            instance = new WorldCupManager(progress, timer, eventTimer, new CupCatalog(progress),
                    new DailyBonusManager(context, progress), config.getWorldCupEndTime());
            config.addUpdateListener(new UpdateListener()
            {
                @Override
                public void onUpdateStarted()
                {
                }

                @Override
                public void onUpdateFinished()
                {
                    instance.configureRotation(AppRemoteConfig.getInstance().getWorldCupEndTime());
                }

                @Override
                public void onUpdateFailed()
                {
                }

                @Override
                public void onUpdateUnnecessary()
                {
                }
            });
        }
    }

    public static synchronized WorldCupManager getInstance()
    {
        if (instance == null)
        {
            throw new IllegalStateException("Call init() first!");
        }
        return instance;
    }

    /**
     * @param timer      the timer that says whether the player may play (event or trial)
     * @param eventTimer the timer of the event itself (the remote end time)
     * @param endTime    end of the event; the cup rotation counts back from it
     */
    WorldCupManager(GameProgress progress, ChainedTimer timer, ChainedTimer eventTimer, CupCatalog collection,
                    DailyBonusManager dailyBonusManager, long endTime)
    {
        this.progress = progress;
        this.timer = timer;
        this.eventTimer = eventTimer;
        this.collection = collection;
        this.dailyBonusManager = dailyBonusManager;

        int rareMaxWeight = maxRareWeight();
        Random random = new Random();
        WeightedSelector rareSelector = new WeightedSelector(0, rareMaxWeight, 2, 1, CupCatalog.RARE_MIN_TIER);
        WeightedSelector ordinarySelector = new WeightedSelector(rareMaxWeight + 1, Integer.MAX_VALUE, 2, 0, 1);
        this.rareMachine = new SlotMachine(rareSelector, collection, random);
        this.ordinaryMachine = new SlotMachine(ordinarySelector, collection, random);

        this.rareSelector = rareSelector;
        this.ordinarySelector = ordinarySelector;
        this.scheduler = new WorldCupScheduler();
        configureRotation(endTime);
    }

    /** The cup rotation counts back from the event's end time (the config's, once it arrives). */
    synchronized void configureRotation(long endTime)
    {
        scheduler.configure(rareSelector, ordinarySelector, collection,
                endTime - ROTATION_PERIODS * CUP_PERIOD_MS, endTime, CUP_PERIOD_MS,
                Bike.eventTypes.toArray(new Bike.BikeType[Bike.eventTypes.size()]));
    }

    /** The highest weight among the rare parts: rare parts are those of the rare tiers. */
    private static int maxRareWeight()
    {
        int max = 0;
        for (Map.Entry<CupItemKey, Integer> entry : WorldCupPrices.prices.entrySet())
        {
            if (CupCatalog.isRare(entry.getKey()))
            {
                max = Math.max(max, entry.getValue());
            }
        }
        return max;
    }

    // ---- event state

    /** The World Cup button and shop are open: the event runs or the player is in a trial window. */
    public boolean isEnabled()
    {
        return timer.isAvailable();
    }

    public boolean isWorldCupActive()
    {
        return timer.isAvailable();
    }

    /** The event itself runs (remote end time not passed), not only a trial. */
    public boolean isEventActive()
    {
        return eventTimer.isAvailable();
    }

    /** There is time left to show on the main menu countdown. */
    public boolean isRunning()
    {
        return timer.isAvailable() && getRemainingTime() > 0;
    }

    /** Milliseconds left of the event or the running trial window. */
    public long getRemainingTime()
    {
        return timer.getElapsedTime();
    }

    /** The time (ms since the epoch) at which the last day starts. */
    public long getLastDayTime()
    {
        return timer.getRemainingTime();
    }

    /** The current cup's parts get the boosted chance while the event runs. */
    public boolean isBoosted()
    {
        return isEventActive();
    }

    /** The app is closing: stop the rotation and schedule the promo and second-chance notifications. */
    public synchronized void pause()
    {
        scheduler.stop();
        schedulerRunning = false;
        timer.stop();
    }

    /** Starts the cup rotation (the shop shows the current cup's chance) while the World Cup is open. */
    public synchronized void resume()
    {
        if (!schedulerRunning && isWorldCupActive())
        {
            scheduler.start();
            schedulerRunning = true;
        }
    }

    public WorldCupScheduler getScheduler()
    {
        return scheduler;
    }

    public DailyBonusManager getDailyBonusManager()
    {
        return dailyBonusManager;
    }

    public CupCatalog getCollection()
    {
        return collection;
    }

    // ---- second chance

    /** The player's second trial window has just opened and was not yet announced. */
    public boolean hasPendingExtraChance()
    {
        return timer.isPlayable();
    }

    public void clearPendingExtraChance()
    {
        timer.start();
    }

    // ---- currencies

    public int getCoins()
    {
        return progress.getCoins();
    }

    public int getGems()
    {
        return progress.getGems();
    }

    /** Rewarded video watched: the gem shop's video item grants its gems. */
    public void grantVideoGems()
    {
        progress.addPurchasedGems(VIDEO_REWARD_GEMS);
        videoFailures = 0;
    }

    /** No video was shown; nothing is granted. */
    public void onVideoGemsFailed()
    {
        videoFailures++;
    }

    public int getVideoFailures()
    {
        return videoFailures;
    }

    // ---- slot machines

    /** The machine that gives the bike's missing parts: RARE while a rare part is missing. */
    public CurrencyType getCurrencyType(Bike.BikeType bike)
    {
        for (CupItemKey key : collection.getMissingParts(bike))
        {
            if (CupCatalog.isRare(key))
            {
                return CurrencyType.RARE;
            }
        }
        return CurrencyType.ORDINARY;
    }

    public boolean isRareSlotAvailable()
    {
        return isEventActive() && rareMachine.isAvailable(ownedBikes());
    }

    public boolean isOrdinarySlotAvailable()
    {
        return isEventActive() && ordinaryMachine.isAvailable(ownedBikes());
    }

    public static int getSpinPrice(CurrencyType type)
    {
        return type == CurrencyType.RARE ? RARE_SPIN_PRICE : ORDINARY_SPIN_PRICE;
    }

    public boolean canAffordSpin(CurrencyType type)
    {
        int balance = type == CurrencyType.RARE ? getGems() : getCoins();
        return balance >= getSpinPrice(type);
    }

    /**
     * One spin of a machine: draws a part (see SlotMachine), charges the spin and claims the
     * part. A claim that completes a bike unlocks it in GameProgress and tells the listener (may
     * be null). Returns null, charging nothing, when the event is over, the player cannot pay or
     * the machine has nothing left to give.
     */
    public synchronized CupItemKey spin(CurrencyType type, final CupCatalog.BikeUnlockListener listener)
    {
        if (!isEventActive() || !canAffordSpin(type))
        {
            return null;
        }
        SlotMachine machine = type == CurrencyType.RARE ? rareMachine : ordinaryMachine;
        CupItemKey key = machine.draw(scheduler.getCurrentCup(), ownedBikes());
        if (key == null)
        {
            return null;
        }
        if (type == CurrencyType.RARE)
        {
            progress.addSpentGems(RARE_SPIN_PRICE);
        }
        else
        {
            progress.addCoins(-ORDINARY_SPIN_PRICE);
        }
        collection.claim(key, new CupCatalog.BikeUnlockListener()
        {
            @Override
            public void onBikeUnlocked(Bike.BikeType bikeType)
            {
                if (progress.isBikeAvailable(bikeType))
                {
                    progress.unlockBike(bikeType);
                }
                if (listener != null)
                {
                    listener.onBikeUnlocked(bikeType);
                }
            }
        });
        return key;
    }

    /** The cup bikes the player owns (GameProgress no longer offers them). */
    private Set<Bike.BikeType> ownedBikes()
    {
        Set<Bike.BikeType> owned = new HashSet<Bike.BikeType>();
        if (progress != null)
        {
            for (Bike.BikeType bike : Bike.eventTypes)
            {
                if (!progress.isBikeAvailable(bike))
                {
                    owned.add(bike);
                }
            }
        }
        return owned;
    }
}
