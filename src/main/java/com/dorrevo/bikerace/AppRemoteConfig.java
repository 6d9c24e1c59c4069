/*
 * Gives the game one shared holder of server-set values. init builds the single instance around a
 * RemoteConfig, and getInstance and load throw an IllegalStateException until it has run. Screens
 * call startPolling and stopPolling in pairs; while the count is above zero, a Runnable on the
 * main looper calls remoteConfig.onStart every POLL_INTERVAL_MS. Every getter goes through one
 * private reader per type. Each reader turns JSONObject.NULL into null, accepts the matching Java
 * type and, for most types, its text form, and otherwise returns the caller's default. Array
 * getters take either a JSONArray or a string of JSON array text.
 */
package com.dorrevo.bikerace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorrevo.bikerace.bikeunlock.BikeSlot;
import com.dorrevo.bikerace.giftcards.GiftCard;
import com.dorrevo.bikerace.multiplayer.MatchQueue;
import com.dorrevo.bikerace.schedule.EventSchedule;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The game's switches and numbers that the config server may change: each getter reads its key
 * from the remote config (see {@link RemoteConfig}) and answers its default when the server sent
 * none or sent something of another type. Times are in milliseconds (dates since the epoch).
 * Updates come from the remote-config library; listeners hear of them through
 * {@link #addUpdateListener}.
 */
public class AppRemoteConfig {
    /** How often a started screen checks whether the held config is due for an update. */
    static final long POLL_INTERVAL_MS = 5 * 60 * 1000L;
    /**
     * Millisecond units for the time defaults below; for example 7 * DAY is 604,800,000 and 30 *
     * MINUTE is 1,800,000.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * The single instance; it is set only in init and read in getInstance, both synchronized on
     * the class, so a thread never sees it half set.
     */
    private static AppRemoteConfig instance;

    private final RemoteConfig remoteConfig;
    private final Handler handler;
    /**
     * Number of startPolling calls not yet matched by stopPolling; it is changed only inside
     * methods synchronized on this object.
     */
    private int startedScreens;
    /**
     * Each run asks the library for a due update and then posts itself again, so one chain repeats
     * every five minutes until a removeCallbacks(poll) cancels the pending post.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            remoteConfig.onStart();
            // Reposting after onStart keeps a single pending run at any time, so one chain never
            // becomes two unless it is posted from elsewhere.
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    /**
     * The Handler is bound to the main looper, so poll always runs on the main thread, whichever
     * thread called startPolling.
     */
    AppRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /** Builds the config of the app (the staging server's in debug builds). Later calls are ignored. */
    public static synchronized void init(Context context) {
        // The check and the assignment share the class lock, so two threads calling init at once
        // still build only one RemoteConfig; later contexts are ignored.
        if (instance == null) {
            instance = new AppRemoteConfig(new RemoteConfig(context, BuildFlags.isDebug()));
        }
    }

    public static synchronized AppRemoteConfig getInstance() {
        if (instance == null) {
            // Reached by any caller, including the static load, that runs before init.
            throw new IllegalStateException("Call init() first!");
        }
        return instance;
    }

    /** Asks for an update when the held config is older than the library's update interval. */
    public static void load() {
        // Static, so callers need no instance, but it still goes through getInstance and fails
        // before init.
        getInstance().remoteConfig.onStart();
    }

    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public void addUpdateListener(UpdateListener listener) {
        remoteConfig.registerListener(listener);
    }

    public void removeListener(UpdateListener listener) {
        remoteConfig.unregisterListener(listener);
    }

    /** A screen that shows remote values started: update now when due, and keep checking while any is started. */
    public synchronized void startPolling() {
        // Only the move from zero to one starts the chain. For example, two screens start and the
        // count is 2 with one chain; one stops (1) and checking goes on; the other stops (0) and
        // the chain is cancelled.
        startedScreens++;
        if (startedScreens == 1) {
            // Drops any post still pending so that posting below cannot start a second chain
            // beside a live one.
            handler.removeCallbacks(poll);
            // post rather than postDelayed, so the first check runs on the next turn of the main
            // looper instead of five minutes later.
            handler.post(poll);
        }
    }

    /** The screen stopped; checking ends once no such screen is started. */
    public synchronized void stopPolling() {
        // Keeps the count from going below zero when stopPolling is called more often than
        // startPolling; such extra calls only cancel the chain again.
        if (startedScreens > 0) {
            startedScreens--;
        }
        if (startedScreens == 0) {
            handler.removeCallbacks(poll);
        }
    }

    // ---- rating, reminders, notifications

    public boolean isRatingPromptEnabled() {
        return getBoolean("rating_prompt_enabled", true);
    }

    /** Tries of an event after which the rating prompt may come. */
    public int getRatingPromptThreshold() {
        return getInt("rating_prompt_threshold", 5);
    }

    public boolean isRatingStarsEnabled() {
        return getBoolean("rating_stars_enabled", true);
    }

    public boolean isReminderNotificationEnabled() {
        return getBoolean("reminder_notification_enabled", true);
    }

    /** Days after the last play at which reminders are shown. */
    public int[] getReminderDays() {
        return getIntArray("reminder_days", new int[]{1, 3, 7});
    }

    public boolean isWorldCupNotificationEnabled() {
        return getBoolean("world_cup_notification_enabled", false);
    }

    public String getSecondChanceMessage() {
        return getString("second_chance_message", "Your bike is waiting: come back and race again!");
    }

    public String getBikePromoMessage() {
        return getString("bike_promo_message", "Win the %s now!");
    }

    public String getAlternateBikePromoMessage() {
        return getString("alternate_bike_promo_message", "The %s is waiting for you!");
    }

    public String getPromotionUnavailableText() {
        return getString("promotion_unavailable_text", "This promotion is not available right now.");
    }

    public boolean isLanguageLockEnabled() {
        return getBoolean("language_lock_enabled", false);
    }

    public boolean isEmergencyLocked() {
        return getBoolean("emergency_locked", false);
    }

    public String getEmergencyMessage() {
        return getString("emergency_message", "The game is under maintenance. Please try again later.");
    }

    // ---- bikes and events

    /** Stars that one step of the bike unlock sequence is worth. */
    public int getBikeUnlockStarValue() {
        return getInt("bike_unlock_star_value", 1);
    }

    public int getBikeUnlockBonusCount() {
        return getInt("bike_unlock_bonus_count", 0);
    }

    /**
     * The bike unlock sequence: the server sends rows of {bike index, progress needed} in order;
     * none by default.
     */
    public BikeSlot[] getBikeUnlockSlots() {
        // getArray answers null both for a missing key and for text that isn't a JSON array, so
        // either case yields an empty sequence.
        JSONArray rows = getArray("bike_unlock_slots");
        if (rows == null) {
            return new BikeSlot[0];
        }
        BikeSlot[] slots = new BikeSlot[rows.length()];
        for (int i = 0; i < rows.length(); i++) {
            // An entry that isn't an array becomes the slot (0, 0); only the first two numbers of
            // a row are read, and extra numbers are ignored.
            int[] row = toIntArray(rows.optJSONArray(i), new int[]{0, 0});
            slots[i] = new BikeSlot(row[0], row[1]);
        }
        return slots;
    }

    /** A bike the server hands to players who sign in; null for none. */
    public Bike.BikeType getChosenBike() {
        // With no key, or a value of the wrong type, the default -1 makes the answer null without
        // calling fromIndex.
        int index = getInt("chosen_bike", -1);
        return index < 0 ? null : Bike.BikeType.fromIndex(index);
    }

    /** Rows of {crashes, score} that the next bonus reward needs; none by default. */
    public int[][] getBonusThresholds() {
        JSONArray rows = getArray("bonus_thresholds");
        if (rows == null) {
            return new int[0][];
        }
        int[][] result = new int[rows.length()][];
        for (int i = 0; i < rows.length(); i++) {
            // Rows keep the server's order and length; an entry that isn't an array becomes {0,
            // 0}, so result has as many rows as the server sent.
            result[i] = toIntArray(rows.optJSONArray(i), new int[]{0, 0});
        }
        return result;
    }

    public long getEventStartTime() {
        return getLong("event_start_time", 0L);
    }

    public long getEventEndTime() {
        return getLong("event_end_time", 0L);
    }

    public Bike.BikeType[] getEventBikes() {
        return getBikeArray("event_bikes");
    }

    public Bike.BikeType[] getEventOverrideBikes() {
        return getBikeArray("event_override_bikes");
    }

    /** The kind of the event by ordinal; null for none. */
    public EventSchedule.EventKind getEventKind() {
        // The default -1 is passed on when the key is missing, so what a missing kind returns
        // depends on fromOrdinal.
        return EventSchedule.EventKind.fromOrdinal(getInt("event_kind", -1));
    }

    public String getEventLabel() {
        return getString("event_label", "");
    }

    public String getEventName() {
        return getString("event_name", "");
    }

    // ---- holiday bikes: a window [start, end], switched off by the disabled flag; no window by default

    public boolean isHalloweenDisabled() {
        return getBoolean("halloween_disabled", false);
    }

    public long getHalloweenStartTime() {
        return getLong("halloween_start_time", 0L);
    }

    public long getHalloweenEndTime() {
        return getLong("halloween_end_time", 0L);
    }

    public String getHalloweenBanner() {
        return getString("halloween_banner", "");
    }

    public boolean isThanksgivingDisabled() {
        return getBoolean("thanksgiving_disabled", false);
    }

    public long getThanksgivingStartTime() {
        return getLong("thanksgiving_start_time", 0L);
    }

    public long getThanksgivingEndTime() {
        return getLong("thanksgiving_end_time", 0L);
    }

    public String getThanksgivingBanner() {
        return getString("thanksgiving_banner", "");
    }

    public boolean isSantaDisabled() {
        return getBoolean("santa_disabled", false);
    }

    public long getSantaStartTime() {
        return getLong("santa_start_time", 0L);
    }

    public long getSantaEndTime() {
        return getLong("santa_end_time", 0L);
    }

    public String getSantaBanner() {
        return getString("santa_banner", "");
    }

    public boolean isSantaHogDisabled() {
        return getBoolean("santa_hog_disabled", false);
    }

    public long getSantaHogStartTime() {
        return getLong("santa_hog_start_time", 0L);
    }

    public long getSantaHogEndTime() {
        return getLong("santa_hog_end_time", 0L);
    }

    public String getSantaHogBanner() {
        return getString("santa_hog_banner", "");
    }

    public boolean isEasterDisabled() {
        return getBoolean("easter_disabled", false);
    }

    public long getEasterStartTime() {
        return getLong("easter_start_time", 0L);
    }

    public long getEasterEndTime() {
        return getLong("easter_end_time", 0L);
    }

    public String getEasterBanner() {
        return getString("easter_banner", "");
    }

    public boolean isSuperBowlDisabled() {
        return getBoolean("super_bowl_disabled", false);
    }

    public long getSuperBowlStartTime() {
        return getLong("super_bowl_start_time", 0L);
    }

    public long getSuperBowlEndTime() {
        return getLong("super_bowl_end_time", 0L);
    }

    public String getSuperBowlBanner() {
        return getString("super_bowl_banner", "");
    }

    public boolean isJulyFourthDisabled() {
        return getBoolean("july_fourth_disabled", false);
    }

    public long getJulyFourthStartTime() {
        return getLong("july_fourth_start_time", 0L);
    }

    public long getJulyFourthEndTime() {
        return getLong("july_fourth_end_time", 0L);
    }

    public String getJulyFourthBanner() {
        return getString("july_fourth_banner", "");
    }

    public boolean isValentinesDisabled() {
        return getBoolean("valentines_disabled", false);
    }

    public long getValentinesStartTime() {
        return getLong("valentines_start_time", 0L);
    }

    public long getValentinesEndTime() {
        return getLong("valentines_end_time", 0L);
    }

    public String getValentinesBanner() {
        return getString("valentines_banner", "");
    }

    // ---- multiplayer, bots, duels

    /** The random-match queues, lowest first; a player goes to the last queue whose limits he reaches. */
    public MatchQueue.Queue[] getMultiplayerQueues() {
        JSONArray array = getArray("multiplayer_queues");
        // A missing or empty list gives a single queue "random" whose level and score limits are
        // both Integer.MAX_VALUE, so every player has a queue to join.
        if (array == null || array.length() == 0) {
            return new MatchQueue.Queue[]{
                    new MatchQueue.Queue("random", new MatchQueue.QueueLimits(Integer.MAX_VALUE, Integer.MAX_VALUE))};
        }
        MatchQueue.Queue[] queues = new MatchQueue.Queue[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject queue = array.optJSONObject(i);
            if (queue == null) {
                // An entry that isn't an object is read as an empty object, so it gets the name
                // "random" plus its position and no limits; for example, entry 2 becomes
                // "random2".
                queue = new JSONObject();
            }
            // Missing fields fall back one by one; for example, {"name":"pro","max_level":10}
            // gives queue "pro" with limits (10, Integer.MAX_VALUE).
            queues[i] = new MatchQueue.Queue(queue.optString("name", "random" + i),
                    new MatchQueue.QueueLimits(queue.optInt("max_level", Integer.MAX_VALUE),
                            queue.optInt("max_score", Integer.MAX_VALUE)));
        }
        return queues;
    }

    public boolean isBotMatchEnabled() {
        return getBoolean("bot_match_enabled", true);
    }

    /** Bot matches a new player may get. */
    public int getBotMatchLimit() {
        return getInt("bot_match_limit", 3);
    }

    public boolean isBotsEnabled() {
        return getBoolean("bots_enabled", true);
    }

    /** Sample delays before a bot answers. */
    public long[] getBotResponseTimes() {
        JSONArray array = getArray("bot_response_times");
        if (array == null) {
            // The default delays are 600,000, 1,800,000 and 3,600,000 ms, that is 10 minutes, 30
            // minutes and one hour.
            return new long[]{10 * MINUTE, 30 * MINUTE, HOUR};
        }
        long[] result = new long[array.length()];
        for (int i = 0; i < result.length; i++) {
            // optLong gives 0 for an entry it cannot read as a number, so a bad entry becomes a
            // zero delay rather than being dropped.
            result[i] = array.optLong(i);
        }
        return result;
    }

    public long getBotMinResponseTime() {
        return getLong("bot_min_response_time", 5 * MINUTE);
    }

    public long getBotMaxResponseTime() {
        return getLong("bot_max_response_time", 2 * HOUR);
    }

    /** The player's share of points above which a bot races its slower times. */
    public float getBotWinThreshold() {
        // Read as a double and narrowed to float; the default 0.5 stands for half of the points.
        return (float) getDouble("bot_win_threshold", 0.5);
    }

    /** Delay before a bot's poke. */
    public long getFakePokeDelay() {
        return getLong("fake_poke_delay", HOUR);
    }

    public boolean isDuelEnabled() {
        return getBoolean("duel_enabled", true);
    }

    /** Stars below which duels are locked. */
    public int getDuelStarLimit() {
        return getInt("duel_star_limit", 24);
    }

    /** Stars the duel-locked dialog names. */
    public int getDuelRequiredLevel() {
        return getInt("duel_required_level", 24);
    }

    // ---- rankings

    public boolean isRankingEnabled() {
        return getBoolean("ranking_enabled", true);
    }

    public boolean isLocalRankingEnabled() {
        return getBoolean("local_ranking_enabled", true);
    }

    public boolean isRankingStorageEnabled() {
        return getBoolean("ranking_storage_enabled", true);
    }

    // ---- fest (tournaments)

    public boolean isFestEnabled() {
        return getBoolean("fest_enabled", true);
    }

    public boolean isFestAvailable() {
        return getBoolean("fest_available", true);
    }

    public boolean isFestBlocked() {
        return getBoolean("fest_blocked", false);
    }

    /** When the current fest ends; none by default. */
    public long getFestEndTime() {
        return getLong("fest_end_time", 0L);
    }

    public int getFestRequiredTeamLevel() {
        return getInt("fest_required_team_level", 1);
    }

    public int getFestRequiredTeamScore() {
        return getInt("fest_required_team_score", 0);
    }

    public boolean isFestSpecialOfferEnabled() {
        return getBoolean("fest_special_offer_enabled", false);
    }

    public boolean isSpecialOfferEnabled() {
        return getBoolean("special_offer_enabled", false);
    }

    public boolean isFestTimerEnabled() {
        return getBoolean("fest_timer_enabled", true);
    }

    /** The fest needs a newer app than this one. */
    public boolean isFestUpdateRequired() {
        return getBoolean("fest_update_required", false);
    }

    // ---- shop, VIP, gift cards, tickets

    /** Coins that one pack of gems costs. */
    public int getGemCoinPrice() {
        return getInt("gem_coin_price", 1000);
    }

    public boolean isVipEnabled() {
        return getBoolean("vip_enabled", true);
    }

    /** Time between two offers of VIP. */
    public long getVipOfferInterval() {
        return getLong("vip_offer_interval", DAY);
    }

    /** Dismissals after which VIP is no longer offered. */
    public int getVipPromoDismissLimit() {
        return getInt("vip_promo_dismiss_limit", 3);
    }

    public String getVipPromoTitle() {
        return getString("vip_promo_title", "Become VIP");
    }

    public String getVipPromoText() {
        return getString("vip_promo_text", "Play without ads and get extra rewards.");
    }

    /** Price lines of the VIP plans; %s is the price. */
    public String getVipPriceMessage0() {
        return getString("vip_price_message_0", "%s per week");
    }

    public String getVipPriceMessage1() {
        return getString("vip_price_message_1", "%s per month");
    }

    public String getVipPriceMessage2() {
        return getString("vip_price_message_2", "%s per year");
    }

    public boolean isGiftCardEnabled() {
        return getBoolean("gift_card_enabled", false);
    }

    public long getGiftCardDuration(GiftCard.GiftCardDenomination denomination) {
        // With a null denomination this reads the plain key; otherwise it reads the key for that
        // denomination, and each value falls back to the default on its own.
        return getLong(denominationKey("gift_card_duration", denomination), 7 * DAY);
    }

    public long getGiftCardGracePeriod(GiftCard.GiftCardDenomination denomination) {
        return getLong(denominationKey("gift_card_grace_period", denomination), DAY);
    }

    public long getGiftCardPlayTime(GiftCard.GiftCardDenomination denomination) {
        return getLong(denominationKey("gift_card_play_time", denomination), DAY);
    }

    public int getGiftCardTargetStage(GiftCard.GiftCardDenomination denomination) {
        return getInt(denominationKey("gift_card_target_stage", denomination), 3);
    }

    public int getGiftCardTargetAttempt(GiftCard.GiftCardDenomination denomination) {
        return getInt(denominationKey("gift_card_target_attempt", denomination), 5);
    }

    /** Time before a used ticket comes back. */
    public long getTicketCooldownMillis() {
        return getLong("ticket_cooldown_millis", 30 * MINUTE);
    }

    // ---- tele sena and world cup

    public boolean isTeleSenaEnabled() {
        return getBoolean("tele_sena_enabled", false);
    }

    public long getTeleSenaDurationMillis() {
        return getLong("tele_sena_duration_millis", DAY);
    }

    public long getTeleSenaRefreshIntervalMillis() {
        return getLong("tele_sena_refresh_interval_millis", HOUR);
    }

    public int getWorldCupLowMin() {
        return getInt("world_cup_low_min", 1);
    }

    public int getWorldCupLowMax() {
        return getInt("world_cup_low_max", 10);
    }

    public int getWorldCupHighMin() {
        return getInt("world_cup_high_min", 11);
    }

    public int getWorldCupHighMax() {
        return getInt("world_cup_high_max", 20);
    }

    public boolean isWorldCupDisabled() {
        return getBoolean("world_cup_disabled", true);
    }

    public long getWorldCupEndTime() {
        return getLong("world_cup_end_time", 0L);
    }

    public boolean isWorldCupTrialEnabled() {
        return getBoolean("world_cup_trial_enabled", false);
    }

    /** Stars above which the world cup trial is offered. */
    public int getWorldCupTrialMinStars() {
        return getInt("world_cup_trial_min_stars", 24);
    }

    public long getWorldCupFirstTrialDuration() {
        return getLong("world_cup_first_trial_duration", DAY);
    }

    public long getWorldCupTrialIntervalDuration() {
        return getLong("world_cup_trial_interval_duration", 7 * DAY);
    }

    public long getWorldCupSecondTrialDuration() {
        return getLong("world_cup_second_trial_duration", DAY);
    }

    /** Gem prices of world cup items. */
    public int getWorldCupRarePrice() {
        return getInt("world_cup_rare_price", 750);
    }

    public int getWorldCupOrdinaryPrice() {
        return getInt("world_cup_ordinary_price", 375);
    }

    public int getWorldCupRarePriceSecondary() {
        return getInt("world_cup_rare_price_secondary", 750);
    }

    public int getWorldCupOrdinaryPriceSecondary() {
        return getInt("world_cup_ordinary_price_secondary", 375);
    }

    // ---- reading values

    private static String denominationKey(String key, GiftCard.GiftCardDenomination denomination) {
        // Appends an underscore and the constant's name in lower case; Locale.US keeps the
        // lower-casing the same on devices whose locale changes letters, such as Turkish, where
        // 'I' lowers to a dotless i.
        return denomination == null ? key : key + "_" + denomination.name().toLowerCase(Locale.US);
    }

    private Object get(String key) {
        Object value = remoteConfig.getData(key);
        // A JSON null from the server counts as absent, so every typed reader falls back to its
        // default instead of failing a type test.
        return value == JSONObject.NULL ? null : value;
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number reads as true, but the value is first cut to an int; for example
            // 0.5 becomes 0 and reads as false.
            return ((Number) value).intValue() != 0;
        }
        // Only the words true and false, in any case, are accepted as text; "yes" or "1" sent as a
        // string gives the default.
        if (value instanceof String && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value))) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    private int getInt(String key, int defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            // intValue drops any fraction and cuts longs to 32 bits; for example 2.9 gives 2.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // trim allows values such as " 12 "; text like "12.0" does not parse as an int and
                // gives the default.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private long getLong(String key, long defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            // Times sent as JSON numbers arrive here; fractional numbers are truncated toward
            // zero.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                // Lets the server send large times as text; for example "1700000000000" parses,
                // while "1.7e12" fails and gives the default.
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private double getDouble(String key, double defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                // Also accepts text such as "0.75" or "1e-1"; anything else gives the default.
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private String getString(String key, String defaultValue) {
        Object value = get(key);
        // No conversion is done: a number or boolean sent for a text key gives the default, not
        // its string form.
        return value instanceof String ? (String) value : defaultValue;
    }

    private JSONArray getArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof String) {
            try {
                // A string that holds JSON array text is parsed on every call; any parse failure
                // gives null, which callers treat like a missing key.
                return new JSONArray((String) value);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private int[] getIntArray(String key, int[] defaultValue) {
        return toIntArray(getArray(key), defaultValue);
    }

    private static int[] toIntArray(JSONArray array, int[] defaultValue) {
        if (array == null) {
            // The default array itself is returned, not a copy.
            return defaultValue;
        }
        int[] result = new int[array.length()];
        for (int i = 0; i < result.length; i++) {
            // optInt gives 0 for an entry it cannot read as a number, so the result always has the
            // same length as the server's array.
            result[i] = array.optInt(i);
        }
        return result;
    }

    /** Bikes by index; unknown indexes are left out; null when the server sent none. */
    private Bike.BikeType[] getBikeArray(String key) {
        // The null default lets a missing key (null) be told apart from an empty server list,
        // which gives an empty array.
        int[] indexes = getIntArray(key, null);
        if (indexes == null) {
            return null;
        }
        java.util.ArrayList<Bike.BikeType> bikes = new java.util.ArrayList<Bike.BikeType>();
        for (int index : indexes) {
            Bike.BikeType bike = Bike.BikeType.fromIndex(index);
            // Indexes for which fromIndex answers null are skipped, so the result can be shorter
            // than the server's list.
            if (bike != null) {
                bikes.add(bike);
            }
        }
        return bikes.toArray(new Bike.BikeType[0]);
    }
}
