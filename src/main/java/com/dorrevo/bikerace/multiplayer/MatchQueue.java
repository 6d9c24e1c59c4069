/*
 * Matches a player with a random opponent through queues defined by remote config and backed by
 * SQS, capping daily random matches for non-subscribers and offering bot opponents to new users.
 * The constructor loads the new-user flag, builds the queues, and rebuilds them whenever a
 * remote-config update finishes. findMatch picks a queue from level and score, then either serves
 * a bot on a worker thread or calls tryMatch. tryMatch checks the daily cap and then searches the
 * queues downward through searchRandomPlayer. Every bot match, player match or empty search also
 * posts the player's own id to the chosen queue, so later players can find them.
 */
package com.dorrevo.bikerace.multiplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazonaws.services.sqs.AmazonSQSClient;
import com.eldatec.libs.remoteconfig.UpdateListener;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.activities.CheatManager;
import com.dorrevo.bikerace.multiplayer.bots.BotDownloader;
import com.dorrevo.bikerace.multiplayer.bots.BotEntry;
import com.dorrevo.bikerace.vip.VipManager;
import com.dorrevo.engine.geometry.GeometryUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MatchQueue {
    private static String TAG = "MULTIPLAYER_QUEUE";

    /**
     * Replaced on every rebuild. Positions here line up with the names handed to playerQueue, so a
     * queue index means the same queue in both.
     */
    private Queue[] queues;
    /**
     * Read once at construction. findMatch can offer a bot opponent only while this is true.
     */
    private boolean isNewUser;
    private BotDownloader botProvider;
    private QueueClient playerQueue;
    private SharedPreferences prefs;
    private AppRemoteConfig remoteConfig;
    private AmazonSQSClient sqsClient;
    private Context context;

    MatchQueue(Context context, AmazonSQSClient sqsClient, AppRemoteConfig remoteConfig, BotDownloader botProvider) {
        // This file holds "br" (bot matches left), "c" (random matches counted since the last
        // reset) and "d" (time of that reset).
        prefs = context.getSharedPreferences("mrq", Context.MODE_PRIVATE);
        this.botProvider = botProvider;
        this.remoteConfig = remoteConfig;
        this.sqsClient = sqsClient;
        this.context = context;

        loadNewUserFlag();
        // Only a finished update swaps in new queues and a new QueueClient. Started, failed or
        // unnecessary updates keep the current ones.
        remoteConfig.addUpdateListener(new UpdateListener() {
            @Override
            public void onUpdateStarted() {}

            @Override
            public void onUpdateFinished() {
                rebuildQueues();
            }

            @Override
            public void onUpdateFailed() {}

            @Override
            public void onUpdateUnnecessary() {}
        });

        rebuildQueues();
    }

    private void loadNewUserFlag() {
        final boolean firstRun = AnalyticsTracker.getInstance().getAppOpenCount() == 0;
        final SharedPreferences prefs = context.getSharedPreferences("com.topfregames.bikerace.MultiplayerRandom", Context.MODE_PRIVATE);
        // The first-run default applies only when nothing is stored. The result is written
        // straight back, so the value chosen on the first run sticks on every later run.
        isNewUser = prefs.getBoolean("IS_NOVO_USUARIO", firstRun);

        // Também seta a flag que indica se eh novo usuario no shared preference
        prefs.edit().putBoolean("IS_NOVO_USUARIO", isNewUser).apply();
        GeometryUtils.commitInBackground(prefs);
    }

    private void rebuildQueues() {
        queues = remoteConfig.getMultiplayerQueues();
        String[] names = new String[queues.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = queues[i].name;
        }

        playerQueue = new QueueClient(sqsClient, names);
    }

    void findMatch(final String playerId, final int level, final int score, final boolean isVIP, final MatchCallback callback) {
        final int queueIndex = findQueueIndex(level, score);

        // With nothing stored, the bot allowance starts at the remote-config limit and drops by
        // one per bot match.
        int botsRemaining = prefs.getInt("br", remoteConfig.getBotMatchLimit());
        if (remoteConfig.isBotMatchEnabled() && botsRemaining > 0 && isNewUser) {
            // On this path the callback runs on the new worker thread, not on the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "GETTING BOT PLAYER");
                    BotEntry bot = botProvider.getRandomBot();
                    if (bot != null) {
                        // This uses the count read before the thread started, so two overlapping
                        // calls can both write the same value.
                        prefs.edit().putInt("br", botsRemaining - 1).apply();
                        GeometryUtils.commitInBackground(prefs);
                        // A bot match still enqueues the player for others. It neither checks nor
                        // raises the daily random count.
                        playerQueue.send(playerId, queueIndex);
                        Log.d(TAG, String.format("Added %s to queue %s", playerId, queues[queueIndex].name));
                        AnalyticsTracker.getInstance().trackMultiplayerRandom(level, score);
                        callback.onMatched(bot.data, bot.name);
                    } else {
                        // When no bot is available, the normal search runs on the worker thread
                        // instead.
                        tryMatch(playerId, queueIndex, level, score, isVIP, callback);
                    }
                }
            }).start();
        } else {
            tryMatch(playerId, queueIndex, level, score, isVIP, callback);
        }
    }

    private void tryMatch(final String playerId, final int queueIndex, final int level, final int score, final boolean isVIP, final MatchCallback callback) {
        // Players the caller flags as VIP skip the cap. For others, canPlayRandom also lets
        // VipManager subscribers through.
        if (!isVIP && !canPlayRandom()) {
            callback.onLimitExceeded();
            return;
        }

        searchRandomPlayer(queueIndex, playerId, new MatchCallback() {
            @Override
            public void onMatched(String opponentId, String name) {
                // The name passed on is always null for a real opponent. Only bot matches supply
                // one.
                playerQueue.send(playerId, queueIndex);
                Log.d(TAG, String.format("Added %s to queue %s", playerId, queues[queueIndex].name));

                // Only real matches count toward the daily cap. An empty search does not.
                incrementDailyCount();
                AnalyticsTracker.getInstance().trackMultiplayerRandom(level, score);
                callback.onMatched(opponentId, null);
            }

            @Override
            public void onNoOpponent() {
                Log.d(TAG, "No Random player Available");
                playerQueue.send(playerId, queueIndex);
                Log.d(TAG, String.format("Added %s to queue %s", playerId, queues[queueIndex].name));

                AnalyticsTracker.getInstance().trackMultiplayerRandomEmptyQueue(queues[queueIndex].name);
                callback.onNoOpponent();
            }

            @Override
            public void onLimitExceeded() {
                Log.d(TAG, "DailyLimitExceeded");
                callback.onLimitExceeded();
            }
        });
    }

    private void searchRandomPlayer(final int queueIndex, final String playerId, final MatchCallback callback) {
        // Stops the downward search once queue 0 has also come back empty.
        if (queueIndex < 0) {
            callback.onNoOpponent();
        } else {
            Log.d(TAG, String.format("Trying to find a rondom player on queue %s", queues[queueIndex].name));

            playerQueue.receive(playerId, queueIndex, new QueueClient.MessageCallback() {
                @Override
                public void onMessage(String messageBody, int receivedQueueIndex) {
                    if (messageBody == null || "".equals(messageBody)) {
                        // An empty message moves the search one queue lower. Starting at 2, empty
                        // replies at 2, 1 and 0 reach -1 and report no opponent.
                        searchRandomPlayer(queueIndex - 1, playerId, callback);
                    } else if (playerId.equals(messageBody)) {
                        // Receiving one's own id retries the same queue rather than matching the
                        // player with themselves.
                        searchRandomPlayer(queueIndex, playerId, callback);
                    } else {
                        // receivedQueueIndex is used only for this log line.
                        Log.d(TAG, String.format("Found a random player id:%s on queue:%s", messageBody, queues[receivedQueueIndex].name));
                        callback.onMatched(messageBody, null);
                    }
                }
            });
        }
    }

    private int findQueueIndex(int level, int score) {
        int index;
        // The scan runs from the top down and stops at index 1. For example, with limits (10,1000)
        // at 1 and (20,5000) at 2, level 15 and score 500 fail at 2 but meet 15>=10 at 1, giving
        // 1. A player who meets no limit gets 0.
        for (index = queues.length - 1; index > 0; index--) {
            if (queues[index].limits.isOutOfRange(level, score)) {
                return index;
            }
        }

        return 0;
    }

    private void incrementDailyCount() {
        resetDailyIfNeeded();

        prefs.edit().putInt("c", prefs.getInt("c", 0) + 1).apply();
        GeometryUtils.commitInBackground(prefs);
    }

    boolean canPlayRandom() {
        if (VipManager.getInstance().isSubscriber()) return true;
        resetDailyIfNeeded();

        // With the default limit of 3, counts 0 to 2 allow a match and 3 refuses one.
        return prefs.getInt("c", 0) < getDailyLimit();
    }

    private void resetDailyIfNeeded() {
        Calendar todayMidnight = new GregorianCalendar();
        // Midnight is taken on the day of the last reset. With no stored time it falls on the day
        // of time 0, so the first check always resets.
        todayMidnight.setTime(new Date(getLastResetTime()));
        todayMidnight.set(Calendar.HOUR_OF_DAY, 0);
        todayMidnight.set(Calendar.MINUTE, 0);
        todayMidnight.set(Calendar.SECOND, 0);
        todayMidnight.set(Calendar.MILLISECOND, 0);
        final long now = new Date().getTime();

        // Do we must reset the counter?
        if (now - todayMidnight.getTimeInMillis() > 24 * 3600000L) {
            // Storing now as the new reset time moves the next reset to the midnight after today.
            prefs.edit().putLong("d", now).putInt("c", 0).apply();

            GeometryUtils.commitInBackground(prefs);
        }
    }

    private long getLastResetTime() {
        return prefs.getLong("d", 0);
    }

    private static int getDailyLimit() {
        int limit = CheatManager.getInstance().getCachedValue();
        // A cached value of zero or less falls back to three matches a day.
        return limit > 0 ? limit : 3;
    }

    public static class Queue {
        public String name;
        public QueueLimits limits;

        public Queue(String name, QueueLimits limits) {
            this.name = name;
            this.limits = limits;
        }
    }

    public static class QueueLimits {
        private int maxLevel;
        private int maxScore;

        public QueueLimits(int level, int score) {
            this.maxLevel = level;
            this.maxScore = score;
        }

        boolean isOutOfRange(int level, int score) {
            // Both bounds are inclusive, and meeting either one is enough. Level 10 against a
            // maxLevel of 10 counts, whatever the score.
            return level >= this.maxLevel || score >= this.maxScore;
        }
    }

    public interface MatchCallback {
        /**
         * Real opponents arrive with a null name. Bot matches pass the bot's data as opponentId
         * along with its name.
         */
        void onMatched(String opponentId, String name);

        void onNoOpponent();

        void onLimitExceeded();
    }
}
