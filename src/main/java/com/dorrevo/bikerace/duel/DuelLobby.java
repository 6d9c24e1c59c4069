package com.dorrevo.bikerace.duel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.dorrevo.bikerace.duel.ghost.GhostSnapshot;
import com.dorrevo.bikerace.duel.ghost.MatchResult;
import com.dorrevo.bikerace.duel.model.ChestSchedule;
import com.dorrevo.bikerace.duel.model.DuelDetails;
import com.dorrevo.bikerace.duel.model.DuelHistoryItem;
import com.dorrevo.bikerace.duel.model.DuelParticipant;
import com.dorrevo.bikerace.duel.model.DuelPlayer;
import com.dorrevo.bikerace.duel.model.League;
import com.dorrevo.bikerace.duel.model.LevelId;
import com.dorrevo.bikerace.duel.model.RankingEntry;
import com.dorrevo.bikerace.duel.model.UpgradeTimer;
import com.dorrevo.bikerace.duel.net.Matchmaking;
import com.dorrevo.bikerace.duel.net.MatchmakingListener;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.multiplayer.ChatConfig;
import com.eldatec.libs.pomelo.client.MessageHandler;
import com.eldatec.libs.pomelo.protocol.PomeloMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The duel lobby: the player's profile (coins, rubies, pot, bike level, trophies, league), chests,
 * the bike upgrade, rankings, history and replays, and the matchmaking entry point. All data comes
 * from the duel game server over the connector session that DuelClient opened
 * (DuelManager.session); every request carries the player's duel uid, and every reply is
 * {code:200, ...} on success. The last player reply is kept until invalidated.
 */
public class DuelLobby
{
    /** Connection-level events of the duel session, and in-match events of the race. */
    public interface DuelEventListener
    {
        default void onConnectionProblem() {}
        default void onConnectionStabilized() {}
        default void onAppOutdated() {}
        default void onMaintenance() {}
        /** The race screen lost the match connection. */
        default void onMatchLeft() {}
        /** The race screen asks to go on with the match after a reconnect. */
        default void requestContinue() {}
        default void onResume() {}
        default void onDestroy() {}
    }

    public interface PlayerListener
    {
        void onPlayerUpdated(DuelPlayer player);
        void onPlayerUpdateFailed();
        /** A message from the server to show the player (a reply's "notice"). */
        void showNotice(String message);
    }

    public interface ChestListener
    {
        void onChestUpdated(ChestSchedule chest);
        void onChestCannotOpen();
        void onChestUpdateFailed();
    }

    /** Rankings arrive as three lists: global, country and friends. */
    public interface RankingListener
    {
        void onRankingsLoaded(ArrayList<RankingEntry> global, ArrayList<RankingEntry> country, ArrayList<RankingEntry> friends);
        void onRankingsFailed();
    }

    public interface HistoryCallback
    {
        void onHistoryLoaded(ArrayList<DuelHistoryItem> games);
        void onHistoryFailed();
    }

    public interface DuelReplayListener
    {
        void onReplayLoaded(DuelDetails match);
        void onReplayNotFound(String message);
        void onReplayFailed(String message);
    }

    /** Outcome of an upgrade operation: start, speed up or finish. */
    public interface DuelUpgradeCallback
    {
        void onSuccess();
        void onFailure();
    }

    /** Outcome of filling the coin pot with rubies. */
    public interface DuelCoinsCallback extends DuelUpgradeCallback
    {
    }

    static final String ROUTE_GET_PLAYER = "player.playerHandler.getPlayer";
    static final String ROUTE_OPEN_CHEST = "player.chestHandler.openChest";
    static final String ROUTE_START_UPGRADE = "player.upgradeHandler.startUpgrade";
    static final String ROUTE_SPEED_UP_UPGRADE = "player.upgradeHandler.speedUpUpgrade";
    static final String ROUTE_FINISH_UPGRADE = "player.upgradeHandler.finishUpgrade";
    static final String ROUTE_FILL_POT = "player.potHandler.fillPot";
    static final String ROUTE_RANKINGS = "ranking.rankingHandler.getRankings";
    static final String ROUTE_HISTORY = "history.historyHandler.getHistory";
    static final String ROUTE_REPLAY = "history.historyHandler.getReplay";

    /** The last player the server sent; an empty one (no uid) until the first load. */
    public DuelPlayer player = new DuelPlayer();
    /** The header's buttons are off while an operation that changes the player runs. */
    public boolean headerButtonsEnabled = true;

    private Context context;
    private Matchmaking matchmaking;
    private boolean needsUpdate = true;
    private boolean purchasePending = false;
    private DuelUpgradeCallback finishListener;
    private final HashMap<String, PlayerProfile.RubyDescriptor> gemPacks = new HashMap<String, PlayerProfile.RubyDescriptor>();

    private final List<PlayerListener> playerListeners = new CopyOnWriteArrayList<PlayerListener>();
    private final List<ChestListener> chestListeners = new CopyOnWriteArrayList<ChestListener>();
    private final List<RankingListener> rankingListeners = new CopyOnWriteArrayList<RankingListener>();

    public DuelLobby()
    {
    }

    /** Called once the connector session is ready: loads the player. */
    public void init(Context context)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (matchmaking != null) {
            matchmaking.setConnection(DuelManager.session);
        }
        loadPlayer();
    }

    /// Listeners

    public void addListener(PlayerListener listener)
    {
        if (listener != null && !playerListeners.contains(listener)) playerListeners.add(listener);
    }

    public void removeListener(PlayerListener listener)
    {
        playerListeners.remove(listener);
    }

    public void addListener(ChestListener listener)
    {
        if (listener != null && !chestListeners.contains(listener)) chestListeners.add(listener);
    }

    public void removeListener(ChestListener listener)
    {
        chestListeners.remove(listener);
    }

    public void addListener(RankingListener listener)
    {
        if (listener != null && !rankingListeners.contains(listener)) rankingListeners.add(listener);
    }

    public void removeListener(RankingListener listener)
    {
        rankingListeners.remove(listener);
    }

    /// Player

    /** Asks the server for the player, chests and gem packs; listeners hear the outcome of a sent request. */
    public void loadPlayer()
    {
        JSONObject body = new JSONObject();
        try {
            body.put("userId", accountId());
            if (player.getUid() != null) body.put("uid", player.getUid());
        } catch (JSONException e) {
            Log.e("DUEL", e.getMessage(), e);
        }
        // Without a session yet nothing has failed: init loads the player once the connector answers.
        send(ROUTE_GET_PLAYER, body, new Reply() {
            @Override
            void onOk(JSONObject response) throws JSONException {
                applyPlayerReply(response);
            }

            @Override
            void onFailed(JSONObject response) {
                notifyPlayerFailed();
            }
        });
    }

    /** Reloads when forced, when marked stale or before the first load; else reports the kept player. */
    public void updatePlayer(boolean force)
    {
        if (force || needsUpdate || player.getUid() == null) {
            loadPlayer();
        } else {
            notifyPlayerUpdated();
        }
    }

    public void reloadPlayer()
    {
        loadPlayer();
    }

    public void refresh()
    {
        updatePlayer(false);
    }

    /** Forgets the player and the search, as after a change of account. */
    public void resetState()
    {
        player = new DuelPlayer();
        needsUpdate = true;
        finishListener = null;
        purchasePending = false;
        headerButtonsEnabled = true;
        matchmaking = null;
    }

    /** The next updatePlayer goes to the server. */
    public void invalidateCache()
    {
        needsUpdate = true;
    }

    public void setNeedsUpdate(boolean needsUpdate)
    {
        this.needsUpdate = needsUpdate;
    }

    /** The account behind the duel player changed (registered, or linked to Facebook). */
    public void onAccountReady()
    {
        invalidateCache();
        if (DuelManager.session != null && DuelManager.session.isOpen()) {
            loadPlayer();
        }
    }

    /// Profile

    public String getUid()
    {
        return player.getUid();
    }

    /** The public id, the one rankings and receipts name the player by. */
    public String getPlayerId()
    {
        return player.getPublicId();
    }

    public String getPlayerName()
    {
        return player.getUid() == null ? "" : player.getName();
    }

    public String getLocale()
    {
        return player.getUid() == null ? "" : player.getLocale();
    }

    /** The country part of the locale ("es_ar" -> "ar"; a bare "fr" -> "fr"), lower case. */
    public String getCountryCode()
    {
        return countryOf(getLocale());
    }

    public int getBikeLevel()
    {
        return player.getBikeLevel();
    }

    public int getTrophies()
    {
        return player.getTrophies();
    }

    /// Money and pot

    public int getCoins()
    {
        return player.getCoinsCount();
    }

    public int getRubies()
    {
        return player.getGemsCount();
    }

    /** The pot's capacity: coins beyond it are not kept. */
    public int getCoinsPot()
    {
        return player.getCoinsPot();
    }

    /** Rubies that fill the pot up to its capacity. */
    public int getPotRubyCost()
    {
        return player.getGemsToFillPot();
    }

    public boolean isPotFull()
    {
        return player.getUid() != null && getCoins() >= getCoinsPot();
    }

    /** Spends rubies to fill the pot. callback may be null. */
    public void fillPot(final DuelCoinsCallback callback)
    {
        if (player.getUid() == null || getRubies() < getPotRubyCost()) {
            if (callback != null) callback.onFailure();
            return;
        }
        operation(ROUTE_FILL_POT, new JSONObject(), success(callback), failure(callback));
    }

    /// Ranking and leagues

    public boolean isUnlocked()
    {
        return player.isRankingUnlocked();
    }

    /** Trophies still to win before the rankings (and free chests) open; 0 once open. */
    public int getTrophiesToUnlock()
    {
        return Math.max(0, player.getMinTrophiesToUnlockLeaderboard() - player.getTrophies());
    }

    public long getCountryPosition()
    {
        return player.getLocalRank();
    }

    public long getGlobalPosition()
    {
        return player.getGlobalRank();
    }

    public League getCurrentLeague()
    {
        return player.getCurrentLeague();
    }

    /** All leagues, lowest first (league id n is at index n-1). */
    public ArrayList<League> getLeagues()
    {
        return player.getLeagues() == null ? new ArrayList<League>() : player.getLeagues();
    }

    /**
     * Loads the three ranking lists. callback (may be null) and every added RankingListener hear
     * the result.
     */
    public void loadRankings(final RankingListener callback)
    {
        JSONObject body = new JSONObject();
        boolean sent = send(ROUTE_RANKINGS, withUid(body), new Reply() {
            @Override
            void onOk(JSONObject response) throws JSONException {
                ArrayList<RankingEntry> global = RankingEntry.parseList(response.optJSONArray("global"));
                ArrayList<RankingEntry> country = RankingEntry.parseList(response.optJSONArray("country"));
                ArrayList<RankingEntry> friends = RankingEntry.parseList(response.optJSONArray("friends"));
                if (callback != null) callback.onRankingsLoaded(global, country, friends);
                for (RankingListener l : rankingListeners) {
                    if (l != callback) l.onRankingsLoaded(global, country, friends);
                }
            }

            @Override
            void onFailed(JSONObject response) {
                if (callback != null) callback.onRankingsFailed();
                for (RankingListener l : rankingListeners) {
                    if (l != callback) l.onRankingsFailed();
                }
            }
        });
        if (!sent && callback != null) callback.onRankingsFailed();
    }

    /// Upgrade

    public UpgradeTimer getUpgrade()
    {
        return player.getUpgradeInfo();
    }

    /**
     * Starts the next bike upgrade: with coins, or at once with rubies when useRubies.
     */
    public void startUpgrade(final DuelUpgradeCallback callback, boolean useRubies)
    {
        UpgradeTimer upgrade = getUpgrade();
        if (upgrade == null || (!useRubies && getCoins() < upgrade.getCoinsToUpgrade())) {
            if (callback != null) callback.onFailure();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("useRubies", useRubies);
        } catch (JSONException e) {
            Log.e("DUEL", e.getMessage(), e);
        }
        operation(ROUTE_START_UPGRADE, body, success(callback), failure(callback));
    }

    /** Ends the running upgrade now for its ruby cost. */
    public void speedUpUpgrade(final DuelUpgradeCallback callback)
    {
        UpgradeTimer upgrade = getUpgrade();
        if (upgrade == null || upgrade.getUpgradeEndDate() == null || getRubies() < upgrade.getGemCost()) {
            if (callback != null) callback.onFailure();
            return;
        }
        operation(ROUTE_SPEED_UP_UPGRADE, new JSONObject(), success(callback), failure(callback));
    }

    /**
     * The upgrade's time is over: asks the server to finish it, then tells callback. A later
     * dismissUpgrade drops the callback.
     */
    public void setFinishListener(DuelUpgradeCallback callback)
    {
        finishListener = callback;
        operation(ROUTE_FINISH_UPGRADE, new JSONObject(), new Runnable() {
            public void run() {
                DuelUpgradeCallback l = finishListener;
                finishListener = null;
                if (l != null) l.onSuccess();
            }
        }, new Runnable() {
            public void run() {
                DuelUpgradeCallback l = finishListener;
                finishListener = null;
                if (l != null) l.onFailure();
            }
        });
    }

    /** Leaves the upgrade screen after a failure: no callback, fresh data next time. */
    public void dismissUpgrade()
    {
        finishListener = null;
        headerButtonsEnabled = true;
        invalidateCache();
    }

    /// Chests

    /** Opens the chest of the given type ("free…" or victory type as the schedule names it). */
    public void openChest(String chestType)
    {
        JSONObject body = new JSONObject();
        try {
            body.put("chestType", chestType);
        } catch (JSONException e) {
            Log.e("DUEL", e.getMessage(), e);
        }
        boolean sent = send(ROUTE_OPEN_CHEST, withUid(body), new Reply() {
            @Override
            void onOk(JSONObject response) throws JSONException {
                applyPlayerReply(response);
            }

            @Override
            void onFailed(JSONObject response) {
                int code = response == null ? 0 : response.optInt("code");
                for (ChestListener l : chestListeners) {
                    if (code == 409) l.onChestCannotOpen(); else l.onChestUpdateFailed();
                }
            }
        });
        if (!sent) {
            for (ChestListener l : chestListeners) l.onChestUpdateFailed();
        }
    }

    /// History and replays

    public void requestHistory(final HistoryCallback callback)
    {
        boolean sent = send(ROUTE_HISTORY, withUid(new JSONObject()), new Reply() {
            @Override
            void onOk(JSONObject response) throws JSONException {
                ArrayList<DuelHistoryItem> games = new ArrayList<DuelHistoryItem>();
                JSONArray list = response.optJSONArray("history");
                for (int i = 0; list != null && i < list.length(); i++) {
                    games.add(parseHistoryItem(list.getJSONObject(i)));
                }
                callback.onHistoryLoaded(games);
            }

            @Override
            void onFailed(JSONObject response) {
                callback.onHistoryFailed();
            }
        });
        if (!sent) callback.onHistoryFailed();
    }

    /** Loads both ghosts of a past match. */
    public void loadReplay(String matchId, final DuelReplayListener listener)
    {
        JSONObject body = new JSONObject();
        try {
            body.put("matchId", matchId);
        } catch (JSONException e) {
            Log.e("DUEL", e.getMessage(), e);
        }
        boolean sent = send(ROUTE_REPLAY, withUid(body), new Reply() {
            @Override
            void onOk(JSONObject response) throws JSONException {
                listener.onReplayLoaded(parseReplay(response.getJSONObject("replay")));
            }

            @Override
            void onFailed(JSONObject response) {
                String message = response == null ? "No connection" : response.optString("message", "");
                if (response != null && response.optInt("code") == 404) {
                    listener.onReplayNotFound(message);
                } else {
                    listener.onReplayFailed(message);
                }
            }
        });
        if (!sent) listener.onReplayFailed("No connection");
    }

    /// Purchases

    /** The gem pack of this key ("gempack1".."gempack5") as the server names and sizes it. */
    public PlayerProfile.RubyDescriptor getRubyDescriptor(String key)
    {
        PlayerProfile.RubyDescriptor d = gemPacks.get(key);
        return d != null ? d : new PlayerProfile.RubyDescriptor(key, 0);
    }

    public void clearPendingPurchase()
    {
        purchasePending = false;
    }

    /** A purchase is on its way: the next player load must come from the server. */
    public void setPurchasePending(boolean pending)
    {
        purchasePending = pending;
        if (pending) invalidateCache();
    }

    public boolean isPurchasePending()
    {
        return purchasePending;
    }

    /// Matchmaking

    public Matchmaking getMatchmaking()
    {
        if (matchmaking == null) {
            matchmaking = new Matchmaking(DuelManager.session, this);
        }
        return matchmaking;
    }

    /** Starts a search for an opponent; listener hears the display time, the match or the error. */
    public void setMatchListener(MatchmakingListener listener)
    {
        Matchmaking m = getMatchmaking();
        m.setConnection(DuelManager.session);
        m.startSearch(context, listener);
    }

    /// Flags

    /**
     * The flag of the locale's country (drawable "flag_<country>"), or null when there is none.
     */
    public static Drawable getFlagDrawable(Context context, String locale)
    {
        String country = countryOf(locale);
        if (context == null || country.isEmpty()) return null;
        int id = context.getResources().getIdentifier("flag_" + country, "drawable", context.getPackageName());
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }

    static String countryOf(String locale)
    {
        if (locale == null) return "";
        String l = locale.trim().toLowerCase(Locale.US).replace('-', '_');
        int cut = l.lastIndexOf('_');
        return cut >= 0 ? l.substring(cut + 1) : l;
    }

    /// Internals

    private String accountId()
    {
        try {
            String id = FestManager.getInstance().getPlayerProfile().getUserId();
            if (id != null && !id.isEmpty()) return id;
        } catch (RuntimeException e) {
            // no fest account yet: the duel server keeps a guest for this device
        }
        return context == null ? "" : ChatConfig.getInstance(context).getGuestId();
    }

    private JSONObject withUid(JSONObject body)
    {
        try {
            body.put("uid", getUid());
        } catch (JSONException e) {
            Log.e("DUEL", e.getMessage(), e);
        }
        return body;
    }

    /** A request whose success carries the new player; the header is off until it is answered. */
    private void operation(String route, JSONObject body, final Runnable onSuccess, final Runnable onFailure)
    {
        headerButtonsEnabled = false;
        boolean sent = send(route, withUid(body), new Reply() {
            @Override
            void onOk(JSONObject response) throws JSONException {
                headerButtonsEnabled = true;
                applyPlayerReply(response);
                onSuccess.run();
            }

            @Override
            void onFailed(JSONObject response) {
                headerButtonsEnabled = true;
                onFailure.run();
            }
        });
        if (!sent) {
            headerButtonsEnabled = true;
            onFailure.run();
        }
    }

    private static Runnable success(final DuelUpgradeCallback callback)
    {
        return new Runnable() {
            public void run() { if (callback != null) callback.onSuccess(); }
        };
    }

    private static Runnable failure(final DuelUpgradeCallback callback)
    {
        return new Runnable() {
            public void run() { if (callback != null) callback.onFailure(); }
        };
    }

    /** Reads {player, chest, gemPacks?, notice?} and tells the listeners. */
    void applyPlayerReply(JSONObject response) throws JSONException
    {
        League before = player.getCurrentLeague();
        DuelPlayer updated = new DuelPlayer(response.getJSONObject("player"));
        updated.setTimeOffset(updated.getServerDate());
        if (response.has("chest")) {
            updated.setListener(new ChestSchedule(response.getJSONObject("chest")));
        } else {
            updated.setListener(player.getListener());
        }
        updated.setFriendsRank(player.getFriendsRank());
        JSONObject packs = response.optJSONObject("gemPacks");
        if (packs != null) {
            JSONArray keys = packs.names();
            for (int i = 0; keys != null && i < keys.length(); i++) {
                String key = keys.getString(i);
                JSONObject p = packs.getJSONObject(key);
                gemPacks.put(key, new PlayerProfile.RubyDescriptor(p.getString("name"), p.getInt("gemsCount"), p.optString("label", null)));
            }
        }
        player = updated;
        needsUpdate = false;
        League after = updated.getCurrentLeague();
        if (before != null && after != null && after.getId() > before.getId()) {
            DuelManager.getInstance().headerHighlightPending = true;
        }
        DuelManager.getInstance().setDataSource(updated.getListener());
        DuelManager.getInstance().setTimer(updated.getUpgradeInfo());

        if (response.has("notice")) {
            String notice = response.getString("notice");
            for (PlayerListener l : playerListeners) l.showNotice(notice);
        }
        notifyPlayerUpdated();
        if (updated.getListener() != null) {
            for (ChestListener l : chestListeners) l.onChestUpdated(updated.getListener());
        }
        // the lobby shows the friends rank, which comes with the rankings
        if (updated.isRankingUnlocked() && !rankingListeners.isEmpty()) {
            loadRankings(null);
        }
    }

    private void notifyPlayerUpdated()
    {
        for (PlayerListener l : playerListeners) l.onPlayerUpdated(player);
    }

    private void notifyPlayerFailed()
    {
        for (PlayerListener l : playerListeners) l.onPlayerUpdateFailed();
    }

    static DuelHistoryItem parseHistoryItem(JSONObject o) throws JSONException
    {
        MatchResult.Outcome outcome = MatchResult.Outcome.valueOf(o.getString("outcome"));
        return new DuelHistoryItem(o.getString("matchId"), o.getString("playerName"), o.getString("opponentName"),
                o.getInt("playerLevel"), o.getInt("opponentLevel"), o.optInt("playerTrophies"), o.optInt("opponentTrophies"),
                DateUtils.getRelativeTimeSpanString(o.getLong("time")).toString(), outcome, o.optInt("trophiesChange"),
                (float) o.optDouble("playerTime", -1), (float) o.optDouble("opponentTime", -1), new LevelId(o.getString("level")));
    }

    static DuelDetails parseReplay(JSONObject o) throws JSONException
    {
        JSONObject p1 = o.getJSONObject("player");
        JSONObject p2 = o.getJSONObject("opponent");
        LevelId level = new LevelId(o.getString("level"));
        return new DuelDetails(o.getString("matchId"), parseParticipant(p1), parseParticipant(p2), level.world, level.level,
                parseGhost(p1.getJSONArray("ghost")), parseGhost(p2.getJSONArray("ghost")),
                (float) p1.getDouble("time"), (float) p2.getDouble("time"),
                (float) p1.optDouble("distance", 0), (float) p2.optDouble("distance", 0),
                MatchResult.Outcome.valueOf(o.getString("outcome")));
    }

    private static DuelParticipant parseParticipant(JSONObject o) throws JSONException
    {
        return new DuelParticipant(o.getString("name"), o.optString("locale", ""), o.getString("uid"),
                o.optInt("trophies"), o.optInt("wins"), new League(o.getJSONObject("league")));
    }

    private static List<GhostSnapshot> parseGhost(JSONArray frames) throws JSONException
    {
        List<GhostSnapshot> list = new ArrayList<GhostSnapshot>();
        for (int i = 0; i < frames.length(); i++) {
            list.add(new GhostSnapshot().parse(frames.getString(i)));
        }
        return list;
    }

    /** A reply: onOk for code 200, onFailed (with the reply, or null) otherwise. */
    private abstract static class Reply implements MessageHandler
    {
        abstract void onOk(JSONObject response) throws JSONException;

        abstract void onFailed(JSONObject response);

        @Override
        public void onMessage(PomeloMessage message)
        {
            JSONObject response = null;
            try {
                response = message.getBodyJson();
                if (response.optInt("code") == 200) {
                    onOk(response);
                    return;
                }
            } catch (JSONException | RuntimeException e) {
                Log.e("DUEL", "bad reply: " + e.getMessage(), e);
            }
            onFailed(response);
        }
    }

    /** False when there is no open session to send on. */
    private boolean send(String route, JSONObject body, MessageHandler reply)
    {
        PomeloConnection session = DuelManager.session;
        if (session == null || !session.isOpen()) {
            return false;
        }
        session.sendRequest(route, body, reply);
        return true;
    }
}
