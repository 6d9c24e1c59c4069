/*
 * Plays the part of bot opponents, which are matches whose opponent id starts with '#'.
 * queueResponses picks the bot matches that are ready and due, marks them unsynced and hands each
 * to a single background thread. There respond rebuilds the match from its ids, picks a downloaded
 * race for the level and either scores it against the player's time or sends it as the first run,
 * then updates stats and stored matches. Timing and win-rate tuning come from remote config,
 * reloaded whenever an update finishes, and onMatchStarted schedules a local notification for the
 * bot's answer.
 */
package com.dorrevo.bikerace.multiplayer.bots;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.eldatec.libs.remoteconfig.UpdateListener;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.player.PlayerState;
import com.dorrevo.bikerace.multiplayer.Match;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.notifications.LocalNotifications;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BotManager {
    private long[] sampleTimes;
    private long minTime;
    private long maxTime;
    /**
     * Win-rate cutoff for pickRace; replaced by the remote value in loadTuning.
     */
    private float threshold = 0.5f;

    private Context appContext;
    private ExecutorService executor;
    private BotDownloader downloader;
    private MultiplayerManager.MatchStorage matchStorage;
    private AppRemoteConfig remoteConfig;

    public BotManager(Context context, MultiplayerManager.MatchStorage matchStorage, AppRemoteConfig remoteConfig) {
        appContext = context.getApplicationContext();
        this.matchStorage = matchStorage;
        downloader = new BotDownloader(context);
        this.remoteConfig = remoteConfig;
        remoteConfig.addUpdateListener(updateListener);
        // Loaded once here and again from updateListener, so later remote updates replace these
        // values.
        loadTuning();
    }

    public static boolean isBotMatch(Match match) {
        return isBotId(match.getOpponentId());
    }

    public static boolean isBotId(String id) {
        if (id == null) {
            return false;
        } else {
            // A null id is never a bot; any other id counts as one exactly when it begins with
            // '#'.
            return id.startsWith("#");
        }
    }

    private final UpdateListener updateListener = new UpdateListener() {
        @Override
        public void onUpdateStarted() {

        }

        @Override
        public void onUpdateFinished() {
            loadTuning();
        }

        @Override
        public void onUpdateFailed() {

        }

        @Override
        public void onUpdateUnnecessary() {

        }
    };

    public void queueResponses(List<Match> matches) {
        try {
            if (remoteConfig.isBotsEnabled()) {
                ArrayList<Match> toRespond = new ArrayList<Match>();
                for (Match match : matches) {
                    if (isBotMatch(match)) {
                        if (isReady(match)) {
                            match.setSynced(false);
                            Log.d("BOT", "Queued response for bot " + match.getOpponentName());
                            toRespond.add(match);
                        }
                    }
                }

                // The set drops duplicates as judged by Match equality, so each listed match is
                // submitted once per call.
                HashSet<Match> set = new HashSet<Match>();
                set.addAll(toRespond);
                submitResponses(set);
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(e);
        }
    }

    public void shutdown() {
        try {
            if (executor != null) {
                // Interrupts queued and running responses; clearing the field lets submitResponses
                // start a fresh executor next time.
                executor.shutdownNow();
                executor = null;
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(e);
        }
    }

    public BotDownloader getDownloader() {
        return downloader;
    }

    private void submitResponses(Set<Match> toRespond) {
        // A single thread runs the responses one after another, in the order they are submitted.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }

        for (final Match match : toRespond) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    respond(match);
                }
            });
        }
    }

    private void respond(final Match match) {
        try {
            String botName = match.getOpponentName();
            Log.d("BOT", "Started bot response: " + botName);
            Match matchCopy = new Match(match.getMatchId(), match.getOpponentId());
            matchCopy.setSynced(true);

            Bike.BikeType randomBike = randomBike();
            // Comparing from the constant side keeps a null state, returned for match states other
            // than READY and SHOW_RESULT, from throwing.
            if (GameController.MultiplayerState.PLAYING_AGAINST.equals(getBotState(matchCopy))) {
                final BotRace race = pickRace(matchCopy, matchCopy.getPlayerTime(), downloader.getRaces(matchCopy.getWorldId(), matchCopy.getLevelId()));
                // The bot's race time is the first argument, so the result is scored from the
                // bot's time against the player's.
                GameController.MatchResult result = compareResult(race.time, matchCopy.getPlayerTime());
                matchCopy.addRace(randomBike, race.time, race.samples, null, botName);
                applyResult(result, matchCopy);
                updateStats(match, matchCopy, result);

                Log.d("BOT", "Playing against(Bot:" + botName + " - World/Level:" + matchCopy.getWorldId() + "/" + matchCopy.getLevelId() + " - Result:" + result.toString() + ")");
            }
            // Checked again on the copy after the branch above, which may already have added a
            // race to it.
            if (GameController.MultiplayerState.PLAYING_FIRST.equals(getBotState(matchCopy))) {
                final BotRace race = pickRace(matchCopy, matchCopy.getPlayerTime(), downloader.getRaces(matchCopy.getWorldId(), matchCopy.getLevelId()));
                int world = matchCopy.getWorldId();
                int level = matchCopy.getLevelId();

                matchCopy.addRace(randomBike, race.time, race.samples, null, botName);
                updateStats(match, matchCopy, GameController.MatchResult.SENT);
                Log.d("BOT", "Playing first(Bot:" + botName + " - World/Level:" + world + "/" + level + " - Date:" + matchCopy.getResponseDate() + ")");
            }
            // A match queued twice finds its answer already given: it is read again all the same,
            // so it does not stay marked unsynced.
            matchStorage.update(match);
            Log.d("BOT", "Completed bot response: " + botName);
        } catch (Exception e) {
            Log.d("BOT", "Exception", e);
            AnalyticsTracker.getInstance().logError(e);
        }
    }

    private void loadTuning() {
        sampleTimes = remoteConfig.getBotResponseTimes();
        minTime = remoteConfig.getBotMinResponseTime();
        maxTime = remoteConfig.getBotMaxResponseTime();
        threshold = remoteConfig.getBotWinThreshold();
    }

    private BotRace pickRace(Match match, float targetTime, BotRace[] races) {
        // pointRate is the player's share of wins: 1 win against 3 gives 0.25. With no wins on
        // either side it is NaN, the comparison below fails and slower races are chosen.
        float points = match.getPlayerWins();
        float total = points + match.getOpponentWins();
        float pointRate = points / total;

        ArrayList<BotRace> valid = new ArrayList<BotRace>(races.length);
        // Below the threshold pick races faster than the target time, otherwise slower ones
        if (threshold > pointRate) {
            for (BotRace race : races) {
                // Strict comparisons leave a race equal to targetTime out of both lists.
                if (race.time < targetTime) {
                    valid.add(race);
                }
            }
        } else {
            for (BotRace race : races) {
                if (race.time > targetTime) {
                    valid.add(race);
                }
            }
        }

        BotRace retRace;
        // With no qualifying race any race is taken; an empty races array makes nextInt throw,
        // which respond catches and logs.
        if (valid.size() <= 0) {
            int numRaces = races.length;
            int idx = new Random().nextInt(numRaces);
            retRace = races[idx];
        } else {
            int idx = new Random().nextInt(valid.size());
            retRace = valid.get(idx);
        }
        return retRace;
    }

    private long pickTime(Match match) {
        // Every two rounds move one step through sampleTimes: round 5 uses sampleTimes[2].
        int adjustedDifficulty = Math.max(0, match.getRound() / 2);
        long endTime;
        if (adjustedDifficulty < sampleTimes.length) {
            endTime = sampleTimes[adjustedDifficulty];
        } else {
            // Past the table, a random delay in [minTime, maxTime): the remainder is smaller in
            // size than the range, so its absolute value stays inside it. maxTime must exceed
            // minTime, or the remainder divides by zero.
            endTime = minTime + Math.abs(new Random().nextLong() % (maxTime - minTime));
        }
        return endTime;
    }

    private void scheduleNotification(Match bot) {
        Match cpy = new Match(bot.getMatchId(), bot.getOpponentId());
        // Delay until the notification shows: the stored response date minus the current NTP time,
        // in milliseconds.
        long timeShown = cpy.getResponseDate().getTime() - NtpTime.currentTime().getTime();

        String botName = cpy.getOpponentName();
        if (botName != null && AppRemoteConfig.getInstance().isBotsEnabled()) {
            // The id comes from the bot's name hash, so matches against the same bot share one id.
            int id = cpy.getOpponentName().hashCode();
            String message = appContext.getString(R.string.Bot_Challenge, botName);
            Bundle intentData = new ActivityIntents.ExtrasBuilder().withReturnToActivity(bot.getReturnActivity()).withOpenMulti().getBundle();


            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("notification_extra_intent_data", intentData);

            LocalNotifications.scheduleNotificationWithData(id, message, timeShown, data);
        }
    }

    public void onMatchStarted(Match match) {
        if (isBotMatch(match)) {
            Match bot = new Match(match.getMatchId(), match.getOpponentId());
            // The copy is built from the ids only to set the picked response time;
            // scheduleNotification then reads the response date through its own copy.
            bot.setResponseTime(pickTime(bot));
            scheduleNotification(match);
        }
    }

    private void updateStats(Match bot, Match botCpy, GameController.MatchResult result) {
        // A SENT first run leaves the match open, so only scored results go to the finished list.
        if (result != GameController.MatchResult.SENT) {
            matchStorage.addFinished(botCpy);
        }
        matchStorage.update(bot);

        PlayerState player = null;
        // The owner's rank goes up on WIN and the opponent's on LOSE; a TIE or SENT changes no
        // rank.
        if (result == GameController.MatchResult.WIN) {
            player = matchStorage.getPlayer(botCpy.getOwnerId());
        } else if (result == GameController.MatchResult.LOSE) {
            player = matchStorage.getPlayer(botCpy.getOpponentId());
        }

        if (player != null) {
            Integer rank = player.getRank();
            // A player with no rank yet is treated as 0, so the first increment gives 1.
            if (rank == null)
                rank = 0;
            matchStorage.setPlayerRank(player.getName(), rank + 1);
        }
    }

    private static GameController.MultiplayerState getBotState(Match cpy) {
        GameController.MultiplayerState state = null;
        Match.MatchState ms = cpy.getState();

        // Only SHOW_RESULT and READY map to a state; any other match state returns null.
        switch (ms) {
            case SHOW_RESULT:
                state = GameController.MultiplayerState.WATCHING;
                break;

            case READY:
                // READY with no player replay means the bot races first; with one, it races
                // against the player's run.
                state = cpy.getPlayerReplay() == null ? GameController.MultiplayerState.PLAYING_FIRST : GameController.MultiplayerState.PLAYING_AGAINST;
                break;
        }
        return state;
    }

    public static void applyResult(GameController.MatchResult result, Match cpy) {
        if (result == GameController.MatchResult.WIN) {
            cpy.registerWin();
        } else if (result == GameController.MatchResult.LOSE) {
            cpy.registerLoss();
        }
    }

    private static boolean isReady(Match bot) {
        Match cpy = new Match(bot.getMatchId(), bot.getOpponentId());
        Match.MatchState ms = cpy.getState();
        // A match is ready only in READY or SHOW_RESULT and once its response is due.
        return (ms == Match.MatchState.READY || ms == Match.MatchState.SHOW_RESULT) && cpy.isResponseDue();
    }

    public static GameController.MatchResult compareResult(float time, float opponentTime) {
        GameController.MatchResult result;

        // A negative time counts as no finish: two non-finishes tie, a finisher beats a
        // non-finisher, and otherwise the lower time wins with equal times going to the first
        // argument, so compareResult(12.5f, 13f) is WIN.
        if (time < 0 && opponentTime < 0) {
            result = GameController.MatchResult.TIE;
        } else if (time < 0 && opponentTime >= 0) {
            result = GameController.MatchResult.LOSE;
        } else if (time >= 0 && opponentTime < 0) {
            result = GameController.MatchResult.WIN;
        } else if (time <= opponentTime) {
            result = GameController.MatchResult.WIN;
        } else {
            result = GameController.MatchResult.LOSE;
        }
        return result;
    }

    private static Bike.BikeType randomBike() {
        List<Bike.BikeType> bikeTypeList = Bike.normalTypes;
        // Uniform pick from Bike.normalTypes; respond passes it to addRace rather than the race's
        // own type.
        return bikeTypeList.get(new Random().nextInt(bikeTypeList.size()));
    }
}
