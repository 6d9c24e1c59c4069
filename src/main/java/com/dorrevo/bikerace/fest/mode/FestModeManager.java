/*
 * Keeps the fest UI's screen stack inside one container view and runs the reload, tutorial,
 * stamina-refill and gem-offer flows around it. modeStack holds the pushed screens with the top
 * last, only the top's view is attached, and the modes map keeps one reusable screen per Mode.
 * checkAndLoad starts a reload: resetHandlers fetches data, success of the catalog load triggers a
 * profile sync with this object as callback, and onSuccess then shows the saved bundle's mode, the
 * previous top screen, or tournaments. Screen changes go through runOnUiThread, which on Android
 * runs at once when already on the UI thread, so nested calls keep their order.
 */
package com.dorrevo.bikerace.fest.mode;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.eldatec.libs.billing.BillingManager;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.ads.AdManager;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestTutorial;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.fest.dialogs.FillGasDialogLauncher;
import com.dorrevo.bikerace.fest.dialogs.PrizeChoiceDialog;
import com.dorrevo.bikerace.fest.dialogs.RubyOfferDialog;
import com.dorrevo.bikerace.fest.dialogs.TutorialThreeDialog;
import com.dorrevo.bikerace.fest.dialogs.TutorialTwoDialog;
import com.dorrevo.bikerace.fest.FestCatalog;
import com.dorrevo.bikerace.fest.tournament.TournamentsHome;
import com.dorrevo.bikerace.fest.garage.GarageScreen;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FestModeManager implements PlayerProfile.SyncCallback {
    private FestActivity activity;
    private ViewGroup container;
    /**
     * Screens in push order. The last element is the active screen and the only one whose view is
     * in container; lower screens stay inactive until popMode re-shows them.
     */
    private List<FestScreen> modeStack;
    /**
     * Bundle to restore from. onSuccess consumes it once and sets it back to null, so later syncs
     * fall through to the stack or to tournaments.
     */
    private Bundle savedBundle;
    /**
     * One screen instance per Mode, created in the constructor and reused each time that tab is
     * shown.
     */
    private Map<Mode, FestScreen> modes;
    /**
     * Guards so each tutorial step's dialog is requested from the activity only once. Each guard
     * is cleared when that step's dialog completes.
     */
    private boolean firstStepShown = false, secondStepShown = false, thirdStepShown = false;
    private FestTutorial tutorial;
    /**
     * Product id chosen by showGemOffer or showSingleGemOffer, read later when the offer's buy
     * button is clicked.
     */
    private String gemOfferId;

    /**
     * TOURNAMENTS is the fallback in onSuccess and modeFromBundle. It is also the one mode for
     * which showMode does not show the back button.
     */
    public enum Mode {
        TOURNAMENTS,
        GARAGE,
        MACHINE,
        SHOP,
    }

    /**
     * Buy button of RubyOfferDialog; it requests whichever product the last offer stored in
     * gemOfferId, with the "GemOfferPopup" label.
     */
    private View.OnClickListener gemOfferListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.requestPurchase(gemOfferId, "GemOfferPopup");
        }
    };
    private View.OnClickListener refillClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
            if (profile.getGems() >= profile.getFullStaminaPrice()) {
                profile.deleteProfile(purchaseListener);
            } else {
                // The shortfall shown in the gem offer: for example, a full-stamina price of 30
                // with 12 gems gives 18. The offer is posted to the UI thread.
                final int missing = profile.getFullStaminaPrice() - profile.getGems();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showGemOffer(missing);
                    }
                });
            }
        }
    };

    /**
     * Watch-video option of the fill-gas dialog. The reward action is registered under
     * "Tournaments_VideoStamina" before the video starts; when it runs, it refreshes the HUD and
     * removes its own registration.
     */
    private View.OnClickListener videoStaminaListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.setLoading(true);
            final AdManager adManager = AdManager.getInstance();
            Runnable onViewingComplete = new Runnable() {
                @Override
                public void run() {
                    activity.refreshHud();
                    adManager.clearRewardAction("Tournaments_VideoStamina");
                }
            };
            // Extras that describe the rewarded video as a tournament game type, handed to
            // showRewardedVideo.
            Bundle bundle = new ActivityIntents.ExtrasBuilder().withGameType(GameController.GameType.TOURNAMENT).withRewardedVideoAd(true).getBundle();
            adManager.setRewardAction(onViewingComplete, "Tournaments_VideoStamina");
            adManager.showRewardedVideo(activity, bundle, null);
        }
    };

    /**
     * Builds all four mode screens up front with this manager as their navigator. Nothing is shown
     * until a profile sync reaches onSuccess, and savedBundle may be null.
     */
    public FestModeManager(FestActivity activity, ViewGroup container, Bundle savedBundle) {
        this.activity = activity;
        this.container = container;

        this.modeStack = new ArrayList<FestScreen>();
        this.modes = new HashMap<Mode, FestScreen>();
        this.modes.put(Mode.TOURNAMENTS, new TournamentsHome(activity, this));
        this.modes.put(Mode.GARAGE, new GarageScreen(activity, this));
        this.modes.put(Mode.MACHINE, new MachineMode(activity, this));
        this.modes.put(Mode.SHOP, new ShopMode(activity, this));

        this.savedBundle = savedBundle;
        tutorial = FestManager.getInstance().getTutorial();
    }

    /**
     * Runs after a profile sync, started either from resetListener or after a refill purchase. On
     * the UI thread it clears loading, starts the welcome tutorial step and may hide the container
     * for it, then chooses what to show: the saved bundle's mode (consumed once), otherwise the
     * current top screen reactivated, otherwise tournaments.
     */
    @Override
    public void onSuccess() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showProgress();
                activity.setLoading(false);
                tutorial.startWelcomeStep();
                hideForTutorialFirstStep();
                if (null != savedBundle) {
                    Mode mode = modeFromBundle(savedBundle);
                    activity.showProgress();
                    showMode(mode, savedBundle);
                    savedBundle = null;
                } else if (modeStack.size() > 0) {
                    FestScreen mode = modeStack.get(modeStack.size() - 1);
                    mode.setActive(true);
                    mode.showView(null);
                    activity.updateTabs(mode.getScreenType());
                } else {
                    activity.showProgress();
                    showMode(Mode.TOURNAMENTS, null);
                }
                activity.showContent();
                activity.onRestored();
                // Set by purchaseListener after a paid refill. It is reported here, after the sync
                // has finished, and the ruby change is logged as minus the full-stamina price. It
                // is then cleared so a later sync does not report it again.
                if (pendingStaminaSource != null) {
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
                    tracker.trackStaminaEconomy(pendingStaminaSource, profile.getStamina());
                    tracker.trackRubyEconomy(AnalyticsTracker.RubyEconomyKind.REFILL, -profile.getFullStaminaPrice(), profile.getGems());
                    pendingStaminaSource = null;
                }
            }
        });
    }

    /**
     * Shows the activity's error panel; onFailure routes here as well.
     */
    @Override
    public void onUnauthorized() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showErrorPanel();
                    }
                });
            }
        });
    }

    @Override
    public void onFailure() {
        onUnauthorized();
    }

    public void setSavedBundle(Bundle savedBundle) {
        this.savedBundle = savedBundle;
    }

    /**
     * Each showX method empties the stack first, then lets showMode place that mode's single
     * screen as the only entry.
     */
    public void showGarage(Bundle bundle) {
        popAllModes();
        this.showMode(Mode.GARAGE, bundle);
    }

    public void showMachine(Bundle bundle) {
        popAllModes();
        this.showMode(Mode.MACHINE, bundle);
    }

    public void showTournaments(Bundle bundle) {
        popAllModes();
        this.showMode(Mode.TOURNAMENTS, bundle);
    }

    public void showShop(Bundle bundle) {
        popAllModes();
        this.showMode(Mode.SHOP, bundle);
    }

    /**
     * Does nothing while the activity shows an overlay. If the requested screen is already on top,
     * it only gets showView with the new bundle; otherwise the stack is emptied and the screen is
     * added. Every mode except TOURNAMENTS, null included, shows the back button.
     */
    private void showMode(final Mode mode, final Bundle bundle) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FestScreen screen = null;
                if (mode != null) {
                    screen = modes.get(mode);
                }
                if (!activity.isShowingOverlay()) {
                    FestScreen currentMode = null;
                    if (modeStack.size() > 0)
                        currentMode = modeStack.get(modeStack.size() - 1);
                    if (screen != currentMode) {
                        popAllModes();
                        addModeView(screen, bundle);
                    } else {
                        currentMode.showView(bundle);
                    }
                    activity.updateTabs(mode);
                    if (mode != Mode.TOURNAMENTS) {
                        activity.showBackButton();
                    }
                    activity.onModeShown();
                }
            }
        });
    }

    /**
     * Clears the whole stack and then adds the screen, so it becomes the only entry and back
     * cannot return to the previous screen.
     */
    void pushMode(final FestScreen screen, final Bundle bundle) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popAllModes();
                addModeView(screen, bundle);
            }
        });
    }

    /**
     * Pushes the screen on top. The old top is deactivated, told onHide and detached, but it stays
     * on the stack for popMode. Any exception during the switch shows the load-error dialog and is
     * logged to Crashlytics, with a stack trace only in debug builds.
     */
    void addModeView(final FestScreen screen, final Bundle bundle) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.setLoading(false);
                    if (modeStack.size() > 0) {
                        modeStack.get(modeStack.size() - 1).setActive(false);
                        modeStack.get(modeStack.size() - 1).onHide();
                        container.removeView(modeStack.get(modeStack.size() - 1).getView());
                    }
                    modeStack.add(screen);
                    screen.setActive(true);
                    View view = screen.showView(bundle);
                    // showView may itself change the stack. The view is attached only if this
                    // screen is still on top afterwards.
                    if (screen == modeStack.get(modeStack.size() - 1)) {
                        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    // Title and colour are set even when showView changed the stack and the view
                    // was not attached.
                    activity.setTitle(screen.getTitleText(), screen.getBackgroundColor());
                } catch (Exception e) {
                    if (BuildFlags.isDebug()) e.printStackTrace();
                    showLoadError();
                    Crashlytics.logException(e);
                }
            }
        });
    }

    /**
     * Removes the top screen and re-attaches the one below it. Returns true only when a screen
     * remains and was re-shown; returns false for an empty stack, when the last screen was
     * removed, or after an exception. For example, with the stack [A, B, C], successive calls
     * return true, true, then false with the stack empty.
     */
    boolean popMode() {
        try {
            activity.setLoading(false);
            if (modeStack.size() > 0) {
                FestScreen popped = modeStack.remove(modeStack.size() - 1);
                popped.onHide();
                popped.setActive(false);
                container.removeView(popped.getView());
                if (modeStack.size() > 0) {
                    FestScreen oldScreen = modeStack.get(modeStack.size() - 1);
                    oldScreen.setActive(true);
                    activity.setTitle(oldScreen.getTitleText(), oldScreen.getBackgroundColor());
                    View view = oldScreen.showView(null);
                    container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            if (BuildFlags.isDebug()) e.printStackTrace();
            showLoadError();
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * Loops until popMode returns false, which empties the stack or stops early on an exception.
     * Each intermediate screen is briefly re-shown and re-attached on the way down.
     */
    private void popAllModes() {
        while (popMode()) {

        }
    }

    /**
     * Returns true when the stack is empty or holds a single cancelable screen. With a cancelable
     * top and more screens below, it pops one and returns false. A non-cancelable top returns
     * false without popping.
     */
    public boolean canGoBack() {
        if (modeStack.size() == 0) {
            return true;
        } else if (modeStack.get(modeStack.size() - 1).isCancelable()) {
            if (modeStack.size() > 1) {
                popMode();
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a full reload. Anonymous profiles skip account verification and run ok on the calling
     * thread; otherwise verifyAccountThen picks ok, connectionFailure or failure. ok clears the
     * title and tabs and, unless an overlay is showing, calls resetHandlers.
     */
    public void checkAndLoad() {
        Runnable ok = new Runnable() {
            @Override
            public void run() {
                activity.setLoading(false);
                activity.clearTitle();
                activity.updateTabs((Mode) null);
                if (!activity.isShowingOverlay()) {
                    resetHandlers();
                }
            }
        };

        Runnable connectionFailure = new Runnable() {
            @Override
            public void run() {
                activity.setLoading(false);
                activity.showConnectionError();
            }
        };

        Runnable failure = new Runnable() {
            @Override
            public void run() {
                activity.setLoading(false);
                showLoadError();
            }
        };

        PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
        if (profile.isAnonymous()) {
            ok.run();
        } else {
            activity.verifyAccountThen(ok, connectionFailure, failure);
        }
    }

    /**
     * Deactivates and hides the top screen but leaves it on the stack with its view attached;
     * onSuccess later reactivates it.
     */
    public void pauseCurrentMode() {
        if (modeStack.size() > 0) {
            FestScreen screen = modeStack.get(modeStack.size() - 1);
            screen.setActive(false);
            screen.onHide();
        }
    }

    /**
     * The constructor stores a ShopMode under SHOP, and this cast relies on that.
     */
    public void setBillingManager(BillingManager billingManager) {
        ((ShopMode) modes.get(Mode.SHOP)).updatePrices(billingManager);
    }

    /**
     * Fires four loads, of which only the catalog load has a callback. Its success triggers the
     * profile sync that ends in onSuccess, and the loading indicator is turned on after the loads
     * start.
     */
    private void resetHandlers() {
        FestManager.getInstance().getFusionManager().fetchRecipes(null);
        FestManager.getInstance().getMachine().fetchNews(null);
        FestManager.getInstance().getFameScale().loadFameScale(null);
        FestManager.getInstance().getCatalog().load(resetListener);
        activity.setLoading(true);
    }

    /**
     * Result of the catalog load: success syncs the profile with this manager as callback, and an
     * error shows the load-error dialog on the UI thread.
     */
    private FestCatalog.CatalogCallback resetListener = new FestCatalog.CatalogCallback() {
        @Override
        public void onSuccess() {
            FestManager.getInstance().getPlayerProfile().syncProfile(FestModeManager.this);
        }

        @Override
        public void onError() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoadError();
                        }
                    });
                }
            });
        }
    };

    /**
     * Returns null when no screen is pushed; otherwise returns the top screen's runtime class.
     */
    public Class<?> getCurrentModeClass() {
        if (modeStack.size() < 1) return null;
        return modeStack.get(modeStack.size() - 1).getClass();
    }

    /**
     * A bundle whose "tournament_open_all" flag is true and that has no "tournament_id" gives
     * GARAGE. A null bundle, one containing "tournament_id", or any other bundle gives
     * TOURNAMENTS.
     */
    private Mode modeFromBundle(Bundle bundle) {
        Mode mode = Mode.TOURNAMENTS;
        if (null != bundle && bundle.containsKey("tournament_id")) {
            mode = Mode.TOURNAMENTS;
        } else if (null != bundle && bundle.getBoolean("tournament_open_all", false)) {
            mode = Mode.GARAGE;
        }
        return mode;
    }

    /**
     * Checks the whole stack with the list's equals-based contains, not just the top.
     */
    boolean containsMode(FestScreen mode) {
        return modeStack.contains(mode);
    }

    /**
     * Only updates the title and background colour from the top screen; its view is not
     * re-rendered.
     */
    public void refreshCurrentMode() {
        activity.showContent();
        if (modeStack.size() > 0) {
            activity.setTitle(modeStack.get(modeStack.size() - 1).getTitleText(), modeStack.get(modeStack.size() - 1).getBackgroundColor());
        }
    }

    /**
     * Posts a one-button dialog whose OK goes to loadErrorListener, which triggers the activity's
     * back press.
     */
    public void showLoadError() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new GenericDialog(
                        activity,
                        activity.getString(R.string.Fest_Mode_Dialog_Failed_Retrieve_Data),
                        activity.getString(R.string.General_OK),
                        loadErrorListener).show();
            }
        });
    }

    private GenericDialog.ActionListener loadErrorListener = new GenericDialog.ActionListener() {
        @Override
        public void onAction() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onBackPressed();
                }
            });
        }
    };

    /**
     * Picks one of two gem packs at random (nextInt(2) gives 0 or 1) and stores that pack's
     * product id for gemOfferListener. The dialog shows the pack's gem count next to the needed
     * amount, gemCost.
     */
    public void showGemOffer(final int gemCost) {
        PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
        int points;
        int offerType = new Random().nextInt(2);
        if (offerType == 0) {
            gemOfferId = activity.getString(R.string.Shop_Item_Fest_0GemID);
            points = profile.getRubyDescriptor("gempack1").getGemsCount();
        } else {
            gemOfferId = activity.getString(R.string.Shop_Item_Fest_1GemID);
            points = profile.getRubyDescriptor("gempack2").getGemsCount();
        }
        new RubyOfferDialog(activity, gemCost, points, gemOfferListener).show();
    }

    /**
     * Works like showGemOffer but always offers "gempack1".
     */
    public void showSingleGemOffer(final int gemCost) {
        gemOfferId = activity.getString(R.string.Shop_Item_Fest_0GemID);
        int points = FestManager.getInstance().getPlayerProfile().getRubyDescriptor("gempack1").getGemsCount();
        new RubyOfferDialog(activity, gemCost, points, gemOfferListener).show();
    }

    /**
     * Stamina source waiting to be reported to analytics. It is non-null only between a successful
     * refill purchase and the next onSuccess.
     */
    private AnalyticsTracker.StaminaEconomyKind pendingStaminaSource = null;

    /**
     * With a full tank it shows an info dialog and returns without the launcher. Otherwise the
     * launcher gets the time left until the next stamina release (release time minus NTP time) and
     * the full price. The video option is offered only to registered players when a video is
     * available.
     */
    public void showRefillDialog(boolean isTutorial, int costToFull) {
        PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
        if (profile.getStamina() >= profile.getStaminaMaxCapacity()) {
            new GenericDialog(
                    activity,
                    activity.getString(R.string.Fest_Bike_Mode_Stamina_Already_Full_Dialog),
                    activity.getString(R.string.General_OK),
                    null)
                    .show();
            return;
        }
        FillGasDialogLauncher launcher = new FillGasDialogLauncher(
                activity,
                isTutorial,
                costToFull,
                profile.getNextStaminaReleasesAt() - NtpTime.currentTime().getTime(),
                profile.getFullStaminaPrice(),
                profile.isRegistered() && AdManager.getInstance().isVideoAvailable(),
                null,
                videoStaminaListener,
                refillClickListener);
        launcher.show();
    }

    /**
     * An error clears loading and shows the load error. Already-registered and success both reload
     * through resetHandlers, and success also starts the welcome tutorial step.
     */
    private PlayerProfile.RegistrationCallback registrationCallback = new PlayerProfile.RegistrationCallback() {
        @Override
        public void onError() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.setLoading(false);
                    showLoadError();
                }
            });
        }

        @Override
        public void onAlreadyRegistered() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetHandlers();
                }
            });
        }

        @Override
        public void onSuccess() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetHandlers();
                    tutorial.startWelcomeStep();
                }
            });
        }

    };

    /**
     * While the welcome step is current, this hides the container on every call. The first
     * tutorial step is shown once, until a completed prize choice clears firstStepShown.
     */
    private void hideForTutorialFirstStep() {
        if (tutorial.isWelcomeStep()) {
            container.setVisibility(View.INVISIBLE);
            if (!firstStepShown) {
                firstStepShown = true;
                activity.showTutorialFirstStep();
            }
        }
    }

    /**
     * Same pattern for the chest step; createTutorialSecondStepDialog's completion clears secondStepShown.
     */
    private void hideForTutorialSecondStep() {
        if (tutorial.isChestStep()) {
            container.setVisibility(View.INVISIBLE);
            if (!secondStepShown) {
                secondStepShown = true;
                activity.showTutorialSecondStep();
            }
        }
    }

    /**
     * The third tutorial step shows once per incentive step, until createTutorialThirdStepDialog's completion
     * clears thirdStepShown.
     */
    public void showTutorialThirdStepOnce() {
        if (tutorial.isIncentiveStep() && !thirdStepShown) {
            thirdStepShown = true;
            activity.showTutorialThirdStep();
        }
    }

    //Tutorial dialogs handler
    public Dialog createTutorialFirstStepDialog() {
        // Finishing the prize choice advances past the welcome step and may show the second
        // tutorial step. The container stays hidden, and the first-step guard is re-armed.
        return new PrizeChoiceDialog(activity, FestManager.getInstance().getPlayerProfile().getBikeSlots(), new PrizeChoiceDialog.OnCompleteListener() {
            @Override
            public void onComplete() {
                tutorial.startChestStep();
                hideForTutorialSecondStep();
                container.setVisibility(View.INVISIBLE);
                firstStepShown = false;
            }
        });
    }

    /**
     * After the second step, the tutorial moves to opening the chest and the machine tab is shown.
     * The container, hidden for the earlier steps, becomes visible again, and the guard is
     * re-armed.
     */
    public Dialog createTutorialSecondStepDialog() {
        return new TutorialTwoDialog(activity, new TutorialTwoDialog.OnCompleteListener() {
            @Override
            public void onComplete() {
                tutorial.startOpenChestStep();
                showMachine(null);
                container.setVisibility(View.VISIBLE);
                secondStepShown = false;
            }
        });
    }

    /**
     * Finishing the incentive step returns to tournaments and re-arms the third-step guard.
     */
    public Dialog createTutorialThirdStepDialog() {
        return new TutorialThreeDialog(activity, new TutorialThreeDialog.OnCompleteListener() {
            @Override
            public void onComplete() {
                tutorial.complete();
                showTournaments(null);
                thirdStepShown = false;
            }
        });
    }

    /**
     * Plain info dialog with no action on OK.
     */
    public void showTutorialChest() {
        new GenericDialog(
                activity,
                activity.getString(R.string.Fest_Tutorial_OpenGoldChest), activity.getString(R.string.General_OK),
                null).show();
    }

    //Refill dialog handler
    private PlayerProfile.SlotActionCallback purchaseListener = new PlayerProfile.SlotActionCallback() {
        // Refill purchase success starts a profile sync and marks REFILL as pending, so onSuccess
        // logs the stamina and ruby economy once the sync is done. Failure and conflict only show
        // a dialog, and conflict reuses the stamina-already-full message.
        @Override
        public void onSuccess() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FestManager.getInstance().getPlayerProfile().syncProfile(FestModeManager.this);
                    pendingStaminaSource = AnalyticsTracker.StaminaEconomyKind.REFILL;
                }
            });
        }

        @Override
        public void onFailure() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GenericDialog(
                            activity,
                            activity.getString(R.string.Fest_Bike_Mode_Stamina_Failed_Purchase_Dialog),
                            activity.getString(R.string.General_OK),
                            null)
                            .show();
                }
            });
        }

        @Override
        public void onConflict() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GenericDialog(
                            activity,
                            activity.getString(R.string.Fest_Bike_Mode_Stamina_Already_Full_Dialog),
                            activity.getString(R.string.General_OK),
                            null)
                            .show();
                }
            });
        }
    };

    /**
     * Hands out the single registrationCallback instance, so registration results lead into the
     * resetHandlers reload path.
     */
    public PlayerProfile.RegistrationCallback getRegistrationCallback() {
        return registrationCallback;
    }
}
