/*
 * Shows the game's main menu and decides, on each view creation, which mode buttons appear and
 * what they do, based on build flags, the remote-config emergency lock and player progress. It
 * then starts billing and support when needed. Remote-config update listeners are registered in
 * onCreateView, re-registered in onStart and removed in onStop; they redraw the promotion,
 * test-drive, TeleSena and duel buttons. Billing runs as a callback chain: onBillingStarted
 * queries products, which queries purchases, which consumes one TeleSena tier product at a time
 * and queries again until none is left. Countdown labels tick once a second, through Timer tasks
 * between onResume and onPause and through Handler posts until onStop. createDialog builds each
 * dialog by id when the activity asks for it.
 */
package com.dorrevo.bikerace.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.remoteconfig.UpdateListener;
import com.eldatec.libs.support.SupportManager;
import com.eldatec.libs.support.SupportManagerBuilder;
import com.eldatec.libs.support.SupportMetaDataProvider;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.LevelPresets;
import com.dorrevo.bikerace.bikeunlock.BikeUnlockManager;
import com.dorrevo.bikerace.security.keys.PublicKeyProvider;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.dialogs.RankingOfferDialog;
import com.dorrevo.bikerace.dialogs.StarterKitDialog;
import com.dorrevo.bikerace.dialogs.TeleSenaDialog;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.localization.LanguageCatalog;
import com.dorrevo.bikerace.multiplayer.LobbyView;
import com.dorrevo.bikerace.multiplayer.Match;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.ranking.RankingManager;
import com.dorrevo.bikerace.schedule.EventSchedule;
import com.dorrevo.bikerace.telesena.TeleSenaManager;
import com.dorrevo.bikerace.testdrive.TestDriveManager;
import com.dorrevo.bikerace.text.TimerUtil;
import com.dorrevo.bikerace.user.UserRepository;
import com.dorrevo.bikerace.views.NotificationBadge;
import com.dorrevo.bikerace.vip.VipManager;
import com.dorrevo.bikerace.worldcup.CupEvents;
import com.dorrevo.bikerace.worldcup.WorldCupManager;
import com.dorrevo.bikerace.worldcup.dialog.WorldCupSecondChanceDialog;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Implements BillingListener to receive the purchase callback chain, and LobbyView so
 * MultiplayerManager can push lobby changes; of the LobbyView methods only setEmptyVisible and
 * showMessage do anything here.
 */
public class MainMenuFragment extends BaseFacebookFragment implements BillingListener, LobbyView {

    /**
     * Index i is the TeleSena stage or tier. getTeleSenaProduct reads entry stage,
     * onConsumeFinished maps a consumed sku back to its index, and initBilling copies all four
     * into tierProductIds. Entries are resource ids and are resolved with getString where they are
     * used.
     */
    private static final int teleSenaProductIds[] = new int[]{
            R.string.Shop_Item_TeleSena_Tier0_ID,
            R.string.Shop_Item_TeleSena_Tier1_ID,
            R.string.Shop_Item_TeleSena_Tier2_ID,
            R.string.Shop_Item_TeleSena_Tier3_ID
    }; // Must have the same order expected in TeleSenaManager.

    /**
     * Filled by initTeleSenaButton. It stays null when the language lock makes onCreateView return
     * early, and onStart uses that null to skip listener registration.
     */
    private View teleSenaParent;
    private TextView teleSenaTimerText;
    private View teleSenaTimerParent;
    /**
     * Created lazily by updateTestDriveTimer; its one-second posts re-run refreshTestDrive, and
     * onStop drops them.
     */
    private Handler testDriveTimerHandler;

    /**
     * Looked up again on each refreshTestDrive; onFragmentReady restarts the countdown only once
     * testDriveTimerParent has been found.
     */
    private View testDriveParent;
    private TextView testDriveTimerText;
    private View testDriveTimerParent;

    /**
     * Created on the first updateTeleSenaTimer; onStop removes its pending posts, which ends the
     * one-second refresh loop.
     */
    private Handler teleSenaTimerHandler;
    /**
     * Its single post opens the TeleSena dialog 700 ms after refreshTeleSena decides to auto-open;
     * onStop cancels that post.
     */
    private Handler recheckHandler; // Handler used to retry the TeleSena dialog

    /**
     * Clearing the intent extras first stops onResume from reading a stale user-levels-locked flag
     * and showing that dialog again. The world selection screen then replaces the content of
     * MainMenu_Root.
     */
    private final OnClickListener singleClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            baseFacebookActivity.getIntent().replaceExtras((Bundle) null);
            WorldSelectionFragment fragment = new WorldSelectionFragment();
            baseFacebookActivity.showFragment(R.id.MainMenu_Root, fragment);
        }
    };

    /**
     * Same extras reset as the single-player listener, done before the multiplayer screen replaces
     * this one inside MainMenu_Root.
     */
    private final OnClickListener multiplayerClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            baseFacebookActivity.getIntent().replaceExtras((Bundle) null);
            MultiplayerMainFragment fragment = new MultiplayerMainFragment();
            baseFacebookActivity.showFragment(R.id.MainMenu_Root, fragment);
        }
    };

    /**
     * Bound only while the player is under the star limit; the MULTI_LOCKED dialog from
     * createDialog reports the required and current star counts.
     */
    private final OnClickListener multiplayerLockedClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            baseFacebookActivity.showDialogById(BaseActivity.DialogId.MULTI_LOCKED.ordinal());
        }
    };

    private final OnClickListener optionsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            OptionsFragment fragment = new OptionsFragment();
            baseFacebookActivity.showFragment(R.id.MainMenu_Root, fragment);
        }
    };

    /**
     * Set by refreshDuel while GameProgress reports the player below the remote limit.
     */
    private final OnClickListener duelLockedClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            baseFacebookActivity.showDialogById(BaseActivity.DialogId.DUEL_LOCKED.ordinal());
        }
    };

    /**
     * Replaces the normal listener of every mode button and of options while remote config reports
     * an emergency lock, so any tap only shows the emergency message built in createDialog.
     */
    private final OnClickListener emergencyLockClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            baseFacebookActivity.showDialogById(BaseActivity.DialogId.EMERGENCY_LOCK.ordinal());
        }
    };

    /**
     * Picks the dialog at tap time, because the schedule can change between
     * refreshSpecialPromotion and the click: an available item gives SPECIAL_PROMOTION, otherwise
     * the not-available text.
     */
    private final OnClickListener specialPromotionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (EventSchedule.hasAvailableItem()) {
                baseFacebookActivity.showDialogById(BaseActivity.DialogId.SPECIAL_PROMOTION.ordinal());
            } else {
                baseFacebookActivity.showDialogById(BaseActivity.DialogId.SPECIAL_PROMOTION_NOT_AVAILABLE.ordinal());
            }
        }
    };

    /**
     * createDialog has no case for TEST_DRIVE, so this request is built by super.createDialog.
     */
    private final OnClickListener testDriveClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            baseFacebookActivity.showDialogById(BaseActivity.DialogId.TEST_DRIVE.ordinal());
        }
    };

    /**
     * Also fired with a null view by the delayed auto-open in refreshTeleSena. It therefore checks
     * that the activity is active, that this fragment is its current fragment and that the
     * fragment is added; otherwise the tap is ignored.
     */
    private final OnClickListener teleSenaClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (baseFacebookActivity != null && baseFacebookActivity.isActive() && baseFacebookActivity.getFragment() == MainMenuFragment.this && isAdded())
                baseFacebookActivity.showDialogById(BaseActivity.DialogId.TELE_SENA.ordinal());
        }
    };

    /**
     * Each of these runs a one-second java.util.Timer task, and null means not running. onPause
     * and onDestroy cancel them and set them to null, and onResume starts the fest and world cup
     * timers again.
     */
    private Timer worldCupTimer = null;
    private Timer bikeFestTimer = null;
    private Timer languageTimer = null;
    private TextView bikeFestTimerText;
    private TextView worldCupTimerText;
    /**
     * Set from the intent extras in onCreateView before MAIN_ERROR_MESSAGE is requested;
     * createDialog builds no dialog for that id while this is null.
     */
    private String mainErrorMessage = null;

    /**
     * Every outcome except start re-runs refreshTeleSena, which redraws the TeleSena button.
     */
    UpdateListener teleSenaUpdateListener = new UpdateListener() {
        public void onUpdateStarted() {
        }

        public void onUpdateFinished() {
            refreshTeleSena();
        }

        public void onUpdateFailed() {
            refreshTeleSena();
        }

        public void onUpdateUnnecessary() {
            refreshTeleSena();
        }
    };

    /**
     * Every outcome except start reloads TestDriveManager and redraws the test-drive button
     * through refreshTestDrive.
     */
    UpdateListener testDriveUpdateListener = new UpdateListener() {
        public void onUpdateStarted() {
        }

        public void onUpdateFinished() {
            refreshTestDrive();
        }

        public void onUpdateFailed() {
            refreshTestDrive();
        }

        public void onUpdateUnnecessary() {
            refreshTestDrive();
        }
    };

    /**
     * Every outcome except start redraws the duel button from DuelManager's current state.
     */
    UpdateListener duelUpdateListener = new UpdateListener() {
        public void onUpdateStarted() {
        }

        public void onUpdateFinished() {
            refreshDuel();
        }

        public void onUpdateFailed() {
            refreshDuel();
        }

        public void onUpdateUnnecessary() {
            refreshDuel();
        }
    };

    /**
     * Drives EventSchedule from the fetch state. A fetch in progress disables it, which hides the
     * promotion button. A finished fetch enables it, a failed one calls enableSale and an unneeded
     * one calls enableOffer. Each case then redraws the button.
     */
    UpdateListener configUpdateListener = new UpdateListener() {
        public void onUpdateStarted() {
            EventSchedule.disable();
            refreshSpecialPromotion();
        }

        public void onUpdateFinished() {
            EventSchedule.enable();
            refreshSpecialPromotion();
        }

        public void onUpdateFailed() {
            EventSchedule.enableSale();
            refreshSpecialPromotion();
        }

        public void onUpdateUnnecessary() {
            EventSchedule.enableOffer();
            refreshSpecialPromotion();
        }
    };

    /**
     * Every outcome except start makes BikeUnlockManager reload.
     */
    UpdateListener bikeUnlockUpdateListener = new UpdateListener() {
        public void onUpdateStarted() {
        }

        public void onUpdateFinished() {
            BikeUnlockManager.getInstance().reload();
        }

        public void onUpdateFailed() {
            BikeUnlockManager.getInstance().reload();
        }

        public void onUpdateUnnecessary() {
            BikeUnlockManager.getInstance().reload();
        }
    };

    /**
     * Built by initBilling and null until it runs. starterKitProductIds is the full list handed to
     * BillingManager: the starter pack, three bikes, four TeleSena tiers and three subscriptions,
     * eleven ids in all.
     */
    private ArrayList<String> starterKitProductIds = null;
    private List<String> tierProductIds = null;
    private ArrayList<String> bikeProductIds = null;

    /**
     * Null until initBilling runs. That happens in onCreateView when a starter kit or TeleSena is
     * live, or later on demand from createDialog. Every billing callback checks this field for
     * null.
     */
    private BillingManager billingManager = null;
    /**
     * Set by onBillingStarted and reset to false after every purchase result; read only by
     * requestPurchase.
     */
    private boolean billingAvailable = false;
    private GameProgress playerProfile = null;

    /**
     * When fragmentDestroying is true at onDestroy, billingDestroyPending is set instead of
     * destroying billing at once, and onConsumeFinished destroys the manager after its next
     * successful consume.
     */
    private boolean fragmentDestroying = false;
    private boolean billingDestroyPending = false;

    /**
     * Kept so onStop can unregister this fragment. It is null when the language lock returned
     * early from onCreateView.
     */
    private MultiplayerManager multiplayerManager;

    ////////////////////////////////////////////////////////////////////////////////
    //                     ACTIVITY LIFECYCLE                                     //
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is assigned before super.onCreateView is called, and the same view is returned
        // on every path, including the early language-lock return and caught exceptions.
        rootView = inflater.inflate(R.layout.start_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);


        // Any Exception during setup is logged and the partly set up view is still returned; an
        // Error is logged and rethrown. For example, initBilling throwing IllegalStateException
        // skips initSupport and the font step.
        try {

            // When the language lock restarts the activity nothing else is set up: no update
            // listeners, no multiplayer listener and no TeleSena views.
            if (checkLanguageLock())
                return rootView;
            updateNotificationBadge();
            multiplayerManager = MultiplayerManager.getInstance();
            multiplayerManager.addListener(this);

            ((BikeRaceApplication) baseFacebookActivity.getApplication()).getMusicManager().resumeMusic();

            // On a first open, with an open count of zero or less, multiplayer notifications start
            // marked as seen.
            if (AnalyticsTracker.getInstance().getAppOpenCount() <= 0) {
                multiplayerManager.setNotificationsSeen(true);
            }

            final AppRemoteConfig remoteConfig = AppRemoteConfig.getInstance();
            // Add listeners.
            remoteConfig.addUpdateListener(configUpdateListener);
            // These five listeners must match the five removed in onStop and re-added in onStart.
            remoteConfig.addUpdateListener(testDriveUpdateListener);
            remoteConfig.addUpdateListener(teleSenaUpdateListener);
            remoteConfig.addUpdateListener(duelUpdateListener);
            remoteConfig.addUpdateListener(bikeUnlockUpdateListener);

            // Must run before any refreshTeleSena, because that code reads teleSenaParent and
            // teleSenaTimerParent. It also arms a single auto-open of the TeleSena dialog.
            initTeleSenaButton();

            View optionsButton = rootView.findViewById(R.id.MainMenu_Button_Options);
            // This emergency-lock check repeats below for single and multiplayer, so one remote
            // flag turns every mode into the emergency message.
            if (remoteConfig.isEmergencyLocked()) {
                optionsButton.setOnClickListener(emergencyLockClickListener);
            } else {
                optionsButton.setOnClickListener(optionsClickListener);
            }

            final View singleButton = rootView.findViewById(R.id.MainMenu_Button_Single);
            final View multiButton = rootView.findViewById(R.id.MainMenu_Button_Multi);
            final View multiLockedView = rootView.findViewById(R.id.MainMenu_Multiplayer_Locked);

            final View cupButton = rootView.findViewById(R.id.MainMenu_Button_WorldCup);
            cupButton.setOnClickListener(baseFacebookActivity.worldTourClickListener);

            // The world cup button is shown only while WorldCupManager reports it enabled; its
            // click goes to the activity's worldTourClickListener.
            if (WorldCupManager.getInstance().isEnabled()) {
                cupButton.setVisibility(View.VISIBLE);
            } else {
                cupButton.setVisibility(View.GONE);
            }


            final View festButton = rootView.findViewById(R.id.MainMenu_Button_BikeFest);
            final View festLockedView = rootView.findViewById(R.id.MainMenu_Tournaments_Locked);
            festButton.setOnClickListener(baseFacebookActivity.festClickListener);
            FestManager fest = FestManager.getInstance();
            // The fest button shows only while the fest is active, and its locked overlay appears
            // only when FestManager reports a pending upgrade.
            if (fest.isActive()) {
                festButton.setVisibility(View.VISIBLE);
                festLockedView.setVisibility(fest.hasPendingUpgrade() ? View.VISIBLE : View.GONE);
            } else {
                festButton.setVisibility(View.GONE);
                festLockedView.setVisibility(View.GONE);
            }

            // Three build cases: all modes hidden, single player only, or both modes. Only the
            // last case also reads the launch intent for dialogs to show.
            if (BuildFlags.isAllModesHidden()) {
                singleButton.setVisibility(View.GONE);
                multiButton.setVisibility(View.GONE);
                multiLockedView.setVisibility(View.GONE);
            } else if (BuildFlags.isMultiplayerDisabled()) {
                singleButton.setVisibility(View.VISIBLE);
                if (remoteConfig.isEmergencyLocked()) {
                    singleButton.setOnClickListener(emergencyLockClickListener);
                } else {
                    singleButton.setOnClickListener(singleClickListener);
                }
                multiButton.setVisibility(View.GONE);
                multiLockedView.setVisibility(View.GONE);
            } else {
                singleButton.setVisibility(View.VISIBLE);
                if (remoteConfig.isEmergencyLocked()) {
                    singleButton.setOnClickListener(emergencyLockClickListener);
                } else {
                    singleButton.setOnClickListener(singleClickListener);
                }
                multiButton.setVisibility(View.VISIBLE);

                // Below the star limit the multiplayer button opens MULTI_LOCKED and the locked
                // overlay keeps its layout visibility. Otherwise the overlay is hidden and the
                // button opens the multiplayer screen.
                if (GameProgress.getInstance().isUnderStarLimit()) {
                    if (remoteConfig.isEmergencyLocked()) {
                        multiButton.setOnClickListener(emergencyLockClickListener);
                    } else {
                        multiButton.setOnClickListener(multiplayerLockedClickListener);
                    }
                } else {
                    multiLockedView.setVisibility(View.GONE);
                    if (remoteConfig.isEmergencyLocked()) {
                        multiButton.setOnClickListener(emergencyLockClickListener);
                    } else {
                        multiButton.setOnClickListener(multiplayerClickListener);
                    }
                }

                // At most one dialog comes from the intent, in this order of priority: the error
                // message, then multiplayer locked, then user levels locked.
                Intent intent = baseFacebookActivity.getIntent();
                ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(intent.getExtras());
                if (reader.getMainErrorMessage() != null) {
                    // Stored before the dialog request because createDialog reads this field to
                    // build the MAIN_ERROR_MESSAGE text.
                    mainErrorMessage = reader.getMainErrorMessage();
                    baseFacebookActivity.showDialogById(BaseActivity.DialogId.MAIN_ERROR_MESSAGE.ordinal());
                } else if (reader.isMultiplayerLocked()) {
                    baseFacebookActivity.showDialogById(BaseActivity.DialogId.MULTI_LOCKED.ordinal());
                } else if (reader.isUserLevelsLocked()) {
                    baseFacebookActivity.showDialogById(BaseActivity.DialogId.USER_LEVELS_LOCKED.ordinal());
                }
            }
            // These labels are written each second by the fest and world cup timers that onResume
            // starts.
            this.bikeFestTimerText = (TextView) rootView.findViewById(R.id.MainMenu_Text_RemainingTime_BikeFest);
            this.worldCupTimerText = (TextView) rootView.findViewById(R.id.MainMenu_Button_WorldCup_Time_Text);

            // The emergency message is requested on every view creation while the lock is on,
            // after any dialog requested from the intent.
            if (remoteConfig.isEmergencyLocked()) {
                baseFacebookActivity.showDialogById(BaseActivity.DialogId.EMERGENCY_LOCK.ordinal());
            }

            GameProgress gameProgress = GameProgress.getInstance();

            // The rated flag is cleared each time the menu view is created.
            if (gameProgress.isRated())
                gameProgress.setRated(false);

            // Pending rankings are synced only when remote config enables rankings.
            if (AppRemoteConfig.getInstance().isRankingEnabled())
                RankingManager.getInstance().syncPendingRankings();


            // The cheats screen is looked up by class name at run time. When the class is absent
            // the lookup throws, the button keeps its layout visibility and it gets no listener.
            Class<?> cheatsActivityClass = null;
            try {
                cheatsActivityClass = Class
                        .forName("com.dorrevo.bikerace.activities.CheatsActivity");
            } catch (Exception e) {
                cheatsActivityClass = null;
            }

            final View cheatsButton = rootView.findViewById(R.id.CheatsButton);
            if (cheatsActivityClass != null) {
                cheatsButton.setVisibility(View.VISIBLE);
                final Class<?> cheatsClass = cheatsActivityClass;
                cheatsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent cheatsActivityIntent = new Intent();
                        cheatsActivityIntent.setClass(baseFacebookActivity, cheatsClass);
                        // Opens the cheats screen and finishes this activity with fade
                        // transitions.
                        baseFacebookActivity.startActivityAndFinish(cheatsActivityIntent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
                    }
                });
            }

            // Billing starts here only when a starter-kit event is live or TeleSena is enabled;
            // otherwise createDialog starts it when a dialog needs prices.
            if (shouldShowStarterKit())
                initBilling();

            // An IllegalStateException from support setup is dropped so the font step below still
            // runs.
            try {
                initSupport();
            } catch (IllegalStateException e) {
            }
            baseFacebookActivity.setDefaultLayoutFont(rootView.findViewById(R.id.MainMenu_Root));

        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onCreate", e);
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
            throw e;
        }
        return rootView;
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
        UserRepository.getInstance().setCurrentUser(null);
    }

    @Override
    public void onCloseApp() {
        System.runFinalization();
    }

    /**
     * Restarts remote-config polling each time the fragment starts. As in the other lifecycle
     * methods, an Exception is logged and an Error is logged and rethrown.
     */
    @Override
    public void onStart() {
        try {
            super.onStart();
            AppRemoteConfig remoteConfig = AppRemoteConfig.getInstance();
            // Listeners removed in onStop are registered again here, once each, unless the
            // language lock skipped their registration and initTeleSenaButton in onCreateView.
            if (teleSenaParent != null) {
                reAddUpdateListener(remoteConfig, configUpdateListener);
                reAddUpdateListener(remoteConfig, testDriveUpdateListener);
                reAddUpdateListener(remoteConfig, teleSenaUpdateListener);
                reAddUpdateListener(remoteConfig, duelUpdateListener);
                reAddUpdateListener(remoteConfig, bikeUnlockUpdateListener);
            }
            // Polling runs from here until onStop calls stopPolling.
            AppRemoteConfig.getInstance().startPolling();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onStart", e);
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onStart", e);
            throw e;
        }
    }

    /**
     * Removing before adding keeps one registration per listener. On the first onStart the
     * listeners are still present from onCreateView; on later starts onStop has already removed
     * them.
     */
    private void reAddUpdateListener(AppRemoteConfig remoteConfig, UpdateListener listener) {
        remoteConfig.removeListener(listener);
        remoteConfig.addUpdateListener(listener);
    }

    /**
     * Called on every return to the screen: it restarts the countdowns, shows one-shot dialogs and
     * redraws every optional button from current manager state.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            // The timers are null after onPause, so these calls start fresh one-second tasks on
            // each resume.
            startBikeFestTimer();
            startWorldCupTimer();

            WorldCupManager worldCupManager = WorldCupManager.getInstance();
            // The extra-chance dialog is shown once, because clearing the pending flag stops later
            // resumes from showing it again.
            if (worldCupManager.hasPendingExtraChance()) {
                baseFacebookActivity.showDialogById(BaseActivity.DialogId.WOURLD_TOUR_EXTRA_CHANCE.ordinal());
                worldCupManager.clearPendingExtraChance();
            }

            MultiplayerManager.getInstance().setCurrentActivity(baseFacebookActivity);

            Intent intent = baseFacebookActivity.getIntent();
            // Read on every resume. The single and multiplayer listeners clear these extras, so
            // the flag does not last past leaving through them.
            if (new ActivityIntents.ExtrasReader(intent.getExtras()).isUserLevelsLocked()) {
                baseFacebookActivity.showDialogById(BaseActivity.DialogId.USER_LEVELS_LOCKED.ordinal());
            }

            // refreshTestDrive and refreshTeleSena also start their own one-second countdown loops
            // when their offer is active.
            refreshSpecialPromotion();
            refreshTestDrive();
            refreshTeleSena();
            refreshDuel();
            animateSpecialPromotion();
            animateTeleSena();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onResume", e);
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onResume", e);
            throw e;
        }
    }

    /**
     * Both views start hidden; refreshTeleSena shows them only while TeleSenaManager is enabled.
     */
    private void initTeleSenaButton() {
        teleSenaParent = rootView.findViewById(R.id.MainMenu_Button_TeleSena_Parent);
        teleSenaParent.setOnClickListener(teleSenaClickListener);
        teleSenaParent.setVisibility(View.GONE);
        teleSenaTimerText = (TextView) rootView.findViewById(R.id.MainMenu_Button_TeleSena_TimerText);
        teleSenaTimerParent = rootView.findViewById(R.id.MainMenu_Button_TeleSenaTimer_Parent);
        teleSenaTimerParent.setVisibility(View.GONE);
        teleSenaAutoOpen = true;
    }

    /**
     * True from initTeleSenaButton until the first refreshTeleSena that finds TeleSena enabled, so
     * the dialog opens on its own at most once per view creation.
     */
    private boolean teleSenaAutoOpen;

    /**
     * Fills the dialog with the title, background and two price texts. With no billing manager, no
     * product id for the stage, no product info or unparsable micros, both price texts are empty.
     */
    private void updateTeleSenaPrice(TeleSenaDialog dialog) {
        TeleSenaManager manager = TeleSenaManager.getInstance();

        String title = manager.getSaleName();
        int background = manager.getBackgroundResId();
        long convertedPrice = 0;
        String originalPrice = "";

        String productId = getTeleSenaProduct(manager.getStage());
        if (billingManager != null && productId != null) {
            ProductInfo product = billingManager.getProduct(productId);
            if (product != null) {
                // Dividing by 0.04 multiplies by 25: 990000 micros gives 24750000 micros. When
                // parsing throws, both values keep their defaults, because getPrice is read only
                // after the parse.
                try {
                    // Compute the price shown as original from the sale price
                    convertedPrice = (long) (Long.parseLong(product.getMicrosPrice()) / 0.04F);

                    // Parse normal price
                    originalPrice = product.getPrice();

                } catch (Exception e) {
                    convertedPrice = 0;
                }
            }
        }

        NumberFormat format = NumberFormat.getCurrencyInstance();
        // Micros to a currency amount: 24750000 is shown as 24.75. When convertedPrice is 0 (no
        // billing manager, no product, or a parse error) the dialog gets an empty string here.
        String micros = (convertedPrice > 0) ? " " + format.format(convertedPrice / 1000000.0) + " " : "";
        dialog.update(title, background, micros, originalPrice);
    }

    /**
     * Returns null for a stage outside 0 to 3 or when resolving the string throws, which is
     * logged; callers treat null as no product.
     */
    private String getTeleSenaProduct(int stage) {
        String result = null;
        try {
            if (stage >= 0 && stage < teleSenaProductIds.length)
                result = getString(teleSenaProductIds[stage]);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "getTeleSenaProductFromTier", e);
        }
        return result;
    }

    /**
     * True when the schedule has an item of kind GOOGLE_STARTER_KIT or TeleSena is enabled; either
     * one needs billing as soon as the menu is created.
     */
    private boolean shouldShowStarterKit() {
        boolean starterKitIsAvailable = EventSchedule.hasAvailableItem() &&
                EventSchedule.getEventKind() == EventSchedule.EventKind.GOOGLE_STARTER_KIT;

        boolean teleSenaEnabled = TeleSenaManager.getInstance().isEnabled();

        return starterKitIsAvailable || teleSenaEnabled;
    }

    /**
     * Builds the id lists and a new BillingManager, with no guard of its own; createDialog calls
     * it only while billingManager is null. It throws IllegalStateException, after the lists are
     * built, when the profile config is invalid.
     */
    private void initBilling() {

        // grantPurchase uses this profile, so it must be set before any purchase callback arrives.
        playerProfile = GameProgress.getInstance();

        // Build consumable list
        tierProductIds = new ArrayList<String>();
        // Added in the same order as teleSenaProductIds, so a list index equals the tier.
        for (int productId : teleSenaProductIds)
            tierProductIds.add(getString(productId));

        // Build bikes list
        bikeProductIds = new ArrayList<String>();
        bikeProductIds.add(getString(R.string.Shop_Item_BikeUltraID));
        bikeProductIds.add(getString(R.string.Shop_Item_BikeSuperID));
        bikeProductIds.add(getString(R.string.Shop_Item_BikeGhostID));

        // The same eleven-id list is passed both as the store key's product set and as the product
        // list to query.
        starterKitProductIds = new ArrayList<String>();
        starterKitProductIds.add(getString(R.string.Shop_Item_StarterPack_ID));
        starterKitProductIds.addAll(bikeProductIds);
        starterKitProductIds.addAll(tierProductIds);
        starterKitProductIds.add(getString(R.string.Shop_Item_Subscription0_ID));
        starterKitProductIds.add(getString(R.string.Shop_Item_Subscription1_ID));
        starterKitProductIds.add(getString(R.string.Shop_Item_Subscription2_ID));

        if (!BuildFlags.isProfileConfigValid())
            throw new IllegalStateException("Check the profile config");

        // A player counts as paying when GameProgress reports no active trial.
        boolean isPayingUser = !GameProgress.getInstance().isTrialActive();
        billingManager = BillingManager.init(baseFacebookActivity)
                .withGoogle(PublicKeyProvider.getPublicKey(), starterKitProductIds)
                .withProducts(starterKitProductIds)
                .withAnalytics(AnalyticsTracker.getInstance().getAnalytics())
                .withListener(this)
                .withPayingUser(isPayingUser)
                .withCustomPlayerId(baseFacebookActivity.getDialogHelper())
                .withDebug(BuildFlags.isDebug())
                .build();
    }

    /**
     * Collects player ids for support tickets and builds the SupportManager. The multiplayer id
     * stays empty if getPlayerId throws, and fbId copies it only while the player is logged in.
     */
    private void initSupport() {

        MultiplayerManager instance = MultiplayerManager.getInstance();
        String mpId = "";
        try {
            mpId = instance.getPlayerId();
        } catch (Exception ignored) {
        }

        String fbId = "";
        if (instance.isLoggedIn()) {
            fbId = mpId;
        }

        final String finalMpId = mpId;
        final String finalFbId = fbId;
        // Runs when a ticket is created, so the fest profile is read at that moment, while the two
        // player ids are the ones captured when initSupport ran. A null user id becomes an empty
        // string; the device id is passed as returned.
        SupportMetaDataProvider metaDataProvider = new SupportMetaDataProvider() {
            @Override
            public void onTicketExtraDataRequested(Map<String, Object> ticketMetaData) {

                String gameTournamentId = FestManager.getInstance().getPlayerProfile().getUserId();
                if (gameTournamentId == null)
                    gameTournamentId = "";

                String deviceId = FestManager.getInstance().getPlayerProfile().getAndroidId();

                ticketMetaData.put("mp_id", finalMpId);
                ticketMetaData.put("fb_id", finalFbId);
                ticketMetaData.put("tt_id", gameTournamentId);
                ticketMetaData.put("device_id", deviceId);
            }
        };

        // Only logs, and only when at least one ticket has unseen replies.
        SupportManagerBuilder.NewIssueReplyCallback newIssueReplyCallback = new SupportManagerBuilder.NewIssueReplyCallback() {
            @Override
            public void onFoundTicketsWithUnseenUpdates(int amountOfTicketsWithNewMessages) {
                if (amountOfTicketsWithNewMessages > 0)
                    Log.d("CustomerSupport", "There are unseen replies on user's tickets!");
            }
        };
        // A non-empty fbId is used as the key, otherwise the multiplayer id. PlayerInfo must be
        // initialised before setId and before the builder takes it.
        String userKey = (!fbId.isEmpty()) ? fbId : mpId;

        /** Setup the player info **/
        PlayerInfo.init(baseFacebookActivity.getApplicationContext());
        PlayerInfo.getInstance().setId(userKey);

        // billingManager can still be null here when billing was not started during onCreateView.
        SupportManagerBuilder supportBuilder = SupportManager.init(getBaseActivity().getApplicationContext())
                .withRemoteConfig(AppRemoteConfig.getInstance().getRemoteConfig())
                .withAnalytics(AnalyticsTracker.getInstance().getAnalytics())
                .withBilling(billingManager)
                .withRepoName(GameProgress.getInstance().getConfigString4())
                .withProxyUser(GameProgress.getInstance().getConfigString5())
                .withProxyKey(GameProgress.getInstance().getConfigString6())
                .withMetaDataProvider(metaDataProvider)
                .withNewIssueReplyCallback(newIssueReplyCallback)
                .withPlayerInfo(PlayerInfo.getInstance());

        // The repository, proxy user and key come from blank config strings: without them
        // support stays off instead of taking the menu down.
        try {
            supportBuilder.build();
        } catch (IllegalStateException e) {
            Log.w("MainMenuFragment", "Support not started: " + e.getMessage());
        }
    }

    /**
     * Second link of the billing chain: after a successful product query, purchases are queried. A
     * failed query ends the chain.
     */
    @Override
    public void onProductsUpdateFinished(boolean success) {
        if (success && billingManager != null)
            billingManager.updatePurchasesList();
    }

    /**
     * Scans owned purchases in order. The first TeleSena tier found is consumed and the scan
     * stops, so only one consume runs at a time; onConsumeFinished then queries purchases again,
     * which consumes the next one. Subscriptions seen before that tier update the VIP expiration.
     * Bike unlocks reload after every result, even a failure.
     */
    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        if (success && billingManager != null) {
            VipManager manager = VipManager.getInstance();

            List<PurchaseInfo> purchased = billingManager.getPurchases();
            if (purchased != null) {
                // Prices are loaded into VipManager before the scan, on each successful purchases
                // query.
                manager.loadPrices(baseFacebookActivity.getApplicationContext(), billingManager);
                for (int i = 0; i < purchased.size(); i++) {
                    PurchaseInfo purchase = purchased.get(i);
                    String sku = purchase.getSku();
                    if (tierProductIds.contains(sku)) {
                        billingManager.consumeProduct(sku);
                        break;
                    } else if (purchase.isSubscription()) {
                        manager.setExpirationTime(purchase.getSubscriptionExpireTime());
                    }
                }
            }
        }
        BikeUnlockManager.getInstance().reload();
    }

    /**
     * First link of the billing chain: when billing is available the product list is queried, and
     * its result arrives in onProductsUpdateFinished.
     */
    @Override
    public void onBillingStarted(boolean billingAvailable) {
        this.billingAvailable = billingAvailable;
        if (billingAvailable && billingManager != null)
            billingManager.updateProductsList();
    }

    /**
     * Failed and invalid-sku results hide the loading indicator and show the failure dialog. An
     * already-owned product shows the canceled-by-user dialog, and an invalid receipt only hides
     * the indicator. SUCCESS leaves the indicator up; for TeleSena tiers it is hidden after the
     * consume in onConsumeFinished.
     */
    public void onPurchaseFinished(PurchaseInfo purchaseInfo, BillingListener.PurchaseResult result) {
        switch (result) {
            case FAILED:
            case SKU_INVALID:
                hidePurchaseLoading();
                baseFacebookActivity.showDialogById(BaseActivity.DialogId.PURCHASE_FAILED.ordinal());
                break;
            case PRODUCT_ALREADY_OWNED:
                hidePurchaseLoading();
                baseFacebookActivity.showDialogById(BaseActivity.DialogId.PURCHASE_CANCELED_BY_USER.ordinal());
                break;
            case RECEIPT_INVALID:
                hidePurchaseLoading();
                break;
            case SUCCESS:
                onProductPurchased(purchaseInfo.getSku());
                break;
            default:
                break;
        }
        // Reset after every result, so requestPurchase goes straight to the purchase request until
        // onBillingStarted sets this flag again.
        billingAvailable = false;

        refreshSpecialPromotion();
    }

    /**
     * Maps the consumed sku to its tier by position in teleSenaProductIds; for example, the tier-2
     * sku gives tier 2 and TeleSenaManager.advance(2). An unknown sku keeps tier at -1: the
     * indicator is hidden, but there is no advance and no dialog. A failed consume does nothing.
     */
    public void onConsumeFinished(String sku, boolean success) {
        if (success) {
            int tier = -1;

            for (int i = 0; i < teleSenaProductIds.length; i++) {
                if (sku.equals(getString(teleSenaProductIds[i]))) {
                    tier = i;
                    break;
                }
            }

            hidePurchaseLoading();

            if (tier >= 0) {
                TeleSenaManager.getInstance().advance(tier);
                baseFacebookActivity.showDialogById(BaseActivity.DialogId.PURCHASE_COMPLETED.ordinal());
            }

            // Unless onDestroy deferred destruction, purchases are queried again so the next owned
            // tier, if any, is consumed.
            if (billingManager != null) {
                if (billingDestroyPending) {
                    billingManager.onDestroy();
                    billingManager = null;
                } else {
                    billingManager.updatePurchasesList();
                }
            }
        }
    }

    public void onCancelProduct(String productId) {
    }

    public void onRefundProduct(String productId) {
    }

    public void onException(Exception exception) {
        AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "Billing Exception", exception);
    }

    /**
     * Copies the new expiry into VipManager and reloads bike unlocks.
     */
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        VipManager manager = VipManager.getInstance();
        manager.setExpirationTime(purchaseInfo.getSubscriptionExpireTime());
        BikeUnlockManager.getInstance().reload();
    }

    /**
     * Routes a successful sku. A bike id unlocks that bike. Tier ids trigger a purchases query
     * whose handler consumes them; tier 0 reaches the tierProductIds branch. The starter pack
     * unlocks each of the three bikes and queries products again. Anything else is logged as a
     * warning. Exceptions are logged, and Errors are logged and rethrown.
     */
    private void onProductPurchased(String sku) {
        try {

            Resources resources = getResources();

            // findByBikeId returns null for skus that are not bikes, which sends them on to the
            // checks below.
            Bike.BikeType bike = Bike.BikeType.findByBikeId(baseFacebookActivity, sku);
            if (bike != null) {
                grantPurchase(sku, bike);
            } else if (sku.equals(resources.getString(R.string.Shop_Item_TeleSena_Tier1_ID)) ||
                    sku.equals(resources.getString(R.string.Shop_Item_TeleSena_Tier2_ID)) ||
                    sku.equals(resources.getString(R.string.Shop_Item_TeleSena_Tier3_ID))) {
                // We must consume these items.
                billingManager.updatePurchasesList();
            } else if (sku.equals(resources.getString(R.string.Shop_Item_StarterPack_ID))) {
                // Each bike in bikeProductIds is granted under its own id; ids that match no bike
                // type are skipped.
                for (String id : bikeProductIds) {
                    bike = Bike.BikeType.findByBikeId(baseFacebookActivity, id);
                    if (bike != null)
                        grantPurchase(id, bike);
                }
                billingManager.updateProductsList();
            } else if (tierProductIds.contains(sku)) {
                // Consume the product
                billingManager.updatePurchasesList();
            } else {
                AnalyticsTracker.getInstance().logWarning("onProductPurchase", "Invalid product: " + sku);
            }
        } catch (Exception exception) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onProductPurchased", exception);
        } catch (Error error) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onProductPurchased", error);
            throw error;
        }
    }

    /**
     * With no billing manager the unavailable dialog shows. Otherwise that dialog shows only when
     * the manager reports billing unavailable while billingAvailable is still true. In every other
     * case the purchase flow starts with the given payload tag and an empty extra map.
     */
    public void requestPurchase(String productId, String payload) {
        if (billingManager != null) {
            if (!billingManager.checkIfBillingIsAvailable() && billingAvailable) {
                baseFacebookActivity.showDialogById(BaseActivity.DialogId.BILLING_UNAVAILABLE.ordinal());
            } else {
                billingManager.requestPurchase(productId, baseFacebookActivity, payload, new HashMap<>());
            }

        } else {
            baseFacebookActivity.showDialogById(BaseActivity.DialogId.BILLING_UNAVAILABLE.ordinal());
        }
    }

    /**
     * Store results are passed to the billing manager after the base class has handled them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (billingManager != null)
            billingManager.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Unlocks the bike, selects it and resets the bike flags only when isBikeAvailable returns
     * true; otherwise the purchase changes nothing in the profile.
     */
    private void grantPurchase(String sku, Bike.BikeType bike) {
        if (playerProfile.isBikeAvailable(bike)) {
            playerProfile.unlockBike(bike);
            playerProfile.setCurrentBike(bike);
            playerProfile.resetBikeFlags();
        }
    }

    /**
     * Shows and animates the image view whose id EventSchedule.getInvalidId returns, if the layout
     * holds one. Its background must be an AnimationDrawable for the cast to succeed.
     */
    private void animateSpecialPromotion() {
        ImageView button = (ImageView) rootView.findViewById(EventSchedule.getInvalidId());
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            AnimationDrawable anim = (AnimationDrawable) button.getBackground();
            anim.start();
        }
    }

    /**
     * Same pattern for the TeleSena image; whether the whole button is visible is decided by its
     * parent view in refreshTeleSena.
     */
    private void animateTeleSena() {
        ImageView button = (ImageView) rootView.findViewById(R.id.MainMenu_Button_TeleSena);
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            AnimationDrawable anim = (AnimationDrawable) button.getBackground();
            anim.start();
        }
    }

    /**
     * Runs through runOnUiThread, so the update listeners can call it from any thread. Everything
     * is hidden first. When the schedule has an item the parent is shown, with the plain offer
     * view for GOOGLE_STARTER_KIT or the animated button for other kinds. If any of the three
     * views is missing, the whole update is skipped.
     */
    private void refreshSpecialPromotion() {

        if (baseFacebookActivity != null) {

            baseFacebookActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View parent = rootView.findViewById(R.id.MainMenu_Button_SpecialPromotion_Parent);
                    View button = rootView.findViewById(R.id.MainMenu_Button_SpecialPromotion);
                    View googleOffer = rootView.findViewById(R.id.MainMenu_Button_GooglePromotion);

                    if (parent != null && (button != null & googleOffer != null)) {
                        parent.setOnClickListener(specialPromotionClickListener);
                        parent.setVisibility(View.GONE);
                        button.setVisibility(View.GONE);
                        googleOffer.setVisibility(View.GONE);
                        if (EventSchedule.hasAvailableItem()) {
                            parent.setVisibility(View.VISIBLE);
                            if (EventSchedule.getEventKind() == EventSchedule.EventKind.GOOGLE_STARTER_KIT) {
                                googleOffer.setVisibility(View.VISIBLE);
                            } else {
                                button.setVisibility(View.VISIBLE);
                                animateSpecialPromotion();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Reloads TestDriveManager and redraws its button on the UI thread. The timer row starts
     * hidden and is shown only in the ACTIVE state, where updateTestDriveTimer schedules the next
     * refresh one second later, so an active test drive refreshes itself every second.
     */
    private void refreshTestDrive() {
        if (baseFacebookActivity != null) {
            baseFacebookActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TestDriveManager manager = TestDriveManager.getInstance();
                    manager.load();
                    testDriveParent = rootView.findViewById(R.id.MainMenu_Button_TestDrive_Parent);
                    if (testDriveParent != null) {
                        testDriveParent.setOnClickListener(testDriveClickListener);
                        testDriveParent.setVisibility(View.GONE);

                        if (manager.isOfferAvailable()) {
                            testDriveParent.setVisibility(View.VISIBLE);
                            testDriveTimerText = (TextView) rootView.findViewById(R.id.MainMenu_Button_TestDrive_TimerText);

                            if (testDriveTimerText != null) {
                                testDriveTimerParent = rootView.findViewById(R.id.MainMenu_Button_TestDriveTimer_Parent);
                                testDriveTimerParent.setVisibility(View.GONE);

                                if (manager.getState() == TestDriveManager.TestDriveState.ACTIVE) {
                                    updateTestDriveTimer();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Restarts the countdown only when an earlier refreshTestDrive found the timer row;
     * updateTestDriveTimer then hides that row unless the state is ACTIVE.
     */
    @Override
    protected void onFragmentReady() {
        super.onFragmentReady();
        if (testDriveTimerParent != null)
            updateTestDriveTimer();
    }

    /**
     * Refreshes TeleSenaManager on the UI thread and shows or hides the button. On the first
     * enabled pass, when refreshIfDue returns true, the dialog opens 700 ms later through
     * teleSenaClickListener, which repeats its own fragment checks at that moment.
     */
    private void refreshTeleSena() {
        if (baseFacebookActivity != null) {
            baseFacebookActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    TeleSenaManager manager = TeleSenaManager.getInstance();
                    manager.refresh();

                    if (manager.isEnabled()) {
                        // Automatically show the dialog promotion, if needed
                        if (teleSenaAutoOpen && manager.refreshIfDue()) {
                            if (recheckHandler == null)
                                recheckHandler = new Handler();

                            recheckHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    teleSenaClickListener.onClick(null);
                                }
                            }, 700);
                        }
                        // Cleared after the first enabled pass whether or not the dialog opened,
                        // so the later one-second passes never auto-open it.
                        teleSenaAutoOpen = false;

                        if (teleSenaParent.getVisibility() != View.VISIBLE) {
                            teleSenaParent.setVisibility(View.VISIBLE);
                            teleSenaTimerParent.setVisibility(View.VISIBLE);
                        }
                        // updateTeleSenaTimer posts another refreshTeleSena one second later, so
                        // while TeleSena stays enabled this block runs every second.
                        updateTeleSenaTimer();
                    } else {
                        teleSenaParent.setVisibility(View.GONE);
                        teleSenaTimerParent.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Formats the remaining active time as minutes within the hour and seconds within the minute,
     * dropping hours. For example, 3725000 ms gives 62 minus 60 = 2 minutes and 3725 minus 3720 =
     * 5 seconds, shown as " 2m 5s ". testDriveTimerParent and testDriveTimerText must already be
     * found.
     */
    private void updateTestDriveTimer() {
        TestDriveManager manager = TestDriveManager.getInstance();
        if (manager.getState() == TestDriveManager.TestDriveState.ACTIVE) {
            testDriveTimerParent.setVisibility(View.VISIBLE);
            long remainingTime = manager.getActiveCountdown();
            String timerText =
                    String.format(" %dm %ds ",
                            TimeUnit.MILLISECONDS.toMinutes(remainingTime) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingTime)),
                            TimeUnit.MILLISECONDS.toSeconds(remainingTime) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingTime)));

            testDriveTimerText.setText(timerText);

            // Created on first use from the UI-thread runnable, so its posts also run on the UI
            // thread.
            if (testDriveTimerHandler == null)
                testDriveTimerHandler = new Handler();

            testDriveTimerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshTestDrive();
                }
            }, 1000);
        } else {
            testDriveTimerParent.setVisibility(View.GONE);
        }
    }

    /**
     * Same formatting as the test-drive timer, using TeleSenaManager's remaining time; 59999 ms
     * gives 0 minutes and 59 seconds, shown as " 0m 59s ".
     */
    private void updateTeleSenaTimer() {
        TeleSenaManager manager = TeleSenaManager.getInstance();
        if (manager.isEnabled()) {
            teleSenaTimerParent.setVisibility(View.VISIBLE);
            long remainingTime = manager.getRemainingTime();
            String timerText =
                    String.format(" %dm %ds ",
                            TimeUnit.MILLISECONDS.toMinutes(remainingTime) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingTime)),
                            TimeUnit.MILLISECONDS.toSeconds(remainingTime) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingTime)));

            teleSenaTimerText.setText(timerText);

            // Created on first use from the UI-thread runnable, so its posts also run on the UI
            // thread.
            if (teleSenaTimerHandler == null)
                teleSenaTimerHandler = new Handler();

            // Same one-second loop through refreshTeleSena. It ends when TeleSena is disabled or
            // onStop clears teleSenaTimerHandler.
            teleSenaTimerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshTeleSena();
                }
            }, 1000);
        } else {
            teleSenaTimerParent.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the three Timer threads only; the Handler loops keep running until onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (worldCupTimer != null) {
            TimerUtil.cancelAndPurge(worldCupTimer);
            worldCupTimer = null;
        }
        if (bikeFestTimer != null) {
            TimerUtil.cancelAndPurge(bikeFestTimer);
            bikeFestTimer = null;
        }
        if (languageTimer != null) {
            TimerUtil.cancelAndPurge(languageTimer);
            languageTimer = null;
        }
    }

    /**
     * On regaining focus while the activity is resumed, resumes music and restarts both button
     * animations; a failing cast or lookup there is logged and not thrown.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (baseFacebookActivity != null) {
            if (baseFacebookActivity.isActivityResumed()) {
                if (hasFocus) {

                    ((BikeRaceApplication) baseFacebookActivity.getApplication()).getMusicManager().resumeMusic();

                    try {
                        animateSpecialPromotion();
                        animateTeleSena();
                    } catch (Exception ex) {
                        AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onWindowFocusChanged", ex);
                    }
                }
            }
        }
    }

    /**
     * Undoes what onStart and the refresh loops set up: polling stops, the five update listeners
     * are removed and every pending Handler post is dropped. This ends the test-drive and TeleSena
     * one-second loops and any pending auto-open. An Exception is logged, and an Error is logged
     * and rethrown.
     */
    @Override
    public void onStop() {
        try {
            super.onStop();
            AppRemoteConfig.getInstance().stopPolling();

            AppRemoteConfig remoteConfig = AppRemoteConfig.getInstance();
            // Remove listeners.
            remoteConfig.removeListener(configUpdateListener);
            remoteConfig.removeListener(testDriveUpdateListener);
            remoteConfig.removeListener(teleSenaUpdateListener);
            remoteConfig.removeListener(duelUpdateListener);
            remoteConfig.removeListener(bikeUnlockUpdateListener);

            if (testDriveTimerHandler != null)
                testDriveTimerHandler.removeCallbacksAndMessages(null);

            if (teleSenaTimerHandler != null)
                teleSenaTimerHandler.removeCallbacksAndMessages(null);

            if (recheckHandler != null)
                recheckHandler.removeCallbacksAndMessages(null);

            // Null when the language lock returned early from onCreateView.
            if (multiplayerManager != null) {
                multiplayerManager.removeListener(this);
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onStop", e);
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onStop", e);
            throw e;
        }
    }

    /**
     * Cancels any timer still running. It then destroys billing at once or, when
     * fragmentDestroying is set, leaves that to onConsumeFinished through billingDestroyPending.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (worldCupTimer != null) {
                TimerUtil.cancelAndPurge(worldCupTimer);
                worldCupTimer = null;
            }
            if (bikeFestTimer != null) {
                TimerUtil.cancelAndPurge(bikeFestTimer);
                bikeFestTimer = null;
            }
            if (languageTimer != null) {
                TimerUtil.cancelAndPurge(languageTimer);
                languageTimer = null;
            }

            if (!fragmentDestroying) {
                if (billingManager != null) {
                    billingManager.onDestroy();
                    billingManager = null;
                }
            } else {
                billingDestroyPending = true;
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onDestroy", e);
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onDestroy", e);
            throw e;
        }
    }

    /**
     * Returns the inner MainMenu_Root view, the container other fragments are shown into, or null
     * before inflation.
     */
    @Override
    public View getRootView() {
        if (rootView == null) return null;
        return rootView.findViewById(R.id.MainMenu_Root);
    }

    @Override
    public BitmapCache.BackgroundId getBackgroundType() {
        return BitmapCache.BackgroundId.START;
    }

    /**
     * Asks for confirmation through the QUIT dialog, only while the fragment is attached.
     */
    @Override
    public void closeScreen() {
        if (baseFacebookActivity != null && isAdded())
            baseFacebookActivity.showDialogById(BaseActivity.DialogId.QUIT.ordinal());
    }

    /**
     * Builds the dialog for an id. It returns null when the fragment is not added, or when
     * gdprDialog is set or gdprRequired is true; unknown ids go to the base class. Every built
     * dialog removes its id from the activity when dismissed.
     */
    @Override
    public Dialog createDialog(final int id) {
        Dialog dialog = null;
        if (isAdded() && baseFacebookActivity.gdprDialog == null && !baseFacebookActivity.gdprRequired) {
            if (id == BaseActivity.DialogId.MULTI_SOON.ordinal()) {
                dialog = new GenericDialog(baseFacebookActivity,
                        getResources().getString(R.string.SinglePlayer_MultiplayerSoonMessage),
                        getString(R.string.General_OK), null);
            } else if (id == BaseActivity.DialogId.TELE_SENA.ordinal()) {

                // TELE_SENA can open before billing has started, so billing starts here; the
                // prices stay empty until products load.
                if (billingManager == null)
                    initBilling();

                final TeleSenaManager manager = TeleSenaManager.getInstance();
                manager.refresh();

                // Reads the stage at tap time. A stage with a product id shows the loading
                // indicator, records the stage with select and starts the purchase tagged
                // TeleSenaPopup; otherwise the purchase-failed dialog shows.
                OnClickListener buyListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int stage = manager.getStage();
                        String sku = getTeleSenaProduct(stage);
                        if (sku != null) {
                            showPurchaseLoading();
                            manager.select(stage);
                            requestPurchase(sku, "TeleSenaPopup");
                        } else {
                            baseFacebookActivity.showDialogById(BaseActivity.DialogId.PURCHASE_FAILED.ordinal());
                        }
                    }
                };

                // Fills the prices again once the dialog is ready, but only while this fragment is
                // still the activity's active fragment.
                TeleSenaDialog.OnReadyListener readyListener = new TeleSenaDialog.OnReadyListener() {
                    @Override
                    public void onReady(TeleSenaDialog dialog) {
                        if (baseFacebookActivity != null && baseFacebookActivity.isActive() && baseFacebookActivity.getFragment() == MainMenuFragment.this && isAdded()) {
                            updateTeleSenaPrice(dialog);
                        }
                    }
                };

                TeleSenaDialog buyDialog = new TeleSenaDialog(baseFacebookActivity, buyListener, readyListener);
                dialog = buyDialog;
                // Also filled right away, so the dialog has its texts even if onReady later finds
                // the fragment replaced.
                updateTeleSenaPrice(buyDialog);
            } else if (id == BaseActivity.DialogId.SPECIAL_PROMOTION_NOT_AVAILABLE.ordinal()) {

                String message = AppRemoteConfig.getInstance().getPromotionUnavailableText();
                // The OK action redraws the promotion button on the UI thread.
                GenericDialog.ActionListener listener = new GenericDialog.ActionListener() {
                    @Override
                    public void onAction() {
                        baseFacebookActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshSpecialPromotion();
                            }
                        });
                    }
                };
                dialog = new GenericDialog(baseFacebookActivity, message, getString(R.string.General_OK), listener);

            } else if (id == BaseActivity.DialogId.SPECIAL_PROMOTION.ordinal()) {
                // Reloads the schedule config before reading its items; a null item array produces
                // no dialog.
                EventSchedule.loadConfig();

                final Bike.BikeType[] bikes = EventSchedule.getEventItems();
                if (bikes != null) {
                    switch (EventSchedule.getEventKind()) {
                        case GOOGLE_STARTER_KIT: {

                            // Starts billing if needed so that product prices can be read; they
                            // are empty while the product list has not arrived.
                            if (billingManager == null) {
                                initBilling();
                            }

                            // Needs at least three bikes: the first two descriptions are fixed
                            // strings and the third comes from bikes[2].
                            String bikeDescriptions[] = new String[]{
                                    getString(R.string.Shop_Item_BikeUltraDescription),
                                    getString(R.string.Shop_Item_BikeSuperDescription),
                                    bikes[2].getDescription(baseFacebookActivity)
                            };

                            // Each bike's first id is used as its product id. A product with no
                            // info keeps an empty price and adds nothing to the total, so the
                            // total can be 0 while prices load.
                            String bikePrice[] = new String[bikes.length];
                            long totalPrice = 0;
                            for (int i = 0; i < bikes.length; i++) {
                                String bikeId = bikes[i].getIds(baseFacebookActivity)[0];
                                bikePrice[i] = "";
                                if (billingManager != null) {
                                    ProductInfo product = billingManager.getProduct(bikeId);
                                    if (product != null) {
                                        totalPrice += Long.parseLong(product.getMicrosPrice());
                                        bikePrice[i] = " " + product.getPrice() + " ";
                                    }
                                }
                            }
                            NumberFormat defaultFormat = NumberFormat.getCurrencyInstance();
                            // Micros to a currency amount: 1990000 + 2990000 + 3990000 =
                            // 8970000 micros gives 8.97.
                            String total = defaultFormat.format(totalPrice / 1000000.0);

                            // Sale Price
                            String productId = getString(R.string.Shop_Item_StarterPack_ID);
                            // The starter pack's own price, which stays empty while its product
                            // info is not loaded.
                            String price = "";
                            if (billingManager != null) {
                                ProductInfo product = billingManager.getProduct(productId);
                                if (product != null) {
                                    price = product.getPrice();
                                }
                            }

                            // The event label is padded with spaces and upper-cased for the dialog
                            // header.
                            final String shown = (" " + EventSchedule.getEventLabel() + " ").toUpperCase();
                            dialog = new StarterKitDialog(baseFacebookActivity, shown, productId, bikes, bikeDescriptions, bikePrice, total, price,
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            requestPurchase(getString(R.string.Shop_Item_StarterPack_ID), "StarterKitPopup");
                                        }
                                    });
                        }

                        break;
                        case VALENTINES_DAY:
                        case LUNAR_NEW_YEAR: {
                            // Uses only the first bike. The button opens the shop with the bike's
                            // non-empty price text as the offer id when it has one, otherwise its
                            // first id, centred on the bike's ordinal.
                            final Bike.BikeType bike = bikes[0];
                            String event = EventSchedule.getEventLabel();
                            dialog = new RankingOfferDialog(baseFacebookActivity, bike,
                                    event, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String productId = bike.getFirstId(baseFacebookActivity);
                                    String price = bike.getPriceText(baseFacebookActivity);
                                    if (price != null && !price.isEmpty()) {
                                        productId = price;
                                    }
                                    startShopActivity(productId, bike.ordinal());
                                }
                            }, null, false);
                        }
                        break;
                        // Other event kinds build no dialog.
                        default:
                            dialog = null;
                            break;
                    }
                }
            } else if (id == BaseActivity.DialogId.PURCHASE_FAILED.ordinal()) {
                dialog = new GenericDialog(baseFacebookActivity, getResources().getString(R.string.Shop_PurchaseFailed),
                        getString(R.string.General_OK), null);
            } else if (id == BaseActivity.DialogId.PURCHASE_CANCELED_BY_USER.ordinal()) {
                dialog = new GenericDialog(baseFacebookActivity, getResources().getString(R.string.Shop_PurchaseCanceledByUser),
                        getString(R.string.General_OK), null);
            } else if (id == BaseActivity.DialogId.FEST_OFFLINE.ordinal()) {
                dialog = new GenericDialog(baseFacebookActivity, getResources().getString(R.string.Fest_Offline_Text),
                        getString(R.string.General_OK), null);
            } else if (id == BaseActivity.DialogId.MAIN_ERROR_MESSAGE.ordinal()) {
                if (mainErrorMessage != null) {
                    dialog = new GenericDialog(baseFacebookActivity, mainErrorMessage, getString(R.string.General_OK), null);
                }
            } else if (id == BaseActivity.DialogId.MULTI_LOCKED.ordinal()) {
                // The star requirement comes from defaultPreset.xOffset. The last format argument
                // is a plural suffix: totalStars 1 gives an empty string, and 3 gives "s".
                int stars = LevelPresets.defaultPreset.xOffset;
                int totalStars = GameProgress.getInstance().getTotalStars();
                dialog = new GenericDialog(baseFacebookActivity, String.format(getString(R.string.Multiplayer_Locked),
                        stars, totalStars, (totalStars > 1) ? "s" : ""), getString(R.string.General_OK), null);
            } else if (id == BaseActivity.DialogId.DUEL_LOCKED.ordinal()) {
                // Same arguments as MULTI_LOCKED, with the required level taken from remote
                // config.
                int stars = AppRemoteConfig.getInstance().getDuelRequiredLevel();
                int totalStars = GameProgress.getInstance().getTotalStars();
                dialog = new GenericDialog(baseFacebookActivity, String.format(getString(R.string.Duel_Locked),
                        stars, totalStars, (totalStars > 1) ? "s" : ""), getString(R.string.General_OK), null);
            } else if (id == BaseActivity.DialogId.QUIT.ordinal()) {
                // Yes runs QuitDialogListener; No has no action.
                dialog = new GenericDialog(baseFacebookActivity,
                        getString(R.string.MainMenu_Quit), getString(R.string.General_Yes),
                        getString(R.string.General_No),
                        new QuitDialogListener(), null);
            } else if (id == BaseActivity.DialogId.WOURLD_TOUR_EXTRA_CHANCE.ordinal()) {
                dialog = new WorldCupSecondChanceDialog(this.baseFacebookActivity);
            } else if (id == BaseActivity.DialogId.EMERGENCY_LOCK.ordinal()) {
                AppRemoteConfig remoteConfig = AppRemoteConfig.getInstance();
                dialog = new GenericDialog(baseFacebookActivity, remoteConfig.getEmergencyMessage(), getString(R.string.General_OK), null);
            } else if (id == BaseActivity.DialogId.USER_LEVELS_LOCKED.ordinal()) {
                int totalStars = GameProgress.getInstance().getTotalStars();
                // The requirement comes from preset 999's xOffset. The suffix is added only in
                // English: 5 stars gives "s" in English and nothing in any other language.
                int stars = LevelPresets.getPreset(999).xOffset;
                boolean isPlural = LanguageCatalog.getCurrentLanguage() == LanguageCatalog.Language.ENGLISH;
                dialog = new GenericDialog(baseFacebookActivity, getString(R.string.MainMenu_UserLevelLocked, stars, totalStars, (totalStars > 1 && isPlural) ? "s" : ""), getString(R.string.General_OK), null);
            } else if (id == BaseActivity.DialogId.CHOOSE_LANGUAGE.ordinal()) {
                // The first button, labelled only for a stored Japanese setting, applies the
                // stored language, marks intro and help seen and restarts the activity. The
                // English button only marks help seen, which keeps the current language.
                final LanguageCatalog.Language language = LanguageCatalog.getStoredLanguage();
                String button1 = null;
                switch (language) {
                    case JAPANESE:
                        button1 = getString(R.string.japonese);
                        break;
                    case ENGLISH:
                    default:
                        break;
                }
                final GameProgress progress = GameProgress.getInstance();
                dialog = new GenericDialog(baseFacebookActivity, getString(R.string.translate_msg), button1, getString(R.string.english), new GenericDialog.ActionListener() {
                    @Override
                    public void onAction() {
                        progress.markIntroSeen();
                        progress.markHelpSeen();
                        LanguageCatalog.setLanguage(language, baseFacebookActivity);
                        baseFacebookActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Finishing and then starting the same intent recreates the screen
                                // in the new language.
                                baseFacebookActivity.finish();
                                startActivity(baseFacebookActivity.getIntent());
                            }
                        });
                    }
                }, new GenericDialog.ActionListener() {
                    @Override
                    public void onAction() {
                        progress.markHelpSeen();
                    }

                });
            } else if (id == BaseActivity.DialogId.DUEL_OFFLINE.ordinal()) {
                dialog = new GenericDialog(baseFacebookActivity, getResources().getString(R.string.Duel_Offline_Text),
                        getString(R.string.General_OK), null);
            } else if (id == BaseActivity.DialogId.PURCHASE_COMPLETED.ordinal()) {
                String completed = getResources().getString(R.string.Shop_PurchaseCompletedThanks);
                dialog = new GenericDialog(baseFacebookActivity, completed, getString(R.string.General_OK), null);
            } else {
                dialog = super.createDialog(id);
            }
        }

        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (baseFacebookActivity != null)
                        baseFacebookActivity.removeDialog(id);
                }
            });
        }
        return dialog;
    }

    /**
     * Any intercepted shop id opens the shop centred on the REGULAR bike and is reported as
     * handled.
     */
    @Override
    public boolean shouldOverrideUrl(String shopId) {
        return startShopActivity(shopId, Bike.BikeType.REGULAR.ordinal());
    }

    /**
     * The extras tell the shop to return to MainActivity in single-player mode and which offer and
     * bike to centre on. This activity finishes with fade transitions, and the method always
     * returns true.
     */
    protected boolean startShopActivity(String offerId, int centerBikeOrdinal) {
        Bundle extras = new ActivityIntents.ExtrasBuilder()
                .withReturnToActivity(MainActivity.class)
                .withGameType(GameController.GameType.SINGLE_PLAYER)
                .withShopOfferId(offerId).withShopCenter(centerBikeOrdinal)
                .getBundle();
        Intent shopIntent = new Intent();
        shopIntent.setClass(baseFacebookActivity, ShopActivity.class);
        shopIntent.putExtras(extras);
        baseFacebookActivity.startActivityAndFinish(shopIntent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
        return true;
    }

    /**
     * Runs on the UI thread. The duel button is hidden when DuelManager disables duels. Otherwise
     * it is shown, with the locked overlay and the DUEL_LOCKED dialog while the player is below
     * the remote limit, or the activity's duel listener once past it. The layout must contain
     * duelLocked whenever duels are enabled.
     */
    private void refreshDuel() {
        if (baseFacebookActivity != null) {
            baseFacebookActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Duel button visibility depends on configuration
                    View duelButton = rootView.findViewById(R.id.MainMenu_Button_Duel_Container);
                    if (duelButton != null) {
                        boolean duelEnabled = DuelManager.getInstance().isDuelEnabled();
                        if (duelEnabled) {
                            View duelLocked = rootView.findViewById(R.id.MainMenu_Duel_Locked);
                            duelButton.setVisibility(View.VISIBLE);
                            if (GameProgress.getInstance().isBelowRemoteLimit()) {
                                duelButton.setOnClickListener(duelLockedClickListener);
                                duelLocked.setVisibility(View.VISIBLE);
                            } else {
                                duelButton.setOnClickListener(baseFacebookActivity.duelClickListener);
                                duelLocked.setVisibility(View.GONE);
                            }
                        } else {
                            duelButton.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Finishes the activity first, then pauses music through the application; failures are logged,
     * and Errors are rethrown.
     */
    private class QuitDialogListener implements GenericDialog.ActionListener {
        public void onAction() {
            try {
                baseFacebookActivity.finish();
                ((BikeRaceApplication) baseFacebookActivity.getApplication()).getMusicManager().pauseMusic();
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "QuitDialog", e);
            } catch (Error e) {
                AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "QuitDialog", e);
                throw e;
            }
        }
    }

    /**
     * Applies only when remote config enables the lock, the stored language is not English and the
     * intro is unseen. A player with no stars gets the stored language applied and the activity
     * restarted, and true is returned so onCreateView stops. A player with stars who has not seen
     * help gets CHOOSE_LANGUAGE after 500 ms. Every other case, and any exception, returns false.
     */
    private boolean checkLanguageLock() {
        try {
            final GameProgress progress = GameProgress.getInstance();
            final AppRemoteConfig remoteConfig = AppRemoteConfig.getInstance();
            LanguageCatalog.Language language = LanguageCatalog.getStoredLanguage();
            if (remoteConfig.isLanguageLockEnabled() && !language.equals(LanguageCatalog.Language.ENGLISH) && !progress.isIntroSeen()) {
                if (progress.getTotalStars() <= 0) {
                    LanguageCatalog.setLanguage(language, baseFacebookActivity);
                    progress.markIntroSeen();
                    baseFacebookActivity.finish();
                    startActivity(baseFacebookActivity.getIntent());
                    return true;
                } else if (!progress.isHelpSeen()) {
                    TimerUtil.cancelAndPurge(languageTimer);
                    languageTimer = new Timer();
                    // Help is marked seen when the task runs, so later view creations skip this
                    // branch.
                    languageTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            baseFacebookActivity.showDialogById(BaseActivity.DialogId.CHOOSE_LANGUAGE.ordinal());
                            progress.markHelpSeen();
                        }
                    }, 500);
                }
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(e);
            return false;
        }
        return false;
    }

    /**
     * When remote config enables the fest timer, starts a one-second task that first runs at once,
     * unless one is already running. Each tick moves to the UI thread and writes the time left
     * until the fest end, measured with NtpTime and formatted by CupEvents.formatTime. Once the
     * fest is inactive, it hides the fest button and stops itself. With the timer disabled the
     * label is hidden.
     */
    private void startBikeFestTimer() {
        if (AppRemoteConfig.getInstance().isFestTimerEnabled()) {
            this.bikeFestTimerText.setVisibility(View.VISIBLE);
            if (bikeFestTimer == null) {
                TimerUtil.cancelAndPurge(bikeFestTimer);
                bikeFestTimer = new Timer();
                bikeFestTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Exceptions while posting to the UI thread are dropped; those raised
                        // inside the UI runnable are logged.
                        try {
                            baseFacebookActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (FestManager.getInstance().isActive()) {
                                            long remainingTime = FestManager.getInstance().getEndTime() - NtpTime.currentTime().getTime();
                                            MainMenuFragment.this.bikeFestTimerText.setText(CupEvents.formatTime(remainingTime));
                                        } else {
                                            View festButton = rootView.findViewById(R.id.MainMenu_Button_BikeFest);
                                            festButton.setVisibility(View.GONE);
                                            if (bikeFestTimer != null) {
                                                TimerUtil.cancelAndPurge(bikeFestTimer);
                                                bikeFestTimer = null;
                                            }
                                        }
                                    } catch (Exception e) {
                                        AnalyticsTracker.getInstance().logError(e);
                                    }
                                }
                            });
                        } catch (Exception ex) {
                        }
                    }
                }, 0, 1000);
            }
        } else {
            TextView bikeFestTimerTextView = (TextView) rootView.findViewById(R.id.MainMenu_Text_RemainingTime_BikeFest);
            bikeFestTimerTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern without a remote switch: each second it shows the cup's remaining time while
     * the cup runs. Once the cup has stopped, it shows the expired text and cancels itself, so the
     * label keeps that text.
     */
    private void startWorldCupTimer() {
        if (worldCupTimer == null) {
            TimerUtil.cancelAndPurge(worldCupTimer);
            worldCupTimer = new Timer();
            worldCupTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        baseFacebookActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    long remainingTime = WorldCupManager.getInstance().getRemainingTime();
                                    if (WorldCupManager.getInstance().isRunning()) {
                                        if (MainMenuFragment.this.worldCupTimerText != null)
                                            MainMenuFragment.this.worldCupTimerText.setText(CupEvents.formatTime(remainingTime));
                                    } else {
                                        TextView cupTimerText = (TextView) rootView.findViewById(R.id.MainMenu_Button_WorldCup_Time_Text);
                                        cupTimerText.setText(getString(R.string.WorldCupShop_Expired));
                                        if (worldCupTimer != null) {
                                            worldCupTimer.cancel();
                                            worldCupTimer = null;
                                        }
                                    }
                                } catch (Exception e) {
                                    AnalyticsTracker.getInstance().logError(e);
                                }
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * Posts to the badge view, so the count is read and set on the UI thread. A positive count
     * also marks notifications as not seen.
     */
    private void updateNotificationBadge() {
        if (rootView != null) {
            final NotificationBadge badge = (NotificationBadge) rootView.findViewById(R.id.Multiplayer_Button_Notification_Containner);

            if (badge != null) {
                badge.post(new Runnable() {
                    @Override
                    public void run() {
                        MultiplayerManager manager = MultiplayerManager.getInstance();
                        int number = manager.getNotificationCount();
                        badge.setNumber(number);

                        if (manager.getNotificationCount() > 0) {
                            manager.setNotificationsSeen(false);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {

    }

    /**
     * The only LobbyView update used here; it refreshes the multiplayer badge count.
     */
    @Override
    public void setEmptyVisible(boolean visible) {
        updateNotificationBadge();
    }

    @Override
    public void showGames(List<Match> games, int cachedDataSize, int totalSize, boolean showPartial, boolean fromServer) {

    }

    @Override
    public void setLoading(boolean visible, boolean showListDisabler) {

    }

    /**
     * Shows a long toast on the UI thread, only while the activity is active; posting failures are
     * printed.
     */
    @Override
    public void showMessage(final String message) {
        try {
            baseFacebookActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (baseFacebookActivity != null && baseFacebookActivity.isActive())
                        Toast.makeText(baseFacebookActivity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown before a TeleSena purchase request, and hidden by purchase failures and by a finished
     * consume. Both methods do nothing when either view is missing.
     */
    private void showPurchaseLoading() {
        View progress = rootView.findViewById(R.id.MainMenu_PurchaseLoading_Icon);
        View text = rootView.findViewById(R.id.MainMenu_PurchaseLoading_Text);
        if (progress != null && text != null) {
            progress.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
        }
    }

    private void hidePurchaseLoading() {
        View progress = rootView.findViewById(R.id.MainMenu_PurchaseLoading_Icon);
        View text = rootView.findViewById(R.id.MainMenu_PurchaseLoading_Text);
        if (progress != null && text != null) {
            progress.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }
    }

}
