/*
 * Shows what a bike upgrade still lacks in coins and lets the player pay rubies to fill the pot
 * instead. The start button calls fillPot when the held rubies cover the pot cost, then
 * startUpgrade from the pot callback, and on success opens DuelUpgradeFragment flagged as started;
 * a ruby shortfall opens NotEnoughRubiesFragment with the missing amount. A failure in either step
 * shows a dialog built in createDialog whose button leads back to the upgrade screen. Connection
 * events turn the start button off and on, and onCreateView has to bind the views before
 * bindValues writes to them.
 */
package com.dorrevo.bikerace.duel.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.activities.BaseFacebookFragment;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.activities.BitmapCache;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.DuelLobby;
import com.dorrevo.bikerace.duel.model.UpgradeTimer;
import com.xinggang.motofree.R;

public class DuelNotEnoughCoinsFragment extends BaseFacebookFragment implements DuelLobby.DuelEventListener {
    private DuelLobby duelLobby;
    /**
     * Upgrade state read from the lobby; its coin requirement gives the shortfall shown in
     * bindValues.
     */
    private UpgradeTimer pot;

    private TextView title;
    private ImageView backButton;
    private View caption;
    private TextView caption1;
    private ImageView captionCoin;
    private TextView captionCoinValue;
    private TextView caption2;
    private ImageView startButton;
    private TextView startButtonText;
    private ImageView startButtonRuby;
    private TextView startButtonValue;

    /**
     * Goes back to the upgrade screen through closeScreen.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            closeScreen();
        }
    };

    /**
     * Fills the pot when the held rubies cover the pot cost. Otherwise it opens the rubies
     * screen with the shortfall; for example, a cost of 10 with 4 rubies passes 6 as missing.
     */
    View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            int needRubies = duelLobby.getPotRubyCost() - duelLobby.getRubies();
            if (needRubies <= 0) {
                duelLobby.fillPot(potListener);
            } else {
                NotEnoughRubiesFragment fragment = new NotEnoughRubiesFragment();
                fragment.setArguments(new ActivityIntents.ExtrasBuilder()
                        .withDuelFragment(DuelActivity.ScreenType.NOT_ENOUGH_COINS)
                        .withDuelMissingRubies(needRubies)
                        .getBundle());
                baseFacebookActivity.showFragment(R.id.Duel_Root, fragment);
            }
        }
    };

    /**
     * Second step of the start chain: once the pot is filled, starts the upgrade without the flag
     * passed as false.
     */
    DuelLobby.DuelCoinsCallback potListener = new DuelLobby.DuelCoinsCallback() {
        @Override
        public void onSuccess() {
            duelLobby.startUpgrade(upgradeListener, false);
        }

        @Override
        public void onFailure() {
            // The dialog for this id is built by createDialog in this fragment.
            baseFacebookActivity.showDialogById(BaseActivity.DialogId.DUEL_FAILED_TO_FILL_POT.ordinal());
        }
    };

    /**
     * Last step of the start chain: opens the upgrade screen with the started flag set.
     */
    DuelLobby.DuelUpgradeCallback upgradeListener = new DuelLobby.DuelUpgradeCallback() {
        @Override
        public void onSuccess() {
            DuelUpgradeFragment fragment = new DuelUpgradeFragment();
            fragment.setArguments(new ActivityIntents.ExtrasBuilder()
                    .withDuelStartedUpgrade(true)
                    .getBundle());
            baseFacebookActivity.showFragment(R.id.Duel_Root, fragment);
        }

        @Override
        public void onFailure() {
            baseFacebookActivity.showDialogById(BaseActivity.DialogId.DUEL_FAILED_TO_START_UPGRADE.ordinal());
        }
    };

    public DuelNotEnoughCoinsFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.duel_not_enough_coins_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        try {
            // The lobby and upgrade are read before the views are bound, because bindValues uses
            // both.
            duelLobby = DuelManager.getInstance().getLobby();
            pot = duelLobby.getUpgrade();

            performFacebookLogin();
            bindValues();

            baseFacebookActivity.setDefaultLayoutFont(rootView.findViewById(R.id.Duel_NotEnoughCoins_Root));
            backButton.setOnClickListener(backClickListener);
        } catch (final Exception ex) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(this.getClass().getName(), "onCreate", ex);
            if (baseFacebookActivity != null) {
                baseFacebookActivity.onBackPressed();
            }
        } catch (final Error er) {
            AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onCreate", er);
            throw er;
        }
        return rootView;
    }

    @Override
    public void onStart() {
        // Every lifecycle call below follows one pattern: exceptions are logged and swallowed,
        // Errors are logged and rethrown.
        try {
            super.onStart();
        } catch (final Exception ex) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(this.getClass().getName(), "onStart", ex);
        } catch (final Error er) {
            AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onStart", er);
            throw er;
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            final BikeRaceApplication application = (BikeRaceApplication) baseFacebookActivity.getApplication();
            // Without window focus the music waits for onWindowFocusChanged.
            if (baseFacebookActivity.hasWindowFocus()) {
                application.getMusicManager().resumeMusic();
            }
        } catch (final Exception ex) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(this.getClass().getName(), "onResume", ex);
        } catch (final Error er) {
            AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onResume", er);
            throw er;
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
        } catch (final Exception ex) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(this.getClass().getName(), "onPause", ex);
        } catch (final Error er) {
            AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onPause", er);
            throw er;
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
        } catch (final Exception ex) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(this.getClass().getName(), "onStop", ex);
        } catch (final Error er) {
            AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onStop", er);
            throw er;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
        } catch (final Exception ex) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(this.getClass().getName(), "onDestroy", ex);
        } catch (final Error er) {
            AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onDestroy", er);
            throw er;
        }
    }

    /**
     * Resumes music only when focus is gained while the activity is resumed, which covers the case
     * where onResume ran without focus.
     */
    @Override
    public void onWindowFocusChanged(final boolean ok) {
        if (baseFacebookActivity != null && baseFacebookActivity.isActivityResumed() && ok) {
            final BikeRaceApplication application = (BikeRaceApplication) baseFacebookActivity.getApplication();
            application.getMusicManager().resumeMusic();
        }
    }

    /**
     * Opens a fresh upgrade screen without arguments, unlike the success path, which sets the
     * started flag.
     */
    @Override
    public void closeScreen() {
        if (baseFacebookActivity != null) {
            DuelUpgradeFragment fragment = new DuelUpgradeFragment();
            baseFacebookActivity.showFragment(R.id.Duel_Root, fragment);
        }
    }

    @Override
    public View getRootView() {
        return rootView.findViewById(R.id.Duel_NotEnoughCoins_Root);
    }

    @Override
    public BitmapCache.BackgroundId getBackgroundType() {
        return BitmapCache.BackgroundId.DUEL;
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        return false;
    }

    @Override
    public boolean handlesOpenApp() {
        return false;
    }

    @Override
    public boolean handlesCloseApp() {
        return false;
    }

    @Override
    public void onOpenApp() {
    }

    @Override
    public void onCloseApp() {
    }

    /**
     * Disabling dims the button to 40% and removes its listener, so taps do nothing until it is
     * enabled again.
     */
    private void setStartButtonEnabled(boolean enabled) {
        if (enabled) {
            startButton.setAlpha(1.0f);
            startButton.setOnClickListener(startClickListener);
        } else {
            startButton.setAlpha(0.4f);
            startButton.setOnClickListener(null);
        }
    }

    /**
     * Losing the connection blocks the start chain until onConnectionStabilized turns the button
     * back on.
     */
    @Override
    public void onConnectionProblem() {
        setStartButtonEnabled(false);
    }

    @Override
    public void onConnectionStabilized() {
        setStartButtonEnabled(true);
    }

    @Override
    public void onAppOutdated() {
        ((DuelActivity)baseFacebookActivity).notifyAppOutdated();
    }

    @Override
    public void onMaintenance() {
    }

    /**
     * Builds the two failure dialogs of the start chain; both close the screen when their button
     * is pressed, and any other id goes to the parent class.
     */
    @Override
    public Dialog createDialog(final int dialogId) {
        GenericDialog.ActionListener dismissListener = new GenericDialog.ActionListener() {
            public void onAction() {
                closeScreen();
            }
        };

        Dialog dialog = null;
        // Returns null when the fragment has no activity or is not added, since getString needs an
        // attached fragment.
        if ((baseFacebookActivity != null) && this.isAdded()) {
            if (dialogId == BaseActivity.DialogId.DUEL_FAILED_TO_FILL_POT.ordinal()) {
                dialog = new GenericDialog(baseFacebookActivity, String.format("Failed to fill pot. Please try again later."), String.format(getString(R.string.General_OK)), dismissListener);
            } else if (dialogId == BaseActivity.DialogId.DUEL_FAILED_TO_START_UPGRADE.ordinal()) {
                dialog = new GenericDialog(baseFacebookActivity, String.format("Failed to start bike upgrade. Please try again later."), String.format(getString(R.string.General_OK)), dismissListener);
            } else {
                dialog = super.createDialog(dialogId);
            }
        }

        if (dialog != null) {
            // Removes the dialog for this id when it is dismissed, so a later failure creates it
            // again.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    baseFacebookActivity.removeDialog(dialogId);
                }
            });
        }
        return dialog;
    }

    /**
     * Looks up all view fields from rootView; bindValues and setStartButtonEnabled rely on them
     * being set.
     */
    private void performFacebookLogin() {
        title = (TextView)rootView.findViewById(R.id.Duel_NotEnoughCoins_Title);
        backButton = (ImageView)rootView.findViewById(R.id.Duel_NotEnoughCoins_BackButton);
        caption = rootView.findViewById(R.id.Duel_NotEnoughCoins_Caption);
        caption1 = (TextView)rootView.findViewById(R.id.Duel_NotEnoughCoins_Caption1);
        captionCoin = (ImageView)rootView.findViewById(R.id.Duel_NotEnoughCoins_CaptionCoin);
        captionCoinValue = (TextView)rootView.findViewById(R.id.Duel_NotEnoughCoins_CaptionCoinValue);
        caption2 = (TextView)rootView.findViewById(R.id.Duel_NotEnoughCoins_Caption2);
        startButton = (ImageView)rootView.findViewById(R.id.Duel_NotEnoughCoins_StartButton);
        startButtonText = (TextView)rootView.findViewById(R.id.Duel_NotEnoughCoins_StartButtonText);
        startButtonRuby = (ImageView)rootView.findViewById(R.id.Duel_NotEnoughCoins_StartButtonRuby);
        startButtonValue = (TextView)rootView.findViewById(R.id.Duel_NotEnoughCoins_StartButtonValue);
    }

    private void bindValues() {
        // Shortfall is the upgrade cost, truncated to int, minus the coins held; for example 500
        // needed with 320 held shows 180.
        int needed = (int)pot.getCoinsToUpgrade() - duelLobby.getCoins();
        // A shortfall of zero or less leaves the layout's default text.
        if (needed > 0) {
            captionCoinValue.setText(" " + needed + " ");
        }
        int rubies = duelLobby.getPotRubyCost();
        // A ruby cost of zero or less likewise keeps the layout's default value.
        if (rubies > 0) {
            startButtonValue.setText(" " + rubies + " ");
        }
        // The button starts enabled, before any connection event arrives.
        setStartButtonEnabled(true);
    }

}
