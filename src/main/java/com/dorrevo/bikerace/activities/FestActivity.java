/*
 * Hosts the fest screens: a top bar with gems, stamina and a level bar, four bottom tabs, and a
 * content area that FestModeManager fills with the current mode. It also holds the box, selection
 * and level-up overlays that the modes drive through the public methods here. onCreate turns
 * launch or saved extras into a tournament bundle and a pending shop offer, wires the views and
 * starts billing, while refreshHud redraws the bars and chains timed profile reloads as stamina
 * refills. The billing callbacks form a loop: list purchases, consume one owned fest product, list
 * again. A pending shop offer is bought only once no consume is running. Many methods post to the
 * UI thread because profile, timer and billing callbacks can arrive on other threads, and every
 * dialog is built by id in the two onCreateDialog methods.
 */
package com.dorrevo.bikerace.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.PurchaseInfo;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AnalyticsTracker.RaceType;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameController.GameType;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.HolidayEvents;
import com.dorrevo.bikerace.abtest.ABTestManager;
import com.dorrevo.bikerace.achievements.Achievement;
import com.dorrevo.bikerace.achievements.AchievementExtras;
import com.dorrevo.bikerace.achievements.AchievementList;
import com.dorrevo.bikerace.achievements.AchievementTracker;
import com.dorrevo.bikerace.achievements.BikeEarnedListener;
import com.dorrevo.bikerace.achievements.AchievementShowListener;
import com.dorrevo.bikerace.activities.BitmapCache.BackgroundId;
import com.dorrevo.bikerace.activities.BaseActivity.DialogId;
import com.dorrevo.bikerace.ads.AdManager;
import com.dorrevo.bikerace.security.keys.PublicKeyProvider;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.dialogs.BikeUnlockDialog;
import com.dorrevo.bikerace.dialogs.BikeUnlockDialog.UnlockListener;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.dialogs.GenericDialog.ActionListener;
import com.dorrevo.bikerace.dialogs.GenericDialog.CloseListener;
import com.dorrevo.bikerace.fest.FameScale;
import com.dorrevo.bikerace.fest.FestBikePart;
import com.dorrevo.bikerace.fest.FestChallenge;
import com.dorrevo.bikerace.fest.FestData;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestSummary;
import com.dorrevo.bikerace.fest.FestTutorial;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.fest.PlayerProfile.SyncCallback;
import com.dorrevo.bikerace.fest.TournamentManager;
import com.dorrevo.bikerace.fest.FestRank.FestDefinition;
import com.dorrevo.bikerace.fest.account.FacebookLoginController;
import com.dorrevo.bikerace.fest.mode.FestModeManager;
import com.dorrevo.bikerace.fest.mode.FestModeManager.Mode;
import com.dorrevo.bikerace.fest.views.FestTabView;
import com.dorrevo.bikerace.fest.views.OpenBoxAnimationView;
import com.dorrevo.bikerace.fest.views.OpenBoxAnimationView.OnBoxOpenListener;
import com.dorrevo.bikerace.fest.views.PlayerLevelUpAnimationView;
import com.dorrevo.bikerace.fest.views.PlayerLevelXpView;
import com.dorrevo.bikerace.fest.views.SelectionBoxAnimation;
import com.dorrevo.bikerace.fest.views.SelectionBoxAnimation.BoxClickBinder;
import com.dorrevo.bikerace.fest.views.SelectionBoxAnimation.DismissListener;
import com.dorrevo.bikerace.session.GameSession;
import com.dorrevo.bikerace.bikeunlock.BikeUnlockManager;
import com.dorrevo.bikerace.text.ConnectivityChecker;
import com.dorrevo.bikerace.text.TimerUtil;
import com.dorrevo.bikerace.views.AchievementNotificationView;
import com.dorrevo.bikerace.vip.VipManager;
import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is itself the billing listener, the bike-earned listener and the achievement-show
 * listener. Registering it in initBilling and onResume routes those events to the overrides near
 * the end of the class.
 */
@SuppressLint("UseSparseArrays")
public class FestActivity extends BaseFacebookActivity implements BillingListener, BikeEarnedListener, AchievementShowListener
{
    /**
     * Holds the current mode's screen. It is hidden while a box opens or a tournament update is
     * pending, and shown again by onResume, showContent, resetTournamentState or the box callback.
     */
    private ViewGroup contentContainer;
    /**
     * Each tab is set up with its Mode in onCreate and shares tabClickListener. updateTabs makes
     * the selected tab unclickable.
     */
    private FestTabView tournamentsTab;
    private FestTabView garageTab;
    private FestTabView machineTab;
    private FestTabView shopTab;

    private View backButton;
    private View menuButton;
    private TextView titleText;
    /**
     * Shows the profile's gem count, written by refreshHud.
     */
    private TextView hardText;
    /**
     * Uses tabClickListener like the tabs and opens the shop, the same as the shop tab.
     */
    private View hardPlusButton;

    /**
     * Overlay with two wheels spun by setLoading. It starts GONE, and setLoading later toggles it
     * between VISIBLE and INVISIBLE.
     */
    private View loadingContainer;
    private ImageView loadingWheelLeft;
    private ImageView loadingWheelRight;

    /**
     * Its LinearLayout weight is the stamina fraction set by refreshHud, so the fill grows with
     * stamina.
     */
    private View staminaFill;
    private View staminaRefill;

    private View darkBackground;

    private View topBarContainer;
    private View bottomBarContainer;

    /**
     * The level and xp bar filled by showLevelXp and hidden by hideLevelXp.
     */
    private PlayerLevelXpView playerLevelXp;

    /**
     * isShowingOverlay reports whether any of these three overlays is visible, and hideAnimations
     * hides all of them at once.
     */
    private OpenBoxAnimationView openBoxView;
    private SelectionBoxAnimation selectionBox;
    private PlayerLevelUpAnimationView levelUpView;

    /**
     * Taken from FestManager in onCreate. refreshHud, showLevelXp, the billing payload builder and
     * gemName all read it.
     */
    private PlayerProfile profile;
    private FestModeManager modeManager;
    private FestTutorial tutorial;

    /**
     * Created once in initBilling. It is released in onDestroy, or in onConsumeFinished when a
     * consume was still running at destroy time.
     */
    private BillingManager billingManager;
    /**
     * Set from onBillingStarted. requestPurchase does nothing until it is true.
     */
    private boolean billingStarted;
    /**
     * The seven fest product ids. onPurchasesUpdateFinished consumes only owned purchases whose
     * sku is in this list.
     */
    private List<String> productIds;
    /**
     * Shop offer id from the launch or saved extras. It is bought once the purchase list has
     * loaded with no consume running, then set to null.
     */
    private String pendingRequest;
    // While a consume is running, onDestroy defers releasing the billing manager to onConsumeFinished.
    private boolean consuming = false;
    /**
     * Set when onDestroy ran during a consume, so onConsumeFinished releases the billing manager
     * instead.
     */
    private boolean destroyPending = false;
    /**
     * Set just before the mail app is opened. onResume checks it and leaves for the main screen.
     */
    private boolean redirectToMain = false;

    /**
     * Achievements for the bike unlock dialog. The UNLOCK_BIKE case of onCreateDialog reads this
     * field and clears it.
     */
    private AchievementList pendingAchievements;
    /**
     * Read from the launch intent in onCreate. When true, the tournament bundle comes from the
     * launch intent even if saved state exists.
     */
    private boolean tournamentOpenAll = false;

    private AppRemoteConfig remoteConfig;

    /**
     * Maps product id to gem count. gemName builds it on first use, and every instance of the
     * activity shares it.
     */
    private static Map<String, Integer> gemNames;
    /**
     * Checked only by tabClickListener: while true, tab and gem-plus clicks are ignored. Back,
     * menu and refill still work.
     */
    private boolean clickBlocked;

    /**
     * Created only when a tournament update is pending at create time, to run its five-second
     * timeout. onStop clears it and sets it to null.
     */
    private Handler handler;

    private FacebookLoginController loginController;

    /**
     * Content visibility saved by openBox and openBoxForPart and put back by boxCallback when the
     * box closes.
     */
    private int savedContentVisibility;


    /**
     * Leaves for the race screen and finishes this activity, then reports the race start. The
     * qualifying tournament id is the key joinKey builds from the track name and the challenge
     * name. When an intent carrying that key reaches buildTournamentExtras, it is resolved through
     * getQualifyingState. A TOURNAMENT game is tracked as a race and any other type as practice.
     * The track name has to match a tournament, since its detail's bike is read for the analytics
     * call.
     */
    public void startRace(String trackName, FestChallenge challenge, GameType gameType)
    {
        Bundle params = new ActivityIntents.ExtrasBuilder()
                .withCallingActivity(FestActivity.class)
                .withGameType(gameType)
                .withQualifyingTournamentId(TournamentManager.joinKey(trackName, challenge.getName()))
                .withTrackWorld(challenge.getIndex())
                .withTrackLevel(challenge.getLevel())
                .challengeStep(0)
                .useCurrentBike()
                .getBundle();

        Intent intent = new Intent();
        intent.setClass(this, PlayActivity.class);
        intent.putExtras(params);
        startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);

        TournamentManager mngr = FestManager.getInstance().getTournamentsManager();
        FestData data = mngr.findTournament(trackName);
        final RaceType raceType = gameType == GameType.TOURNAMENT ? RaceType.RACE : RaceType.PRACTICE;
        AnalyticsTracker.getInstance().trackStartTournamentRace(challenge.getIndex(), challenge.getLevel(), data.getDetail().getBike(), raceType);
    }

    /**
     * Stops tab and gem-plus clicks until unblockClicks runs. onRestored and resetTournamentState
     * both call it.
     */
    public void blockClicks()
    {
        clickBlocked = true;
    }

    /**
     * Shows the loading wheel and asks the login controller to verify the account. Success runs
     * run, failure runs fail, and an unauthorized answer runs cancel. Each runnable is posted to
     * the UI thread and skipped when null. Nothing here hides the wheel again; onPause's
     * setLoading(false) does.
     */
    public void verifyAccountThen(final Runnable run, final Runnable fail, final Runnable cancel)
    {
        PlayerProfile.ItemCallback callback = new PlayerProfile.ItemCallback()
        {
            @Override
            public void onSuccess()
            {
                if (run != null)
                    runOnUiThread(run);
            }

            @Override
            public void onFailure()
            {
                if (fail != null)
                    runOnUiThread(fail);
            }

            @Override
            public void onUnauthorized()
            {
                if (cancel != null)
                    runOnUiThread(cancel);
            }
        };

        setLoading(true);
        loginController.verifyAccount(callback);
    }

    @Override
    protected boolean shouldRefreshOnStart()
    {
        return true;
    }

    @Override
    protected BackgroundId createBackground()
    {
        return BackgroundId.FEST;
    }

    @Override
    protected View getRootView()
    {
        return findViewById(R.id.Fest_Root);
    }

    /**
     * Goes through the back button's listener, so the same checks apply. Nothing happens while the
     * selection box is visible, when the mode manager cannot go back, or during the open-chest
     * tutorial step.
     */
    @Override
    protected void closeCurrentScreen()
    {
        backClickListener.onClick(backButton);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Bundle extras = buildTournamentExtras(intent.getExtras());
        modeManager.setSavedBundle(extras);
    }

    /**
     * Sets up the screen in a fixed order: extras, layout, profile, billing, mode manager, views,
     * tutorial, then the pending-update timeout. Exceptions are logged and swallowed, so a failure
     * leaves later fields null; the back listener copes with a null mode manager. Errors are
     * logged and then rethrown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            if (redirectToMain) goToMainScreen();

            // Saved state wins over the launch intent for both the tournament bundle and the shop
            // offer. Open-all, though, is always read from the launch intent.
            Bundle extras = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
            final ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(getIntent().getExtras());
            tournamentOpenAll = reader.getTournamentOpenAll();

            Bundle tournamentExtras;
            if (tournamentOpenAll)
            {
                tournamentExtras = buildTournamentExtras(getIntent().getExtras());
            } else
            {
                tournamentExtras = buildTournamentExtras(extras);
            }

            // Kept until onPurchasesUpdateFinished can send the purchase.
            pendingRequest = shopOfferIdFrom(extras);

            setContentView(R.layout.fest_main);

            profile = FestManager.getInstance().getPlayerProfile();
            // A reload flagged by showFinishRecover runs once here. The flag is then cleared so
            // the next create does not repeat it.
            if (FestManager.getInstance().isProfileReloadPending())
            {
                profile.reloadProfile(null);
                FestManager.getInstance().setProfileReloadPending(false);
            }
            // Follows profile setup because the payload builder reads profile at purchase time. An
            // invalid profile config throws inside initBilling. The catch below logs it, and the
            // rest of setup, including the mode manager, is skipped.
            initBilling();
            remoteConfig = AppRemoteConfig.getInstance();

            contentContainer = (ViewGroup) findViewById(R.id.Fest_ContentContainer);
            // The mode manager needs the container and the tournament bundle before the tab,
            // tutorial and refresh code below calls it.
            modeManager = new FestModeManager(this, contentContainer, tournamentExtras);

            loginController = new FacebookLoginController(this);

            backButton = findViewById(R.id.Fest_TopBar_BackButton);
            backButton.setOnClickListener(backClickListener);

            tournamentsTab = (FestTabView) findViewById(R.id.Fest_BottomBar_TournamentsButton);
            tournamentsTab.setOnClickListener(tabClickListener);
            tournamentsTab.setup(Mode.TOURNAMENTS);

            garageTab = (FestTabView) findViewById(R.id.Fest_BottomBar_GarageButton);
            garageTab.setOnClickListener(tabClickListener);
            garageTab.setup(Mode.GARAGE);

            machineTab = (FestTabView) findViewById(R.id.Fest_BottomBar_MachineButton);
            machineTab.setOnClickListener(tabClickListener);
            machineTab.setup(Mode.MACHINE);

            shopTab = (FestTabView) findViewById(R.id.Fest_BottomBar_ShopButton);
            shopTab.setOnClickListener(tabClickListener);
            shopTab.setup(Mode.SHOP);

            hardPlusButton = findViewById(R.id.Fest_TopBar_HardPlusButton);
            hardPlusButton.setOnClickListener(tabClickListener);
            hardText = (TextView) findViewById(R.id.Fest_TopBar_Hard);

            titleText = (TextView) findViewById(R.id.Fest_TopBar_CurrentMode_Name);
            menuButton = findViewById(R.id.Fest_TopBar_MenuButton);
            menuButton.setOnClickListener(menuClickListener);

            loadingContainer = findViewById(R.id.loading_container);
            // Starts GONE until setLoading shows it.
            loadingContainer.setVisibility(View.GONE);
            loadingWheelLeft = (ImageView) findViewById(R.id.loading_wheel_left);
            loadingWheelRight = (ImageView) findViewById(R.id.loading_wheel_right);

            staminaFill = findViewById(R.id.Fest_TopBar_Stamina_Fill);
            staminaRefill = findViewById(R.id.Fest_TopBar_Stamina_Refill);
            staminaRefill.setOnClickListener(refillClickListener);

            openBoxView = (OpenBoxAnimationView) findViewById(R.id.Fest_Main_AnimationOpenBox);
            selectionBox = (SelectionBoxAnimation) findViewById(R.id.Fest_Main_AnimationSelectionBox);

            tutorial = FestManager.getInstance().getTutorial();

            darkBackground = findViewById(R.id.Fest_Dark_Background);
            topBarContainer = findViewById(R.id.Fest_TopBarContainer);
            bottomBarContainer = findViewById(R.id.Fest_BottomBarContainer);

            playerLevelXp = (PlayerLevelXpView) findViewById(R.id.Fest_TopBar_PlayerLevel);
            levelUpView = (PlayerLevelUpAnimationView) findViewById(R.id.Fest_Main_PlayerLevelUpAnimation);

            // Hide the mode title while it does not fit without ellipsis.
            titleText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    Layout layout = titleText.getLayout();
                    if (layout != null)
                    {
                        if (layout.getEllipsisCount(0) > 0 && titleText.getVisibility() == View.VISIBLE)
                        {
                            titleText.setVisibility(View.INVISIBLE);
                        }
                        if (layout.getEllipsisCount(0) == 0 && titleText.getVisibility() != View.VISIBLE)
                        {
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            // No mode is set yet: every tab is clickable and none is selected until the mode
            // manager reports one.
            updateTabs(null);
            setDefaultLayoutFont(getRootView());

            // Resuming mid-tutorial: either chest step reopens the second-step dialog, and any
            // other step in progress restarts from the welcome step.
            if (tutorial.isOpenChestStep() || tutorial.isChestStep())
            {
                showTutorialSecondStep();
            } else if (tutorial.isInProgress())
            {
                tutorial.startWelcomeStep();
            }

            final TournamentManager tournaments = FestManager.getInstance().getTournamentsManager();

            // A pending tournament update covers the content with the selection box's loading
            // state. If the update is still pending after 5000 ms, the timeout clears it, hides
            // the box and refreshes the mode. If flushTournamentUpdate clears the flag first, the
            // timeout does nothing. resetTournamentState and onStop cancel the timeout.
            if (tournaments.hasPendingUpdate())
            {
                selectionBox.setVisibility(View.VISIBLE);
                selectionBox.showLoading();

                handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (tournaments.hasPendingUpdate())
                        {
                            tournaments.clearPendingUpdate();
                            hideSelectionBox();
                            modeManager.refreshCurrentMode();
                        }
                    }
                }, 5000);
            }

            ((BikeRaceApplication) getApplication()).getSession().preload(this);
        }
        catch (Exception e) { AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e); }
        catch (Error e) { AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e); throw e; }
    }

    /**
     * Pauses the current mode and hides the loading wheel. It then undoes onResume's tracker
     * registration and releases the tracker.
     */
    @Override
    public void onPause()
    {
        try
        {
            super.onPause();
            modeManager.pauseCurrentMode();
            setLoading(false);

            AchievementTracker tracker = AchievementTracker.getInstance(getApplicationContext());
            tracker.unregisterListener(this);
            tracker.release();
        }
        catch (Exception e) { AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onPause", e); }
        catch (Error e) { AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onPause", e); throw e; }
    }

    /**
     * Drops the pending-update timeout. Afterwards handler is null, so resetTournamentState skips
     * it.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Clears the pending tournament update on the UI thread. The onCreate timeout checks the flag
     * again, so it then does nothing.
     */
    public void flushTournamentUpdate()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                FestManager.getInstance().getTournamentsManager().clearPendingUpdate();
            }
        });
    }

    /**
     * Posts to the UI thread, so callers on network or timer threads can use it.
     */
    public void hideSelectionBox()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                selectionBox.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Registers for achievement events again, loads the mode if needed, and shows the offline
     * dialog when there is no connection.
     */
    @Override
    public void onResume()
    {
        try
        {
            super.onResume();
            // Set by sendSupportEmail before the mail app opened, so coming back here goes
            // straight to the main screen.
            if (redirectToMain) goToMainScreen();

            TournamentManager tournaments = FestManager.getInstance().getTournamentsManager();

            AchievementTracker tracker = AchievementTracker.getInstance(this);
            tracker.registerAchievementShowListener(this);
            tracker.registerBikeEarnedListener(this);

            modeManager.checkAndLoad();
            if (!ConnectivityChecker.isConnected(this))
            {
                showDialogById(DialogId.FEST_OFFLINE.ordinal());
            }

            FontHelper.applyFontsPadded(this, getRootView());

            // With an update pending, the content stays hidden behind the selection box until the
            // update is handled.
            if (!tournaments.hasPendingUpdate())
            {
                contentContainer.setVisibility(View.VISIBLE);
            }
            // When the tournaments manager is still flagged as loading at resume, the flag is
            // cleared and the selection box hidden. The no-video-ad dialog is then shown and the
            // tournaments list reopened with no extras.
            if (tournaments.isLoading())
            {
                tournaments.setLoading(false);
                hideSelectionBox();
                showNoVideoAd();
                modeManager.showTournaments(null);
            }
        }
        catch (Exception e) { AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onResume", e); }
        catch (Error e) { AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onResume", e); throw e; }
    }

    /**
     * Releases billing unless a consume is running. In that case destroyPending hands the release
     * to onConsumeFinished. It also clears the two tournament video reward actions and passes the
     * HUD refresh timer to TimerUtil.cancelAndPurge.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();
            if (!consuming)
            {
                if (billingManager != null)
                {
                    billingManager.onDestroy();
                    billingManager = null;
                }
            } else
            {
                destroyPending = true;
            }

            AdManager.getInstance().clearRewardAction("Tournaments_VideoStamina");
            AdManager.getInstance().clearRewardAction("Tournaments_VideoRetryReward");
            TimerUtil.cancelAndPurge(refreshTimer);
        }
        catch (Exception e) { AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onDestroy", e); }
        catch (Error e) { AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onDestroy", e); throw e; }
    }

    /**
     * Posts to the UI thread. The global layout listener from onCreate then hides the title if the
     * new text is ellipsized.
     */
    public void setTitle(final String title, final int color)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                titleText.setText(title);
                titleText.setTextColor(color);
            }
        });
    }

    /**
     * Marks the tab for mode as selected and unclickable, so tapping the current tab does nothing.
     * Every other tab becomes clickable and unselected. A null mode leaves all four unselected.
     */
    public void updateTabs(Mode mode)
    {
        tournamentsTab.setClickable(mode != Mode.TOURNAMENTS);
        tournamentsTab.setSelected(mode == Mode.TOURNAMENTS);
        garageTab.setClickable(mode != Mode.GARAGE);
        garageTab.setSelected(mode == Mode.GARAGE);
        machineTab.setClickable(mode != Mode.MACHINE);
        machineTab.setSelected(mode == Mode.MACHINE);
        shopTab.setClickable(mode != Mode.SHOP);
        shopTab.setSelected(mode == Mode.SHOP);
    }

    public void showNameTooShort()
    {
        showDialogById(DialogId.FEST_NAME_TOO_SHORT.ordinal());
    }

    /**
     * Posted to the UI thread. Showing loads the wheel rotation and gives it an identity
     * interpolator, so the spin runs at constant speed. One animation object drives both wheels,
     * keeping them in step. Hiding stops both wheels and makes the container INVISIBLE.
     */
    public void setLoading(final boolean loading)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (loading)
                {
                    Animation animation = AnimationUtils.loadAnimation(FestActivity.this, R.anim.wheel_rotation);
                    animation.setInterpolator(new Interpolator()
                    {
                        public float getInterpolation(final float input)
                        {
                            return input;
                        }
                    });
                    loadingWheelLeft.startAnimation(animation);
                    loadingWheelRight.startAnimation(animation);
                    loadingContainer.setVisibility(View.VISIBLE);
                } else
                {
                    loadingWheelLeft.clearAnimation();
                    loadingWheelRight.clearAnimation();
                    loadingContainer.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Saves the content's visibility, hides it and shows the box animation for the definition. The
     * caller's listener is stored and fired once, through boxCallback, after the box closes and
     * the content visibility is restored. Opening again before the first box closes replaces the
     * stored listener.
     */
    public void openBox(FestDefinition festDefinition, OnBoxOpenListener callback)
    {
        savedContentVisibility = contentContainer.getVisibility();
        contentContainer.setVisibility(View.INVISIBLE);

        pendingBoxCallback = callback;

        openBoxView.setup(festDefinition);
        openBoxView.setVisibility(View.VISIBLE);
        openBoxView.setCallback(boxCallback);
    }

    /**
     * Same flow as openBox, but the box shows an acquired bike part for the given bike type.
     */
    public void openBoxForPart(FestBikePart festBikePart, BikeType type, OnBoxOpenListener callback)
    {
        savedContentVisibility = contentContainer.getVisibility();
        contentContainer.setVisibility(View.INVISIBLE);

        pendingBoxCallback = callback;

        openBoxView.showAcquired(festBikePart, type);
        openBoxView.setVisibility(View.VISIBLE);
        openBoxView.setCallback(boxCallback);
    }

    /**
     * Posted to the UI thread. Sets up the selection box with a reward definition and a slot
     * index, shows it, and binds the dismiss and click handlers. The spin flag goes to both the
     * setup and the callbacks.
     */
    public void showSelectionBox(final FestDefinition definition, final int index,
                                 final boolean background, final boolean spin,
                                 final DismissListener dismiss, final BoxClickBinder click)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                selectionBox.setupWithReward(definition, index, background, spin);
                selectionBox.setVisibility(View.VISIBLE);
                selectionBox.setCallbacks(dismiss, click, spin);
            }
        });
    }

    /**
     * Same as showSelectionBox, but set up from a bike part and a bike type for a tournament.
     */
    public void showSelectionPart(final FestBikePart festBikePart, final BikeType type, final int index,
                                  final boolean background, final boolean spin,
                                  final DismissListener dismiss, final BoxClickBinder click)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                selectionBox.setupWithTournament(festBikePart, type, index, background, spin);
                selectionBox.setVisibility(View.VISIBLE);
                selectionBox.setCallbacks(dismiss, click, spin);
            }
        });
    }

    /**
     * Sets the from and to levels before showing the view, and passes the callback to show. It
     * touches views directly, so call it on the UI thread.
     */
    public void showLevelUp(int previous, int level, PlayerLevelUpAnimationView.HideListener callback)
    {
        levelUpView.setLevel(previous, level);
        levelUpView.setVisibility(View.VISIBLE);
        levelUpView.show(callback);

    }

    /**
     * Only sets visibility, directly on the views, so it must run on the UI thread.
     * pendingBoxCallback is left as it is.
     */
    public void hideAnimations()
    {
        openBoxView.setVisibility(View.INVISIBLE);
        selectionBox.setVisibility(View.INVISIBLE);
        levelUpView.setVisibility(View.INVISIBLE);
    }

    public void unblockClicks()
    {
        clickBlocked = false;
    }

    /**
     * Shows the player's progress: the top bar (gems, stamina, level) and the bottom tabs, with
     * the level and xp bar.
     */
    public void showProgress()
    {
        topBarContainer.setVisibility(View.VISIBLE);
        bottomBarContainer.setVisibility(View.VISIBLE);
        playerLevelXp.setVisibility(View.VISIBLE);
    }

    public void showContent()
    {
        contentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The mode manager has reloaded the data and shown a screen: clicks are taken again and the
     * bars show the loaded profile.
     */
    public void onRestored()
    {
        unblockClicks();
        refreshHud();
    }

    /**
     * The fest data could not be loaded for this account: a player with no account is asked to
     * register, anyone else gets the offline dialog, which leads back to the main screen.
     */
    public void showErrorPanel()
    {
        if (!showLoginPrompt())
            showDialogById(DialogId.FEST_OFFLINE.ordinal());
    }

    /** The fest server could not be reached: the same dialog as offline. */
    public void showConnectionError()
    {
        showDialogById(DialogId.FEST_OFFLINE.ordinal());
    }

    /** True while the box, selection box or level-up animation covers the screen. */
    public boolean isShowingOverlay()
    {
        return openBoxView.getVisibility() == View.VISIBLE
                || selectionBox.getVisibility() == View.VISIBLE
                || levelUpView.getVisibility() == View.VISIBLE;
    }

    public void showBackButton()
    {
        backButton.setVisibility(View.VISIBLE);
    }

    /** A mode is on screen: the bars are brought up to date. */
    public void onModeShown()
    {
        refreshHud();
    }

    /**
     * Sets the text directly, so call it on the UI thread. An empty title is never ellipsized, so
     * the layout listener makes the title view visible again.
     */
    public void clearTitle()
    {
        titleText.setText("");
    }

    /** The account was switched and its fest data is being fetched. */
    public void onAccountSwitched()
    {
        setLoading(true);
    }

    /**
     * Shows the tournaments tab's badge while rewards are waiting to be claimed (count above 0),
     * and hides it otherwise. Runs on the UI thread, as refreshHud does: the profile sync's
     * callers are on the network thread.
     */
    public void updateBadge(final int unclaimedRewards)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (unclaimedRewards > 0)
                    tournamentsTab.showOfferBadge();
                else
                    tournamentsTab.hideOfferBadge();
            }
        });
    }

    /**
     * After a failed claim: the overlays go, a pending selection timeout is dropped, the content
     * shows again and clicks are taken.
     */
    public void resetTournamentState()
    {
        // Removes every pending message on handler, which here is only the update timeout posted
        // in onCreate. handler is null after onStop.
        hideAnimations();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        contentContainer.setVisibility(View.VISIBLE);
        unblockClicks();
    }

    /**
     * Only enables or disables the button. When it is enabled, the back listener's own checks
     * still apply.
     */
    public void setBackButtonEnabled(boolean enabled)
    {
        backButton.setEnabled(enabled);
    }

    /** The top bar's buttons (menu, gem plus, stamina refill). */
    public void setHeaderEnabled(boolean enabled)
    {
        menuButton.setEnabled(enabled);
        hardPlusButton.setEnabled(enabled);
        staminaRefill.setEnabled(enabled);
    }

    /**
     * Redraws the gems, the stamina bar, the account dialog and the shop badge on the UI thread.
     * It then updates the level bar and arms the next stamina reload. A successful timed reload
     * calls this method again, which keeps the bars current while stamina refills.
     */
    public void refreshHud()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hardText.setText(profile.getGems() + "");
                LinearLayout.LayoutParams fillParams = (LinearLayout.LayoutParams) staminaFill.getLayoutParams();
                // Float division: stamina 3 with capacity 5 gives a weight of 0.6.
                float fillWeight = (float) profile.getStamina() / profile.getStaminaMaxCapacity();
                // The layout is requested again only when the fraction has changed.
                if (fillParams.weight != fillWeight)
                {
                    fillParams.weight = fillWeight;
                    staminaFill.setLayoutParams(fillParams);
                    staminaFill.invalidate();
                }

                loginController.refreshAccountDialog();

                PlayerProfile.SpecialOffer offer = profile.getSpecialOffer();
                // The shop badge needs all three: the remote switch on, an offer present, and that
                // offer active. Otherwise it is hidden.
                if (remoteConfig.isSpecialOfferEnabled() && offer != null && offer.isActive())
                {
                    shopTab.showOfferBadge();
                } else
                {
                    shopTab.hideOfferBadge();
                }
            }
        });

        // The level and xp bar too, also after a level-up's profile sync.
        showLevelXp(0);

        // Runs on the calling thread, not the UI thread. It only reads the profile and arms a
        // timer.
        scheduleHudRefresh();
    }

    /**
     * Holds the single live stamina timer. Each schedule cancels the previous one first, and
     * onDestroy cancels the last.
     */
    Timer refreshTimer;

    // Reloads the profile when the next stamina point is due, so the HUD stays current.
    private void scheduleHudRefresh()
    {
        try
        {
            final PlayerProfile current = FestManager.getInstance().getPlayerProfile();
            // At full stamina nothing is scheduled, so the chain of reloads stops once the bar is
            // full.
            if (current.getStamina() < current.getStaminaMaxCapacity())
            {
                // Milliseconds until the next stamina point, by NTP time. Example: a release at
                // now plus 90000 schedules the reload in 90 seconds.
                long diff = current.getNextStaminaReleasesAt() - NtpTime.currentTime().getTime();
                // The old timer is cancelled before a new one is made, so two refresh schedules do
                // not overlap.
                TimerUtil.cancelAndPurge(refreshTimer);
                refreshTimer = new Timer();
                // Future release: the timer thread reloads the profile when the point is due. A
                // successful reload calls refreshHud, which schedules the next point.
                if (diff > 0)
                {
                    refreshTimer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            current.reloadProfile(new PlayerProfile.SyncCallback()
                            {
                                @Override
                                public void onSuccess()
                                {
                                    refreshHud();
                                }

                                @Override
                                public void onFailure()
                                {
                                }

                                @Override
                                public void onUnauthorized()
                                {
                                }
                            });
                        }
                    }, diff);
                } else if (diff < 0)
                {
                    current.reloadProfile(new PlayerProfile.SyncCallback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            refreshHud();
                        }

                        @Override
                        public void onFailure()
                        {
                        }

                        @Override
                        public void onUnauthorized()
                        {
                        }
                    });
                }
            }
        } catch (Exception e)
        {
            AnalyticsTracker.getInstance().logError(e);
        }
    }

    private final PlayerProfile.PartSlotMarker partSlotMarker = new PlayerProfile.PartSlotMarker()
    {
    };

    /**
     * The caller's listener for the open box. boxCallback clears it before calling it.
     */
    private OnBoxOpenListener pendingBoxCallback = null;

    /**
     * Not affected by clickBlocked; setHeaderEnabled disables this button instead.
     */
    private final View.OnClickListener refillClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            modeManager.showRefillDialog(false, 0);
        }
    };

    /**
     * Opens the account selection dialog. Like refill, only setHeaderEnabled stops it.
     */
    private final View.OnClickListener menuClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            loginController.showAccountSelectDialog();
        }
    };

    /**
     * Leaves for the main screen. A null mode manager means onCreate failed before creating it, so
     * there is nothing to go back within. Otherwise back is ignored while the selection box is
     * visible, when the mode manager refuses, or during the open-chest tutorial step.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            if (modeManager == null)
            {
                goToMainScreen();
            } else
            {
                if (selectionBox.getVisibility() != View.VISIBLE)
                {
                    if (modeManager.canGoBack() && !tutorial.isOpenChestStep())
                    {
                        goToMainScreen();
                    }
                }
            }
        }
    };

    /**
     * Starts MainActivity and finishes this one, with the same fade transition the other screen
     * changes here use.
     */
    private void goToMainScreen()
    {
        Intent intent = new Intent();
        intent.setClass(FestActivity.this, MainActivity.class);
        startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
    }


    /**
     * Order matters. Blocked clicks are dropped first. Next, a remote-config block sends the
     * player to the main screen. Then the open-chest tutorial step forces the chest unless the
     * machine tab was tapped. Otherwise the tapped view picks the mode, and the gem-plus button
     * opens the shop like the shop tab. Every mode is opened with null extras.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (clickBlocked)
            {
                return;
            }

            if (remoteConfig.isFestBlocked() || !remoteConfig.isFestAvailable())
            {
                goToMainScreen();
                return;
            }

            if (tutorial.isOpenChestStep() && v != machineTab)
            {
                modeManager.showTutorialChest();
            } else
            {
                if (v == tournamentsTab)
                {
                    modeManager.showTournaments(null);
                } else if (v == garageTab)
                {
                    modeManager.showGarage(null);
                } else if (v == machineTab)
                {
                    modeManager.showMachine(null);
                } else if (v == shopTab || v == hardPlusButton)
                {
                    modeManager.showShop(null);
                }

            }
        }
    };

    /**
     * Null extras give no offer.
     */
    private String shopOfferIdFrom(Bundle extras)
    {
        if (extras == null) return null;
        ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(extras);
        return reader.getShopOfferId();
    }

    /**
     * Turns intent or saved extras into the mode manager's tournament bundle. It picks, in order,
     * open-all, a qualifying tournament id, a plain tournament id, or else null. For a qualifying
     * id, the stored id is the qualifying summary's id when it has one, otherwise the plain
     * tournament id, which may be null. World and level default to -1 and are copied only when
     * both are above 0.
     */
    private Bundle buildTournamentExtras(Bundle extras)
    {
        if (extras == null) return null;

        ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(extras);
        String qTournamentId = reader.getQualifyingTournamentId();
        String tournamentId = reader.getTournamentId();
        int world = reader.getTrackWorld(-1);
        int level = reader.getTrackLevel(-1);
        boolean openAllTournaments = reader.getTournamentOpenAll();

        Bundle tournamentExtras;
        if (openAllTournaments)
        {
            tournamentExtras = new Bundle();
            tournamentExtras.putBoolean("tournament_open_all", true);
        } else if (qTournamentId != null)
        {
            tournamentExtras = new Bundle();

            TournamentManager mngr = FestManager.getInstance().getTournamentsManager();
            FestSummary summary = mngr.getQualifyingState(qTournamentId);
            tournamentExtras.putString("tournament_id", summary != null && summary.getId() != null ? summary.getId() : tournamentId);
            // Example: world 2 with level 3 is copied; world 2 with level 0 adds neither key,
            // leaving only the id.
            if (world > 0 && level > 0)
            {
                tournamentExtras.putInt("tournament_track_world", world);
                tournamentExtras.putInt("tournament_track_level", level);
            }

        } else if (tournamentId != null)
        {
            tournamentExtras = new Bundle();
            tournamentExtras.putString("tournament_id", tournamentId);

            if (world > 0 && level > 0)
            {
                tournamentExtras.putInt("tournament_track_world", world);
                tournamentExtras.putInt("tournament_track_level", level);
            }
        } else
        {
            tournamentExtras = null;
        }
        return tournamentExtras;
    }

    /**
     * Registered on the box view by openBox and openBoxForPart. It restores the content before
     * passing the close on.
     */
    private OnBoxOpenListener boxCallback = new OnBoxOpenListener()
    {
        @Override
        public void onBoxClosed()
        {
            // Restore the content visibility saved before the box animation started.
            contentContainer.setVisibility(savedContentVisibility);

            // The pending listener is cleared before it runs. A listener that opens another box
            // therefore keeps the new listener it just stored.
            if (pendingBoxCallback != null)
            {
                OnBoxOpenListener callback = pendingBoxCallback;
                pendingBoxCallback = null;
                callback.onBoxClosed();
            }
        }

        @Override
        public void setClickHandler(View.OnClickListener listener)
        {
        }
    };

    /**
     * Resets the game session and makes the unlocked bike the current one.
     */
    private UnlockListener unlockListener = new UnlockListener()
    {
        @Override
        public void onUnlock(BikeType bikeType)
        {
            GameSession session = GameSession.getInstance();

            session.reset();
            GameProgress.getInstance().setCurrentBike(bikeType);
        }
    };

    /**
     * Opens the shop centred on the unlocked bike as a tournament game, and finishes this
     * activity.
     */
    private UnlockListener unlockShopListener = new UnlockListener()
    {
        @Override
        public void onUnlock(BikeType bikeType)
        {
            Bundle extras = new ActivityIntents.ExtrasBuilder()
                    .withCallingActivity(FestActivity.class)
                    .withGameType(GameController.GameType.TOURNAMENT)
                    .withShopCenter(bikeType.ordinal())
                    .getBundle();

            Intent intent = new Intent();
            intent.setClass(FestActivity.this, ShopActivity.class);
            intent.putExtras(extras);
            startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
        }
    };

    /**
     * Opens the shop on the linked offer id and reports the link as handled.
     */
    @Override
    protected boolean onLinkSelected(String link)
    {
        Bundle params = new ActivityIntents.ExtrasBuilder()
                .withCallingActivity(FestActivity.class)
                .withShopOfferId(link)
                .getBundle();

        Intent intent = new Intent();
        intent.setClass(this, ShopActivity.class);
        intent.putExtras(params);
        startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
        return true;
    }

    /**
     * Runs once per instance; an existing manager is kept.
     */
    private void initBilling()
    {
        if (billingManager == null)
        {
            Resources res = getResources();
            // Five gem packs and two special offers. onPurchasesUpdateFinished consumes only skus
            // in this list.
            productIds = new ArrayList<String>();
            productIds.add(res.getString(R.string.Shop_Item_Fest_0GemID));
            productIds.add(res.getString(R.string.Shop_Item_Fest_1GemID));
            productIds.add(res.getString(R.string.Shop_Item_Fest_2GemID));
            productIds.add(res.getString(R.string.Shop_Item_Fest_3GemID));
            productIds.add(res.getString(R.string.Shop_Item_Fest_4GemID));
            productIds.add(res.getString(R.string.Shop_Item_Fest_SpecialOffer1));
            productIds.add(res.getString(R.string.Shop_Item_Fest_SpecialOffer2));

            // The map is built on each request, so the player id is the profile's id at purchase
            // time.
            PayloadBuilder builder = new PayloadBuilder()
            {
                @Override
                public Map<String, String> onPayloadRequested()
                {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("player_id", profile.getUserId());
                    return map;
                }
            };

            // Stops billing setup before the manager is built. In onCreate the exception is caught
            // and logged, and the rest of setup is skipped.
            if (!BuildFlags.isProfileConfigValid())
            {
                throw new IllegalStateException("Check the profile config");
            }

            // A player still on trial is reported as not paying.
            boolean payingUser = !GameProgress.getInstance().isTrialActive();

            billingManager = BillingManager.init(this)
                    .withGoogle(PublicKeyProvider.getPublicKey(), productIds)
                    .withProducts(productIds)
                    .withAnalytics(AnalyticsTracker.getInstance().getAnalytics())
                    .withListener(this)
                    .withPayingUser(payingUser)
                    .withPayloadBuilder(builder)
                    .withCustomPlayerId(getDialogHelper())
                    .withDebug(BuildFlags.isDebug())
                    .build();
        }
    }

    /**
     * Tries the base class first, then the three dialogs that need no arguments, then the argument
     * version with null args.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = super.onCreateDialog(id);
        if (dialog != null)
        {
            return dialog;
        }

        if (id == DialogId.BILLING_UNAVAILABLE.ordinal())
        {
            dialog = new GenericDialog(this,
                    getResources().getString(R.string.Shop_BillingUnavailable),
                    getString(R.string.General_OK),
                    null);
        } else if (id == DialogId.UNLOCK_BIKE.ordinal())
        {
            // Built only when achievements are pending, and they are cleared at once so the next
            // unlock dialog needs a fresh set. Without them the dialog stays null here, and the
            // argument version returns null for this id as well.
            if (pendingAchievements != null)
            {
                dialog = new BikeUnlockDialog(this, pendingAchievements,
                        unlockListener,
                        unlockShopListener);
                pendingAchievements = null;
            }
        } else if (id == DialogId.NO_VIDEO_AD_AVAILABLE.ordinal())
        {
            dialog = new GenericDialog(this,
                    getString(R.string.No_Video_Ad_Available),
                    getString(R.string.General_OK),
                    null);
        }
        if (dialog == null) dialog = onCreateDialog(id, null);
        return dialog;
    }

    /**
     * Purchase, offline, tutorial and account dialogs. The refund, completed and revoked dialogs
     * read productId from args, so they need a bundle; the others ignore it.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        Dialog dialog = super.onCreateDialog(id);
        if (dialog != null)
        {
            return dialog;
        }

        if (id == DialogId.PURCHSE_REFUND.ordinal())
        {
            // gemName turns the product id into a pack label filled with that pack's gem count.
            String productId = args.getString("productId");
            String gemName = gemName(productId);
            String msg = String.format(getResources().getString(R.string.Shop_Refunded), gemName);
            dialog = new GenericDialog(this, msg, getString(R.string.General_OK), null);
        } else if (id == DialogId.PURCHASE_COMPLETED.ordinal())
        {
            String productId = args.getString("productId");
            String gemName = gemName(productId);
            String msg = String.format(getResources().getString(R.string.Shop_PurchaseCompleted), gemName);
            dialog = new GenericDialog(this, msg, getString(R.string.General_OK), null);
        } else if (id == DialogId.PURCHASE_FAILED.ordinal())
        {
            dialog = new GenericDialog(this,
                    getResources().getString(R.string.Shop_PurchaseFailed),
                    getString(R.string.General_OK),
                    null);
        } else if (id == DialogId.PURCHASE_CANCELED_BY_USER.ordinal())
        {
            dialog = new GenericDialog(this,
                    getResources().getString(R.string.Shop_PurchaseCanceledByUser),
                    getString(R.string.General_OK),
                    null);
        } else if (id == DialogId.PURCHASE_REVOKED.ordinal())
        {
            String productId = args.getString("productId");
            String gemName = gemName(productId);
            String msg = String.format(getResources().getString(R.string.Shop_PurchaseRevoked), gemName);
            dialog = new GenericDialog(this, msg, getString(R.string.General_OK), null);
        } else if (id == DialogId.FEST_OFFLINE.ordinal())
        {
            // OK on the offline dialog leaves the fest for the main screen.
            dialog = new GenericDialog(this,
                    getResources().getString(R.string.Fest_Offline_Text),
                    getString(R.string.General_OK),
                    new ActionListener()
                    {
                        @Override
                        public void onAction()
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    goToMainScreen();
                                }
                            });
                        }
                    });
        } else if (id == DialogId.FEST_RUBIES_FAILED.ordinal())
        {
            dialog = new GenericDialog(this,
                    getString(R.string.Fest_Shop_Failed_To_Buy),
                    getString(R.string.General_OK),
                    null);
        } else if (id == DialogId.FEST_RUBIES_REQUESTED.ordinal())
        {
            dialog = new GenericDialog(this,
                    getString(R.string.Fest_Shop_Waiting_Approved_To_Buy),
                    getString(R.string.General_OK),
                    null);
        } else if (id == DialogId.FEST_TUTORIAL_FIRST_STEP.ordinal())
        {
            // The three tutorial dialogs come from the mode manager.
            dialog = modeManager.createTutorialFirstStepDialog();
        } else if (id == DialogId.FEST_TUTORIAL_SECOND_STEP.ordinal())
        {
            dialog = modeManager.createTutorialSecondStepDialog();
        } else if (id == DialogId.FEST_TUTORIAL_THRID_STEP.ordinal())
        {
            dialog = modeManager.createTutorialThirdStepDialog();
        } else if (id == DialogId.TOURNAMENTS_RESET_ACCOUNT.ordinal())
        {
            // Yes resets the tutorial and logs the profile out before leaving. No and close just
            // go to the main screen.
            ActionListener onYes = new ActionListener()
            {
                @Override
                public void onAction()
                {
                    tutorial.reset();
                    FestManager.getInstance().getPlayerProfile().logout();
                    goToMainScreen();
                }
            };

            ActionListener onNo = new ActionListener()
            {
                @Override
                public void onAction()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            goToMainScreen();
                        }
                    });
                }
            };

            CloseListener onClose = new CloseListener()
            {
                @Override
                public void onClose()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            goToMainScreen();
                        }
                    });
                }
            };
            dialog = new GenericDialog(this,
                    getString(R.string.Fest_Reset_Account),
                    getString(R.string.General_Yes),
                    getString(R.string.General_No),
                    onYes, onNo, onClose);
        } else if (id == DialogId.FEST_FINISH_RECOVER.ordinal())
        {
            // OK runs the back press.
            ActionListener onYes = new ActionListener()
            {
                @Override
                public void onAction()
                {
                    onBackPressed();
                }
            };
            dialog = new GenericDialog(this,
                    String.format(getString(R.string.Fest_Finish_Facebook_Login)),
                    String.format(getString(R.string.General_OK)),
                    onYes);
        } else if (id == DialogId.FEST_NAME_TOO_SHORT.ordinal())
        {
            // OK shows the login prompt again.
            dialog = new GenericDialog(this,
                    getString(R.string.Fest_Register_Name_Too_Short),
                    getString(R.string.General_OK),
                    new ActionListener()
                    {
                        @Override
                        public void onAction()
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showLoginPrompt();
                                }
                            });
                        }
                    });
        } else if (id == DialogId.TOURNAMENTS_ACCOUNT_USED.ordinal())
        {
            // Customer support opens a mail carrying the device manufacturer and model. Reset
            // tournaments opens the reset-account dialog, whose choices all end on the main
            // screen. Close leaves directly.
            ActionListener onYes = new ActionListener()
            {
                @Override
                public void onAction()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String[] emails = {"support@help.example"};
                            String subject = "Tournaments Loading Problem";
                            String message = "Tournaments login failed - player unauthorized" +
                                    "\nBrand: " + Build.MANUFACTURER +
                                    "\nModel: " + Build.MODEL +
                                    "\n\nPlease provide any information that you can to help us find the problem.\n";

                            sendSupportEmail(emails, subject, message);
                        }
                    });
                }
            };
            ActionListener onNo = new ActionListener()
            {
                @Override
                public void onAction()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showResetAccount();
                        }
                    });
                }
            };
            CloseListener onClose = new CloseListener()
            {
                @Override
                public void onClose()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            goToMainScreen();
                        }
                    });
                }
            };
            dialog = new GenericDialog(this,
                    getString(R.string.Fest_Register_Account_Used),
                    getString(R.string.General_CustomerSupport),
                    getString(R.string.General_ResetTournaments),
                    onYes, onNo, onClose, true);
        }
        return dialog;
    }

    /**
     * ACTION_SENDTO with a mailto: URI resolves only to mail apps. If one exists, redirectToMain
     * is set so onResume sends the player to the main screen on return. If none exists, the player
     * goes there at once.
     */
    public void sendSupportEmail(String[] email, String subject, String message)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, email);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        if (intent.resolveActivity(getPackageManager()) != null)
        {
            redirectToMain = true;
            startActivity(intent);
        } else
        {
            goToMainScreen();
        }


    }

    /**
     * Fills the gem name template with the gem count of the product's pack. The id-to-count map is
     * built on the first call from five pack descriptors and kept in a static field. If a lookup
     * throws, only the entries added before it are kept, and an id missing from the map passes
     * null to the template. The special offer ids are never put in the map.
     */
    private String gemName(String productId)
    {
        if (gemNames == null)
        {
            Map<String, Integer> map = new HashMap<String, Integer>();
            try
            {
                map.put(getString(R.string.Shop_Item_Fest_0GemID), profile.getRubyDescriptor("gempack1").getGemsCount());
                map.put(getString(R.string.Shop_Item_Fest_1GemID), profile.getRubyDescriptor("gempack2").getGemsCount());
                map.put(getString(R.string.Shop_Item_Fest_2GemID), profile.getRubyDescriptor("gempack3").getGemsCount());
                map.put(getString(R.string.Shop_Item_Fest_3GemID), profile.getRubyDescriptor("gempack4").getGemsCount());
                map.put(getString(R.string.Shop_Item_Fest_4GemID), profile.getRubyDescriptor("gempack5").getGemsCount());
            } catch (Exception e)
            {
                AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
            }
            gemNames = Collections.unmodifiableMap(map);
        }
        return getString(R.string.Shop_Item_Fest_GemNameTemplate, gemNames.get(productId));
    }

    /**
     * Each show method opens a dialog by id; onCreateDialog builds it.
     */
    public void showTutorialFirstStep()
    {
        showDialogById(DialogId.FEST_TUTORIAL_FIRST_STEP.ordinal());
    }

    public void showTutorialSecondStep()
    {
        showDialogById(DialogId.FEST_TUTORIAL_SECOND_STEP.ordinal());
    }

    public void showTutorialThirdStep()
    {
        showDialogById(DialogId.FEST_TUTORIAL_THRID_STEP.ordinal());
    }

    public void showNoVideoAd()
    {
        showDialogById(DialogId.NO_VIDEO_AD_AVAILABLE.ordinal());
    }

    public void showAccountUsed()
    {
        showDialogById(DialogId.TOURNAMENTS_ACCOUNT_USED.ordinal());
    }

    public void showResetAccount()
    {
        showDialogById(DialogId.TOURNAMENTS_RESET_ACCOUNT.ordinal());
    }

    /**
     * Purchase flow results go to the billing manager after the base class has handled the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (billingManager != null) billingManager.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing until the manager exists and billing has started, or when the id is null. The
     * extra map it sends is empty.
     */
    public void requestPurchase(String productId, String context)
    {
        if (billingManager != null && billingStarted && productId != null)
            billingManager.requestPurchase(productId, this, context, new HashMap<String, String>());
    }

    /**
     * Flags a profile reload for the next onCreate before showing the dialog, whose OK runs the
     * back press.
     */
    public void showFinishRecover()
    {
        FestManager.getInstance().setProfileReloadPending(true);
        showDialogById(DialogId.FEST_FINISH_RECOVER.ordinal());
    }

    /**
     * Fades over 250 ms. The visibility guard stops repeated calls from restarting the fade.
     * Fading out leaves the view visible until the animation ends, then sets it INVISIBLE.
     */
    public void setDarkBackground(boolean visible)
    {
        if (visible)
        {
            if (darkBackground.getVisibility() != View.VISIBLE)
            {
                darkBackground.setVisibility(View.VISIBLE);
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(250);
                darkBackground.startAnimation(animation);
            }
        } else
        {
            if (darkBackground.getVisibility() != View.INVISIBLE)
            {
                AlphaAnimation animation = new AlphaAnimation(1f, 0f);
                animation.setDuration(250);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        darkBackground.setVisibility(View.INVISIBLE);
                    }
                });
                darkBackground.startAnimation(animation);
            }
        }
    }

    /**
     * Slides the bars over 350 ms by their own height: the top bar from above, the bottom bar from
     * below. For a 60 px top bar, showing moves it from -60 to 0. Only the top bar's visibility is
     * checked, so both bars are expected to change together.
     */
    public void setBarsVisible(boolean visible)
    {
        if (visible)
        {
            if (topBarContainer.getVisibility() != View.VISIBLE)
            {
                Animation topAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, -1f,
                        Animation.RELATIVE_TO_SELF, 0f
                );
                topAnimation.setDuration(350);
                topBarContainer.setVisibility(View.VISIBLE);
                topBarContainer.startAnimation(topAnimation);

                Animation bottomAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 1f,
                        Animation.RELATIVE_TO_SELF, 0f
                );
                bottomAnimation.setDuration(350);
                bottomBarContainer.setVisibility(View.VISIBLE);
                bottomBarContainer.startAnimation(bottomAnimation);
            }
        } else
        {
            if (topBarContainer.getVisibility() != View.INVISIBLE)
            {
                Animation topAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, -1f
                );
                topAnimation.setDuration(350);
                topAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        topBarContainer.setVisibility(View.INVISIBLE);
                    }
                });
                // Must be visible while sliding out; the end listener then sets it INVISIBLE.
                topBarContainer.setVisibility(View.VISIBLE);
                topBarContainer.startAnimation(topAnimation);

                Animation bottomAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 1f
                );
                bottomAnimation.setDuration(350);
                bottomAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        bottomBarContainer.setVisibility(View.INVISIBLE);
                    }
                });
                bottomBarContainer.setVisibility(View.VISIBLE);
                bottomBarContainer.startAnimation(bottomAnimation);
            }
        }
    }

    /**
     * Second billing step: once the products load, the purchase list is fetched and the mode
     * manager gets the billing manager.
     */
    @Override
    public void onProductsUpdateFinished(boolean success)
    {
        if (success && billingManager != null)
        {
            billingManager.updatePurchasesList();
            modeManager.setBillingManager(billingManager);
        }
    }

    /**
     * Third step: only the first owned fest product is consumed, with consuming set.
     * onConsumeFinished lists purchases again, so owned products are consumed one per pass. The
     * pending shop offer goes out only when no consume started. The bike unlock state is reloaded
     * whatever the result.
     */
    @Override
    public void onPurchasesUpdateFinished(boolean success)
    {
        if (success && billingManager != null)
        {
            List<PurchaseInfo> purchases = billingManager.getPurchases();
            if (purchases != null)
            {
                for (int i = 0; i < purchases.size(); i++)
                {
                    String sku = purchases.get(i).getSku();
                    if (productIds.contains(sku))
                    {
                        consuming = true;
                        billingManager.consumeProduct(sku);
                        break;
                    }
                }
            }

            if (!consuming && pendingRequest != null && !pendingRequest.isEmpty())
            {
                requestPurchase(pendingRequest, "Tournaments");
                pendingRequest = null;
            }
        }
        BikeUnlockManager.getInstance().reload();
    }

    /**
     * First step: records whether billing is supported and, if it is, loads the product list.
     */
    @Override
    public void onBillingStarted(boolean supported)
    {
        billingStarted = supported;
        if (supported && billingManager != null)
        {
            billingManager.updateProductsList();
        }
    }

    /**
     * A successful purchase lists purchases again, which leads to its consume. Already owned shows
     * the canceled-by-user dialog, and an invalid or failed purchase shows the failure dialog. Any
     * non-null state reloads the profile and redraws the bars on success; a null state does
     * nothing.
     */
    @Override
    public void onPurchaseFinished(PurchaseInfo result, PurchaseResult state)
    {
        if (state != null)
        {
            switch (state)
            {
                case SUCCESS:
                    if (billingManager != null)
                    {
                        billingManager.updatePurchasesList();
                    }
                    break;
                case PRODUCT_ALREADY_OWNED:
                    showDialogById(DialogId.PURCHASE_CANCELED_BY_USER.ordinal());
                    break;
                case SKU_INVALID:
                case RECEIPT_INVALID:
                case FAILED:
                    Bundle params = null;
                    // productId is added only when the result has a sku.
                    if (result.getSku() != null)
                    {
                        params = new Bundle();
                        params.putString("productId", result.getSku());
                    }
                    showDialogWithArgs(DialogId.PURCHASE_FAILED.ordinal(), params);
                    break;
                default:
                    break;
            }

            profile.reloadProfile(new SyncCallback()
            {
                @Override
                public void onFailure()
                {
                }

                @Override
                public void onSuccess()
                {
                    refreshHud();
                }

                @Override
                public void onUnauthorized()
                {
                }
            });
        }
    }

    /**
     * Clears consuming first, so the next purchase-list pass can start another consume or send the
     * pending offer. On success, a trial player's bike flags are reset. Then either the release
     * deferred by onDestroy runs, or purchases are listed again to find the next product. A failed
     * consume ends the chain here.
     */
    @Override
    public void onConsumeFinished(String sku, boolean sucess)
    {
        consuming = false;
        if (sucess)
        {
            GameProgress progress = GameProgress.getInstance();
            if (progress.isTrialActive())
            {
                progress.resetBikeFlags();
            }

            if (billingManager != null)
            {
                if (destroyPending)
                {
                    billingManager.onDestroy();
                    billingManager = null;
                } else
                {
                    billingManager.updatePurchasesList();
                }
            }
        }
    }

    @Override
    public void onCancelProduct(String sku)
    {

    }

    @Override
    public void onRefundProduct(String sku)
    {


    }

    /**
     * Billing errors are only logged.
     */
    @Override
    public void onException(Exception e)
    {
        AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "Billing Exception", e);

    }

    /**
     * Passes the subscription's expiry time to the VIP manager.
     */
    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchase)
    {
        VipManager.getInstance().setExpirationTime(purchase.getSubscriptionExpireTime());
    }

    /**
     * Decides whether the unlock dialog appears. The two santa bikes never show it in test group
     * 1, and an already unlocked bike never shows it. A holiday bike is unlocked and shown only
     * while its holiday is active and promoted. Any other bike is unlocked and shown. The dialog
     * is posted to the UI thread and opens only when achievements are non-null and the bike was
     * available.
     */
    @Override
    public void onAchievementUnlocked(final AchievementList achievements)
    {
        boolean showBikeUnlock = false;

        BikeUnlockManager unlockManager = BikeUnlockManager.getInstance();
        BikeType achievementBike = AchievementTracker.bikeFor(achievements);
        GameProgress progress = GameProgress.getInstance();
        // Read before unlockBikeWithFlag below runs.
        final boolean available = progress.isBikeAvailable(AchievementTracker.bikeFor(achievements));

        String sessionId = BuildFlags.SessionInfo.getSessionId();
        int testGroup = ABTestManager.getInstance().getGroup(sessionId);
        if ((achievementBike == BikeType.SANTA || achievementBike == BikeType.SANTA_HOG) &&
                testGroup == 1)
        {
            showBikeUnlock = false;
        } else if (unlockManager.isBikeUnlocked(achievementBike))
        {
            showBikeUnlock = false;
        } else if (achievementBike.isHoliday())
        {
            if (HolidayEvents.isHolidayActive(this, achievementBike) &&
                    HolidayEvents.isHolidayPromoted(this, achievementBike))
            {
                showBikeUnlock = true;
                progress.unlockBikeWithFlag(achievementBike, true);
            }
        } else
        {
            showBikeUnlock = true;
            progress.unlockBikeWithFlag(achievementBike, true);
        }


        if (showBikeUnlock)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (achievements != null && available)
                    {
                        // Set before showing, because onCreateDialog builds the dialog from this
                        // field.
                        pendingAchievements = achievements;
                        showDialogById(DialogId.UNLOCK_BIKE.ordinal());
                    } else
                    {
                        pendingAchievements = null;
                    }
                }
            });
        }

    }

    /**
     * Skipped once the activity is finishing. Otherwise the notification is drawn on the root view
     * from the UI thread.
     */
    @Override
    public void onAchievementShown(final Achievement achievement, final AchievementExtras extras)
    {
        if (!isFinishing())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AchievementNotificationView.showAchievement(getRootView(), achievement, extras);
                }
            });
        }
    }

    /**
     * The base class has already unlocked the remote bike; fest races use garage bikes, so there
     * is no bike choice here to switch to it.
     */
    @Override
    protected void applyRemoteBike(BikeType bikeType)
    {
    }

    @Override
    protected void onSessionLoaded(FacebookUser user)
    {
        loginController.onFacebookUser(user);
    }

    /**
     * Either outcome is passed on as a cancel; the login flag is not read.
     */
    @Override
    protected void onLoginFinished(boolean login)
    {
        loginController.onFacebookCancelled();
    }

    /**
     * Returns the controller's result. showErrorPanel falls back to the offline dialog when it is
     * false.
     */
    public boolean showLoginPrompt()
    {
        return loginController.showLoginPrompt();
    }

    public void promptFacebookLogin()
    {
        loginController.promptFacebookLogin();
    }

    /**
     * GONE releases the bar's space; showLevelXp makes it visible again.
     */
    public void hideLevelXp()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                playerLevelXp.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posted to the UI thread. The bar gets the fame level, the fame at that level and at the
     * next, the player's points, whether this is the top level, and the previous level. Example:
     * with 10 levels, level 9 is the top because levelCount - 1 equals 9.
     */
    public void showLevelXp(final int previousLevel)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                FameScale fameScale = FestManager.getInstance().getFameScale();
                int fameLevel = profile.getFameLevel();
                playerLevelXp.setVisibility(View.VISIBLE);
                playerLevelXp.setProgress(
                        fameLevel,
                        fameScale.getFameAt(fameLevel),
                        fameScale.getFameAt(fameLevel + 1),
                        profile.getFamePoints(), fameScale.getLevelCount() - 1 == fameLevel,
                        previousLevel
                );
            }
        });
    }

    public PlayerProfile.RegistrationCallback getRegistrationCallback()
    {
        return modeManager.getRegistrationCallback();
    }

    /**
     * Calls resetAccount on the profile. On success it reloads the profile, redraws the bars and
     * reports the new stamina under the video kind. Failures do nothing.
     */
    public void playVideoStamina()
    {
        final PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
        profile.resetAccount(new PlayerProfile.ProfileCallback()
        {
            @Override
            public void onSuccess()
            {
                profile.reloadProfile(new PlayerProfile.SyncCallback()
                {
                    @Override
                    public void onSuccess()
                    {
                        refreshHud();
                        AnalyticsTracker.getInstance().trackStaminaEconomy(AnalyticsTracker.StaminaEconomyKind.VIDEO, profile.getStamina());
                    }

                    @Override
                    public void onFailure()
                    {
                    }

                    @Override
                    public void onUnauthorized()
                    {
                    }
                });
            }

            @Override
            public void onFailure()
            {
            }
        });
    }

    /**
     * Loads the bike's achievements, marks them pending and shows the unlock dialog, which takes
     * and clears them.
     */
    @Override
    protected void showBikeLocked(BikeType bikeType)
    {
        pendingAchievements = AchievementTracker.getInstance(this).achievementsFor(bikeType);
        pendingAchievements.setPending(true);
        showDialogById(DialogId.UNLOCK_BIKE.ordinal());
    }

    /**
     * The root view cast to a ViewGroup, so the root layout has to be one.
     */
    public ViewGroup getContentRoot()
    {
        return (ViewGroup) getRootView();
    }

}
