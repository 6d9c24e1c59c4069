/*
 * Drives the prize-machine screen. Loading asks the machine for news, and the NewsListener
 * callbacks then either show the spin buttons, cost labels, news text and info box, or hide the
 * buttons. The single-spin and ten-spin buttons check the player's gems against the price and hide
 * the content while the machine spins. They then open a box animation for each prize, or show a
 * gem offer for the shortfall. A ten-spin queues its prizes in two parallel lists that a shared
 * box listener drains one reveal at a time, restoring the content after the last. Most view work
 * in callbacks goes through UiAction.runSafely.
 */
package com.dorrevo.bikerace.fest.mode;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.fest.BikePower;
import com.dorrevo.bikerace.fest.FestCatalog;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestMachine;
import com.dorrevo.bikerace.fest.FestMachine.News;
import com.dorrevo.bikerace.fest.FestMachine.NewsListener;
import com.dorrevo.bikerace.fest.FestMachine.PresentItem;
import com.dorrevo.bikerace.fest.FestMachine.PresentItem.PresentKind;
import com.dorrevo.bikerace.fest.FestMachine.SpinListener;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.fest.FestTutorial;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.fest.PlayerProfile.SyncCallback;
import com.dorrevo.bikerace.fest.mode.FestModeManager.Mode;
import com.dorrevo.bikerace.fest.views.OpenBoxAnimationView;
import com.dorrevo.bikerace.fest.views.OpenBoxAnimationView.OnBoxOpenListener;
import com.dorrevo.bikerace.text.TimeFormatter;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * The screen registers itself as the NewsListener in load(), so the onSuccess and onFailure
 * methods below receive news-fetch results, not spin results.
 */
public class MachineMode extends FestScreen implements NewsListener {
    TextView machineText;
    TextView spinCostText;
    ImageView infoBoxIcon;
    TextView infoBoxTitleText;
    TextView infoBoxTimer;
    View infoBox;
    View infoBoxTitle;
    View infoBoxStars;
    /**
     * Five star views filled in initViews; for CATEGORY news the first getCategory() of them are
     * shown and the rest hidden.
     */
    View[] stars;
    TextView spinCost10Text;
    FestMachine machine;
    FestTutorial tutorial;
    View spinButton;
    View spinButton10;
    /**
     * Player profile used for the gem balance checked before each spin and for the profile reload
     * or sync after prizes.
     */
    private PlayerProfile wallet;
    private ImageView prizeImage;
    private AnimationDrawable prizeAnimation;
    /**
     * True from load() until a news result arrives; while it is set, further load() calls do
     * nothing.
     */
    private boolean loading = false;

    /**
     * Repaints the countdown and reposts itself after the delay TimeFormatter gives for that
     * remaining time, until the news expires.
     */
    private final Runnable infoBoxTimerUpdate = new Runnable() {
        @Override
        public void run() {
            // The expiry is re-read on every tick, so the running loop uses whatever expiry the
            // machine holds at that moment.
            long nextTime = machine.getNewsExpiry();
            String text = TimeFormatter.formatRemaining(nextTime, true, true);
            infoBoxTimer.setText(text);
            // Once network time reaches the expiry the loop stops reposting, leaving the last
            // formatted text on screen.
            if (NtpTime.currentTime().getTime() < nextTime) {
                long delay = TimeFormatter.getUpdateIntervalMillis(nextTime, true, true);
                infoBoxTimer.postDelayed(this, delay);
            }
        }
    };

    private OnClickListener spinListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // The balance is checked locally before calling the machine; for example, a price of
            // 50 with 30 gems goes straight to the else branch and offers 20 gems.
            int spinPrice = machine.getSpinPrice();
            int gems = wallet.getGems();
            if (gems >= spinPrice) {
                // Content stays hidden and clicks blocked until showContent runs: directly in
                // onEmpty, or from the box listener's onBoxClosed after a prize.
                hideContent();
                activity.setLoading(true);
                machine.spin(new SpinListener() {

                    @Override
                    public void onEmpty() {
                        // show an error and bring the content back
                        new UiAction() {
                            @Override
                            public void execute() {
                                activity.setLoading(false);
                                showContent();
                                new GenericDialog(activity,
                                        activity.getString(R.string.Fest_Slot_Spin_Failed_Text),
                                        activity.getString(R.string.General_OK), null).show();
                            }
                        }.runSafely();
                    }

                    @Override
                    public void onResult(final PresentItem prize, final boolean duplicate) {
                        // The tutorial moves to its incentive step on a result and on a failure
                        // alike, before any UI work.
                        tutorial.startIncentiveStep();
                        // The prize changes the player's bike slots on the server, so the cached
                        // profile is dropped and reloaded. Only a successful reload refreshes the
                        // shown profile; failed ones leave the screen as it is.
                        wallet.reloadProfile(new SyncCallback() {
                            @Override
                            public void onUnauthorized() {
                            }

                            @Override
                            public void onFailure() {
                            }

                            @Override
                            public void onSuccess() {
                                activity.refreshHud();
                            }
                        });
                        AnalyticsTracker analytics = AnalyticsTracker.getInstance();
                        FestCatalog catalog = FestManager.getInstance().getCatalog();
                        if (prize.getKind() == PresentItem.PresentKind.PART) {
                            prize.getPartType().toString();
                        }
                        if (duplicate) {
                            catalog.getBikeInfo(prize.getBikeType());
                        }

                        new UiAction() {

                            @Override
                            public void execute() {
                                activity.setLoading(false);
                                // Box listener for a single prize. Closing the box restores the
                                // content and shows the third tutorial step, and any click handler
                                // it is given is ignored.
                                OpenBoxAnimationView.OnBoxOpenListener listener = new OnBoxOpenListener() {
                                    @Override
                                    public void setClickHandler(OnClickListener handler) {
                                    }

                                    @Override
                                    public void onBoxClosed() {
                                        showContent();
                                        viewManager.showTutorialThirdStepOnce();
                                    }
                                };
                                // display prize(s) and return to initial view
                                if (prize.getKind() == PresentKind.BIKE) {
                                    // display prize
                                    activity.openBox(FestManager.getInstance().getCatalog()
                                            .getBikeInfo(prize.getBikeType()), listener);
                                } else {
                                    // display part
                                    FestCatalog catalog = FestManager.getInstance().getCatalog();
                                    com.dorrevo.bikerace.Bike.BikeType forBike = null;
                                    // For a part, the bike type is passed as the owning bike only
                                    // when the prize is a duplicate; otherwise openBoxForPart
                                    // receives null.
                                    if (duplicate) {
                                        forBike = prize.getBikeType();
                                    }

                                    // The part is looked up in the catalog by the prize's bike
                                    // type and part type.
                                    activity.openBoxForPart(catalog.findPartOfBike("", prize.getBikeType(),
                                            prize.getPartType()), forBike, listener);
                                }
                            }

                        }.runSafely();

                    }

                    @Override
                    public void onFailure() {
                        new UiAction() {
                            @Override
                            public void execute() {
                                tutorial.startIncentiveStep();
                                viewManager.showTutorialThirdStepOnce();
                                // Price and balance are read at this point rather than captured at
                                // click time; the offered amount is the current shortfall, e.g. 50
                                // - 30 = 20.
                                int spinPrice = machine.getSpinPrice();
                                int gems = wallet.getGems();
                                int amount = spinPrice - gems;
                                viewManager.showGemOffer(amount);
                            }
                        }.runSafely();
                    }

                });
            } else {
                // With too few gems no spin is attempted, and the same tutorial and gem-offer
                // steps as a failed spin run at once inside the click handler.
                tutorial.startIncentiveStep();
                viewManager.showTutorialThirdStepOnce();
                spinPrice = machine.getSpinPrice();
                gems = wallet.getGems();
                int amount = spinPrice - gems;
                viewManager.showGemOffer(amount);
            }
        }
    };

    /**
     * Takes the machine, profile and tutorial from the FestManager singleton once; the views they
     * feed are bound later in initViews.
     */
    public MachineMode(FestActivity activity, FestModeManager fmm) {
        super(activity, fmm);
        FestManager fm = FestManager.getInstance();
        machine = fm.getMachine();
        wallet = fm.getPlayerProfile();
        tutorial = fm.getTutorial();
    }

    @Override
    public void onShow() {
        // Showing the screen stops the prize animation; only a successful news fetch starts it
        // again.
        stopPrizeAnimation();
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.Fest_Mode_Machine);
    }

    @Override
    public void onHide() {
        // infoBoxTimer is null until initViews runs, so hiding before the views exist is guarded;
        // removing the callback ends the countdown loop.
        if (infoBoxTimer != null) {
            infoBoxTimer.removeCallbacks(infoBoxTimerUpdate);
        }
    }

    @Override
    public void onViewLoad(Bundle args) {
        // Every view load triggers a news fetch, subject to the loading guard.
        load();
    }

    private void hideContent() {
        // INVISIBLE rather than GONE keeps the root view's layout space while it is hidden.
        rootView.setVisibility(View.INVISIBLE);
        activity.blockClicks();
    }

    final void showContent() {
        rootView.setVisibility(View.VISIBLE);
        activity.unblockClicks();
    }

    final void startPrizeAnimation() {
        // Posting to the image view runs the check on the UI thread, whichever thread called this
        // method.
        prizeImage.post(new Runnable() {

            @Override
            public void run() {
                if (!prizeAnimation.isRunning()) {
                    // Hiding and then re-showing with restart set rewinds the animation to its
                    // first frame before it starts.
                    prizeAnimation.setVisible(false, true);
                    prizeAnimation.setVisible(true, true);
                    prizeAnimation.start();
                }
            }
        });
    }

    final void stopPrizeAnimation() {
        prizeImage.post(new Runnable() {

            @Override
            public void run() {
                // The running check makes repeated stops do nothing, e.g. the stop in initViews
                // followed by the one in onShow.
                if (prizeAnimation.isRunning()) {
                    prizeAnimation.stop();
                    prizeAnimation.setVisible(false, true);
                }
            }

        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fest_mode_machine;
    }

    @Override
    protected boolean isDelayedLoad() {
        return false;
    }

    @Override
    protected void initViews() {
        spinButton = rootView.findViewById(R.id.Fest_Mode_Machine_Bike_SpinButton);
        spinButton.setOnClickListener(spinListener);
        // Both spin buttons start hidden; onSuccess reveals them once news has arrived.
        spinButton.setVisibility(View.GONE);
        prizeImage = (ImageView) rootView.findViewById(R.id.Fest_Prize_Image);
        // The layout's drawable on this image must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        prizeAnimation = (AnimationDrawable) prizeImage.getDrawable();
        prizeAnimation.setVisible(false, true);
        stopPrizeAnimation();
        infoBox = rootView.findViewById(R.id.Fest_Machine_Info_Box);
        infoBoxTitle = rootView.findViewById(R.id.Fest_Machine_Info_Box_Title);
        infoBoxTimer = (TextView) rootView.findViewById(R.id.Fest_Machine_Info_Box_Text_Timer);
        infoBoxIcon = (ImageView) rootView.findViewById(R.id.Fest_Machine_Info_Box_Icon);
        infoBoxTitleText = (TextView) rootView.findViewById(R.id.Fest_Machine_Info_Box_Title_Text);
        infoBoxStars = rootView.findViewById(R.id.Fest_Machine_Info_Box_Stars);
        // Five fixed slots; the CATEGORY branch in onSuccess iterates over all of them.
        stars = new View[5];
        stars[0] = rootView.findViewById(R.id.Fest_Machine_Info_Box_Star_1);
        stars[1] = rootView.findViewById(R.id.Fest_Machine_Info_Box_Star_2);
        stars[2] = rootView.findViewById(R.id.Fest_Machine_Info_Box_Star_3);
        stars[3] = rootView.findViewById(R.id.Fest_Machine_Info_Box_Star_4);
        stars[4] = rootView.findViewById(R.id.Fest_Machine_Info_Box_Star_5);
        machineText = (TextView) rootView.findViewById(R.id.Fest_Machine_Text);
        spinCostText = (TextView) rootView.findViewById(R.id.Fest_Mode_Machine_Bike_SpinCostText);
        spinButton10 = rootView.findViewById(R.id.Fest_Mode_Machine_Bike_SpinButton10);
        spinButton10.setOnClickListener(spinTenListener);
        spinButton10.setVisibility(View.GONE);
        spinCost10Text = (TextView) rootView
                .findViewById(R.id.Fest_Mode_Machine_Bike_SpinCost10Text);
        FontHelper.applyFonts(activity, rootView);
    }

    /**
     * News fetch succeeded. The UI update is queued through UiAction, while loading is cleared
     * straight away on the calling thread.
     */
    @Override
    public void onSuccess() {
        new UiAction() {

            @Override
            public void execute() {
                spinButton.setVisibility(View.VISIBLE);
                // Cost labels carry a trailing space; the ten-spin cost is ten times the single
                // price, e.g. 50 becomes 500.
                spinCostText.setText(Integer.toString(machine.getSpinPrice()) + " ");
                // During the open-chest tutorial step only the single spin is offered.
                if (!tutorial.isOpenChestStep()) {
                    spinButton10.setVisibility(View.VISIBLE);
                    spinCost10Text.setText(Integer.toString(machine.getSpinPrice() * 10) + " ");
                }
                showContent();
                long newsExpire = machine.getNewsExpiry();
                long nowTime = NtpTime.currentTime().getTime();
                // News counts only while network time is before its expiry; otherwise the message
                // and info box are hidden.
                if (nowTime < newsExpire) {
                    machineText.setText(machine.getNewsMessage());
                    machineText.setVisibility(View.VISIBLE);
                    News news = machine.getNews();
                    if (news == null) {
                        infoBox.setVisibility(View.GONE);
                    } else {
                        infoBox.setVisibility(View.VISIBLE);
                        // Restarts the countdown, dropping any update still queued.
                        infoBoxTimer.removeCallbacks(infoBoxTimerUpdate);
                        infoBoxTimer.post(infoBoxTimerUpdate);
                        switch (news.getType()) {
                            case CATEGORY:
                                infoBoxTitle.setVisibility(View.GONE);
                                infoBoxStars.setVisibility(View.VISIBLE);
                                for (int i = 0; i < stars.length; i++) {
                                    // A category of 3 leaves stars 0 to 2 visible and hides stars
                                    // 3 and 4.
                                    boolean starFilled = i < news.getCategory();
                                    View starView = stars[i];
                                    starView.setVisibility(starFilled ? View.VISIBLE : View.GONE);
                                }
                                break;
                            case NONE:
                                // NONE hides the box again, although the countdown was already
                                // posted above.
                                infoBox.setVisibility(View.GONE);
                                break;
                            case POWER:
                                infoBoxTitle.setVisibility(View.VISIBLE);
                                infoBoxIcon.setVisibility(View.VISIBLE);
                                BikePower power = news.getPower();
                                infoBoxIcon.setImageResource(FestResources.getAbilityIcon(activity,
                                        power));
                                infoBoxTitleText.setText(FestResources.getAbilityName(activity,
                                        power));
                                infoBoxStars.setVisibility(View.GONE);
                                break;
                            // RARITY sets the title's text and colour but leaves the title view's
                            // visibility as it was.
                            case RARITY:
                                infoBoxStars.setVisibility(View.GONE);
                                infoBoxIcon.setVisibility(View.GONE);
                                int rarity = news.getRarity();
                                infoBoxTitleText.setTextColor(FestResources.getRarityColor(activity,
                                        rarity));
                                infoBoxTitleText.setText(FestResources.getRarityName(activity,
                                        rarity));
                        }
                    }
                } else {
                    machineText.setVisibility(View.INVISIBLE);
                    infoBox.setVisibility(View.GONE);
                }
                // The animation starts whether or not news is active.
                startPrizeAnimation();
                activity.setLoading(false);
                FontHelper.applyFonts(activity, machineText);
            }
        }.runSafely();
        loading = false;
    }

    @Override
    public void onFailure() {
        new UiAction() {

            @Override
            public void execute() {
                spinButton.setVisibility(View.GONE);
                spinButton10.setVisibility(View.GONE);
                activity.setLoading(false);
                stopPrizeAnimation();
                FontHelper.applyFonts(activity, machineText);
            }
        }.runSafely();
        loading = false;
    }

    private void load() {
        // The flag is set before calling fetchNews, so repeat calls during the fetch are ignored;
        // onSuccess and onFailure clear it.
        if (!loading) {
            loading = true;
            machine.fetchNews(this);
            new UiAction() {
                @Override
                public void execute() {
                    activity.setLoading(true);
                    spinButton.setVisibility(View.GONE);
                }
            }.runSafely();
        }
    }

    @Override
    public final Mode getScreenType() {
        return Mode.MACHINE;
    }

    private OnBoxOpenListener boxAnimationListener = new OnBoxOpenListener() {
        @Override
        public void onBoxClosed() {
            // Shared by all ten-spin reveals. Each closed box reveals the next queued prize, and
            // only after the last one is the profile synced and the content restored.
            if (!pendingPrizes.isEmpty()) {
                new PendingPrizeReveal().runSafely();
            } else {
                // The batch syncs the profile once after all prizes are shown, while the single
                // spin reloads it right after its result; only success refreshes the HUD.
                wallet.syncProfile(new SyncCallback() {
                    @Override
                    public void onUnauthorized() {
                    }

                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onSuccess() {
                        activity.refreshHud();
                    }
                });
                showContent();
                viewManager.showTutorialThirdStepOnce();
            }
        }

        @Override
        public void setClickHandler(OnClickListener handler) {
            // Receiving a click handler also reveals the next queued prize when any remain.
            if (!pendingPrizes.isEmpty()) {
                new PendingPrizeReveal().runSafely();
            }
        }
    };
    // prizes of a ten-spin, revealed one after another
    private LinkedList<PresentItem> pendingPrizes = new LinkedList<FestMachine.PresentItem>();
    /**
     * Duplicate flags that match pendingPrizes by position; both lists are popped together, so
     * they must hold the same number of entries.
     */
    private LinkedList<Boolean> pendingPrizeFlags = new LinkedList<Boolean>();

    /**
     * Pops one prize and its flag and opens its box with the shared listener. LinkedList.pop
     * throws on an empty list, so the box listener checks the queue first, and onResult calls this
     * only after filling the queue.
     */
    private class PendingPrizeReveal extends UiAction {

        @Override
        public void execute() {
            activity.setLoading(false);
            PresentItem prize = pendingPrizes.pop();
            boolean duplicate = pendingPrizeFlags.pop();
            FestCatalog catalog = FestManager.getInstance().getCatalog();
            if (prize.getKind() == PresentKind.BIKE) {
                activity.openBox(catalog.getBikeInfo(prize.getBikeType()),
                        boxAnimationListener);
            } else {
                com.dorrevo.bikerace.Bike.BikeType forBike = null;
                if (duplicate) {
                    forBike = prize.getBikeType();
                }
                activity.openBoxForPart(catalog.findPartOfBike("", prize.getBikeType(),
                        prize.getPartType()), forBike, boxAnimationListener);
            }
        }
    }

    private OnClickListener spinTenListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            final int spinPrice = machine.getSpinPrice();
            // Total for ten spins, e.g. a price of 50 needs 500 gems; any shortfall is measured
            // against this total.
            final int total = 10 * spinPrice;
            int gems = wallet.getGems();
            if (gems >= total) {
                hideContent();
                activity.setLoading(true);
                machine.spinBatch(new FestMachine.BatchSpinListener() {

                    @Override
                    public void onEmpty() {
                        // show an error and bring the content back
                        new UiAction() {
                            @Override
                            public void execute() {
                                activity.setLoading(false);
                                showContent();
                                new GenericDialog(activity,
                                        activity.getString(R.string.Fest_Slot_Spin_Failed_Text),
                                        activity.getString(R.string.General_OK), null).show();
                            }
                        }.runSafely();
                    }

                    @Override
                    public void onResult(PresentItem[] presents, Boolean[] duplicates) {
                        tutorial.startIncentiveStep();
                        // The arrays are copied into fresh lists that replace any earlier queue,
                        // and the first prize is revealed; the rest follow as each box closes.
                        pendingPrizes = new LinkedList<FestMachine.PresentItem>(Arrays
                                .asList(presents));
                        pendingPrizeFlags = new LinkedList<Boolean>(Arrays.asList(duplicates));
                        new PendingPrizeReveal().runSafely();
                    }

                    @Override
                    public void onFailure() {
                        new UiAction() {
                            @Override
                            public void execute() {
                                tutorial.startIncentiveStep();
                                viewManager.showTutorialThirdStepOnce();
                                // Shortfall against the ten-spin total using the balance read now,
                                // e.g. 500 - 320 = 180.
                                int amount = total - wallet.getGems();
                                viewManager.showGemOffer(amount);
                            }
                        }.runSafely();
                    }

                });
            } else {
                tutorial.startIncentiveStep();
                viewManager.showTutorialThirdStepOnce();
                int amount = total - wallet.getGems();
                viewManager.showGemOffer(amount);
            }
        }
    };
}
