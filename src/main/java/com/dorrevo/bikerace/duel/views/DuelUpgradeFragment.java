/*
 * Runs the duel bike-upgrade screen, reading the lobby's upgrade timer and coin balance through
 * DuelManager and showing one of three states. An upgrade that has already finished fades the
 * controls out and waits for the lobby's finish callback. A running upgrade shows a live countdown
 * and a ruby-priced finish button. With no upgrade running, it shows the next level's stats and a
 * coin-priced start button. Taps call DuelLobby, whose callbacks play either a short light burst
 * that returns to DuelMainFragment or a longer level-up sequence that returns with a finished
 * flag. A Handler re-posts the countdown each second, stopped in onStop and rebuilt in onStart,
 * while the animatorSet field is shared by the idle light loop and the completion sequence.
 */
package com.dorrevo.bikerace.duel.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easing.interpolators.EaseInterpolator;
import com.easing.interpolators.EaseType;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.activities.BaseFacebookFragment;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.activities.BitmapCache;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.duel.DuelLobby;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.model.UpgradeTimer;
import com.xinggang.motofree.R;

/**
 * Implements DuelEventListener so the lobby can report connection trouble, recovery, an outdated
 * app and maintenance. Connection trouble and recovery toggle the finish button, an outdated app
 * is passed to the host activity, and maintenance is ignored.
 */
public class DuelUpgradeFragment extends BaseFacebookFragment implements DuelLobby.DuelEventListener {

    /**
     * View references are filled once by bindViews from the inflated layout. Every state and
     * animation method dereferences them, so bindViews must run before any of those methods.
     */
    private ImageView bikeShadow;
    private ImageView bikeImage;
    private ImageView bikeWhiteMask;
    private ImageView bikeLightBig;
    private ImageView bikeLightSmall;
    private ImageView frame;
    private TextView frameTitle;
    private TextView frameLevel;
    private ImageView frameTitleIcon;
    private ImageView framePowerIcon;
    private TextView velocityLabel;
    private TextView velocityValue;
    private TextView velocityBonus;
    private ImageView coinIcon;
    private TextView coinLabel;
    private TextView coinValue;
    private TextView coinBonus;
    private ImageView timerIcon;
    private TextView timerLabel;
    private TextView timerValue;
    private ImageView finishButton;
    private TextView finishButtonText;
    private TextView finishButtonValue;
    private ImageView finishButtonRuby;
    private ImageView backButton;
    private TextView backButtonText;
    private ImageView frameEffect;
    private ImageView buttonEffect;

    /**
     * Drives the once-per-second countdown ticks and is non-null only while that loop may run.
     * onStop removes its pending ticks and sets it to null, which also stops updateCountdown from
     * posting further ticks.
     */
    private Handler handler;
    private DuelLobby duelLobby;
    /**
     * Upgrade timer taken from the lobby in onCreateView. A null end date means no upgrade is
     * running, and the state methods, click listeners and countdown all read their costs and times
     * from it.
     */
    private UpgradeTimer upgradeInfo;
    /**
     * Holds the looping idle light animation from startIdleAnimations until
     * playCompletionAnimation cancels it and stores its own set here. onDestroy cancels whichever
     * set is stored at that point.
     */
    private AnimatorSet animatorSet = null;
    /**
     * Set by onStop only when a countdown handler existed, so onStart restarts the countdown only
     * if one was actually running before the stop.
     */
    private boolean countdownPaused = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // rootView is assigned before the superclass call, and bindViews below reads every child
        // view from it.
        rootView = inflater.inflate(R.layout.duel_upgrade_fragment, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        try {
            bindViews();
            // The idle lights start before the state is chosen, so they loop behind every state,
            // including the faded-out finished state.
            startIdleAnimations();

            // The lobby is initialised with the application context rather than the activity, then
            // its upgrade timer is read once and kept for the fragment's lifetime.
            DuelManager.init(getActivity().getApplicationContext());
            duelLobby = DuelManager.getLobby();
            upgradeInfo = duelLobby.getUpgrade();

            // A non-null end date means an upgrade exists. If its time is up, the controls fade
            // out and finishUpgradeListener is registered so the lobby's finish result plays the
            // completion animation. Otherwise the countdown state is shown.
            if (upgradeInfo.getUpgradeEndDate() != null) {
                if (upgradeInfo.isUpgradeFinished()) {
                    fadeOutViews(150);
                    duelLobby.setFinishListener(finishUpgradeListener);
                }
                else {
                    showUpgradingState();
                }
            }
            else if (duelLobby.getCoins() >= upgradeInfo.getCoinsToUpgrade()) {
                showStartUpgradeState();
            }
            else {
                showIdleState();
            }

            // The arguments may carry a flag saying an upgrade was just started elsewhere. In that
            // case the light burst plays at once and closes back to the main duel screen.
            Bundle args = getArguments();
            ActivityIntents.ExtrasReader extras = new ActivityIntents.ExtrasReader(args);

            if (extras.getDuelHasStartedUpgrade()) {
                playFinishAnimation();
            }

            baseFacebookActivity.setDefaultLayoutFont(rootView.findViewById(R.id.Duel_Upgrade_Root));

            backButton.setOnClickListener(closeClickListener);
        }
        catch (Exception err) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onCreate", err);
            if (baseFacebookActivity != null) {
                DuelMainFragment mainFragment = new DuelMainFragment();
                baseFacebookActivity.showFragment(R.id.Duel_Root, mainFragment);
            }
        }
        catch (Error err) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", err);
            throw err;
        }

        return rootView;
    }

    /**
     * onStop cleared the handler, so a new one is created before updateCountdown runs. Without it,
     * the tick would not reschedule itself and the timer would freeze after one refresh.
     */
    @Override
    public void onStart() {
        try {
            super.onStart();
            if (countdownPaused) {
                countdownPaused = false;
                handler = new Handler();
                updateCountdown();
            }
        }
        catch (Exception err) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onStart", err);
        }
        catch (Error err) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onStart", err);
            throw err;
        }
    }

    /**
     * Music resumes here only when the window already has focus. If focus arrives later,
     * onWindowFocusChanged resumes it instead, and only once the activity is resumed.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            BikeRaceApplication app = (BikeRaceApplication)baseFacebookActivity.getApplication();
            if (baseFacebookActivity.hasWindowFocus()) {
                app.getMusicManager().resumeMusic();
            }
        }
        catch (Exception err) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onResume", err);
        }
        catch (Error err) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onResume", err);
            throw err;
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
        }
        catch (Exception err) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onPause", err);
        }
        catch (Error err) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onPause", err);
            throw err;
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending tick posted on this handler. The
     * countdown is only marked paused when a handler existed, so a stop in the idle or start state
     * never starts a countdown on return.
     */
    @Override
    public void onStop() {
        try {
            super.onStop();
            if(handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
                countdownPaused = true;
            }
        }
        catch (Exception err) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onStop", err);
        }
        catch (Error err) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onStop", err);
            throw err;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Listeners are removed before cancel because cancelling an AnimatorSet also fires
     * onAnimationEnd. If the completion set's end listener ran here, it would dismiss the upgrade
     * and show a fragment after destruction.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (animatorSet != null) {
                animatorSet.removeAllListeners();
                animatorSet.cancel();
            }
        }
        catch (Exception err) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onDestroy", err);
        }
        catch (Error err) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onDestroy", err);
            throw err;
        }
    }

    /**
     * Resumes music when the window regains focus, but only while the activity reports itself
     * resumed. This pairs with the focus check in onResume.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        if(baseFacebookActivity != null && baseFacebookActivity.isActivityResumed() && hasFocus) {
            BikeRaceApplication app = (BikeRaceApplication)baseFacebookActivity.getApplication();
            app.getMusicManager().resumeMusic();
        }
    }

    /**
     * Returns to the main duel screen by replacing the content of Duel_Root. It does nothing when
     * the fragment has no host activity.
     */
    @Override
    public void closeScreen() {
        if (baseFacebookActivity != null) {
            DuelMainFragment mainFragment = new DuelMainFragment();
            baseFacebookActivity.showFragment(R.id.Duel_Root, mainFragment);
        }
    }

    @Override
    public boolean handlesOpenApp() {
        return false;
    }

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeScreen();
        }
    };

    /**
     * The coin balance is checked again at tap time, since it may have changed after the state was
     * drawn. With too few coins, performFacebookLogin runs, which shows
     * DuelNotEnoughCoinsFragment.
     */
    View.OnClickListener upgradeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (duelLobby.getCoins() >= upgradeInfo.getCoinsToUpgrade())
                duelLobby.startUpgrade(startUpgradeListener, false);
            else
                performFacebookLogin();
        }
    };

    @Override
    public void onOpenApp() {
    }

    @Override
    public void onCloseApp() {
    }

    /**
     * Shows DuelNotEnoughCoinsFragment in place of this screen.
     */
    private void performFacebookLogin() {
        DuelNotEnoughCoinsFragment notEnoughCoinsFragment = new DuelNotEnoughCoinsFragment();
        baseFacebookActivity.showFragment(R.id.Duel_Root, notEnoughCoinsFragment);
    }

    /**
     * The shortfall is gem cost minus owned rubies. A cost of 12 with 15 rubies gives -3, so the
     * speed-up request is sent. With 5 rubies it gives 7, so the not-enough-rubies screen opens
     * asking for 7.
     */
    View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int missingRubies = upgradeInfo.getGemCost() - duelLobby.getRubies();
            if (missingRubies <= 0) {
                duelLobby.speedUpUpgrade(speedUpgradeListener);
            }
            else {
                showSpeedUp(missingRubies);
            }
        }
    };

    /**
     * The arguments tell NotEnoughRubiesFragment which duel screen opened it, and how many rubies
     * are missing.
     */
    private void showSpeedUp(int missingRubies) {
        NotEnoughRubiesFragment notEnoughRubies = new NotEnoughRubiesFragment();
        notEnoughRubies.setArguments(new ActivityIntents.ExtrasBuilder()
                .withDuelFragment(DuelActivity.ScreenType.UPGRADE)
                .withDuelMissingRubies(missingRubies)
                .getBundle());
        baseFacebookActivity.showFragment(R.id.Duel_Root, notEnoughRubies);
    }

    /**
     * Result of a start-upgrade request. Success plays the light burst, which ends by closing back
     * to the main duel screen. Failure opens a dialog that createDialog builds for this id.
     */
    DuelLobby.DuelUpgradeCallback startUpgradeListener = new DuelLobby.DuelUpgradeCallback() {
        @Override
        public void onSuccess() {
            playFinishAnimation();
        }

        @Override
        public void onFailure() {
            baseFacebookActivity.showDialogById(BaseActivity.DialogId.DUEL_FAILED_TO_START_UPGRADE.ordinal());
        }
    };

    /**
     * Result of paying rubies to finish early. Success plays the full level-up sequence, and
     * failure opens its own dialog.
     */
    DuelLobby.DuelUpgradeCallback speedUpgradeListener = new DuelLobby.DuelUpgradeCallback() {
        @Override
        public void onSuccess() {
            playCompletionAnimation();
        }

        @Override
        public void onFailure() {
            baseFacebookActivity.showDialogById(BaseActivity.DialogId.DUEL_FAILED_TO_SPEED_UPGRADE.ordinal());
        }
    };

    /**
     * Registered with the lobby once the timer has run out, either at creation or in
     * updateCountdown. It reacts to the lobby's finish result the same way a successful speed-up
     * does.
     */
    DuelLobby.DuelUpgradeCallback finishUpgradeListener = new DuelLobby.DuelUpgradeCallback() {
        @Override
        public void onSuccess() {
            playCompletionAnimation();
        }

        @Override
        public void onFailure() {
            baseFacebookActivity.showDialogById(BaseActivity.DialogId.DUEL_FAILED_TO_FINISH_UPGRADE.ordinal());
        }
    };

    /**
     * Returns the inner Duel_Upgrade_Root view rather than the inflated root itself.
     */
    @Override
    public View getRootView() {
        return rootView.findViewById(R.id.Duel_Upgrade_Root);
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
    public boolean handlesCloseApp() {
        return false;
    }

    /**
     * Blocks the finish button while the lobby reports a connection problem, and
     * onConnectionStabilized enables it again.
     */
    @Override
    public void onConnectionProblem() {
        setFinishEnabled(false);
    }

    @Override
    public void onConnectionStabilized() {
        setFinishEnabled(true);
    }

    /**
     * The host activity is cast to DuelActivity here, so this fragment must be shown inside a
     * DuelActivity.
     */
    @Override
    public void onAppOutdated() {
        ((DuelActivity) baseFacebookActivity).notifyAppOutdated();
    }

    @Override
    public void onMaintenance() {
    }

    /**
     * The change is posted through runOnUiThread so the button is updated on the UI thread
     * whichever thread the lobby calls from.
     */
    private void setFinishEnabled(final boolean enabled) {
        baseFacebookActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishButton.setEnabled(enabled);
            }
        });
    }

    @Override
    public Dialog createDialog(final int dialogId) {
        Dialog dialog = null;

        // All three failure dialogs share this action: the upgrade is dismissed in the lobby and
        // the screen closes to the main duel screen.
        GenericDialog.ActionListener listener = new GenericDialog.ActionListener() {
            @Override
            public void onAction() {
                duelLobby.dismissUpgrade();
                closeScreen();
            }
        };

        // Dialogs are built only while the fragment is attached to its activity and added.
        // Otherwise null is returned, even for ids the superclass would handle.
        if (baseFacebookActivity != null && isAdded()) {
            if(dialogId == BaseActivity.DialogId.DUEL_FAILED_TO_START_UPGRADE.ordinal()) {
                dialog = new GenericDialog(baseFacebookActivity, String.format("Failed to start bike upgrade. Please try again later."), String.format(getString(R.string.General_OK)), listener);
            }
            else if(dialogId == BaseActivity.DialogId.DUEL_FAILED_TO_SPEED_UPGRADE.ordinal()) {
                dialog = new GenericDialog(baseFacebookActivity, String.format("Failed to speed up bike upgrade. Please try again later."), String.format(getString(R.string.General_OK)), listener);
            }
            else if(dialogId == BaseActivity.DialogId.DUEL_FAILED_TO_FINISH_UPGRADE.ordinal()) {
                dialog = new GenericDialog(baseFacebookActivity, String.format("Failed to finish bike upgrade. Please try again later."), String.format(getString(R.string.General_OK)), listener);
            }
            else {
                dialog = super.createDialog(dialogId);
            }
        }

        // Whatever dialog results, including one from the superclass, is removed from the activity
        // by its id when dismissed.
        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialogInterface) {
                    baseFacebookActivity.removeDialog(dialogId);
                }
            });
        }
        return dialog;
    }

    /**
     * Each cast must match the view type in duel_upgrade_fragment. A mismatch throws inside
     * onCreateView's try block, which falls back to the main duel screen.
     */
    private void bindViews() {
        bikeShadow = (ImageView) rootView.findViewById(R.id.Duel_Upgrade_BikeShadow);
        bikeImage = (ImageView) rootView.findViewById(R.id.Duel_Upgrade_BikeImage);
        bikeWhiteMask = (ImageView) rootView.findViewById(R.id.Duel_Upgrade_BikeWhiteMask);
        bikeLightBig = (ImageView) rootView.findViewById(R.id.Duel_Upgrade_BikeLightBig);
        bikeLightSmall = (ImageView) rootView.findViewById(R.id.Duel_Upgrade_BikeLightSmall);
        frame = (ImageView) rootView.findViewById(R.id.Duel_Upgrade_Frame);
        frameTitle = (TextView) rootView.findViewById(R.id.Duel_Upgrade_FrameTitle);
        frameLevel = (TextView) rootView.findViewById(R.id.Duel_Upgrade_FrameLevel);
        frameTitleIcon = (ImageView) rootView.findViewById(R.id.Duel_Upgrade_FrameTitleIcon);
        framePowerIcon = (ImageView) rootView.findViewById(R.id.Duel_Upgrade_FramePowerIcon);
        velocityLabel = (TextView) rootView.findViewById(R.id.Duel_Upgrade_FrameVelocityLabel);
        velocityValue = (TextView) rootView.findViewById(R.id.Duel_Upgrade_FrameVelocityValue);
        velocityBonus = (TextView) rootView.findViewById(R.id.Duel_Upgrade_FrameVelocityBonus);
        coinIcon = (ImageView) rootView.findViewById(R.id.Duel_Upgrade_FrameCoinIcon);
        coinLabel = (TextView) rootView.findViewById(R.id.Duel_Upgrade_FrameCoinLabel);
        coinValue = (TextView) rootView.findViewById(R.id.Duel_Upgrade_FrameCoinValue);
        coinBonus = (TextView) rootView.findViewById(R.id.Duel_Upgrade_FrameCoinBonus);
        timerIcon = (ImageView) rootView.findViewById(R.id.Duel_Upgrade_FrameTimerIcon);
        timerLabel = (TextView) rootView.findViewById(R.id.Duel_Upgrade_FrameTimerLabel);
        timerValue = (TextView) rootView.findViewById(R.id.Duel_Upgrade_FrameTimerValue);
        finishButton = (ImageView) rootView.findViewById(R.id.Duel_Upgrade_FinishButton);
        finishButtonText = (TextView) rootView.findViewById(R.id.Duel_Upgrade_FinishButtonText);
        finishButtonValue = (TextView) rootView.findViewById(R.id.Duel_Upgrade_FinishButtonValue);
        finishButtonRuby = (ImageView) rootView.findViewById(R.id.Duel_Upgrade_FinishButtonRuby);
        backButton = (ImageView) rootView.findViewById(R.id.Duel_Upgrade_BackButton);
        backButtonText = (TextView) rootView.findViewById(R.id.Duel_Upgrade_BackButtonText);
        frameEffect = (ImageView) rootView.findViewById(R.id.Duel_Upgrade_FrameEffect);
        buttonEffect = (ImageView) rootView.findViewById(R.id.Duel_Upgrade_ButtonEffect);
    }

    /**
     * For a running upgrade, the frame turns green and the title reads UPGRADING. The level number
     * is squeezed to 0.01 width and hidden, the countdown starts, the finish button shows the ruby
     * cost, and the frame sweep effect is enabled.
     */
    private void showUpgradingState() {
        frame.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_upgrade_info_frame_green));
        frameTitle.setText("UPGRADING ");
        frameTitle.setAlpha(1.0f);
        frameLevel.setTextScaleX(0.01f);
        frameLevel.setAlpha(0.0f);

        updateStats();
        startCountdown();
        showFinishNowButton();
        startEffects(true);
    }

    /**
     * For the start state, the frame turns brown and the title is dimmed to half alpha. The level
     * number shows the level the upgrade would reach, so bike level 3 shows 4, and the frame sweep
     * stays off.
     */
    private void showStartUpgradeState() {
        frame.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_upgrade_info_frame_brown));
        frameTitle.setText("LEVEL ");
        frameTitle.setAlpha(0.5f);
        frameLevel.setTextScaleX(1.0f);
        frameLevel.setAlpha(1.0f);
        frameLevel.setText(" " + (duelLobby.getBikeLevel() + 1) + " ");

        updateStats();
        showUpgradeDuration();
        showStartUpgradeButton();
        startEffects(false);
    }

    /**
     * Draws the same layout as the start state. The shortfall in coins only matters when the start
     * button is tapped.
     */
    private void showIdleState() {
        frame.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_upgrade_info_frame_brown));
        frameTitle.setText("LEVEL ");
        frameTitle.setAlpha(0.5f);
        frameLevel.setTextScaleX(1.0f);
        frameLevel.setAlpha(1.0f);
        frameLevel.setText(" " + (duelLobby.getBikeLevel() + 1) + " ");

        updateStats();
        showUpgradeDuration();
        showStartUpgradeButton();
        startEffects(false);
    }

    /**
     * The velocity bonus is the value at the next level minus the current value. A current value
     * of 120 with a next-level value of 135 shows 120 and +15, and a zero or negative difference
     * hides the bonus.
     */
    private void updateStats() {
        long velocityIncrement = duelLobby.player.getNextLevelValue(duelLobby.getBikeLevel() + 1) - duelLobby.player.getCurrentLevelValue();
        // The pot bonus is the pot after the upgrade minus the current pot, shown only when
        // positive.
        long coinIncrement = upgradeInfo.getCoinsPotAfterUpgrade() - duelLobby.getCoinsPot();

        velocityValue.setText(duelLobby.player.getCurrentLevelValue() + " ");

        if (velocityIncrement > 0) {
            velocityBonus.setVisibility(View.VISIBLE);
            velocityBonus.setText("+" + velocityIncrement + " ");
        }
        else {
            velocityBonus.setVisibility(View.GONE);
        }

        coinValue.setText(duelLobby.getCoinsPot() + " ");

        if (coinIncrement > 0) {
            coinBonus.setVisibility(View.VISIBLE);
            // The bonus is shown as a truncated percentage of the current pot. A pot of 200 rising
            // to 250 gives 50 / 200 * 100 = 25, shown as "+25%". A pot of 0 has no percentage,
            // so the raw increment is shown instead.
            if (duelLobby.getCoinsPot() > 0) {
                int percent = (int)((float)coinIncrement / (float)duelLobby.getCoinsPot() * 100);
                coinBonus.setText("+" + percent + "% ");
            }
            else {
                coinBonus.setText("+" + coinIncrement + " ");
            }
        }
        else {
            coinBonus.setVisibility(View.GONE);
        }
    }

    /**
     * The handler is created before the first updateCountdown call, because each tick only
     * reschedules itself while a handler exists.
     */
    private void startCountdown() {
        timerLabel.setText("Upgrades in ");
        timerLabel.setAlpha(1f);
        handler = new Handler();
        updateCountdown();
    }

    /**
     * With no upgrade running, the timer row shows the full upgrade length as fixed text with a
     * dimmed label, and no countdown runs.
     */
    private void showUpgradeDuration() {
        timerLabel.setText("Upgrade takes ");
        timerLabel.setAlpha(0.55f);
        String timeLeft = upgradeInfo.getUpgradeTimeText(false);
        timerValue.setText(timeLeft);
    }

    /**
     * The same icon view shows a ruby here and a coin in the start state. updateCountdown keeps
     * the ruby value current on each tick.
     */
    private void showFinishNowButton() {
        finishButtonText.setText(" FINISH NOW ");
        finishButtonRuby.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_icon_ruby));
        String value = " " + upgradeInfo.getGemCost() + " ";
        finishButtonValue.setText(value);
        finishButton.setOnClickListener(finishClickListener);
    }

    /**
     * Tapping goes to upgradeClickListener, which decides at tap time between starting the upgrade
     * and showing the coin shortfall screen.
     */
    private void showStartUpgradeButton() {
        finishButtonText.setText(" START UPGRADE ");
        finishButtonRuby.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_icon_coin));
        finishButtonValue.setText(" " + upgradeInfo.getCoinsToUpgrade() + " ");
        finishButton.setOnClickListener(upgradeClickListener);
    }

    // Refreshes the remaining time and ruby cost once per second until the upgrade ends
    private  void updateCountdown() {
        // A negative remaining time ends the loop: finishUpgradeListener is registered with the
        // lobby, the timer text is cleared and no further tick is posted. At exactly zero seconds,
        // the text is still shown and one more tick is scheduled.
        if (upgradeInfo.getSecondsLeft() < 0) {
            duelLobby.setFinishListener(finishUpgradeListener);
            timerValue.setText("");
        }
        else {
            String timeLeft = upgradeInfo.getUpgradeTimeTextPlusOne(false);
            timerValue.setText(timeLeft);

            String value = " " + upgradeInfo.getGemCost() + " ";
            finishButtonValue.setText(value);

            // onStop nulls the handler, which ends this loop, and onStart creates a new one to
            // resume it.
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (baseFacebookActivity != null) {
                            // The tick reschedules itself only while the activity is active, this
                            // fragment is the current one and it is added. In any other case the
                            // loop ends until onStart resumes it after a stop.
                            if (baseFacebookActivity.isActive() && baseFacebookActivity.getFragment() == DuelUpgradeFragment.this) {
                                if (isAdded()) {
                                    updateCountdown();
                                }
                            }
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Starts the looping shine sweeps. The frame sweep runs only for a running upgrade, and the
     * button sweep always runs.
     */
    private void startEffects(boolean animateFrame) {
        Resources res = baseFacebookActivity.getResources();

        if (animateFrame) {
            // Cancels any view-property animation on frameEffect, such as a fade, before the sweep
            // starts.
            frameEffect.animate().cancel();
            // The frame shine travels the frame width plus two shine widths, so it starts and ends
            // fully outside the frame.
            float travelDistance =
                res.getDimension(R.dimen.Duel_Upgrade_Frame_Width) +
                2 * res.getDimension(R.dimen.Duel_Upgrade_FrameEffect_Width);

            ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(frameEffect, "translationX", 0, travelDistance);
            translateAnimator.setDuration(1500);
            translateAnimator.setInterpolator(new EaseInterpolator(EaseType.LINEAR));
            translateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            translateAnimator.setRepeatMode(ValueAnimator.RESTART);
            translateAnimator.start();
        }

        float buttonWidth = res.getDimension(R.dimen.Duel_Upgrade_FinishButton_Width);
        // The button shine travels the button width plus three shine widths. With a 200px button
        // and a 40px shine, that is 320px each 1500ms pass, restarting from zero.
        float travelDistance = buttonWidth + res.getDimension(R.dimen.Duel_Upgrade_FinishButtonEffect_Width) * 3;
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(buttonEffect, "translationX", 0, travelDistance);
        translateAnimator.setDuration(1500);
        translateAnimator.setInterpolator(new EaseInterpolator(EaseType.LINEAR));
        translateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        translateAnimator.setRepeatMode(ValueAnimator.RESTART);
        translateAnimator.start();
    }

    /**
     * Posted through runOnUiThread. It is called from onCreateView on the UI thread, so the set is
     * built and started there and kept in animatorSet, where playCompletionAnimation and onDestroy
     * can cancel it.
     */
    private void startIdleAnimations() {

        baseFacebookActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The big light turns once every 20 seconds and the small one once every 16, both
                // linearly and without end, so the two drift out of step.
                ObjectAnimator animatorBigLight = ObjectAnimator.ofFloat(bikeLightBig, "rotation", 0, 360);
                animatorBigLight.setDuration(20000);
                animatorBigLight.setRepeatMode(ValueAnimator.RESTART);
                animatorBigLight.setRepeatCount(ValueAnimator.INFINITE);
                animatorBigLight.setInterpolator(new EaseInterpolator(EaseType.LINEAR));

                ObjectAnimator animatorSmallLight = ObjectAnimator.ofFloat(bikeLightSmall, "rotation", 0, 360);
                animatorSmallLight.setDuration(16000);
                animatorSmallLight.setRepeatMode(ValueAnimator.RESTART);
                animatorSmallLight.setRepeatCount(ValueAnimator.INFINITE);
                animatorSmallLight.setInterpolator(new EaseInterpolator(EaseType.LINEAR));

                // With a single value, each scale animator starts from the view's current scale.
                // REVERSE makes the small light pulse down to 0.9 and back, each way taking 2
                // seconds.
                ObjectAnimator animatorSmallLightX = ObjectAnimator.ofFloat(bikeLightSmall, "scaleX", 0.9f);
                animatorSmallLightX.setDuration(2000);
                animatorSmallLightX.setRepeatMode(ValueAnimator.REVERSE);
                animatorSmallLightX.setRepeatCount(ValueAnimator.INFINITE);
                animatorSmallLightX.setInterpolator(new EaseInterpolator(EaseType.LINEAR));

                ObjectAnimator animatorSmallLightY = ObjectAnimator.ofFloat(bikeLightSmall, "scaleY", 0.9f);
                animatorSmallLightY.setDuration(2000);
                animatorSmallLightY.setRepeatMode(ValueAnimator.REVERSE);
                animatorSmallLightY.setRepeatCount(ValueAnimator.INFINITE);
                animatorSmallLightY.setInterpolator(new EaseInterpolator(EaseType.LINEAR));

                animatorSet = new AnimatorSet();
                animatorSet.playTogether(animatorBigLight, animatorSmallLight, animatorSmallLightX, animatorSmallLightY);
                animatorSet.start();
            }
        });
    }

    /**
     * Short exit after starting an upgrade: controls fade out over 150ms while the lights grow to
     * 1.6 and 1.4 times over 1 second, and closeScreen runs when the growth ends.
     */
    private void playFinishAnimation() {
        baseFacebookActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fadeOutViews(150);

                ObjectAnimator bigLightGrowX = ObjectAnimator.ofFloat(bikeLightBig, "scaleX", 1.6f);
                bigLightGrowX.setDuration(1000);
                bigLightGrowX.setInterpolator(new EaseInterpolator(EaseType.QUAD_IN));

                ObjectAnimator bigLightGrowY = ObjectAnimator.ofFloat(bikeLightBig, "scaleY", 1.6f);
                bigLightGrowY.setDuration(1000);
                bigLightGrowY.setInterpolator(new EaseInterpolator(EaseType.QUAD_IN));

                ObjectAnimator smallLightGrowX = ObjectAnimator.ofFloat(bikeLightSmall, "scaleX", 1.4f);
                smallLightGrowX.setDuration(1000);
                smallLightGrowX.setInterpolator(new EaseInterpolator(EaseType.QUAD_IN));

                ObjectAnimator smallLightGrowY = ObjectAnimator.ofFloat(bikeLightSmall, "scaleY", 1.4f);
                smallLightGrowY.setDuration(1000);
                smallLightGrowY.setInterpolator(new EaseInterpolator(EaseType.QUAD_IN));

                // This set is a local variable, so the animatorSet field keeps the idle light loop
                // while the burst plays.
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(bigLightGrowX, bigLightGrowY, smallLightGrowX, smallLightGrowY);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(final Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        closeScreen();
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation) {
                    }
                });
                animatorSet.start();
            }
        });
    }

    /**
     * Full level-up sequence after an upgrade completes. The light set runs about 4.5 seconds,
     * then the upgrade is dismissed and the main duel screen opens with a finished flag.
     */
    private void playCompletionAnimation() {
        baseFacebookActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Listeners are removed before cancel so that a cancelled earlier completion set,
                // if one is stored, does not run its end action of dismissing the upgrade and
                // changing screens.
                if(animatorSet != null) {
                    animatorSet.removeAllListeners();
                    animatorSet.cancel();
                }

                animateLevelUp();

                // The white mask over the bike brightens to full over 5 seconds, then settles at
                // 0.15 over 3 seconds. This mask set is separate from animatorSet and does not
                // delay the screen change.
                ObjectAnimator flashIn = ObjectAnimator.ofFloat(bikeWhiteMask, "alpha", 1.0f);
                flashIn.setDuration(5000);
                flashIn.setInterpolator(new EaseInterpolator(EaseType.CUBIC_OUT));

                ObjectAnimator flashOut = ObjectAnimator.ofFloat(bikeWhiteMask, "alpha", 0.15f);
                flashOut.setDuration(3000);
                flashOut.setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT));

                AnimatorSet mask = new AnimatorSet();
                mask.playSequentially(flashIn, flashOut);
                mask.start();

                // For the first 3 seconds, both lights spin faster and faster to 720 and 900
                // degrees while shrinking to 0.3 scale.
                ObjectAnimator animatorBigLight = ObjectAnimator.ofFloat(bikeLightBig, "rotation", 720f);
                animatorBigLight.setDuration(3000);
                animatorBigLight.setInterpolator(new EaseInterpolator(EaseType.CUBIC_IN));

                ObjectAnimator animatorSmallLight = ObjectAnimator.ofFloat(bikeLightSmall, "rotation", 900f);
                animatorSmallLight.setDuration(3000);
                animatorSmallLight.setInterpolator(new EaseInterpolator(EaseType.CUBIC_IN));

                ObjectAnimator animatorBigLightShrinkX = ObjectAnimator.ofFloat(bikeLightBig, "scaleX", 0.3f);
                animatorBigLightShrinkX.setDuration(3000);
                animatorBigLightShrinkX.setInterpolator(new EaseInterpolator(EaseType.QUAD_IN));

                ObjectAnimator animatorBigLightShrinkY = ObjectAnimator.ofFloat(bikeLightBig, "scaleY", 0.3f);
                animatorBigLightShrinkY.setDuration(3000);
                animatorBigLightShrinkY.setInterpolator(new EaseInterpolator(EaseType.QUAD_IN));

                ObjectAnimator animatorSmallLightShrinkX = ObjectAnimator.ofFloat(bikeLightSmall, "scaleX", 0.3f);
                animatorSmallLightShrinkX.setDuration(3000);
                animatorSmallLightShrinkX.setInterpolator(new EaseInterpolator(EaseType.QUAD_IN));

                ObjectAnimator animatorSmallLightShrinkY = ObjectAnimator.ofFloat(bikeLightSmall, "scaleY", 0.3f);
                animatorSmallLightShrinkY.setDuration(3000);
                animatorSmallLightShrinkY.setInterpolator(new EaseInterpolator(EaseType.QUAD_IN));

                // At the 3 second mark, the delayed animators take over the same properties.
                // Rotation restarts from 0, while scale and alpha start from wherever the first
                // phase left them, such as 0.3. Over 1.5 seconds the lights grow and fade to 0.1.
                ObjectAnimator animatorBigLightExpand = ObjectAnimator.ofFloat(bikeLightBig, "rotation", 0f, 90f);
                animatorBigLightExpand.setStartDelay(3000);
                animatorBigLightExpand.setDuration(1500);
                animatorBigLightExpand.setInterpolator(new EaseInterpolator(EaseType.CUBIC_OUT));

                ObjectAnimator animatorSmallLightExpand = ObjectAnimator.ofFloat(bikeLightSmall, "rotation", 0f, 120f);
                animatorSmallLightExpand.setStartDelay(3000);
                animatorSmallLightExpand.setDuration(1500);
                animatorSmallLightExpand.setInterpolator(new EaseInterpolator(EaseType.CUBIC_OUT));

                ObjectAnimator animatorBigLightFade = ObjectAnimator.ofFloat(bikeLightBig, "alpha", 0.1f);
                animatorBigLightFade.setStartDelay(3000);
                animatorBigLightFade.setDuration(1500);
                animatorBigLightFade.setInterpolator(new EaseInterpolator(EaseType.CUBIC_OUT));

                ObjectAnimator animatorSmallLightFade = ObjectAnimator.ofFloat(bikeLightSmall, "alpha", 0.1f);
                animatorSmallLightFade.setStartDelay(3000);
                animatorSmallLightFade.setDuration(1500);
                animatorSmallLightFade.setInterpolator(new EaseInterpolator(EaseType.CUBIC_OUT));

                ObjectAnimator animatorBigLightGrowX = ObjectAnimator.ofFloat(bikeLightBig, "scaleX", 1.6f);
                animatorBigLightGrowX.setStartDelay(3000);
                animatorBigLightGrowX.setDuration(1500);
                animatorBigLightGrowX.setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT));

                ObjectAnimator animatorBigLightGrowY = ObjectAnimator.ofFloat(bikeLightBig, "scaleY", 1.6f);
                animatorBigLightGrowY.setStartDelay(3000);
                animatorBigLightGrowY.setDuration(1500);
                animatorBigLightGrowY.setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT));

                ObjectAnimator animatorSmallLightGrowX = ObjectAnimator.ofFloat(bikeLightSmall, "scaleX", 1.3f);
                animatorSmallLightGrowX.setStartDelay(3000);
                animatorSmallLightGrowX.setDuration(1500);
                animatorSmallLightGrowX.setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT));

                ObjectAnimator animatorSmallLightGrowY = ObjectAnimator.ofFloat(bikeLightSmall, "scaleY", 1.3f);
                animatorSmallLightGrowY.setStartDelay(3000);
                animatorSmallLightGrowY.setDuration(1500);
                animatorSmallLightGrowY.setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT));

                // The new set replaces the idle loop in the field, so onDestroy and a later
                // completion run cancel this sequence instead.
                animatorSet = new AnimatorSet();
                animatorSet.playTogether(animatorBigLight, animatorSmallLight,
                        animatorSmallLightShrinkX, animatorSmallLightShrinkY,
                        animatorBigLightShrinkX, animatorBigLightShrinkY,
                        animatorBigLightExpand, animatorSmallLightExpand,
                        animatorBigLightFade, animatorSmallLightFade,
                        animatorBigLightGrowX, animatorBigLightGrowY,
                        animatorSmallLightGrowX, animatorSmallLightGrowY);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(final Animator animation) {
                    }

                    // When the light sequence ends, the upgrade is dismissed in the lobby and the
                    // main duel screen opens with a finished-upgrade flag. The fragment switch is
                    // skipped if the host activity is gone.
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        duelLobby.dismissUpgrade();
                        DuelMainFragment mainFragment = new DuelMainFragment();
                        mainFragment.setArguments(new ActivityIntents.ExtrasBuilder()
                                .withDuelFinishedUpgrade(true)
                                .getBundle());
                        if (baseFacebookActivity != null) {
                            baseFacebookActivity.showFragment(R.id.Duel_Root, mainFragment);
                        }
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation) {
                    }
                });
                animatorSet.start();
            }
        });
    }

    /**
     * Fades every info, button and effect view to transparent, leaving the bike images and lights
     * visible. The finish and back buttons also lose their click listeners, so nothing can be
     * tapped during a transition.
     */
    private void fadeOutViews(long duration) {
        frame.animate().alpha(0.0f).setDuration(duration).start();
        framePowerIcon.animate().alpha(0.0f).setDuration(duration).start();
        velocityLabel.animate().alpha(0.0f).setDuration(duration).start();
        velocityValue.animate().alpha(0.0f).setDuration(duration).start();
        velocityBonus.animate().alpha(0.0f).setDuration(duration).start();
        coinIcon.animate().alpha(0.0f).setDuration(duration).start();
        coinLabel.animate().alpha(0.0f).setDuration(duration).start();
        coinValue.animate().alpha(0.0f).setDuration(duration).start();
        coinBonus.animate().alpha(0.0f).setDuration(duration).start();
        timerIcon.animate().alpha(0.0f).setDuration(duration).start();
        timerLabel.animate().alpha(0.0f).setDuration(duration).start();
        timerValue.animate().alpha(0.0f).setDuration(duration).start();
        finishButton.animate().alpha(0.0f).setDuration(duration).start();
        finishButtonText.animate().alpha(0.0f).setDuration(duration).start();
        finishButtonValue.animate().alpha(0.0f).setDuration(duration).start();
        finishButtonRuby.animate().alpha(0.0f).setDuration(duration).start();
        backButton.animate().alpha(0.0f).setDuration(duration).start();
        backButtonText.animate().alpha(0.0f).setDuration(duration).start();
        frameEffect.animate().alpha(0.0f).setDuration(duration).start();
        buttonEffect.animate().alpha(0.0f).setDuration(duration).start();

        finishButton.setOnClickListener(null);
        backButton.setOnClickListener(null);

        frameTitle.animate().alpha(0.0f).setDuration(duration).start();
        frameTitleIcon.animate().alpha(0.0f).setDuration(duration).start();
        frameLevel.animate().alpha(0.0f).setDuration(duration).start();
    }

    /**
     * Shows the new level inside the faded frame: the title, level number and icon are moved to
     * the frame's bottom edge and revealed. After about 2.4 seconds, the number is squeezed flat,
     * swapped for the next level and sprung back.
     */
    private void animateLevelUp() {
        fadeOutViews(150);

        // animate() returns the view's single property animator, so this call reuses the fade that
        // fadeOutViews just started on frameLevel and attaches an end listener to it.
        frameLevel.animate()
                .alpha(0.0f)
                .setDuration(150)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) { }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        frameTitle.setText("LEVEL ");
                        frameTitle.setAlpha(0.5f);
                        frameLevel.setTextScaleX(1.0f);
                        frameLevel.setAlpha(1.0f);
                        // The level shown first comes straight from getBikeLevel, and the
                        // squeeze-and-swap step later replaces it with getBikeLevel plus one.
                        frameLevel.setText("  " + duelLobby.getBikeLevel() + "  ");

                        // Each view's vertical rule moves from the frame's top edge to its bottom
                        // edge before the view is made visible again.
                        RelativeLayout.LayoutParams frameTitleLayout = (RelativeLayout.LayoutParams) frameTitle.getLayoutParams();
                        frameTitleLayout.removeRule(RelativeLayout.ALIGN_TOP);
                        frameTitleLayout.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.Duel_Upgrade_Frame);
                        frameTitle.setLayoutParams(frameTitleLayout);
                        frameTitle.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams frameLevelLayout = (RelativeLayout.LayoutParams) frameLevel.getLayoutParams();
                        frameLevelLayout.removeRule(RelativeLayout.ALIGN_TOP);
                        frameLevelLayout.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.Duel_Upgrade_Frame);
                        frameLevel.setLayoutParams(frameLevelLayout);
                        frameLevel.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams frameTitleIconLayout = (RelativeLayout.LayoutParams) frameTitleIcon.getLayoutParams();
                        frameTitleIconLayout.removeRule(RelativeLayout.ALIGN_TOP);
                        frameTitleIconLayout.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.Duel_Upgrade_Frame);
                        frameTitleIcon.setLayoutParams(frameTitleIconLayout);
                        frameTitleIcon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) { }

                    @Override
                    public void onAnimationRepeat(Animator animator) { }
                });

        ObjectAnimator revealLabel = ObjectAnimator.ofFloat(frameTitle, "alpha", 0.5f).setDuration(200);

        ObjectAnimator revealNumber = ObjectAnimator.ofFloat(frameLevel, "alpha", 1.0f).setDuration(200);

        ObjectAnimator fadeInPowerIcon = ObjectAnimator.ofFloat(frameTitleIcon, "alpha", 1.0f).setDuration(200);

        // The squeeze waits 2100ms inside the set and then takes 500ms to flatten the number to
        // 0.15 height.
        ObjectAnimator scaleIn = ObjectAnimator.ofFloat(frameLevel, "scaleY", 0.15f);
        scaleIn.setStartDelay(2100);
        scaleIn.setDuration(500);
        scaleIn.setInterpolator(new EaseInterpolator(EaseType.QUAD_IN_OUT));
        scaleIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // At full squeeze, the number switches to level plus one and springs to 1.15
                // height. setListener(null) drops the end listener attached above, which would
                // otherwise run again when this spring ends and reset the text and layout.
                frameLevel.setText("  " + (duelLobby.getBikeLevel() + 1) + "  ");
                frameLevel.animate()
                        .scaleY(1.15f)
                        .setDuration(1000)
                        .setInterpolator(new EaseInterpolator(EaseType.ELASTIC_OUT))
                        .setListener(null)
                        .start();

                // hide icons after expanding level number
                frameTitleIcon.animate()
                        .alpha(0.0f)
                        .scaleX(1.4f)
                        .scaleY(1.4f)
                        .setDuration(350)
                        .start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // This later call replaces the QUAD_IN_OUT interpolator set above, so the squeeze runs
        // with CUBIC_OUT.
        scaleIn.setInterpolator(new EaseInterpolator(EaseType.CUBIC_OUT));

        AnimatorSet setNumberRevealScaleIn = new AnimatorSet();
        setNumberRevealScaleIn.playTogether(revealLabel, revealNumber, fadeInPowerIcon, scaleIn);
        // A 300ms delay covers two 150ms steps: the fade-out, then the frameLevel end listener
        // that moves the labels, so the reveal starts after the labels are in place.
        setNumberRevealScaleIn.setStartDelay(150 + 150);
        setNumberRevealScaleIn.start();
    }
}
