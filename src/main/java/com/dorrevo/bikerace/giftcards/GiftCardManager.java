/*
 * Creates promotional gift cards, a five-dollar card first and then a ten-dollar one, and keeps
 * them persisted and expired on time. init builds the singleton, which loads the stored cards and
 * the new-user flag, expires stale cards and posts one Handler task per unused card, timed to its
 * remaining time. Each task reruns the expiry check and notifies the listener. Eligibility,
 * non-VIP status and ownership of one of three bike types are rechecked on each refresh, and if
 * any of them fails, every card is expired. Notifications are scheduled only for users flagged as
 * new on first launch.
 */
package com.dorrevo.bikerace.giftcards;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.abtest.ABTestManager;
import com.dorrevo.bikerace.vip.VipManager;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.engine.geometry.GeometryUtils;

import java.util.ArrayList;

public class GiftCardManager {
    public interface Listener {
        public void onCardsChanged();
    }

    private static GiftCardManager instance = null;
    private static boolean initialized = false;

    private GiftCardNotifier scheduler;
    private GiftCardStorage store;
    private GiftCardFactory factory;
    private AppRemoteConfig remoteConfig;

    private Handler handler;
    private Listener listener;

    private Context appContext = null;
    private AnalyticsTracker gameData = null;

    private ArrayList<GiftCard> cards;
    /**
     * Server-supplied start time. The five-dollar card and its earned notification are timed from
     * it, while the ten-dollar card is timed from the first card's start time.
     */
    private long startTime;
    private boolean isNewUser;
    /**
     * Used only in scheduleExpiryAlarms, as the lead time before a card's end at which the expiry
     * notification fires.
     */
    private long cardLifetime = 7200000L; //2 hours in milis

    private GiftCardManager(Context application, long serverStartTime) {
        if(application == null)
            throw new IllegalArgumentException("Application cannot be null!");

        this.appContext = application.getApplicationContext();
        this.gameData = AnalyticsTracker.getInstance();
        this.cards = new ArrayList<GiftCard>();
        this.store = new GiftCardStorage(application, serverStartTime);
        this.cards = store.loadGiftCards();
        this.factory = new GiftCardFactory();
        this.startTime = serverStartTime;
        this.remoteConfig = AppRemoteConfig.getInstance();
        // Created on the calling thread, so expiry tasks run on that thread's Looper.
        this.handler = new Handler();
        this.scheduler = new GiftCardNotifier(application);

        loadPreferences();
        // refreshCards runs before rescheduleHandler, so cards that expired while the app was
        // closed are saved as expired and get no task.
        refreshCards();
        rescheduleHandler();
    }

    public static GiftCardManager getInstance() {
        if(instance == null && !initialized)
            throw new IllegalStateException("Call init() first!");

        return instance;
    }

    public static void init(Context application, long serverStartTime) {
        if(instance == null){
            synchronized (GiftCardManager.class) {
                if(instance == null)
                    instance = new GiftCardManager(application, serverStartTime);
            }
        }
    }

    public void cancelNotifications() {
        scheduler.cancelNotifications();
    }

    public void scheduleNotifications() {
        if(isEligible() && isNewUser && canUseCards()) {
            scheduleNewCardAlarm();
            scheduleExpiryAlarms();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        this.rescheduleHandler();
    }

    public void clearListener() {
        this.listener = null;
    }

    public GiftCard getAvailableCard() {
        VipManager vipManager = VipManager.getInstance();

        // VIPs and subscribers never get a card; the check comes before refreshCards, so their
        // stored cards are not expired here.
        if(vipManager.isVipEnabled() || vipManager.isSubscriber())
            return null;

        refreshCards();
        for(GiftCard card : cards)
            if(card.isUnused())
                return card;

        return null;
    }

    /**
     * Filters the list as last refreshed, without refreshing it, so a card whose time has run out
     * stays in the result until the next refresh.
     */
    public ArrayList<GiftCard> getUsableCards() {
        ArrayList<GiftCard> cards = new ArrayList<GiftCard>();
        for(GiftCard card : this.cards)
            if(card.isUnused())
                cards.add(card);

        return cards;
    }

    public GiftCard getCardFor(int mapId, int mapItemId) {
        return createCard(mapId, mapItemId, true);
    }

    public boolean hasCardFor(int mapId, int mapItemId) {
        try {
            // Builds a trial card without storing it; any exception thrown during the check makes
            // the answer false.
            return (isNewUser && isEligible() && createCard(mapId, mapItemId, false) != null);
        }
        catch(Exception e){
            return false;
        }
    }

    public Boolean hasUsableCard() {
        refreshCards();
        for(GiftCard card : this.cards)
            if(card.isUnused())
                return true;

        return false;
    }

    /**
     * Passes the id to markUsed on every card, whatever its state, then persists the list.
     */
    public void setPlayerId(String playerId) {
        for(GiftCard card : cards)
            card.markUsed(playerId);

        store.saveGiftCards(cards);
    }

    private void notifyListener() {
        if(listener != null)
            listener.onCardsChanged();
    }

    private Runnable createExpiryTask() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    refreshCards();
                    notifyListener();
                } catch (Exception e) {
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    tracker.logError(e);
                }
            }
        };
    }

    private GiftCard createCard(int mapId, int mapItemId, boolean saveCard){
        GiftCard card = null;

        VipManager vipManager = VipManager.getInstance();
        if(vipManager.isVipEnabled() || vipManager.isSubscriber())
            return card;

        // The card count picks the denomination. With none stored, the new card is five dollars
        // and starts at startTime. With one stored, it is ten dollars and starts at the first
        // card's start time. With two or more, no card is created.
        if(cards.size() == 0)
            card = factory.createFiveDollarCard(appContext, GiftCard.GiftCardState.UNUSED, NtpTime.currentTime().getTime(), this.startTime, mapId, mapItemId);
        else if(cards.size() == 1)
            card = factory.createTenDollarCard(appContext, GiftCard.GiftCardState.UNUSED, NtpTime.currentTime().getTime(), cards.get(0).startTime, mapId, mapItemId);

        if(card != null) {
            if(saveCard) {
                this.cards.add(card);
            }

            // When cards cannot be used, the card is expired and null is returned. With saveCard
            // it has already been added, so it is still stored and counts toward the two-card
            // sequence.
            if(!canUseCards()){
                card.markExpired();
                card = null;
            }

            if(saveCard) {
                store.saveGiftCards(this.cards);
                rescheduleHandler();
                notifyListener();
            }
        }

        return card;
    }

    private boolean canUseCards() {
        VipManager vipManager = VipManager.getInstance();
        GameProgress progress = GameProgress.getInstance();

        return !vipManager.isVipEnabled() && !vipManager.isSubscriber()
                && (progress.isBikeAvailable(Bike.BikeType.GHOST) || progress.isBikeAvailable(Bike.BikeType.SUPER) || progress.isBikeAvailable(Bike.BikeType.ULTRA));
    }

    /**
     * A card is expired if eligibility fails, its remaining time is zero or less, or the player
     * cannot use cards. The list is saved on every call, even when nothing changed.
     */
    private void refreshCards() {
        for(GiftCard card : this.cards)
            if(!isEligible() || card.getRemainingMillis() <= 0 || !canUseCards())
                card.markExpired();

        store.saveGiftCards(this.cards);
    }

    private void scheduleExpiryAlarms() {
        ArrayList<GiftCard> cards = this.getUsableCards();

        for(GiftCard card : cards){
            if(card.isUnused()) {
                // Fires cardLifetime before the card ends. For example, a card ending 5 hours from
                // now gives a 5 h − 2 h = 3-hour delay, and a card with under 2 hours left gives a
                // negative delay.
                long millis = card.getEndTime() - cardLifetime - NtpTime.currentTime().getTime();
                scheduler.scheduleExpireNotification(card.denomination, millis);
            }
        }
    }

    private void scheduleNewCardAlarm() {
        if(cards.size() == 0) {
            long playTime = remoteConfig.getGiftCardPlayTime(GiftCard.GiftCardDenomination.FIVE_DOLLARS);
            // Delay until the play time is reached: with a one-hour play time and startTime 20
            // minutes ago, the alarm fires in 40 minutes.
            long millis = startTime + playTime - NtpTime.currentTime().getTime();
            scheduler.scheduleEarnedNotification(GiftCard.GiftCardDenomination.FIVE_DOLLARS, millis);
        } else if(cards.size() == 1) {
            long playTime = remoteConfig.getGiftCardPlayTime(GiftCard.GiftCardDenomination.TEN_DOLLARS);
            long millis = cards.get(0).startTime + playTime - NtpTime.currentTime().getTime();
            scheduler.scheduleEarnedNotification(GiftCard.GiftCardDenomination.TEN_DOLLARS, millis);
        }
    }

    private void loadPreferences() {
        // The user counts as new only on the first app open. Once written, the stored flag wins on
        // every later launch, so the first value sticks.
        boolean isNewUser = gameData.getAppOpenCount() == 0;
        SharedPreferences prefs = appContext.getSharedPreferences("com.tofreegames.bikerace.gftCardManager", 0);
        this.isNewUser = prefs.getBoolean("IS_NEW_USER", isNewUser);

        prefs.edit().putBoolean("IS_NEW_USER", this.isNewUser).apply();
        GeometryUtils.commitInBackground(prefs);
    }

    private void rescheduleHandler() {
        // Removes every pending callback and message on this handler first, so tasks are never
        // duplicated across calls.
        handler.removeCallbacksAndMessages(null);

        for(GiftCard card : this.cards) {
            long delay = card.getRemainingMillis();

            if(card.isUnused())
                handler.postDelayed(createExpiryTask(), delay);
        }
    }

    // Gift cards are off for A/B test groups 1-3 and when disabled remotely
    private boolean isEligible() {
        String playerId = BuildFlags.SessionInfo.getPlayerId();
        int group = ABTestManager.getInstance().getGroup(playerId);
        boolean isBlockedGroup = (group == 1 || group == 2 || group == 3);

        // The remote switch is read on each call, so turning it off expires all cards at the next
        // refresh.
        return !isBlockedGroup && remoteConfig.isGiftCardEnabled();
    }
}
