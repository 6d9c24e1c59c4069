package com.dorrevo.bikerace.achievements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike.BikeType;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The game's achievements. Their progress is kept on the device (it counts whether or not the
 * player is signed in to Play Games) and copied to Play Games while signed in. Some achievements
 * belong to a bike: once every achievement of the bike's list is unlocked, the bike is earned and
 * the registered BikeEarnedListener is told (a bike earned while no listener is registered is
 * announced when one registers). Each unlocked achievement is handed to the registered
 * AchievementShowListener to be shown, one at a time.
 */
public class AchievementTracker {

    /** Told when the Play Games sign-in state changes. */
    public interface SignInStateListener {
        void onSignedIn();

        void onSignedOut();
    }

    /** Request code of the Play Games sign-in screen. */
    private static final int REQUEST_SIGN_IN = 9001;

    private static final String PREFS_NAME = "com.dorrevo.bikerace.achievements";
    private static final String KEY_WANTS_SIGN_IN = "wants_sign_in";
    private static final String KEY_PLAYER_ID = "player_id";
    private static final String KEY_VALUE = "v_";
    private static final String KEY_UNLOCKED = "u_";
    private static final String KEY_PENDING = "p_";
    private static final String KEY_ANNOUNCED = "b_";

    private static AchievementTracker instance = null;

    private final SharedPreferences prefs;
    private final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
    private final Map<BikeType, AchievementList> bikeLists = new EnumMap<BikeType, AchievementList>(BikeType.class);

    private final List<SignInStateListener> signInListeners = new ArrayList<SignInStateListener>();
    private final List<BikeEarnedListener> bikeListeners = new ArrayList<BikeEarnedListener>();
    private final List<AchievementShowListener> showListeners = new ArrayList<AchievementShowListener>();

    private final LinkedList<Achievement> showQueue = new LinkedList<Achievement>();
    private AchievementExtras showing = null;

    private WeakReference<Activity> activity = new WeakReference<Activity>(null);
    private boolean signedIn = false;
    private boolean signInRunning = false;

    private AchievementTracker(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        define("AchievDieXTimes", "Crash addict", "Crash 100 times", 100, BikeType.NINJA);
        define("AchievCreateGameEmail", "Mail rider", "Invite a friend to a game by e-mail", 1, BikeType.COP);
        define("AchievCreateGameSMS", "Text rider", "Invite a friend to a game by SMS", 1, BikeType.COP);
        define("AchievLikeBikeRacePage", "Fan", "Like the game's page", 1, BikeType.GIRL);
        define("AchievDorreVoPage", "Big fan", "Like the maker's page", 1, BikeType.GIRL);
        define("AchievBackFlipMulti", "Flipper", "Do 10 back flips in multiplayer races", 10, BikeType.ACROBATIC);
        define("AchievMultiplayerWinsLastLife", "Close call", "Win 5 multiplayer games on your last life", 5, BikeType.BEAT);
        define("AchievEasterEggs", "Egg hunter", "Find 10 Easter eggs", 10, BikeType.EASTER);
        define("AchievTournamentsTop1", "Champion", "Finish first in a tournament", 1, BikeType.ARMY);
        define("UnlockSantaBike", "Ho ho ho", "Unlock the Santa bike", 1, null);
        define("AchievGroupBike", "Ghost rider", "Get the ghost bike", 1, null);

        Map<BikeType, List<Achievement>> byBike = new EnumMap<BikeType, List<Achievement>>(BikeType.class);
        for (Achievement a : achievements.values()) {
            if (a.getBike() != null) {
                if (!byBike.containsKey(a.getBike())) {
                    byBike.put(a.getBike(), new ArrayList<Achievement>());
                }
                byBike.get(a.getBike()).add(a);
            }
        }
        for (Map.Entry<BikeType, List<Achievement>> e : byBike.entrySet()) {
            bikeLists.put(e.getKey(), new AchievementList(e.getKey(), e.getValue()));
        }
    }

    private void define(String id, String text, String description, int target, BikeType bike) {
        Achievement a = new Achievement(id, text, description, target, bike);
        a.restore(prefs.getInt(KEY_VALUE + id, 0), prefs.getBoolean(KEY_UNLOCKED + id, false),
                prefs.getBoolean(KEY_PENDING + id, false));
        achievements.put(id, a);
    }

    public static synchronized AchievementTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AchievementTracker(context.getApplicationContext());
        }
        return instance;
    }

    /** Reads the saved progress ahead of the first screen that needs it. */
    public static void preload(Context context) {
        getInstance(context);
    }

    /** The achievements that earn this bike, or null when no achievement earns it (or nothing is loaded yet). */
    public static AchievementList getAchievementsFor(BikeType bike) {
        AchievementTracker tracker;
        synchronized (AchievementTracker.class) {
            tracker = instance;
        }
        if (tracker == null || bike == null) {
            return null;
        }
        synchronized (tracker) {
            return tracker.bikeLists.get(bike);
        }
    }

    /** The bike a list earns; null for a null list. */
    public static BikeType bikeFor(AchievementList list) {
        return list == null ? null : list.getBike();
    }

    /**
     * The achievements that earn this bike. A bike that no achievement earns gets an empty list, so
     * its locked dialog shows no achievement.
     */
    public synchronized AchievementList achievementsFor(BikeType bike) {
        AchievementList list = bikeLists.get(bike);
        return list != null ? list : new AchievementList(bike, new ArrayList<Achievement>());
    }

    public synchronized void setActivity(WeakReference<Activity> activity) {
        this.activity = activity != null ? activity : new WeakReference<Activity>(null);
    }

    /** Signs in again, without asking, a player who signed in before and never signed out. */
    public void start() {
        boolean wanted;
        synchronized (this) {
            wanted = prefs.getBoolean(KEY_WANTS_SIGN_IN, false) && !signedIn && !signInRunning;
        }
        if (wanted) {
            track(new Runnable() {
                public void run() {
                    AnalyticsTracker.getInstance().trackGoogleSignInAttempt(true, true);
                }
            });
            runSignIn();
        }
    }

    /** The screen goes away: its activity is dropped and the progress saved. */
    public synchronized void release() {
        activity = new WeakReference<Activity>(null);
        save();
    }

    public synchronized boolean isSignedIn() {
        return signedIn;
    }

    public synchronized void addListener(SignInStateListener listener) {
        if (listener != null && !signInListeners.contains(listener)) {
            signInListeners.add(listener);
        }
    }

    /** The player asked to sign in. */
    public void signIn() {
        track(new Runnable() {
            public void run() {
                AnalyticsTracker.getInstance().trackGoogleSignInClicked();
            }
        });
        runSignIn();
    }

    /**
     * Signs out. fromGamesScreen is true when the player signed out inside the Play Games screen,
     * false for the game's own sign-out button.
     */
    public void signOut(boolean fromGamesScreen) {
        List<SignInStateListener> listeners;
        synchronized (this) {
            signedIn = false;
            prefs.edit().putBoolean(KEY_WANTS_SIGN_IN, false).remove(KEY_PLAYER_ID).apply();
            listeners = new ArrayList<SignInStateListener>(signInListeners);
        }
        if (!fromGamesScreen) {
            track(new Runnable() {
                public void run() {
                    AnalyticsTracker.getInstance().trackGoogleSignOutClicked();
                }
            });
        }
        for (SignInStateListener l : listeners) {
            l.onSignedOut();
        }
    }

    /** The Play Games achievements screen; throws when not signed in. */
    public Intent getAchievementsIntent() {
        Activity a = requireSignedInActivity();
        Task<Intent> task = PlayGames.getAchievementsClient(a).getAchievementsIntent();
        return task.getResult();
    }

    /** The result of the Play Games sign-in screen (request code 9001). */
    public void onActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_SIGN_IN) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            runSignIn();
        } else {
            synchronized (this) {
                signInRunning = false;
                prefs.edit().putBoolean(KEY_WANTS_SIGN_IN, false).apply();
            }
        }
    }

    /** Copies the progress kept on the device to Play Games (nothing while signed out). */
    public void syncAchievements() {
        Activity a;
        List<Achievement> all;
        synchronized (this) {
            a = activity.get();
            if (!signedIn || a == null) {
                return;
            }
            all = new ArrayList<Achievement>(achievements.values());
        }
        AchievementsClient client = PlayGames.getAchievementsClient(a);
        for (Achievement ach : all) {
            report(client, ach);
        }
    }

    /** Adds steps to an achievement; it unlocks once its target is reached. Unknown ids are ignored. */
    public void increment(String id, int steps) {
        Achievement a;
        boolean unlockedNow;
        synchronized (this) {
            a = achievements.get(id);
            if (a == null || a.isUnlocked() || steps <= 0) {
                return;
            }
            unlockedNow = a.addSteps(steps);
            save();
        }
        if (unlockedNow) {
            onUnlocked(a);
        } else {
            reportIfSignedIn(a);
        }
    }

    /** Unlocks an achievement at once. Unknown or already unlocked ids are ignored. */
    public void unlockAchievement(String id) {
        Achievement a;
        synchronized (this) {
            a = achievements.get(id);
            if (a == null || a.isUnlocked()) {
                return;
            }
            a.setUnlocked(true);
            save();
        }
        onUnlocked(a);
    }

    /** The achievement with this id, or null. */
    public synchronized Achievement getAchievement(String id) {
        return achievements.get(id);
    }

    /**
     * Unlocks (true) or locks again (false, e.g. when the purchase that earned it is refunded) an
     * achievement. Locking starts its count from zero; a bike it earned stays earned.
     */
    public void setAchieved(Achievement achievement, boolean achieved) {
        if (achievement == null) {
            return;
        }
        if (achieved) {
            unlockAchievement(achievement.getId());
            return;
        }
        synchronized (this) {
            achievement.setUnlocked(false);
            save();
        }
    }

    /** The achievements with this id that are still locked (empty once it is unlocked). */
    public synchronized Collection<Achievement> findAchievements(String id) {
        List<Achievement> found = new ArrayList<Achievement>();
        Achievement a = achievements.get(id);
        if (a != null && !a.isUnlocked()) {
            found.add(a);
        }
        return found;
    }

    /** The achievements with this id that wait for the player's action to come back. */
    public synchronized Collection<Achievement> getPending(String id) {
        List<Achievement> found = new ArrayList<Achievement>();
        Achievement a = achievements.get(id);
        if (a != null && a.isPending() && !a.isUnlocked()) {
            found.add(a);
        }
        return found;
    }

    /** The awaited action came back: the pending achievements with this id are unlocked. */
    public void clearPending(String id) {
        List<Achievement> done = new ArrayList<Achievement>();
        synchronized (this) {
            Achievement a = achievements.get(id);
            if (a != null && a.isPending() && !a.isUnlocked()) {
                a.setUnlocked(true);
                done.add(a);
            }
            save();
        }
        for (Achievement a : done) {
            onUnlocked(a);
        }
    }

    /** Registers the screen that grants bikes earned by achievements; bikes earned meanwhile are announced now. */
    public void registerBikeEarnedListener(BikeEarnedListener listener) {
        synchronized (this) {
            if (listener == null || bikeListeners.contains(listener)) {
                return;
            }
            bikeListeners.add(listener);
        }
        announceEarnedBikes();
    }

    /** Registers the screen that shows unlocked achievements; those waiting are shown now. */
    public void registerAchievementShowListener(AchievementShowListener listener) {
        synchronized (this) {
            if (listener == null || showListeners.contains(listener)) {
                return;
            }
            showListeners.add(listener);
        }
        showNext();
    }

    /** Drops a listener of any kind. */
    public synchronized void unregisterListener(Object listener) {
        bikeListeners.remove(listener);
        showListeners.remove(listener);
        signInListeners.remove(listener);
    }

    void onNotificationFinished(AchievementExtras extras) {
        synchronized (this) {
            if (showing != extras) {
                return;
            }
            showing = null;
        }
        showNext();
    }

    private void onUnlocked(Achievement a) {
        reportIfSignedIn(a);
        synchronized (this) {
            showQueue.add(a);
        }
        showNext();
        announceEarnedBikes();
    }

    private void showNext() {
        AchievementShowListener listener;
        Achievement next;
        AchievementExtras extras;
        synchronized (this) {
            if (showing != null || showQueue.isEmpty() || showListeners.isEmpty()) {
                return;
            }
            listener = showListeners.get(showListeners.size() - 1);
            next = showQueue.removeFirst();
            extras = new AchievementExtras(this);
            showing = extras;
        }
        listener.onAchievementShown(next, extras);
    }

    private void announceEarnedBikes() {
        List<AchievementList> earned = new ArrayList<AchievementList>();
        List<BikeEarnedListener> listeners;
        synchronized (this) {
            if (bikeListeners.isEmpty()) {
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            for (AchievementList list : bikeLists.values()) {
                String key = KEY_ANNOUNCED + list.getBike().name();
                if (list.isComplete() && !prefs.getBoolean(key, false)) {
                    editor.putBoolean(key, true);
                    earned.add(list);
                }
            }
            editor.apply();
            listeners = new ArrayList<BikeEarnedListener>(bikeListeners);
        }
        for (AchievementList list : earned) {
            for (BikeEarnedListener l : listeners) {
                l.onAchievementUnlocked(list);
            }
        }
    }

    private void runSignIn() {
        Activity a;
        synchronized (this) {
            a = activity.get();
            if (a == null || signInRunning) {
                return;
            }
            signInRunning = true;
        }
        final Activity signInActivity = a;
        PlayGames.getGamesSignInClient(a).signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                    onSignedIn(signInActivity);
                } else {
                    synchronized (AchievementTracker.this) {
                        signInRunning = false;
                    }
                }
            }
        });
    }

    private void onSignedIn(Activity a) {
        List<SignInStateListener> listeners;
        synchronized (this) {
            signInRunning = false;
            signedIn = true;
            SharedPreferences.Editor editor = prefs.edit().putBoolean(KEY_WANTS_SIGN_IN, true);
            PlayGames.getPlayersClient(a).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
                @Override
                public void onComplete(Task<Player> player) {
                    synchronized (AchievementTracker.this) {
                        if (player.isSuccessful() && signedIn) {
                            prefs.edit().putString(KEY_PLAYER_ID, player.getResult().getPlayerId()).apply();
                        }
                    }
                }
            });
            editor.apply();
            listeners = new ArrayList<SignInStateListener>(signInListeners);
        }
        PlayGames.getPlayerStatsClient(a).loadPlayerStats(false).addOnCompleteListener(new OnCompleteListener<AnnotatedData<PlayerStats>>() {
            @Override
            public void onComplete(final Task<AnnotatedData<PlayerStats>> task) {
                track(new Runnable() {
                    public void run() {
                        AnalyticsTracker.getInstance().trackGoogleSignedIn();
                        AnalyticsTracker.getInstance().trackPlayerStats(task.isSuccessful() ? task.getResult().get() : null);
                    }
                });
            }
        });
        for (SignInStateListener l : listeners) {
            l.onSignedIn();
        }
    }

    private void reportIfSignedIn(Achievement a) {
        Activity act;
        synchronized (this) {
            act = activity.get();
            if (!signedIn || act == null) {
                return;
            }
        }
        report(PlayGames.getAchievementsClient(act), a);
    }

    private static void report(AchievementsClient client, Achievement a) {
        if (a.isUnlocked()) {
            client.unlock(a.getId());
        } else if (a.getTarget() > 1 && a.getCurrentValue() > 0) {
            client.setSteps(a.getId(), a.getCurrentValue());
        }
    }

    private synchronized Activity requireSignedInActivity() {
        Activity a = activity.get();
        if (!signedIn || a == null) {
            throw new IllegalStateException("Not signed in to Play Games");
        }
        return a;
    }

    private void save() {
        SharedPreferences.Editor editor = prefs.edit();
        for (Achievement a : achievements.values()) {
            editor.putInt(KEY_VALUE + a.getId(), a.getCurrentValue());
            editor.putBoolean(KEY_UNLOCKED + a.getId(), a.isUnlocked());
            editor.putBoolean(KEY_PENDING + a.getId(), a.isPending());
        }
        editor.apply();
    }

    /** Analytics is optional here: before it is set up, the event is dropped. */
    private static void track(Runnable event) {
        try {
            event.run();
        } catch (IllegalStateException e) {
            // analytics not initialised yet
        }
    }
}
