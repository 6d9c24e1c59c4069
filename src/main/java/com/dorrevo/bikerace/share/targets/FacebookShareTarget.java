/*
 * Shares an invite or race link to Facebook and logs the player in first when needed. sendShare
 * stores the link in the text field and posts at once if MultiplayerManager reports a login;
 * otherwise it asks through a yes/no dialog, and the yes action starts login on a background
 * thread. On success, the login callback either links the account, stores the new session id and
 * re-shares a web form of the invite code (for an invite share), or re-shares the stored text. The
 * second pass through sendShare then finds the player logged in and posts.
 */
package com.dorrevo.bikerace.share.targets;

import android.app.Activity;
import android.widget.Toast;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.multiplayer.MultiplayerLinkService;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.share.ShareTarget;
import com.dorrevo.callbacks.FacebookManager;
import com.xinggang.motofree.R;

public class FacebookShareTarget extends ShareTarget {
    /**
     * text, extra and link are written by sendShare and read later by postToFacebook and the login
     * callback, so sendShare must run before either of them.
     */
    private String text = null;
    private String extra = null;
    private String link = null;
    private Activity activity;
    private FacebookManager poster;

    /**
     * Set by share; it tells the login callback to link the account before re-sharing, and nothing
     * in this class sets it back to false.
     */
    private boolean awaitingLogin = false;

    private MultiplayerManager.LoginCallback loginCallback = new MultiplayerManager.LoginCallback() {
        @Override
        public boolean onLoginResult(boolean success) {
            if (success) {
                if(awaitingLogin) {
                    final MultiplayerManager manager = MultiplayerManager.getInstance();
                    MultiplayerLinkService.linkAccount(activity, manager.getPlayerId(), manager.getPlayerName(), new MultiplayerLinkService.LinkCallback() {
                        @Override
                        public void onLinkReady(String newSessionId) {
                            manager.setSessionId(newSessionId);
                            text = toShareUrl(manager.getInviteCode());
                            share(text);
                        }
                    });
                } else
                    share(text);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Couldn't login on facebook", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return true;
        }
    };

    private GenericDialog.ActionListener dialogListener = new GenericDialog.ActionListener() {
        @Override
        public void onAction() {
            // Login starts only if the player is still logged out when the yes button is pressed.
            if (multiplayerManager != null) {
                if (!multiplayerManager.isLoggedIn()) {
                    loginAndShare();
                }
            }
        }
    };

    /**
     * Initialized after the two listener fields but read only when they fire, by which time
     * construction has finished.
     */
    private MultiplayerManager multiplayerManager = MultiplayerManager.getInstance();

    public FacebookShareTarget(Activity activity) {
        super(activity);
        this.activity = activity;
        this.poster = FacebookManager.getInstance();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void share(String inviteCode)
    {
        String message = String.format("Let's play Bike Race? Click this link to start a race with me. %s", inviteCode);
        // Marks this as an invite share; the message built above goes to sendShare, which keeps
        // only the link.
        awaitingLogin = true;
        sendShare(message, "Let's race!", inviteCode);
    }

    @Override
    protected void sendShare(String message, String title, String link)
    {
        // Only the link is kept as the post text; the message and title are not used, and extra
        // and the link field are cleared to empty strings.
        text = link;
        extra = "";
        this.link = "";

        if (multiplayerManager.isLoggedIn()) {
            postToFacebook();
            AnalyticsTracker.getInstance().trackBestTimeShared("facebook");
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (context != null) {
                        GenericDialog dialog = new GenericDialog(context, context.getString(R.string.Share_NeedToLoginDialog), context.getString(R.string.Share_NeedToLoginDialogButtonYes), context.getString(R.string.Share_NeedToLoginDialogButtonNo), dialogListener, null);
                        dialog.show();
                    }
                }
            });
        }
    }

    @Override
    public int getIconRes() {
        return R.drawable.sharicon_facebook;
    }

    @Override
    public String getName() {
        return "FACEBOOK";
    }

    private void loginAndShare() {
        // Login runs on a new thread so the dialog's button handler returns at once; any Exception
        // or Error is logged instead of being left to end the thread unhandled.
        new Thread() {
            @Override
            public void run() {
                try {
                    multiplayerManager.login(activity, loginCallback);
                }
                catch (Exception ex) {
                    AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "peformFacebookLogin", ex);
                }
                catch (Error err) {
                    AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "peformFacebookLogin", err);
                }
            }
        }.start();
    }

    private void postToFacebook() {
        String urlIcon = context.getResources().getString(R.string.Find_SendFacebook_IconUrl);

        // Passes the cleared link field, the player id, the icon URL from resources and the stored
        // text to FacebookManager.share.
        poster.share(activity, link, multiplayerManager.getPlayerId(), urlIcon, text, extra, null, null);
    }

    private static String toShareUrl(String inviteCode) {
        if(inviteCode.startsWith("bikerace://"))
            return "http://www.links.example/play/" + inviteCode;
        return inviteCode;
    }
}
