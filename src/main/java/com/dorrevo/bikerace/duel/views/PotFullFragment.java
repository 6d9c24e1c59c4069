/*
 * Shows the full-coin-pot screen for the duel mode and offers to upgrade, race, or open a pending
 * chest. onCreateView looks up the views through performFacebookLogin and reads the PotState and
 * pending chest from the fragment arguments. It then calls updateState, which sets the captions,
 * button labels and cost for that state and starts a looping shine animation on the start button.
 * The start button goes to the upgrade screen, back goes to the main duel screen, and the race
 * button chooses matchmaking or a return to the main screen with the chest, based on potState.
 * Lobby connection events switch all three buttons off and on through setButtonsEnabled.
 */
package com.dorrevo.bikerace.duel.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.easing.interpolators.EaseInterpolator;
import com.easing.interpolators.EaseType;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.BaseFacebookFragment;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.activities.BitmapCache;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.DuelLobby;
import com.dorrevo.bikerace.duel.model.ChestSchedule;
import com.xinggang.motofree.R;

public class PotFullFragment extends BaseFacebookFragment implements DuelLobby.DuelEventListener {
    private TextView title;
    private ImageView backButton;

    private View caption;
    private TextView caption1;
    private TextView caption2;
    private TextView caption3;

    private ImageView startButton;
    private ImageView raceButton;
    private TextView raceButtonText;

    private TextView startButtonText;
    private ImageView startButtonCoin;
    private TextView startButtonValue;

    private View buttonEffectArea;
    private ImageView buttonEffect;

    /**
     * Both values are read once from the arguments. potReward is only passed on to the main
     * fragment when the player opens the chest anyway.
     */
    private PotState potState;
    private ChestSchedule.ChestType potReward;
    private DuelLobby duelLobby;
    /**
     * The running endless shine animation, cancelled and cleared in onDestroyView so it stops with
     * the view it moves.
     */
    private ObjectAnimator coinAnimator;

    /**
     * CAN_NOT_OPEN has no case of its own in updateState and is handled by its default branch.
     */
    public static enum PotState {
        CAN_NOT_OPEN,
        UPGRADE_OR_RACE,
        UPGRADE_OR_OPEN,
        FINISH_OR_OPEN
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.duel_pot_full_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        try {

            DuelManager duelManager = DuelManager.getInstance();
            this.duelLobby = duelManager.getLobby();

            // Must run before updateState, which, like setButtonsEnabled, uses the view fields
            // assigned there. Without it those fields stay null.
            performFacebookLogin();

            Bundle args = getArguments();
            ActivityIntents.ExtrasReader extras = new ActivityIntents.ExtrasReader(args);
            potState = extras.getDuelPotFullState();
            potReward = extras.getDuelPendingOpenChest();

            updateState(potState);

            baseFacebookActivity.setDefaultLayoutFont(rootView.findViewById(R.id.Duel_PotFull_Root));

        } catch (Exception exception) {
            // A failure while reading arguments or filling views is logged and the screen is left
            // through the activity's back action.
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onCreate", exception);
            if (baseFacebookActivity != null)
                baseFacebookActivity.onBackPressed();
        } catch (Error error) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", error);
            throw error;
        }

        return rootView;
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
        } catch (Exception exception) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onStart", exception);
        } catch (Error error) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onStart", error);
            throw error;
        }

    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            BikeRaceApplication application = (BikeRaceApplication) baseFacebookActivity.getApplication();
            // Sound resumes here only if the window already has focus. Otherwise onWindowFocusChanged
            // resumes it once focus arrives.
            if (baseFacebookActivity.hasWindowFocus()) {
                application.getMusicManager().resumeMusic();
            }

        } catch (Exception exception) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onResume", exception);
        } catch (Error error) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onResume", error);
            throw error;
        }

    }

    @Override
    public void onPause() {
        try {
            super.onPause();


        } catch (Exception exception) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onPause", exception);
        } catch (Error error) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onPause", error);
            throw error;
        }

    }

    @Override
    public void onStop() {
        try {
            super.onStop();

        } catch (Exception exception) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onStop", exception);
        } catch (Error error) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onStop", error);
            throw error;
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling before the base call stops the endless repeat, and nulling the field means a
        // later view gets a fresh animator.
        if (coinAnimator != null) {
            coinAnimator.cancel();
            coinAnimator = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

        } catch (Exception exception) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onDestroy", exception);
        } catch (Error error) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onDestroy", error);
            throw error;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (baseFacebookActivity != null && baseFacebookActivity.isActivityResumed() && hasFocus) {
            final BikeRaceApplication application = (BikeRaceApplication) baseFacebookActivity.getApplication();
            application.getMusicManager().resumeMusic();
        }
    }

    @Override
    public void closeScreen() {
        // Returns to the main duel screen without arguments, so no pending chest is passed on.
        DuelMainFragment fragment = new DuelMainFragment();
        baseFacebookActivity.showFragment(R.id.Duel_Root, fragment);
    }

    @Override
    public View getRootView() {
        return rootView.findViewById(R.id.Duel_PotFull_Root);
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

    /*
     * Button events
     */

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeScreen();
        }
    };

    View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (baseFacebookActivity != null) {
                DuelUpgradeFragment fragment = new DuelUpgradeFragment();
                baseFacebookActivity.showFragment(R.id.Duel_Root, fragment);
            }
        }
    };

    View.OnClickListener raceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // UPGRADE_OR_RACE goes to matchmaking. Both open states return to the main screen with
            // the pending chest in its arguments. CAN_NOT_OPEN does nothing here, and its race
            // button is hidden.
            if (potState == PotState.UPGRADE_OR_RACE) {
                FindingMatchFragment fragment = new FindingMatchFragment();
                baseFacebookActivity.showFragment(R.id.Duel_Root, fragment);
            } else if (potState == PotState.UPGRADE_OR_OPEN || potState == PotState.FINISH_OR_OPEN) {
                DuelMainFragment mainFragment = new DuelMainFragment();
                mainFragment.setArguments(new ActivityIntents.ExtrasBuilder().withDuelPendingOpenChest(potReward).getBundle());
                baseFacebookActivity.showFragment(R.id.Duel_Root, mainFragment);
            }

        }
    };

    /*
     * Private methods
     */

    private void performFacebookLogin() {
        title = (TextView) rootView.findViewById(R.id.Duel_PotFull_Title);
        backButton = (ImageView) rootView.findViewById(R.id.Duel_PotFull_BackButton);

        caption = rootView.findViewById(R.id.Duel_PotFull_Caption);
        caption1 = (TextView) rootView.findViewById(R.id.Duel_PotFull_Caption1);
        caption2 = (TextView) rootView.findViewById(R.id.Duel_PotFull_Caption2);
        caption3 = (TextView) rootView.findViewById(R.id.Duel_PotFull_Caption3);

        startButton = (ImageView) rootView.findViewById(R.id.Duel_PotFull_StartButton);
        raceButton = (ImageView) rootView.findViewById(R.id.Duel_PotFull_RaceButton);
        raceButtonText = (TextView) rootView.findViewById(R.id.Duel_PotFull_RaceButtonText);

        startButtonText = (TextView) rootView.findViewById(R.id.Duel_PotFull_StartButtonText);
        startButtonCoin = (ImageView) rootView.findViewById(R.id.Duel_PotFull_StartButtonCoin);
        startButtonValue = (TextView) rootView.findViewById(R.id.Duel_PotFull_StartButtonValue);

        buttonEffectArea = rootView.findViewById(R.id.Duel_PotFull_ButtonEffectArea);
        buttonEffect = (ImageView) rootView.findViewById(R.id.Duel_PotFull_ButtonEffect);
    }

    private void updateState(PotState state) {
        // Attaches the listeners and sets full opacity before the state changes the layout. In
        // CAN_NOT_OPEN the start and race buttons get listeners but are then hidden.
        setButtonsEnabled(true);
        switch (state) {
            case UPGRADE_OR_RACE:
                caption1.setText("You have enough coins to ");
                caption2.setText("start upgrading.");
                caption3.setText("Would you like to upgrade before racing?");
                raceButtonText.setText("RACE ANYWAY");
                // This case keeps the layout's own start-button text and icon and only sets the
                // coin cost.
                startButtonValue.setText(" " + duelLobby.getUpgrade().getCoinsToUpgrade() + " ");
                startCoinAnimation();
                break;
            case UPGRADE_OR_OPEN:
                caption1.setText("You have enough coins to ");
                caption2.setText("start upgrading.");
                caption3.setText("If you open the Chest, you may lose some coins.");
                raceButtonText.setText("OPEN ANYWAY");
                startButtonText.setText("START UPGRADE");
                // The open states replace the icon: coins to start an upgrade, rubies for the gem
                // cost to finish one.
                startButtonCoin.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_icon_coin));
                startButtonValue.setText(" " + duelLobby.getUpgrade().getCoinsToUpgrade() + " ");
                startCoinAnimation();
                break;
            case FINISH_OR_OPEN:
                caption1.setText("If you open the Chest, you may ");
                caption2.setText("lose some coins.");
                caption3.setText("You can finish upgrading with rubies to expand your coin pot.");
                raceButtonText.setText("OPEN ANYWAY");
                startButtonText.setText("FINISH UPGRADE");
                startButtonCoin.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_icon_ruby));
                startButtonValue.setText(" " + duelLobby.getUpgrade().getGemCost() + " ");
                startCoinAnimation();
                break;
            default:
                // CAN_NOT_OPEN: only the back button stays usable. The start, race and effect
                // views are hidden, and no animation starts.
                title.setText(" POT IS FULL ");

                caption1.setText("You can't open your gift right now.");
                caption2.setText("");
                caption3.setText("Empty your pot first!");

                startButton.setVisibility(View.GONE);
                buttonEffectArea.setVisibility(View.GONE);
                startButtonText.setVisibility(View.GONE);
                startButtonValue.setVisibility(View.GONE);
                startButtonCoin.setVisibility(View.GONE);
                raceButton.setVisibility(View.GONE);
                raceButtonText.setVisibility(View.GONE);
                break;
        }
    }

    private void startCoinAnimation() {
        Resources resources = baseFacebookActivity.getResources();
        // The shine sweeps from 0 to the button width plus three effect widths. With a 200 px
        // button and a 40 px effect it moves 0 to 320 px every 1500 ms and then restarts from 0.
        float start = resources.getDimension(R.dimen.Duel_PotFull_Button_Width);
        float end = start + resources.getDimension(R.dimen.Duel_PotFull_Effect_Width) * 3f;

        ObjectAnimator animator = ObjectAnimator.ofFloat(buttonEffect, "translationX", 0f, end);
        animator.setDuration(1500);
        animator.setInterpolator(new EaseInterpolator(EaseType.LINEAR));
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.start();
        coinAnimator = animator;
    }

    /**
     * Turning off fades only the start button to 40% opacity, but removes the click handlers from
     * all three buttons, including back.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (enabled) {
            startButton.setAlpha(1f);
            startButton.setOnClickListener(startClickListener);
            raceButton.setOnClickListener(raceClickListener);
            backButton.setOnClickListener(backClickListener);
        } else {
            startButton.setAlpha(0.4f);
            startButton.setOnClickListener(null);
            raceButton.setOnClickListener(null);
            backButton.setOnClickListener(null);
        }
    }

    /**
     * DuelEventListener callback. It locks every button, including back, until onConnectionStabilized is
     * called.
     */
    @Override
    public void onConnectionProblem() {
        setButtonsEnabled(false);
    }

    @Override
    public void onConnectionStabilized() {
        // Reattaches all listeners whatever the current state, because setButtonsEnabled has no
        // per-state logic.
        setButtonsEnabled(true);
    }

    @Override
    public void onAppOutdated() {
        // Assumes the host activity is a DuelActivity, as the ranking screen does.
        DuelActivity duelActivity = (DuelActivity)this.baseFacebookActivity;
        duelActivity.notifyAppOutdated();
    }

    @Override
    public void onMaintenance() {

    }

}
