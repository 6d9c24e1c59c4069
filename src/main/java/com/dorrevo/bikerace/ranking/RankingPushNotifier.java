/*
 * Queues push notifications telling the runner-up on a level ranking that the current player has
 * passed them, and sends them later. Callers first store the run's context with setPendingState,
 * then call checkFriendOvertake with the rankings. That call adds at most one PendingPush and
 * clears the stored state whenever it adds one. sendPendingPushes later drains the queue in
 * insertion order. Times are lower-is-better, and -1 means no time.
 */
package com.dorrevo.bikerace.ranking;

import android.content.Context;

import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.push.PushType;
import com.dorrevo.bikerace.push.legacy.PushSender;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.List;

public class RankingPushNotifier {
    private Context context;
    private MultiplayerManager multiplayer;
    private String currentPlayerId;
    private int world;
    private int levelNumber;
    /**
     * Each of these uses -1 to mean unset, and resetState restores that value after a push is
     * queued.
     */
    private float myBestTime = -1;
    private float previousBestTime = -1;
    private float newBestTime = -1;
    private List<PendingPush> pendingPushes;

    public RankingPushNotifier(Context context, MultiplayerManager multiplayer) {
        super();
        this.context = context;
        this.multiplayer = multiplayer;

        pendingPushes = new ArrayList<RankingPushNotifier.PendingPush>();
    }

    public void setPendingState(String currentPlayerId, int world, int levelNumber, float myBestTime, float previousBestTime,
                                float newBestTime) {
        this.currentPlayerId = currentPlayerId;
        this.world = world;
        this.levelNumber = levelNumber;
        this.myBestTime = myBestTime;
        this.previousBestTime = previousBestTime;
        this.newBestTime = newBestTime;
    }

    public void checkFriendOvertake(List<RankingEntry> allBikesRanking, List<RankingEntry> categoryRanking) {
        // Goes on only for a real new time that beats the previous or personal best, or when
        // either of those is unset. Example: previous 42.0, mine 40.0 and new 41.5 pass, because
        // 41.5 < 42.0.
        if (newBestTime > 0
                && (previousBestTime < 0 || myBestTime < 0 || newBestTime < previousBestTime || newBestTime < myBestTime)) {
            String pushMessage = buildMessage(world, levelNumber);

            if (allBikesRanking != null && allBikesRanking.size() > 1) {
                RankingEntry allBikesFirst = allBikesRanking.get(0);
                RankingEntry allBikesSecond = allBikesRanking.get(1);

                // The second-placed player is notified only if the current player now leads, was
                // not already ahead of them (previous time unset or slower) and the new time beats
                // theirs. Example: second at 30.0, previous 31.0 and new 29.5 queue a push, while
                // a previous 29.8 would not.
                if (allBikesFirst.getPlayerId().equals(currentPlayerId) &&
                        (previousBestTime < 0 || previousBestTime > allBikesSecond.getBestTime()) &&
                        newBestTime < allBikesSecond.getBestTime()) {
                    // The sender id comes from the multiplayer manager, not from the stored
                    // currentPlayerId.
                    pendingPushes.add(new PendingPush(multiplayer.getPlayerId(), allBikesSecond.getPlayerId(),
                            allBikesSecond.getPlayerName(), pushMessage, PushType.RANKING_FRIEND));

                    // Clearing state after queueing stops the same improvement from queueing
                    // twice. Returning here means the all-bikes ranking takes precedence over the
                    // category check.
                    resetState();
                    return;
                }
            }

            // category ranking
            if (categoryRanking != null && categoryRanking.size() > 1) {
                RankingEntry categoryFirst = categoryRanking.get(0);
                RankingEntry categorySecond = categoryRanking.get(1);
                if (categoryFirst.getPlayerId().equals(currentPlayerId) &&
                        (previousBestTime < 0 || previousBestTime > categorySecond.getBestTime()) &&
                        newBestTime < categorySecond.getBestTime()) {
                    pendingPushes.add(new PendingPush(multiplayer.getPlayerId(), categorySecond.getPlayerId(),
                            categorySecond.getPlayerName(), pushMessage, PushType.RANKING_FRIEND));

                    resetState();
                    return;
                }
            }
        }
    }

    public void sendPendingPushes() {
        // Removing from the front sends pushes in the order they were queued. If a send throws,
        // the pushes not yet sent stay in the list.
        while (!pendingPushes.isEmpty()) {
            PendingPush push = pendingPushes.remove(0);
            PushSender.sendWithExtra(push.senderId, push.playerId, push.playerName, push.pushType, push.message, multiplayer.getAwsClientManager().sqs());
        }

        pendingPushes.clear();
    }

    private void resetState() {
        currentPlayerId = null;
        myBestTime = -1;
        previousBestTime = -1;
        newBestTime = -1;
        world = -1;
        levelNumber = -1;
    }

    private String buildMessage(int world, int levelNumber) {
        String pushMessage;
        // World 999 gets a fixed message with no world name or level number.
        if (world == 999) {
            pushMessage = context.getString(R.string.RankingPushLevelNameUserCreated);
        } else {
            // Fills the level-name format with the world's display name and the level number.
            pushMessage = String.format(context.getString(R.string.RankingPushLevelName), WorldRegistry.getWorldName(context, world),
                    levelNumber);
        }
        return pushMessage;
    }

    /**
     * Holds one queued notification's sender, recipient id and name, text and type until
     * sendPendingPushes sends it.
     */
    private class PendingPush {
        String senderId;
        String playerId;
        String playerName;
        String message;
        PushType pushType;

        public PendingPush(String senderId, String playerId, String playerName, String message, PushType pushType) {
            super();
            this.senderId = senderId;
            this.playerId = playerId;
            this.playerName = playerName;
            this.message = message;
            this.pushType = pushType;
        }
    }
}
