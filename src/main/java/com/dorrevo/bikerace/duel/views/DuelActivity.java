/*
 * Hosts the duel screens of the game by placing one fragment at a time in its root layout, chosen
 * from the intent extras. Dialogs, link clicks, open and close handling and root view lookups are
 * handed to whichever fragment is current. On resume, when no duel session is active, it reaches
 * the server in one of three ways: by resolving the player's account, by registering a new fest
 * player, or by opening a DuelClient directly. That client reports connection changes, maintenance
 * and found matches back here and to the current fragment. A found match or a loaded replay starts
 * PlayActivity and finishes this activity, and leavingForGame keeps onStop from tearing the client
 * down during that hand-off.
 */
package com.dorrevo.bikerace.duel.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.eldatec.libs.core.ServerSettings;
import com.eldatec.libs.pomelo.client.MessageHandler;
import com.eldatec.libs.pomelo.protocol.PomeloMessage;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.activities.BitmapCache;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.activities.BaseFacebookActivity;
import com.dorrevo.bikerace.activities.BaseFacebookFragment;
import com.dorrevo.bikerace.activities.BaseFragment;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.activities.ActivityIntents.ExtrasBuilder;
import com.dorrevo.bikerace.activities.ActivityIntents.ExtrasReader;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.duel.DuelFestAccount;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.DuelLobby;
import com.dorrevo.bikerace.duel.DuelLobby.DuelEventListener;
import com.dorrevo.bikerace.duel.DuelLobby.DuelReplayListener;
import com.dorrevo.bikerace.duel.MatchIdListener;
import com.dorrevo.bikerace.duel.TickListener;
import com.dorrevo.bikerace.duel.model.DuelDetails;
import com.dorrevo.bikerace.duel.model.DuelMatch;
import com.dorrevo.bikerace.duel.model.DuelPlayer;
import com.dorrevo.bikerace.duel.net.DuelClient;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.PlayerProfile.RegistrationCallback;
import com.dorrevo.bikerace.multiplayer.ChatConfig;
import com.dorrevo.bikerace.multiplayer.LobbyView;
import com.dorrevo.bikerace.multiplayer.Match;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.callbacks.FacebookManager;
import com.xinggang.motofree.R;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;

public class DuelActivity extends BaseFacebookActivity implements MatchIdListener, DuelEventListener, LobbyView {

    /**
     * Picked once at class load: the staging key and default are used only when BuildFlags reports
     * a staging build.
     */
    public static final String SERVER_ADDRESS = BuildFlags.isStaging() ? ServerSettings.get("duel.staging", "staging.match-server.example") : ServerSettings.get("duel", "match-server.example");
    /**
     * Shared account controller taken from DuelManager in handleIntentExtras; onResume gives it
     * only a weak reference to this activity.
     */
    DuelFestAccount duelController;

    /**
     * Live connection, null until connectToServer runs and set back to null in onStop unless a
     * game is being launched; setFragment moves its listener registration from the old fragment to
     * the new one.
     */
    DuelClient duelClient;
    /**
     * Start time of the match already launched; -1 means none yet, so onMatchFound launches at
     * most once per activity instance.
     */
    private double matchStartTime = -1;
    /**
     * Set just before PlayActivity is started for a match or a replay, and cleared in onResume;
     * while it is true, onStop leaves the client alone.
     */
    private boolean leavingForGame;
    private DuelOpponentAlertView alertView;
    private DuelOverlayPopup maintenanceView;
    private ConnectionProblemView connectionView;
    /**
     * Becomes true on the first onConnectionStabilized and is reset in handleIntentExtras; until
     * then connection problems are ignored, so the overlay never appears before a connection has
     * been made once.
     */
    private boolean connected = false;

    /**
     * The view is created here but attached inside runOnUiThread, so this can be called from any
     * thread; an overlay that is already animating returns early, so repeated problem reports do
     * not re-add it.
     */
    @Override
    public void onConnectionProblem() {
        Log.d("CONNECTION", "DuelActivity: Connection problem");
        if (connected == false) {
            Log.d("CONNECTION", "DuelActivity: Connection problem: wasn't connected.");
            return;
        }
        if (connectionView == null) {
            connectionView = new ConnectionProblemView(getApplicationContext());
        }
        if (connectionView.isAnimating())
            return;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d("CONNECTION", "DuelActivity: Connection problem: show wifi view");
                // Detaching first matters because addView throws for a view that still has a
                // parent.
                removeConnectionView();
                RelativeLayout root = (RelativeLayout)getRootView();
                // getRootView returns null when no fragment is set, and then nothing is shown.
                if (root != null) {
                    root.addView(connectionView);

                    // The params are read after addView because the RelativeLayout gives the child
                    // its own LayoutParams on attach; the centering rule is added to those.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)connectionView.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    connectionView.setLayoutParams(layoutParams);

                    connectionView.startAnimation();
                }
            }

        });

    }

    /**
     * Detaches the connection overlay from whichever parent holds it, and does nothing when it was
     * never created or is already detached.
     */
    public void removeConnectionView() {
        if (connectionView != null) {
            if (connectionView.getParent() != null) {
                ViewGroup parent = (ViewGroup)connectionView.getParent();
                parent.removeView(connectionView);
            }
        }
    }

    /**
     * Enables the problem overlay from now on, removes any overlay on the UI thread, and registers
     * the notification listener again on every stabilization; onStop removes that listener by the
     * same "onNotification" key.
     */
    @Override
    public void onConnectionStabilized() {
        Log.d("CONNECTION", "DuelActivity: Connection stabilized");
        connected = true;
        if (connectionView != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d("CONNECTION", "DuelActivity: Connection stabilized: stop animation");
                    connectionView.stopAnimation();
                    removeConnectionView();
                }

            });
        }
        registerNotificationHandler();
    }

    /**
     * The default text is replaced by the body's "msg" field when present, and the alert is
     * skipped while FindingMatchFragment is the current fragment; a malformed body is caught and
     * only printed.
     */
    private void registerNotificationHandler() {
        DuelManager.getInstance().session.addListener("onNotification", new MessageHandler() {
            @Override
            public void onMessage(PomeloMessage message) {
                try {
                    String msg = "A player in your trophy range is looking for a match!";
                    if (message.getBodyJson().has("msg")) {
                        msg = message.getBodyJson().getString("msg");
                    }
                    if (!(getFragment() instanceof FindingMatchFragment))
                    {
                        showAlert(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Shows the opponent alert horizontally centered in the current root view and vibrates. The
     * view is detached first, so a second alert while one is on screen re-adds it instead of
     * throwing; alertAnimationDone removes it again.
     */
    public void showAlert(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) alertView.getParent();
                if (parent != null) {
                    parent.removeView(alertView);
                }
                RelativeLayout root = (RelativeLayout) getRootView();
                if (root != null) {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                    root.addView(alertView);

                    alertView.setText(msg);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) alertView.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    alertView.setLayoutParams(layoutParams);
                    alertView.show();
                    // Vibrator.vibrate takes milliseconds, so this is a 300 ms buzz.
                    v.vibrate(300);
                }
            }

        });
    }

    @Override
    public void onAppOutdated() {
        notifyAppOutdated();
    }

    /**
     * A new popup is built on each call, and its tick listener sends the player back to the main
     * screen. On the UI thread the connection overlay is stopped and removed first, so both are
     * not shown together, and then the popup is attached.
     */
    @Override
    public void onMaintenance() {
        maintenanceView = new DuelOverlayPopup(getApplicationContext(), "Maintenance", "The server is under maintenance. Try again in a few minutes!", new TickListener() {
            @Override
            public void onTick() {
                returnToMain();
            }
        });
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (connectionView != null) {
                    connectionView.stopAnimation();
                    RelativeLayout root = (RelativeLayout)getRootView();
                    if (root != null) {
                        root.removeView(connectionView);
                    }
                }

                ViewGroup parent = (ViewGroup)maintenanceView.getParent();
                if (parent != null) {
                    parent.removeView(maintenanceView);
                }
                RelativeLayout root = (RelativeLayout)getRootView();
                if (root != null) {
                    root.addView(maintenanceView);
                }
            }
        });
    }

    /**
     * Opens a new client on the given port and subscribes both this activity and the current
     * fragment; that fragment must implement DuelEventListener or the cast throws
     * ClassCastException. The client is also stored as DuelManager's matchStore.
     */
    public void connectToServer() {
        duelClient = new DuelClient(SERVER_ADDRESS, 3114, getApplicationContext());
        duelClient.addListener(this);
        duelClient.addListener((DuelEventListener) getFragment());
        DuelManager.getInstance().matchStore = duelClient;
    }

    /**
     * Exceptions during creation are logged to analytics and swallowed, so the activity carries on
     * in whatever state it reached; Errors are logged and rethrown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try {
            super.onCreate(savedInstanceState);
            handleIntentExtras(getIntent());
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onCreate", e);
        }
        catch (Error e)
        {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
            throw e;
        }
    }

    /**
     * Shared by onCreate and onNewIntent, so a new intent rebuilds the whole screen. It resets the
     * outdated and connected flags, reloads the layout and puts the fragment named by the extras
     * into Duel_Root. It then creates the alert view and registers the notification listener if a
     * session is already active.
     */
    private void handleIntentExtras(Intent intent)
    {
        outdatedNotified = false;
        Bundle extras = intent.getExtras();
        ExtrasReader extrasReader = new ExtrasReader(extras);
        connected = false;
        setContentView(R.layout.duel);
        duelController = DuelManager.getInstance().accountManager;

        this.fragmentManager = getFragmentManager();
        ScreenType duelFragment = extrasReader.getDuelFragment();
        // On first creation duelClient is still null, so setFragment only swaps fragments; on a
        // new intent with a live client it also moves the listener.
        setFragment(R.id.Duel_Root, duelFragment.createScreen());

        AnalyticsTracker.getInstance().trackFirstDuelSession();

        setUpViews();
    }

    /**
     * The alert view is created once per activity instance and reused across new intents.
     */
    private void setUpViews() {
        if (alertView == null) {
            alertView = new DuelOpponentAlertView(this, this);
        }
        if (DuelManager.getInstance().isActive()) {
            registerNotificationHandler();
        }
    }

    /**
     * Runs after the alert's animation ends; with no fragment the root is null, and the resulting
     * exception is caught and logged.
     */
    public void alertAnimationDone() {
        try {
            RelativeLayout root = (RelativeLayout) getRootView();
            root.removeView(alertView);
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "alertAnimationDone", e);
        }
    }

    /**
     * Screens this activity can show; the intent extras pick one, and MAIN is also the fallback
     * for any value without its own case.
     */
    public enum ScreenType {
        MAIN,
        RANKING,
        UPGRADE,
        NOT_ENOUGH_COINS,
        NOT_ENOUGH_RUBIES,
        HISTORY,
        SHOP,
        FINDING_MATCH;

        /**
         * Each call builds a new fragment, so returning to a screen never reuses an old instance.
         */
        public BaseFacebookFragment createScreen() {
            BaseFacebookFragment fragment;
            switch (this) {
                case RANKING:
                    fragment = new DuelRankingFragment();
                    break;
                case UPGRADE:
                    fragment = new DuelUpgradeFragment();
                    break;
                case NOT_ENOUGH_COINS:
                    fragment = new DuelNotEnoughCoinsFragment();
                    break;
                case NOT_ENOUGH_RUBIES:
                    fragment = new NotEnoughRubiesFragment();
                    break;
                case HISTORY:
                    fragment = new DuelHistoryFragment();
                    break;
                case SHOP:
                    fragment = new DuelShopFragment();
                    break;
                case FINDING_MATCH:
                    fragment = new FindingMatchFragment();
                    break;
                case MAIN:
                default:
                    fragment = new DuelMainFragment();
                    break;
            }
            return fragment;
        }
    }

    /**
     * Before the base class swaps fragments, the listener registration on the live client moves
     * from the outgoing fragment to the incoming one, so only the shown fragment gets duel events;
     * both must implement DuelEventListener. A running connection animation is stopped because its
     * overlay sits in the old fragment's root view.
     */
    @Override
    public void setFragment(int id, BaseFacebookFragment fragment) {
        if (duelClient != null) {
            duelClient.removeListener((DuelEventListener) getFragment());
            duelClient.addListener((DuelEventListener) fragment);
        }

        if (connectionView != null) {
            if (connectionView.isAnimating()) {
                connectionView.stopAnimation();
            }
        }
        super.setFragment(id, fragment);
    }

    /**
     * leavingForGame is set first so onStop keeps the client. PlayActivity is then started in DUEL
     * mode with the arena's world and level and the server start time, and this activity finishes
     * with the hold animation both ways.
     */
    private void launchDuelMatch(DuelMatch duelMatch, long time) {
        leavingForGame = true;
        Bundle extras = new ExtrasBuilder()
                .withWorldSelected(duelMatch.getArena().world)
                .withPhaseSelected(duelMatch.getArena().level)
                .withGameType(GameController.GameType.DUEL)
                .withMultiplayerExtraLife(false)
                .withIntentCreationTimeNow()
                .withDuelStartTime(time)
                .getBundle();

        Intent intent = new Intent();
        intent.setClass(this, PlayActivity.class);
        intent.putExtras(extras);
        startActivityAndFinish(intent, R.anim.hold, R.anim.hold);
    }


    // Only the first positive start time launches the match.
    public void onMatchFound(long time, DuelMatch match) {
        // Example: a call with time 0 does nothing; a later call with 5000 stores it and launches;
        // any call after that sees matchStartTime > 0 and is ignored.
        if (matchStartTime <= 0 && time > 0) {
            matchStartTime = time;
            launchDuelMatch(match, time);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends the fest player creation request, adding the access token and Facebook player id only
     * when logged in. The current fragment is cast to DuelMainFragment, so this must run only
     * while the main screen is shown. On success the fragment shows the new user and
     * connectToServer runs on the UI thread. An already registered player is only logged, and an
     * error shows the failed-to-create dialog.
     */
    private void registerPlayer()
    {
        // A guest registers under this device's guest id.
        String multiplayerId = ChatConfig.getInstance(this).getUserId();
        String multiplayerToken = null;
        String facebookId = null;
        if (MultiplayerManager.getInstance().isLoggedIn())
        {
            multiplayerToken = FacebookManager.getInstance().getAccessToken();
            facebookId = MultiplayerManager.getInstance().getPlayerId();
        }
        final DuelMainFragment mainFragment = (DuelMainFragment) getFragment();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainFragment.showCreatingUser();
            }
        });
        FestManager.getInstance().createPlayer(multiplayerId, facebookId, multiplayerToken, new RegistrationCallback() {
            @Override
            public void onSuccess() {

                Log.d("DUEL", "PlayerRegisteredOK");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainFragment.showNewUserCreated();
                        connectToServer();
                    }
                });
            }

            @Override
            public void onAlreadyRegistered() {
                Log.d("DUEL", "PlayerAlreadyRegistered");
            }

            @Override
            public void onError() {
                Log.d("DUEL", "PlayerRegisteredFailed");
                showDialogById(BaseActivity.DialogId.DUEL_FAILED_TO_CREATE_PLAYER.ordinal());
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Android does not replace getIntent here, so the extras are read from the intent passed
        // in.
        super.onNewIntent(intent);
        handleIntentExtras(intent);
    }

    /**
     * When no session is active, each resume picks how to reach the server. With fest disabled it
     * connects directly. With fest enabled a logged-in player's account is resolved, which
     * registers the player when not linked or registers the account on the returned host when it
     * is in use. A guest is registered. leavingForGame is cleared so a later stop tears the client
     * down normally.
     */
    @Override
    public void onResume()
    {
        try {
            super.onResume();
            // A weak reference, so the shared controller does not keep this activity alive.
            duelController.setActivity(new WeakReference<DuelActivity>(this));
            leavingForGame = false;
            final DuelManager duelManager = DuelManager.getInstance();
            Log.d("CONNECTION", "ON RESUME CALLED");
            if (!DuelManager.getInstance().isActive()) {
                Log.d("CONNECTION", "NOT CONNECTED");
                if (duelManager.isFestEnabled()) {
                    if (MultiplayerManager.getInstance().isLoggedIn()) {
                        final String facebookId = MultiplayerManager.getInstance().getPlayerId();
                        FacebookUser user = FacebookManager.getInstance().getUser(facebookId, true);

                        DuelManager.getInstance().setResult(user);

                        duelController.resolveAccount(new DuelFestAccount.AccountCallback() {

                            @Override
                            public void onNotLinked() {
                                registerPlayer();
                            }

                            @Override
                            public void onAccountInUse(String host, String device, String secret,
                                                       String playerId) {
                                duelController.registerAccount(host);
                                Log.d("CONNECTION", "RECOVER FB PLAYER");
                            }

                            @Override
                            public void onError() {
                            }
                        });
                    } else {

                        registerPlayer();
                        Log.d("CONNECTION", "HANDLE NEW USER");
                    }
                } else {
                    connectToServer();
                    Log.d("CONNECTION", "CONNECT TO SERVER");
                }
            } else {
                Log.d("CONNECTION", "ALREADY CONNECTED");
            }

            // Music resumes only when the window already has focus.
            if (hasWindowFocus()) {
                ((BikeRaceApplication)getApplication()).getMusicManager().resumeMusic();
            }

            // The cast throws on any screen other than the main fragment, and the empty catch
            // swallows that, so the duel state goes to analytics only while the main screen is
            // shown.
            try {
                DuelMainFragment mainFragment = (DuelMainFragment) getFragment();
                logDuelState();
            }
            catch (Exception ex) {
            }
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onResume", e);
        }
        catch (Error e)
        {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onResume", e);
            throw e;
        }
    }

    /**
     * Forwards focus changes to the current fragment, if any.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        BaseFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * A fragment that reports handlesOpenApp replaces the base behavior, but onOpenApp is called
     * on it either way.
     */
    @Override
    protected void openApp()
    {
        BaseFragment fragment = getFragment();
        boolean handled = fragment != null && fragment.handlesOpenApp();
        if ( ! handled)
        {
            super.openApp();
        }
        if (fragment != null)
        {
            fragment.onOpenApp();
        }
    }

    /**
     * Same pattern as openApp: the fragment can replace the base behavior, and is notified in both
     * cases.
     */
    @Override
    protected void closeApp()
    {
        BaseFragment fragment = getFragment();
        boolean handled = fragment != null && fragment.handlesCloseApp();
        if ( ! handled)
        {
            super.closeApp();
        }
        if (fragment != null)
        {
            fragment.onCloseApp();
        }
    }

    /**
     * With no fragment this returns null, which the overlay methods above either check for or
     * catch.
     */
    @Override
    protected View getRootView() {
        BaseFragment fragment = getFragment();
        return (fragment != null) ? fragment.getRootView() : null;
    }

    /**
     * Falls back to the START background when no fragment is set.
     */
    @Override
    protected BitmapCache.BackgroundId createBackground() {
        BaseFragment fragment = getFragment();
        return (fragment != null) ? fragment.getBackgroundType() : BitmapCache.BackgroundId.START;
    }

    /**
     * The fragment closes itself; with no fragment the player goes back to MainActivity.
     */
    @Override
    public void closeCurrentScreen() {
        BaseFragment fragment = getFragment();
        if (fragment != null) {
            fragment.closeScreen();
        } else {
            returnToMain();
        }
    }

    @Override
    protected void applyRemoteBike(Bike.BikeType bike) {
    }

    /**
     * The fragment gets the first chance to build a dialog for the id, and a null result falls
     * back to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        BaseFragment fragment = getFragment();
        Dialog dialog = null;
        if (fragment != null) {
            dialog = fragment.createDialog(dialogId);
        }
        return (dialog != null) ? dialog : super.onCreateDialog(dialogId);
    }

    /**
     * Returns false when there is no fragment; otherwise the fragment decides.
     */
    @Override
    protected boolean onLinkSelected(String link) {
        BaseFragment fragment = getFragment();
        return (fragment != null) ? fragment.shouldOverrideUrl(link) : false;
    }

    /**
     * Forwarded only when a Facebook fragment is current.
     */
    @Override
    protected void onSessionLoaded(FacebookUser user)
    {
        BaseFacebookFragment fragment = getFacebookFragment();
        if (fragment != null) {
            fragment.onSessionLoaded(user);
        }
    }

    @Override
    protected void onLoginFinished(boolean logged)
    {
        duelController.notifyFailed();
    }

    /**
     * The LobbyView callbacks below have no effect in this activity.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
    }

    @Override
    public void setEmptyVisible(boolean show) {
    }

    @Override
    public void showGames(List<Match> games, int cachedDataSize, int totalSize, boolean showPartial,
            boolean fromServer) {
    }

    @Override
    public void setLoading(boolean visible, boolean showListDisabler) {
    }

    @Override
    public void showMessage(String msg) {
    }

    /**
     * Removes the notification listener. Unless a game launch is in progress, it also detaches
     * this activity and the fragment from the client, turns off auto reconnect and drops the
     * reference, so onAccountRecovered will build a new client.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (DuelManager.getInstance().session != null) {
            DuelManager.getInstance().session.removeListener("onNotification");
        }
        if (duelClient != null && !leavingForGame) {
            duelClient.connect();
            duelClient.removeListener(this);
            duelClient.removeListener((DuelEventListener) getFragment());
            duelClient.autoReconnect = false;
            duelClient = null;
        }
    }

    /**
     * Goes to MainActivity's main screen with a fade and finishes this activity; the maintenance
     * popup and closeCurrentScreen with no fragment both lead here.
     */
    private void returnToMain() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        Bundle extras = new ExtrasBuilder().withMainFragment(MainActivity.ScreenType.MAIN).getBundle();
        intent.putExtras(extras);
        startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
    }

    /**
     * Installs the app's HTTP response cache (10 MB in the cache dir) once the duel account is
     * registered, so the avatars and pictures the duel screens load over HTTP are kept. A cache
     * already installed is left as it is; a failure only costs the caching.
     */
    public void installHttpCache() {
        try {
            if (HttpResponseCache.getInstalled() == null) {
                HttpResponseCache.install(new java.io.File(getCacheDir(), "http"), 10L * 1024 * 1024);
            }
        } catch (java.io.IOException e) {
            Log.w("DUEL", "HTTP cache not installed: " + e.getMessage());
        }
    }

    /**
     * Flags the fest profile for reload, shows the recovered dialog, and resets and refreshes the
     * lobby.
     */
    public void onAccountRecovered() {
        final DuelLobby duelLobby = DuelManager.getLobby();
        // A new client is created only when none exists, on the UI thread, and the lobby is
        // refreshed again after connecting.
        if (duelClient == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectToServer();
                    duelLobby.refresh();
                }
            });
        }
        FestManager.getInstance().setProfileReloadPending(true);
        showDialogById(BaseActivity.DialogId.DUEL_ACCOUNT_RECOVERED.ordinal());
        duelLobby.resetState();
        duelLobby.refresh();
    }

    /**
     * Keeps the outdated dialog to one showing per intent; handleIntentExtras resets it.
     */
    private boolean outdatedNotified = false;
    public void notifyAppOutdated() {
        if (!outdatedNotified) {
            outdatedNotified = true;
            showDialogById(BaseActivity.DialogId.DUEL_APP_OUTDATED.ordinal());
        }
    }

    /**
     * Works like launchDuelMatch, but in DUEL_REPLAY mode and without a start time. The replay
     * record is not put in the extras; it goes through the static DuelManager.matchRecord, set
     * before the activity is started.
     */
    public void startReplay(DuelDetails details) {
        leavingForGame = true;
        Bundle extras = new ExtrasBuilder()
                .withWorldSelected(details.getArena().world)
                .withPhaseSelected(details.getArena().level)
                .withGameType(GameController.GameType.DUEL_REPLAY)
                .withMultiplayerExtraLife(false)
                .withIntentCreationTimeNow()
                .getBundle();

        Intent intent = new Intent();
        intent.setClass(this, PlayActivity.class);
        intent.putExtras(extras);

        DuelManager.matchRecord = details;

        startActivityAndFinish(intent, R.anim.hold, R.anim.hold);
    }

    /**
     * Loads the replay for the id through the lobby; a loaded replay starts at once, and not-found
     * and failure both show the same failed-replay dialog.
     */
    @Override
    public void onMatchId(String matchId) {
        DuelLobby duelLobby = DuelManager.getInstance().getLobby();
        duelLobby.loadReplay(matchId, new DuelReplayListener() {

            @Override
            public void onReplayLoaded(DuelDetails match) {
                startReplay(match);
            }

            @Override
            public void onReplayNotFound(String str) {
                showDialogById(BaseActivity.DialogId.DUEL_FAILED_REPLAY.ordinal());
            }

            @Override
            public void onReplayFailed(String str) {
                showDialogById(BaseActivity.DialogId.DUEL_FAILED_REPLAY.ordinal());
            }

        });
    }

    /**
     * DuelManager is told the app went to the background only when the screen is not interactive
     * at pause time; a pause with the screen on does not count. isInteractive is used from API 20
     * (KITKAT_WATCH) and isScreenOn before that.
     */
    @Override
    public void onPause() {
        super.onPause();

        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        boolean screen;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screen = powerManager.isInteractive();
        } else {
            screen = powerManager.isScreenOn();
        }
        if (!screen) {
            DuelManager.getInstance().onEnterBackground();
        }
    }

    /**
     * Reports the lobby player's trophies, bike level, ranks and time offset to analytics;
     * onResume calls this inside a catch, so a failure here is swallowed.
     */
    private void logDuelState() {
        DuelPlayer player = DuelManager.getLobby().player;
        AnalyticsTracker.getInstance().trackDuelMainScreen(player.getTrophies(), player.getBikeLevel(), player.getLocalRank(), player.getTimeOffset(), player.getGlobalRank());
    }
}
