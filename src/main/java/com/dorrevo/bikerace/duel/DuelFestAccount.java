/*
 * Links the signed-in Facebook id to a fest account for the duel lobby. setActivity must run
 * first, because it supplies the activity and the "festloginp" preferences that the dialogs and id
 * checks read. A login started by startLogin or beginLogin parks its callback in pendingCallback.
 * onResult then stores the user in DuelManager and runs verifyAccount, which compares the stored
 * "afbid" preference with the new id. On a mismatch, checkAccount asks the gateway for the account
 * and routes to linking, to an account-in-use dialog chain that ends in registerAccount, or to an
 * error dialog; the linking and matching paths end in the lobby's onAccountReady.
 */
package com.dorrevo.bikerace.duel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.duel.views.DuelActivity;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.fest.account.FestAccountGateway;
import com.dorrevo.bikerace.fest.dialogs.GenericButtonsDialog;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.text.NameAbbreviator;
import com.dorrevo.callbacks.FacebookManager;
import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.engine.geometry.GeometryUtils;
import com.xinggang.motofree.R;

import java.lang.ref.WeakReference;

public class DuelFestAccount
{
    /**
     * Outcome of checkAccount or resolveAccount; at most one method runs per gateway reply, and
     * none when checkAccount shows its own dialog or finds the ids equal.
     */
    public interface AccountCallback
    {
        public void onNotLinked();
        /**
         * Both callers pass, in order: the fest account name, the abbreviated bike name with fest
         * level, the lobby player name with fame level, and the abbreviated bike name.
         */
        public void onAccountInUse(String accountName, String festLevel, String playerName, String bikeFestLevel);
        public void onError();
    }

    /**
     * Continuation for a Facebook login; onResult and notifyFailed call it only while
     * pendingCallback is set.
     */
    private interface LoginCallback
    {
        public void onLoggedIn();
        public void onLoginFailed();
    }

    private DuelManager duelManager;
    private FestAccountGateway festClient;
    /**
     * A weak reference does not keep the activity alive, so get() can return null after the
     * activity has been collected.
     */
    private WeakReference<DuelActivity> activity;
    /**
     * Latest labels from checkAccount or resolveAccount, kept in fields so the UI-thread dialog in
     * checkAccount can still read playerLabel after onResult returns.
     */
    private String accountName;
    private String levelText;
    private String playerLabel;
    /**
     * Set by beginLogin and cleared by verifyAccount and by the in-use dialog's click; while it is
     * null, onResult and notifyFailed do nothing, so a repeated Facebook result is handled once.
     */
    private LoginCallback pendingCallback;
    private SharedPreferences prefs;

    /**
     * Default continuation used by startLogin: success goes on to verifyAccount, and failure goes
     * to onLoginDone.
     */
    private LoginCallback stateCallback = new LoginCallback()
    {
        public void onLoggedIn()
        {
            verifyAccount();
        }

        public void onLoginFailed()
        {
            onLoginDone();
        }
    };

    public DuelFestAccount()
    {
        init();
    }

    /**
     * Runs from the constructor. DuelManager.getInstance throws unless the instance already
     * exists, and DuelManager.init ensures this by assigning it before it creates this object.
     */
    public void init()
    {
        festClient = new FestAccountGateway();
        duelManager = DuelManager.getInstance();
    }

    public void setActivity(WeakReference<DuelActivity> ref)
    {
        activity = ref;
        // The reference must be live at this moment. The "festloginp" preferences hold the linked
        // Facebook id under "afbid".
        prefs = activity.get().getSharedPreferences("festloginp", Context.MODE_PRIVATE);
    }

    public void startLogin()
    {
        login(stateCallback);
    }

    public void login(LoginCallback callback)
    {
        beginLogin(callback);
    }

    /**
     * Clearing pendingCallback first stops a repeated onResult from starting a second check.
     * Example: on first use "afbid" is null, so the check goes to the gateway; once linkAccount
     * has saved the id, the next login with the same id goes straight to onAccountReady.
     */
    public void verifyAccount()
    {
        pendingCallback = null;

        String registeredFbid = prefs.getString("afbid", null);
        String currentFbid = DuelManager.getInstance().pendingResult.getId();

        if(registeredFbid == null || !registeredFbid.equals(currentFbid))
        {
            // A different account name leads to the in-use dialog, no saved link leads to
            // linkAccount, and a failed request leads to the error dialog that leaves the screen.
            checkAccount(new AccountCallback()
            {
                @Override
                public void onAccountInUse(String name, String playerName, String bikeName, String bikeFestName)
                {
                    showAccountInUse(name, playerName, bikeName, bikeFestName);
                }

                @Override
                public void onNotLinked()
                {
                    linkAccount();
                }

                @Override
                public void onError()
                {
                    showRetrieveError();
                }
            });
        }
        else
        {
            // this Facebook id is already linked
            duelManager.getLobby().onAccountReady();
        }
    }

    /**
     * First of two dialogs: its main button opens confirmAccountSwitch on the UI thread, and
     * Cancel gets no listener. The arguments reach showAccountDialog in a different order, so its
     * description shows the abbreviated bike name and the bike-and-level label.
     */
    private void showAccountInUse(final String name, final String playerName, final String bikeName, final String bikeFestName)
    {
        String message = activity.get().getString(R.string.Fest_Account_In_Use_Recover);

        showAccountDialog(message, bikeFestName, bikeName, playerName, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.get().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        confirmAccountSwitch(name, playerName, bikeName, bikeFestName);

                        // Cleared again after the confirmation opens, so a late login result
                        // cannot restart the flow.
                        pendingCallback = null;
                    }
                });
            }
        });
    }

    /**
     * Second dialog, where only Yes continues, by registering under the account name from the
     * gateway. With checkAccount's arguments, the question is filled with the bike-and-level label
     * and the lobby player label.
     */
    private void confirmAccountSwitch(final String name, final String playerName, final String bikeName, final String bikeFestName)
    {
        if(activity != null)
        {
            new GenericDialog(activity.get(), String.format(activity.get().getString(R.string.Fest_Account_In_Use_Confirm), playerName, bikeName),
                activity.get().getString(R.string.General_Yes), activity.get().getString(R.string.General_No),
                new GenericDialog.ActionListener()
                {
                    @Override
                    public void onAction()
                    {
                        registerAccount(name);
                    }
                },
                null
            ).show();
        }
    }

    /**
     * Fetches fest data for the given account name. On success it refreshes the tutorial, links
     * the current Facebook id, tells the lobby the account is ready and installs the HTTP cache.
     * Already-registered and error replies are only logged, and no dialog or lobby call follows
     * them.
     */
    public void registerAccount(final String name)
    {
        FestManager.getInstance().fetchFest(name, new PlayerProfile.RegistrationCallback()
        {
            @Override
            public void onAlreadyRegistered()
            {
                Log.d("FACEBOOK", "onPlayerAlreadyRegistered");             
            }

            @Override
            public void onSuccess()
            {
                Log.d("FACEBOOK", "onPlayerRegistered");
                Log.d("FACEBOOK", "Multiplayer FBID: " + MultiplayerManager.getInstance().getPlayerId());
                Log.d("FACEBOOK", "Duel FBID: " + DuelManager.getInstance().pendingResult.getId());

                FestManager.getInstance().getTutorial().refresh();
                linkAccount();

                DuelManager.getInstance().getLobby().onAccountReady();
                activity.get().installHttpCache();
            }

            @Override
            public void onError()
            {
                Log.d("FACEBOOK", "onRegisteredFailed");
            }
        });
    }

    /**
     * Posts to the UI thread, so any thread may call it. title labels button 1, which gets the
     * listener, and button 3 is Cancel without one; the description is filled from playerName and
     * bikeFestName.
     */
    public void showAccountDialog(final String title, final String playerName, final String bikeName, final String bikeFestName, final View.OnClickListener listener)
    {
        activity.get().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                GenericButtonsDialog.Builder builder = new GenericButtonsDialog.Builder(activity.get());

                String details = String.format(activity.get().getString(R.string.Fest_Account_In_Use_Description), playerName, bikeFestName);

                builder.setText(activity.get().getString(R.string.Fest_Account_In_Use_Title), null, details);
                builder.setButton(1, false, false, title, listener, true);
                builder.setButton(3, false, false, activity.get().getString(R.string.General_Cancel), null, false);

                builder.build().show();
            }
        });
    }

    /**
     * Sends the current Facebook id and user name to the gateway. The id is saved locally only on
     * success, so after a failure verifyAccount still finds no matching saved id.
     */
    private void linkAccount()
    {
        final String fbid = DuelManager.getInstance().pendingResult.getId();
        String name = FacebookManager.getInstance().getUserName();

        festClient.linkAccount(fbid, name, new PlayerProfile.FacebookCallback()
        {
            @Override
            public void onSuccess()
            {
                saveFbid(fbid);

                DuelManager.getInstance().getLobby().onAccountReady();
            }

            @Override
            public void onError()
            {
                showRetrieveError();
            }
        });
    }

    /**
     * Single-button dialog whose OK leaves the activity through onBackPressed.
     */
    public void showRetrieveError()
    {
        activity.get().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(activity != null)
                {
                    new GenericDialog(
                        activity.get(),
                        activity.get().getString(R.string.Fest_Mode_Dialog_Failed_Retrieve_Data),
                        activity.get().getString(R.string.General_OK),
                        new GenericDialog.ActionListener()
                        {
                            public void onAction()
                            {
                                activity.get().onBackPressed();
                            }
                        }
                    ).show();
                }
            }
        });
    }

    /**
     * Writes the key that verifyAccount and checkAccount compare against the current Facebook id.
     */
    private void saveFbid(String fbid)
    {
        prefs.edit().putString("afbid", fbid).apply();

        GeometryUtils.commitInBackground(prefs);
    }

    public void onLoginDone()
    {
    }

    /**
     * pendingCallback is set before the login starts, so a result passed to onResult finds it.
     */
    public void beginLogin(LoginCallback callback)
    {
        FacebookManager fb = FacebookManager.getInstance();
        pendingCallback = callback;
        fb.login(this.activity.get(), true);
    }

    /**
     * The user is stored through DuelManager.setResult before the callback runs, because
     * verifyAccount reads DuelManager.pendingResult. setResult drops the user when the lobby has
     * no player data, and verifyAccount then reads whatever pendingResult held before.
     */
    public void onResult(FacebookUser user)
    {
        if(pendingCallback != null)
        {
            duelManager.setResult(user);

            pendingCallback.onLoggedIn();
        }
    }

    public void notifyFailed()
    {
        if(pendingCallback != null)
        {
            pendingCallback.onLoginFailed();
        }
    }

    /**
     * If the gateway's account name is non-null and differs from the local profile name, the
     * account is in use. Otherwise, no saved id means not linked, and a saved id that differs from
     * the current one shows an already-associated dialog. Example: server name "A" and local name
     * "B" give onAccountInUse; equal names with no saved id give onNotLinked; equal names with a
     * saved id equal to the current one run no callback.
     */
    public void checkAccount(final AccountCallback callback)
    {
        final String fbid = DuelManager.getInstance().pendingResult.getId();

        festClient.requestAccount(fbid, new PlayerProfile.PlayerInfoCallback()
        {
            @Override
            public void onResult(String name, String bikeFestName, int bikeFestLevel)
            {
                accountName = name;

                PlayerProfile profile = FestManager.getInstance().getPlayerProfile();

                String playerName = profile.getName();
                String bikeName = NameAbbreviator.abbreviate(bikeFestName);
                String savedFbid = prefs.getString("afbid", null);

                // Both labels come from formatPlayerName: the lobby player name with the profile
                // fame level, and the abbreviated bike name with the fest level.
                playerLabel = formatPlayerName(duelManager.getLobby().getPlayerName(), profile.getFameLevel());
                levelText = formatPlayerName(bikeName, bikeFestLevel);

                if(accountName != null && playerName != null && !playerName.equals(accountName))
                {
                    callback.onAccountInUse(accountName, levelText, playerLabel, bikeName);
                }
                else
                {
                    if(savedFbid == null)
                    {
                        callback.onNotLinked();
                    }
                    else if(activity != null && (fbid == null || !fbid.equals(savedFbid)))
                    {
                        activity.get().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(activity != null)
                                {
                                    new GenericDialog(activity.get(),
                                                      String.format(activity.get().getString(R.string.Fest_Account_In_Use_Already_Associated), playerLabel),
                                                      activity.get().getString(R.string.General_OK),
                                                      null).show();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onError()
            {
                callback.onError();
            }
        });
    }

    /**
     * Makes the same gateway request and builds the same labels as checkAccount, but every reply
     * goes to onAccountInUse without comparing names or saved ids.
     */
    public void resolveAccount(final AccountCallback callback)
    {
        String fbid = DuelManager.getInstance().pendingResult.getId();

        festClient.requestAccount(fbid, new PlayerProfile.PlayerInfoCallback()
        {
            @Override
            public void onResult(String name, String bikeFestName, int bikeFestLevel)
            {
                accountName = name;

                String bikeName = NameAbbreviator.abbreviate(bikeFestName);
                PlayerProfile profile = FestManager.getInstance().getPlayerProfile();

                playerLabel = formatPlayerName(duelManager.getLobby().getPlayerName(), profile.getFameLevel());
                levelText = formatPlayerName(bikeName, bikeFestLevel);

                callback.onAccountInUse(accountName, levelText, playerLabel, bikeName);
            }

            @Override
            public void onError()
            {
                callback.onError();
            }
        });
    }

    /**
     * Fills the name-and-level string resource with one string and one integer; callers pass
     * either a player name or a bike name.
     */
    private String formatPlayerName(String bikeName, int level)
    {
        return String.format(activity.get().getString(R.string.Fest_Account_Player_Name_And_Level), bikeName, level);
    }
}
