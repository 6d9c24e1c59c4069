/*
 * Chooses which cup is active from NtpTime's clock and reports it to registered listeners once per
 * second. configure must supply the inventories, catalog, time window, period and fallback cups
 * before start is called, because the first run already divides by periodMs and reads fallbackCups
 * and catalog. Each run compares the current time with nextChangeTime. Once that time has passed,
 * updateCup picks the cup, updateNextChange moves the deadline to the next period boundary counted
 * from startTime, and listeners get onCupChanged with the rarity; otherwise they get onTick with
 * the time left. The listener list is shared with the timer thread and is guarded by locking on
 * the list itself.
 */
package com.dorrevo.bikerace.worldcup;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.text.TimerUtil;
import com.dorrevo.clock.NtpTime;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WorldCupScheduler
{
    public interface WorldCupListener
    {
        void onTick(long timeToNextChange);
        void onCupChanged(Bike.BikeType currentCup, WorldCupManager.Rarity rarity, long timeToNextChange);
    }

    public static final Bike.BikeType[] CYCLE_CUPS = new Bike.BikeType[] {
            Bike.BikeType.WORLDCUP_USA,
            Bike.BikeType.WORLDCUP_ENGLAND,
            Bike.BikeType.WORLDCUP_BRAZIL,
            Bike.BikeType.WORLDCUP_AUSTRALIA
    };

    /**
     * -1 lies before any clock reading, so the first run takes the change branch and sets
     * currentCup.
     */
    private long nextChangeTime = -1;
    private Bike.BikeType currentCup;
    private Timer timer;
    private WeightedSelector inventory;
    private WeightedSelector otherInventory;
    private CupCatalog catalog;

    private long periodMs;
    private long startTime;
    private long endTime;
    private Bike.BikeType[] fallbackCups;

    private ArrayList<WorldCupListener> listeners = new ArrayList<WorldCupListener>();

    WorldCupScheduler()
    {
    }

    void start()
    {
        // Cancelling first keeps a repeated call to start from leaving an earlier timer running.
        cancelTimer();
        TimerTask retrieveTimeRunnable = new TimerTask() {
            @Override
            public void run()
            {
                if (NtpTime.currentTime().getTime() > nextChangeTime)
                {
                    updateCup();
                    updateNextChange();
                    long timeToNextChange = getTimeToNextChange();
                    synchronized (listeners)
                    {
                        for (WorldCupListener listener : listeners)
                        {
                            listener.onCupChanged(currentCup, currentRarity(), timeToNextChange);
                        }
                    }
                }
                else
                {
                    long timeToNextChange = getTimeToNextChange();
                    synchronized (listeners)
                    {
                        for (WorldCupListener listener : listeners)
                        {
                            listener.onTick(timeToNextChange);
                        }
                    }
                }
            }
        };

        // Running the task once on the calling thread sets currentCup and nextChangeTime before
        // start returns. The timer then runs the task again at once and every second after that.
        retrieveTimeRunnable.run();

        timer = new Timer();
        timer.schedule(retrieveTimeRunnable, 0, 1000);
    }

    void stop()
    {
        synchronized (listeners)
        {
            // Clearing before cancelling means a run that starts afterwards notifies no listener.
            // A run that is already looping holds the lock, so clear waits until that run
            // finishes.
            listeners.clear();
        }
        cancelTimer();
    }

    public Bike.BikeType getCurrentCup()
    {
        return currentCup;
    }

    void configure(WeightedSelector inventory,
                   WeightedSelector otherInventory,
                   CupCatalog catalog,
                   long startTime,
                   long endTime,
                   long periodMs,
                   Bike.BikeType[] fallbackCups)
    {
        this.inventory = inventory;
        this.otherInventory = otherInventory;
        this.catalog = catalog;
        this.periodMs = periodMs;
        this.startTime = startTime;
        this.endTime = endTime;
        this.fallbackCups = fallbackCups;
    }

    public WorldCupManager.Rarity currentRarity()
    {
        for (CupItemKey cupItemKey : catalog.rareItems(currentCup)) {
            if (inventory.contains(cupItemKey)) {
                return WorldCupManager.Rarity.RARE;
            }
        }

        for (CupItemKey cupItemKey : CupCatalog.ordinaryItems(currentCup)) {
            if (!inventory.contains(cupItemKey)) {
                return WorldCupManager.Rarity.ORDINARY;
            }
        }

        // Reached when none of the cup's rare items are in the inventory and every ordinary item
        // is.
        return WorldCupManager.Rarity.RARE;
    }

    public long getTimeToNextChange()
    {
        return nextChangeTime - NtpTime.currentTime().getTime();
    }

    public void addListener(WorldCupListener listener){
        synchronized (listeners){
            listeners.add(listener);
        }
    }

    public void removeListener(WorldCupListener listener){
        synchronized (listeners){
            listeners.remove(listener);
        }
    }

    private void cancelTimer()
    {
        TimerUtil.cancelAndPurge(timer);
        timer = null;
    }

    // Periods of periodMs are counted from startTime. While fewer than CYCLE_CUPS.length periods
    // remain before endTime, the cup is picked from CYCLE_CUPS by the number of periods left;
    // otherwise the fallback cups rotate by period index.
    private int getFallbackIndex()
    {
        return getPeriodIndex() % fallbackCups.length;
    }

    private int getPeriodIndex()
    {
        // Any time before startTime clamps to period 0. For example, now = startTime + 2.5 periods
        // gives 2, and updateNextChange then sets the deadline to startTime + 3 periods.
        return Math.max(0, (int) ((NtpTime.currentTime().getTime() - startTime) / periodMs));
    }

    private int getPeriodsRemaining()
    {
        long now = NtpTime.currentTime().getTime();
        return Math.max(0, (int) ((endTime - now) / periodMs));
    }

    private void updateCup()
    {
        long currentTime = NtpTime.currentTime().getTime();
        long timeTillEnd = endTime - currentTime;

        if (CupRotationLock.isLockedTime(currentTime))
        {
            this.currentCup = Bike.BikeType.WORLDCUP_USA;
        }
        else if (timeTillEnd < 0 || CYCLE_CUPS.length <= timeTillEnd / periodMs)
        {
            // periodMs must be non-zero and fallbackCups non-empty; otherwise the division or the
            // modulo throws ArithmeticException.
            currentCup = fallbackCups[getFallbackIndex()];
        }
        else
        {
            // With a one-day period and 2.5 days left, 2 periods remain and BRAZIL is chosen;
            // within the final day before endTime, the choice is USA.
            currentCup = CYCLE_CUPS[getPeriodsRemaining()];
        }
    }

    private void updateNextChange()
    {
        nextChangeTime = (getPeriodIndex() + 1) * periodMs + startTime;
    }

    // End time (milliseconds) of the period of the given cycle cup; 0 if the cup is not one of
    // CYCLE_CUPS.
    public long getCupEndTime(Bike.BikeType cup)
    {
        for (int i = 0; i < CYCLE_CUPS.length; i++)
        {
            if(CYCLE_CUPS[i].equals(cup))
            {
                // ENGLAND, at index 1, gives endTime minus two periods.
                return endTime - (i + 1) * periodMs;
            }
        }

        return 0;
    }
}
