/*
 * Runs Facebook sign-in and account linking for the fest mode of a FestActivity: a registration
 * dialog for anonymous players, a notice dialog offering Facebook login, and an options dialog for
 * linking the current player. Every Facebook action starts in requestFacebookProfile, which either
 * answers at once from the logged-in session or starts a login and keeps the callback in
 * pendingCallback until the activity calls onFacebookUser or onFacebookCancelled. The returned uid
 * is then looked up through the gateway. A conflicting player id leads to an account-in-use dialog
 * whose buttons fetch that player through loginListener; otherwise the current player is linked
 * through linkCurrentAccount. Fields such as conflictingId, accountReady and rememberAccount carry
 * state between these asynchronous steps, and the linked Facebook id is kept in shared preferences
 * under "afbid".
 */
package com.dorrevo.bikerace.fest.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.fest.FameScale;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.fest.dialogs.FacebookLoginNoticeDialog;
import com.dorrevo.bikerace.fest.dialogs.FestOptionsDialog;
import com.dorrevo.bikerace.fest.dialogs.FestRegisterDialog;
import com.dorrevo.bikerace.fest.dialogs.GenericButtonsDialog;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.text.ConnectivityChecker;
import com.dorrevo.bikerace.text.NameAbbreviator;
import com.dorrevo.engine.geometry.GeometryUtils;
import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.callbacks.FacebookManager;
import com.xinggang.motofree.R;

public class FacebookLoginController
{
    /**
     * Owning activity; it supplies strings, the UI thread, the content root and the registration
     * callback that resetState copies into sessionListener.
     */
    private FestActivity activity;
    /**
     * Options dialog, created once by showAccountSelectDialog and then reused;
     * refreshAccountDialog does nothing while it is still null.
     */
    private FestOptionsDialog accountDialog;
    /**
     * Registration dialog; createLoginDialog replaces it each time showLoginPrompt opens a new
     * one, and the Facebook lookup callbacks write the result into whichever instance is current.
     */
    private FestRegisterDialog loginDialog;
    /**
     * Most recent account-in-use dialog; each showAccountInUseDialog call overwrites it.
     */
    private GenericButtonsDialog alertDialog;

    /**
     * Player id that the last lookup found for the Facebook uid, or null when the uid has no
     * player. The switch, change and confirm listeners fetch this id later, so it must still hold
     * the value from the lookup whose dialog the user is answering.
     */
    private String conflictingId;
    /**
     * Formatted name-and-level label of the active player, built during a lookup and read later by
     * recoverClickListener for its confirmation message.
     */
    private String currentLabel;
    /**
     * Label of the player that owns the Facebook uid; it fills the first placeholder of the
     * confirmation message in recoverClickListener.
     */
    private String otherLabel;
    /**
     * When true, loginListener.onSuccess saves the session's Facebook id after a fetched player
     * arrives; only the three account-switching handlers set it.
     */
    private boolean rememberAccount = false;
    /**
     * Gate for linkCurrentAccount: linking happens only after a flow has set this true, and
     * resetState clears it at the start of each flow.
     */
    private boolean accountReady = false;
    /**
     * Keeps showLoginPrompt from building a second registration dialog while one is open; it is
     * cleared on submit, on a too-short name and on Back.
     */
    private boolean loginInProgress = false;
    private FestAccountGateway gateway;

    /**
     * Facebook session: login state, Facebook id, name and picture are all read from here rather
     * than cached.
     */
    private MultiplayerManager session;
    private SharedPreferences prefs;
    /**
     * Callback waiting for a Facebook login started by requestFacebookProfile; only the next login
     * request replaces it, so later onFacebookUser or onFacebookCancelled calls reach the most
     * recent one.
     */
    private ProfileCallback pendingCallback;
    /**
     * Registration callback taken from the activity in resetState; registration results and fetch
     * results are forwarded to it.
     */
    private PlayerProfile.RegistrationCallback sessionListener;

    /**
     * Receives the result of fetchFest when the user switches to the player that already owns the
     * Facebook uid.
     */
    private PlayerProfile.RegistrationCallback loginListener = new PlayerProfile.RegistrationCallback() {
        @Override
        public void onAlreadyRegistered()
        {
            sessionListener.onAlreadyRegistered();
        }

        @Override
        public void onSuccess()
        {
            // The id is saved only on the switching paths, where rememberAccount is true, and only
            // when a Facebook session exists to read it from.
            if (session.isLoggedIn() && rememberAccount) {
                saveAccountId(session.getPlayerId());
            }

            // After the switched player is loaded, links it to the current Facebook session; this
            // goes ahead because the switching handlers set accountReady first.
            linkCurrentAccount(FestManager.getInstance().getPlayerProfile().getUserId());
            if (sessionListener != null) {
                sessionListener.onSuccess();
            }
        }

        @Override
        public void onError()
        {
            sessionListener.onError();
        }
    };

    /**
     * Receives the result of gateway.linkAccount started from linkCurrentAccount.
     */
    private PlayerProfile.FacebookCallback linkListener = new PlayerProfile.FacebookCallback() {
        @Override
        public void onSuccess()
        {
            // Storing the session id makes refreshAccountDialog find the saved id equal to the
            // session id, so the dialog then shows the account as the player's own.
            saveAccountId(session.getPlayerId());
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    refreshAccountDialog();
                }
            });
        }

        @Override
        public void onError()
        {
            if (sessionListener != null) {
                sessionListener.onError();
            }
        }
    };

    /**
     * Handles submission of the registration dialog; uid is non-null only after the Facebook
     * button filled in a profile.
     */
    private FestRegisterDialog.RegisterListener dialogListener = new FestRegisterDialog.RegisterListener() {
        @Override
        public void onSubmit(String name, String uid)
        {
            // Names under two characters are rejected. For example, "A" shows the too-short
            // message, and because loginInProgress is cleared, a later showLoginPrompt can open
            // the dialog again.
            if (name.length() < 2) {
                loginInProgress = false;
                activity.showNameTooShort();
            } else {
                // A plain-name registration sends a null uid and a null token; a Facebook
                // registration saves the uid and sends the current access token with it.
                String securityToken = null;
                if (uid != null) {
                    saveAccountId(uid);
                    securityToken = FacebookManager.getInstance().getAccessToken();
                }

                // The outcome goes straight to sessionListener, not through loginListener, so the
                // saved id does not depend on rememberAccount here.
                FestManager.getInstance().createPlayer(name, uid, securityToken, sessionListener);
                activity.setLoading(true);
                loginInProgress = false;
            }
        }
    };

    /**
     * Facebook button inside the registration dialog: it fetches the Facebook profile, then checks
     * whether that uid already belongs to a player.
     */
    private final OnClickListener registerFacebookListener = new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            requestFacebookProfile(new ProfileCallback()
            {
                @Override
                public void onProfileReady(final Bitmap picture, final String uid, final String name)
                {
                    gateway.requestAccount(uid, new PlayerProfile.PlayerInfoCallback()
                    {
                        @Override
                        public void onResult(String conflictId, String playerName, int level)
                        {
                            conflictingId = conflictId;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // A known player for this uid offers to switch to it. No
                                    // current label is passed, because this player is still
                                    // anonymous, and the login button is restored since no profile
                                    // is shown.
                                    if (conflictingId != null) {
                                        showAccountInUseDialog(activity.getString(R.string.Fest_Account_In_Use_Recover),
                                                               name,
                                                               null,
                                                               formatPlayerLabel(playerName, level),
                                                               changeAccountClickListener);
                                        loginDialog.showLoginButton();
                                    } else {
                                        // With no conflict, the Facebook profile is shown in the
                                        // dialog and accountReady is set; the account is created
                                        // only when the user then submits.
                                        accountReady = true;
                                        if (loginDialog != null) {
                                            loginDialog.showFacebookProfile(picture, name, uid);
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError()
                        {
                            // A failed lookup is handled the same way as finding no player for the
                            // uid.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    accountReady = true;
                                    if (loginDialog != null) {
                                        loginDialog.showFacebookProfile(picture, name, uid);
                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public void onCancel()
                {
                    // Cancellation, including the offline case in requestFacebookProfile, puts the
                    // Facebook login button back in the registration dialog.
                    if (loginDialog != null) {
                        loginDialog.showLoginButton();
                    }
                }
            });
        }
    };

    /**
     * Switch chosen from the registration flow: resets the tutorial, loads the conflicting player
     * with rememberAccount set so the Facebook id is saved on success, and closes the registration
     * dialog.
     */
    private OnClickListener changeAccountClickListener = new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            FestManager.getInstance().getTutorial().reset();
            accountReady = true;
            rememberAccount = true;
            FestManager.getInstance().fetchFest(conflictingId, loginListener);
            loginDialog.dismiss();
        }
    };

    /**
     * Confirm handler of the Facebook notice dialog; it follows the same lookup as the options
     * dialog but without checking a saved id.
     */
    private FacebookLoginNoticeDialog.NoticeCallback facebookLoginListener = new FacebookLoginNoticeDialog.NoticeCallback() {
        @Override
        public void onConfirm()
        {
            requestFacebookProfile(new ProfileCallback()
            {
                @Override
                public void onProfileReady(final Bitmap picture, String uid, final String name)
                {
                    gateway.requestAccount(uid, new PlayerProfile.PlayerInfoCallback()
                    {
                        @Override
                        public void onResult(String conflictId, String otherPlayerName, int otherLevel)
                        {
                            conflictingId = conflictId;

                            // A conflict needs both ids non-null and different. With active "p1"
                            // and lookup result "p2" the in-use dialog appears; with result "p1",
                            // or null, the active player is linked instead.
                            PlayerProfile active = FestManager.getInstance().getPlayerProfile();
                            String activeId = active.getUserId();
                            currentLabel = formatPlayerLabel(active.getName(), active.getFameLevel());
                            otherLabel = formatPlayerLabel(otherPlayerName, otherLevel);
                            if (conflictingId != null && activeId != null && !activeId.equals(conflictingId)) {
                                showAccountInUseDialog(activity.getString(R.string.Fest_Account_In_Use_Recover),
                                                       name,
                                                       currentLabel,
                                                       otherLabel,
                                                       recoverClickListener);
                            } else {
                                accountReady = true;
                                linkCurrentAccount(activeId);
                            }
                        }

                        @Override
                        public void onError()
                        {
                        }
                    });
                }

                @Override
                public void onCancel()
                {
                    // Cancelling re-shows the notice with force set, so the "fbln" flag that
                    // normally keeps it from appearing again is bypassed.
                    showFacebookLoginNotify(true);
                }
            });
        }
    };

    /**
     * Recover button of the in-use dialog; it asks for a yes/no confirmation before switching, and
     * only Yes proceeds, through confirmDialogListener.
     */
    private OnClickListener recoverClickListener = new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if (activity != null) {
                String message =
                        String.format(activity.getString(R.string.Fest_Account_In_Use_Confirm), otherLabel, currentLabel);
                GenericDialog dialog = new GenericDialog(activity,
                                                         message,
                                                         activity.getString(R.string.General_Yes),
                                                         activity.getString(R.string.General_No),
                                                         confirmDialogListener,
                                                         null);
                dialog.show();
            }
        }
    };

    /**
     * Change button used when a Facebook id is already saved; it switches at once, without the
     * confirmation step that recoverClickListener adds.
     */
    private OnClickListener switchAccountClickListener = new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            accountReady = true;
            rememberAccount = true;
            FestManager.getInstance().fetchFest(conflictingId, loginListener);
            activity.onAccountSwitched();
        }
    };

    /**
     * Yes handler of the recover confirmation; it performs the same switch as
     * switchAccountClickListener.
     */
    private GenericDialog.ActionListener confirmDialogListener = new GenericDialog.ActionListener() {
        @Override
        public void onAction()
        {
            accountReady = true;
            rememberAccount = true;
            FestManager.getInstance().fetchFest(conflictingId, loginListener);
            activity.onAccountSwitched();
        }
    };

    /**
     * Link button of the options dialog; the saved "afbid" value decides which conflict dialog
     * appears and whether linking is allowed.
     */
    private OnClickListener linkClickListener = new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            requestFacebookProfile(new ProfileCallback()
            {
                @Override
                public void onProfileReady(final Bitmap picture, String uid, final String name)
                {
                    gateway.requestAccount(uid, new PlayerProfile.PlayerInfoCallback()
                    {
                        @Override
                        public void onResult(String conflictId, String otherPlayerName, int otherLevel)
                        {
                            conflictingId = conflictId;

                            PlayerProfile active = FestManager.getInstance().getPlayerProfile();
                            String activeId = active.getUserId();
                            // Facebook id saved earlier by saveAccountId, or null if this device
                            // never stored one.
                            String associatedFb = prefs.getString("afbid", null);
                            currentLabel = formatPlayerLabel(active.getName(), active.getFameLevel());
                            otherLabel = formatPlayerLabel(otherPlayerName, otherLevel);
                            // The abbreviated name is used only in the conflict dialogs here; the
                            // other flows pass the full name.
                            String userName = NameAbbreviator.abbreviate(name);
                            if (conflictingId != null && activeId != null && !activeId.equals(conflictingId)) {
                                // With no saved id the user must confirm through the recover
                                // dialog; with a saved id the change button switches straight
                                // away.
                                if (associatedFb == null) {
                                    showAccountInUseDialog(activity.getString(R.string.Fest_Account_In_Use_Recover),
                                                           userName,
                                                           currentLabel,
                                                           otherLabel,
                                                           recoverClickListener);
                                } else {
                                    showAccountInUseDialog(activity.getString(R.string.Fest_Account_In_Use_Change),
                                                           userName,
                                                           currentLabel,
                                                           otherLabel,
                                                           switchAccountClickListener);
                                }
                            } else {
                                // No conflicting player: link only if no Facebook id is saved yet;
                                // otherwise the saved association is kept.
                                if (associatedFb == null) {
                                    accountReady = true;
                                    linkCurrentAccount(activeId);
                                } else {
                                    // The player is already linked to a different Facebook account
                                    if (uid == null || !uid.equals(associatedFb)) {
                                        // The uid from this login differs from the saved id, so
                                        // the user is told the player is already tied to another
                                        // account.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                if (activity != null) {
                                                    String message = String.format(activity.getString(R.string.Fest_Account_In_Use_Already_Associated), currentLabel);
                                                    GenericDialog dialog = new GenericDialog(activity,
                                                                                             message,
                                                                                             activity.getString(R.string.General_OK),
                                                                                             null);
                                                    dialog.show();
                                                }
                                            }
                                        });
                                    }

                                    // Runs whether or not the notice was shown, so the options
                                    // dialog shows the saved association.
                                    refreshAccountDialog();
                                }
                            }
                        }

                        @Override
                        public void onError()
                        {
                        }
                    });
                }

                @Override
                public void onCancel()
                {
                }
            });
        }
    };

    public FacebookLoginController(FestActivity activity)
    {
        this.activity = activity;
        this.session = MultiplayerManager.getInstance();
        this.gateway = new FestAccountGateway();
        // All saved state (the "afbid" id and the "fbln" flag) lives in this private preferences
        // file.
        this.prefs = activity.getSharedPreferences("festloginp", Context.MODE_PRIVATE);
    }

    /**
     * Called at the start of each flow so that flags from an earlier, abandoned flow cannot
     * trigger linking or saving.
     */
    private void resetState()
    {
        accountReady = false;
        rememberAccount = false;
        conflictingId = null;
        sessionListener = activity.getRegistrationCallback();
    }

    /**
     * Builds and shows the in-use dialog on the UI thread; title becomes the action button's label
     * and action runs when it is pressed.
     */
    private void showAccountInUseDialog(final String title,
                                        final String name,
                                        final String currentPlayerLabel,
                                        final String otherPlayerLabel,
                                        final OnClickListener action)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Built on every call so the title, message and button action match this conflict.
                GenericButtonsDialog.Builder builder = new GenericButtonsDialog.Builder(activity);
                // The description shows the Facebook name and the label of the player that already
                // owns that account.
                String message = String.format(activity.getString(R.string.Fest_Account_In_Use_Description),
                                               name, otherPlayerLabel);
                builder.setText(activity.getString(R.string.Fest_Account_In_Use_Title), null, message);
                builder.setButton(1, false, false, title, action, true);
                builder.setButton(3, false, false, activity.getString(R.string.General_Cancel), null, false);
                alertDialog = builder.build();

                alertDialog.show();
            }
        });
    }

    /**
     * Returns true for any anonymous player, even when the registration dialog is already open and
     * nothing new is shown; returns false for registered players so the caller can go on.
     */
    public boolean showLoginPrompt()
    {
        PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
        if (profile.isAnonymous()) {
            if (!loginInProgress) {
                resetState();
                loginInProgress = true;
                AnalyticsTracker.getInstance().trackTournamentTutorialStep(AnalyticsTracker.TournamentTutorialStep.CREATE_PLAYER);
                loginDialog = createLoginDialog(dialogListener);
                // Back closes the dialog and then runs the activity's own Back handling, which is
                // posted so it runs after the dismiss.
                loginDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        // Back closes the dialog and is handed to the activity, and is reported as
                        // handled. Other keys go on to the dialog's views.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            loginInProgress = false;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    activity.onBackPressed();
                                }
                            });
                            return true;
                        }
                        return false;
                    }
                });
                loginDialog.show();
                // Marking "fbln" here means a later promptFacebookLogin will not also show the
                // Facebook notice.
                prefs.edit().putBoolean("fbln", true).apply();
                GeometryUtils.commitInBackground(prefs);
            }

            return true;
        }

        return false;
    }

    /**
     * Shows the Facebook notice at most once unless force is true; the flag is written before the
     * dialog is shown.
     */
    private void showFacebookLoginNotify(final boolean force)
    {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (activity != null) {
                        // Rechecks activity because the check runs later on the UI thread, after
                        // the outer check.
                        if (force || !prefs.getBoolean("fbln", false)) {
                            resetState();
                            prefs.edit().putBoolean("fbln", true).apply();
                            GeometryUtils.commitInBackground(prefs);
                            FacebookLoginNoticeDialog dialog = new FacebookLoginNoticeDialog(activity,
                                                                                             activity.getString(R.string.Fest_Facebook_Login_Notify),
                                                                                             activity.getString(R.string.General_Yes),
                                                                                             activity.getString(R.string.General_No),
                                                                                             facebookLoginListener,
                                                                                             null,
                                                                                             session.isLoggedIn(),
                                                                                             session.getPlayerName());
                            dialog.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Non-forced variant, so the notice appears only if neither it nor the registration dialog has
     * been shown before.
     */
    public void promptFacebookLogin()
    {
        showFacebookLoginNotify(false);
    }

    /**
     * Lazily creates the options dialog, fills it with the current state and shows it.
     */
    public void showAccountSelectDialog()
    {
        resetState();

        if (accountDialog == null) {
            accountDialog = new FestOptionsDialog(activity, linkClickListener);
            accountDialog.setHost(activity, activity.getContentRoot());
        }

        refreshAccountDialog();
        accountDialog.show();
    }

    /**
     * Chooses ownership flags from the saved id and the session. Saved "100" with session "100":
     * isMine. Saved "100" with another or no session: isOthers, and the saved account's Facebook
     * profile is fetched. Nothing saved: isOthers without a fetch.
     */
    public void refreshAccountDialog()
    {
        if (accountDialog != null) {
            final boolean isMine;
            final boolean isOthers;
            final boolean fetchFacebookData;

            String associateFb = prefs.getString("afbid", null);
            String fbId = null;
            if (session.isLoggedIn()) {
                fbId = session.getPlayerId();
            }

            if (associateFb != null && !associateFb.equals(fbId)) {
                isMine = false;
                isOthers = true;
                fetchFacebookData = true;
            } else if (associateFb != null && associateFb.equals(fbId)) {
                isMine = true;
                isOthers = false;
                fetchFacebookData = false;
            } else {
                isMine = false;
                isOthers = true;
                fetchFacebookData = false;
            }

            // The first binding always uses the session's picture and name; in the fetch case it
            // is overwritten when the saved account's profile arrives.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    PlayerProfile playerProfile = FestManager.getInstance().getPlayerProfile();
                    FameScale fameScale = FestManager.getInstance().getFameScale();
                    int currentLevel = playerProfile.getFameLevel();
                    // The target shown is the fame required for the next level; at level 3 it is
                    // getFameAt(4).
                    int nextFame = fameScale.getFameAt(currentLevel + 1);

                    accountDialog.bindData(session.getFacebookPicture(),
                                                    session.getPlayerName() == null ? "" : NameAbbreviator.abbreviate(session.getPlayerName()).toUpperCase(),
                                                    playerProfile.getName(),
                                                    currentLevel,
                                                    isMine,
                                                    isOthers,
                                                    playerProfile.getFamePoints(),
                                                    nextFame);
                }
            });

            if (fetchFacebookData) {
                FacebookManager.getInstance().requestProfile(associateFb, true, new com.dorrevo.callbacks.ProfileCallback()
                {
                    @Override
                    public void onProfile(final FacebookUser user, boolean hasEdited)
                    {
                        // A null user leaves the first binding from the session in place.
                        if (user != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
                                    int nextFame = FestManager.getInstance().getFameScale().getFameAt(profile.getFameLevel() + 1);
                                    // Here both ownership flags are true, unlike the first binding
                                    // for the same case, where isMine is false.
                                    accountDialog.bindData(user.getPicture(),
                                                                    user.getName().toUpperCase(),
                                                                    profile.getName(),
                                                                    profile.getFameLevel(),
                                                                    true,
                                                                    true,
                                                                    profile.getFamePoints(),
                                                                    nextFame);
                                }
                            });
                        }
                    }
                }, null);
            }
        }
    }

    /**
     * Either answers synchronously from the session, starts a login whose result comes back
     * through onFacebookUser or onFacebookCancelled, or cancels when offline.
     */
    private void requestFacebookProfile(final ProfileCallback callback)
    {
        if (session.isLoggedIn()) {
            if (callback != null) {
                callback.onProfileReady(session.getFacebookPicture(), session.getPlayerId(), session.getPlayerName());
            }
        } else {
            if (ConnectivityChecker.isConnected(activity)) {
                FacebookManager facebookManager = FacebookManager.getInstance();
                pendingCallback = callback;
                facebookManager.login(activity, true);
            } else {
                // Offline: the callback's cancel path runs first, then the offline message is
                // shown.
                if (callback != null) {
                    callback.onCancel();
                }
                GenericDialog dialog = new GenericDialog(activity,
                                                         activity.getString(R.string.RankingFacebookOffline),
                                                         activity.getString(R.string.General_OK),
                                                         null);
                dialog.show();
            }
        }
    }

    /**
     * Syncs the player profile. When sync is unauthorized and the logged-in Facebook id matches
     * the saved one, relinks and retries once. The retry uses syncCallback, which reports
     * unauthorized directly, so it cannot loop.
     */
    public void verifyAccount(final PlayerProfile.ItemCallback callback)
    {
        final PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
        // Used only for the single retry after a successful relink; unlike the first callback, its
        // onUnauthorized does not try again.
        final PlayerProfile.SyncCallback syncCallback = new PlayerProfile.SyncCallback() {
            @Override
            public void onFailure()
            {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onSuccess()
            {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onUnauthorized()
            {
                if (callback != null) {
                    callback.onUnauthorized();
                }
            }
        };

        profile.syncProfile(new PlayerProfile.SyncCallback() {
            @Override
            public void onFailure()
            {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onSuccess()
            {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onUnauthorized()
            {
                String associateFb = prefs.getString("afbid", null);
                // Relinking is tried only when the session's Facebook account is the one saved for
                // this player; otherwise unauthorized is passed on.
                if (session.isLoggedIn() && session.getPlayerId().equals(associateFb)) {
                    Runnable onAccept = new Runnable() {
                        @Override
                        public void run()
                        {
                            profile.syncProfile(syncCallback);
                        }
                    };

                    Runnable onCancel = new Runnable() {
                        @Override
                        public void run()
                        {
                            if (callback != null) {
                                callback.onUnauthorized();
                            }
                        }
                    };

                    linkAccountThen(onAccept, onCancel);
                } else if (callback != null) {
                    callback.onUnauthorized();
                }
            }
        });
    }

    /**
     * Entry point the activity calls when a Facebook login started by requestFacebookProfile
     * succeeds.
     */
    public void onFacebookUser(FacebookUser user)
    {
        if (pendingCallback != null) {
            pendingCallback.onProfileReady(user.getPicture(), user.getId(), user.getName());
        }
    }

    /**
     * Entry point the activity calls when that login is cancelled.
     */
    public void onFacebookCancelled()
    {
        if (pendingCallback != null) {
            pendingCallback.onCancel();
        }
    }

    //
    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Internals
    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    //

    private FestRegisterDialog createLoginDialog(FestRegisterDialog.RegisterListener dialogListener)
    {
        // Also assigns the loginDialog field itself, so the field is set even before the caller
        // stores the return value.
        loginDialog = new FestRegisterDialog(activity,
                                             activity.getString(R.string.General_OK),
                                             dialogListener,
                                             false,
                                             registerFacebookListener,
                                             session.getFacebookPicture(),
                                             session.getPlayerName());
        return loginDialog;
    }

    /**
     * Does nothing unless a Facebook session exists and the current flow has set accountReady; the
     * result goes to linkListener.
     */
    private void linkCurrentAccount(String activeId)
    {
        if (session.isLoggedIn() && accountReady) {
            String uid = session.getPlayerId();
            String securityToken = FacebookManager.getInstance().getAccessToken();
            gateway.linkAccount(uid, securityToken, linkListener);
        }
    }

    /**
     * Links the session's Facebook account and runs onAccept on success or onCancel on error;
     * exactly one of the two runs for each reply.
     */
    private void linkAccountThen(final Runnable onAccept, final Runnable onCancel)
    {
        String facebookId = session.getPlayerId();
        String token = FacebookManager.getInstance().getAccessToken();
        gateway.linkAccount(facebookId, token, new PlayerProfile.FacebookCallback()
        {
            @Override
            public void onSuccess()
            {
                onAccept.run();
            }

            @Override
            public void onError()
            {
                onCancel.run();
            }
        });
    }

    /**
     * Stores the Facebook id under "afbid", the key that refreshAccountDialog, linkClickListener
     * and verifyAccount read.
     */
    private void saveAccountId(String id)
    {
        prefs.edit().putString("afbid", id).apply();
        GeometryUtils.commitInBackground(prefs);
    }

    /**
     * Fills the name-and-level string resource used in the in-use and confirmation dialogs.
     */
    private String formatPlayerLabel(final String playerName, final int level)
    {
        return String.format(activity.getString(R.string.Fest_Account_Player_Name_And_Level),
                             playerName,
                             level);
    }

    /**
     * Result of requestFacebookProfile: onProfileReady with the Facebook picture, id and name, or
     * onCancel when login is cancelled or the device is offline.
     */
    private interface ProfileCallback
    {
        void onCancel();

        void onProfileReady(Bitmap picture, String uid, String name);
    }
}
