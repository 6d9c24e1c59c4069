/*
 * Central state for the duel mode. One instance holds the context, remote config, reminder
 * scheduler and race flags, while the lobby, account manager, connection, match store and current
 * match live in static fields. init builds the instance and then calls initDependencies, which
 * creates the lobby and a DuelFestAccount. setMatchInfo starts a DuelMatchClient on the shared
 * session, and reset drops it along with the race flags. Reminder scheduling reads the chest
 * schedule and upgrade timer passed in through setDataSource and setTimer.
 */
package com.dorrevo.bikerace.duel;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.abtest.ABTestManager;
import com.dorrevo.bikerace.duel.ghost.DuelMatchClient;
import com.dorrevo.bikerace.duel.ghost.MatchResult;
import com.dorrevo.bikerace.duel.model.ChestSchedule;
import com.dorrevo.bikerace.duel.model.DuelMatch;
import com.dorrevo.bikerace.duel.model.DuelDetails;
import com.dorrevo.bikerace.duel.model.UpgradeTimer;
import com.dorrevo.bikerace.duel.net.DuelClient;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.facebook.FacebookUser;

/**
 * Process-wide singleton. init must run before getInstance, which otherwise throws
 * IllegalStateException. Most collaborators are static fields shared by all callers.
 */
public class DuelManager
{
    private static DuelManager instance = null;
    /**
     * Created by initDependencies and replaceable through setLobby.
     */
    private static DuelLobby lobby = null;
    private Context context;
    public static PomeloConnection session;
    public static DuelClient matchStore;
    public static DuelDetails matchRecord;
    public static DuelMatchClient matchClient;
    public static MatchResult matchResult;
    /**
     * Created by init after initDependencies, so it is still null during that call.
     */
    public DuelNotificationScheduler reminderScheduler;
    public boolean inForeground = false;
    private AppRemoteConfig remoteConfig = null;
    private ChestSchedule dataSource;
    private UpgradeTimer pendingTimer;
    private boolean wentToBackground = false;
    /**
     * Plain flag written by setPending and read by isPending; nothing else in this class reads it.
     */
    private boolean pendingFlag = false;
    /** Set when the player reached a higher league; the lobby header plays its league animation once. */
    public boolean headerHighlightPending = false;
    /**
     * Progress flags for the current race; reset clears both.
     */
    private boolean raceStarted = false;
    private boolean raceFinished = false;

    private DuelManager(Context ctx)
    {
        remoteConfig = AppRemoteConfig.getInstance();
        this.context = ctx;
    }

    public static DuelManager getInstance()
    {
        synchronized(DuelManager.class)
        {
            if(instance == null)
            {
                throw new IllegalStateException("Call init() first");
            }

            return instance;
        }
    }

    /**
     * Only the first call has any effect, and later calls keep the first context. instance is
     * assigned before initDependencies because DuelFestAccount's constructor calls getInstance,
     * which would otherwise throw.
     */
    public static void init(Context context)
    {
        synchronized(DuelManager.class)
        {
            if(instance == null)
            {
                instance = new DuelManager(context);
                initDependencies();
                instance.reminderScheduler = new DuelNotificationScheduler(context);
            }
        }
    }

    public static void setLobby(DuelLobby cache)
    {
        lobby = cache;
    }

    public static DuelLobby getLobby()
    {
        return lobby;
    }

    /**
     * Static, so every caller sees the same current match.
     */
    private static DuelMatch matchInfo;
    /**
     * session and matchStore must be set first, because the new client registers handlers on the
     * session and adds itself to the match store in its constructor.
     */
    public void setMatchInfo(DuelMatch startMatchParams)
    {
        matchInfo = startMatchParams;
        matchClient = new DuelMatchClient(session, matchInfo);
    }

    public DuelMatch getMatchInfo()
    {
        return matchInfo;
    }

    /**
     * Facebook user of the latest accepted login; DuelFestAccount reads its id.
     */
    public static FacebookUser pendingResult;

    /**
     * The result is dropped unless the lobby and its player data exist.
     */
    public void setResult(FacebookUser result)
    {
        if(getLobby() != null && getLobby().player != null)
        {
            pendingResult = result;
        }
    }

    public boolean isFestEnabled()
    {
        return FestManager.getInstance().getPlayerProfile().isAnonymous();
    }

    public static void initDependencies()
    {
        setLobby(new DuelLobby());
        accountManager = new DuelFestAccount();
    }

    public static DuelFestAccount accountManager;

    /**
     * Needs both the remote flag and an A/B group of 1 or 2. Example: flag on with group 3 gives
     * false.
     */
    public boolean isDuelEnabled()
    {
        boolean enabledLocal = this.remoteConfig.isDuelEnabled();
        String userId = BuildFlags.SessionInfo.getUserId();
        int groupNumber = ABTestManager.getInstance().getGroup(userId);

        return enabledLocal && (groupNumber == 1 || groupNumber == 2);
    }

    public void setDataSource(ChestSchedule dataSource)
    {
        this.dataSource = dataSource;
    }

    public void setTimer(UpgradeTimer timer)
    {
        this.pendingTimer = timer;
    }

    /**
     * Does nothing while duels are disabled. Each part is optional: chest reminders need a data
     * source, and the upgrade reminder needs a timer with an end date.
     */
    public void scheduleReminders()
    {
        if(isDuelEnabled())
        {
            if(dataSource != null)
            {
                reminderScheduler.scheduleFreeChest1(dataSource.getFreeChestDate().getTime());
                reminderScheduler.scheduleFreeChest2(dataSource.getSecondChestDate().getTime());

                if(dataSource.getVictoryChestState() == ChestSchedule.ChestState.READY_TO_OPEN)
                {
                    // remind about the unopened victory chest in ten minutes
                    long time = NtpTime.currentTime().getTime() + (DateUtils.MINUTE_IN_MILLIS * 10);

                    reminderScheduler.scheduleVictoryChest(time);
                }
            }

            if(pendingTimer != null)
            {
                if(pendingTimer.getUpgradeEndDate() != null)
                {
                    reminderScheduler.scheduleUpgradeReady(pendingTimer.getUpgradeEndDate().getTime());
                }
            }
        }
    }

    public void cancelReminders()
    {
        reminderScheduler.cancelAll();
    }

    /**
     * The flag is set before disconnecting and stays set until setWentToBackground(false) or reset
     * clears it.
     */
    public void onEnterBackground()
    {
        Log.d("BACKGROUND", "WENT TO BACKGROUND");

        wentToBackground = true;

        if(session != null)
        {
            if(session.isConnected())
            {
                session.disconnect();
            }
        }
    }

    /**
     * All three session checks must pass, and a null session counts as inactive.
     */
    public boolean isActive()
    {
        return (
            session != null && session.isConnected() && session.isReady()
        );
    }

    public void setPending(boolean flag)
    {
        pendingFlag = flag;
    }

    public boolean isPending()
    {
        return pendingFlag;
    }

    public boolean wasBackgrounded()
    {
        return wentToBackground;
    }

    public void setWentToBackground(boolean flag)
    {
        wentToBackground = flag;
    }

    /**
     * With no match, or a match whose id is null, the comparison throws and the catch returns
     * false.
     */
    public boolean isCurrentMatch(String matchId)
    {
        try {
            return matchInfo.getMatchId().equals(matchId);
        } catch(Exception e) {
            return false;
        }
    }

    public void setRaceStarted(boolean started)
    {
        raceStarted = started;
    }

    public boolean isRaceStarted()
    {
        return raceStarted;
    }

    public void setRaceFinished(boolean finished)
    {
        raceFinished = finished;
    }

    public boolean isRaceFinished()
    {
        return raceFinished;
    }

    /**
     * Forgets the visit to the duel lobby: the match, its client and the race flags. The lobby
     * data is kept, the session is left to whoever closed it.
     */
    public void reset()
    {
        matchInfo = null;
        matchClient = null;
        raceStarted = false;
        raceFinished = false;
        wentToBackground = false;
        if (getLobby() != null)
        {
            getLobby().invalidateCache();
        }
    }
}
