/*
 * A garage screen where the player picks bikes and bike parts to consume into one target bike,
 * which gains XP. Taps on the slot open the garage picker, and selectionHandler records the picks
 * in selectedBikes and selectedParts; updateXpDisplay turns those lists into a preview of the
 * gained XP. The power-up button may first ask for confirmation based on category, then
 * startPowerUp sends the names to FusionManager. powerUpListener receives the result, stores the
 * returned bike and starts a profile sync, and this class's own SyncCallback methods then clear
 * the loading state. After a successful sync a chain of animations runs, each started from the
 * previous one's end listener, until finishPowerUp resets the screen. startLevel and startProgress
 * are captured on the button tap, before the fusion changes the bike, and the animations start
 * from them.
 */
package com.dorrevo.bikerace.fest.garage;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.fest.FestBikePart;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.fest.FusionManager;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.fest.mode.BaseFestMode;
import com.dorrevo.bikerace.fest.mode.FestModeManager;
import com.dorrevo.bikerace.fest.mode.FestScreen;
import com.dorrevo.bikerace.fest.views.GarageFusionSlotView;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements the profile SyncCallback so the sync started after a successful fusion reports back
 * to this screen.
 */
public class GaragePowerUpScreen extends BaseFestMode implements PlayerProfile.SyncCallback {
    /**
     * Receives the fusion result; every branch does its UI work inside a FestScreen.UiAction run
     * through runSafely.
     */
    private final FusionManager.PowerUpCallback powerUpListener = new FusionManager.PowerUpCallback() {
        @Override
        public void onError() {
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    new GenericDialog(GaragePowerUpScreen.this.activity,
                            GaragePowerUpScreen.this.activity.getString(R.string.Fest_Mode_Dialog_Power_Up_Failed),
                            GaragePowerUpScreen.this.activity.getString(R.string.General_OK), null).show();
                    // Dropping the selection also reloads the views through onLoadBundle, so the
                    // slot and the XP preview go back to the bike's current state.
                    GaragePowerUpScreen.this.clearSelection();
                    GaragePowerUpScreen.this.activity.setLoading(false);
                }
            }.runSafely();
        }

        @Override
        public void onSuccess(FestRank bike) {
            // From here on the bike reads as the post-fusion bike, so playNextLevelAnimation takes
            // its target level and final bar fill from it, while startLevel and startProgress
            // still hold the values from before the tap.
            GaragePowerUpScreen.this.bike = bike;
            FestManager.getInstance().getPlayerProfile().syncProfile(GaragePowerUpScreen.this);
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    // Loading stays on until the sync answers; onSuccess, onFailure and
                    // onUnauthorized of this class turn it off.
                    GaragePowerUpScreen.this.activity.setLoading(true);
                }
            }.runSafely();
        }

        @Override
        public void onItemErrors(final FestRank[] inUseBikes) {
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    // With a null array no dialog is shown and the loading state is left as it is.
                    if (inUseBikes != null) {
                        String bikeNames = "";
                        String errorPopupMessage = null;
                        if (inUseBikes.length == 1) {
                            errorPopupMessage = GaragePowerUpScreen.this.activity.getString(
                                    R.string.Fest_Mode_Dialog_Fusion_Powerup_Bike_In_Use_Singular,
                                    inUseBikes[0].getDefinition().getName());
                        } else {
                            // Joins the names with commas and puts " and " before the last one:
                            // three bikes A, B, C give "A, B and C", and two give "A and B". An
                            // empty array also lands here and yields an empty name list.
                            for (int i = 0; i < inUseBikes.length; i++) {

                                FestRank bike = inUseBikes[i];
                                if (i == 0) {
                                    bikeNames += bike.getDefinition().getName();
                                } else {
                                    if (i == inUseBikes.length - 1) {
                                        bikeNames = bikeNames + " and " + bike.getDefinition().getName();
                                    } else {
                                        bikeNames += ", " + bike.getDefinition().getName();
                                    }
                                }
                            }
                            errorPopupMessage = GaragePowerUpScreen.this.activity.getString(
                                    R.string.Fest_Mode_Dialog_Fusion_Powerup_Bike_In_Use_Plural, bikeNames);
                        }
                        GaragePowerUpScreen.this.activity.setLoading(false);
                        // OK resends the same selection with the confirm flag through
                        // retryListener; Cancel drops the selection through cancelListener.
                        new GenericDialog(GaragePowerUpScreen.this.activity, errorPopupMessage,
                                GaragePowerUpScreen.this.activity.getString(R.string.General_OK),
                                GaragePowerUpScreen.this.activity.getString(R.string.General_Cancel),
                                GaragePowerUpScreen.this.retryListener, GaragePowerUpScreen.this.cancelListener)
                                .show();
                    }
                }
            }.runSafely();
        }

        @Override
        public void onSlotsUnavailable() {
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    GaragePowerUpScreen.this.activity.setLoading(false);
                    new GenericDialog(GaragePowerUpScreen.this.activity,
                            GaragePowerUpScreen.this.activity.getString(R.string.Fest_Mode_Dialog_Fusion_PowerUp_LessBikes),
                            GaragePowerUpScreen.this.activity.getString(R.string.General_OK), null).show();
                }
            }.runSafely();
        }
    };
    private GenericDialog.ActionListener retryListener = new GenericDialog.ActionListener() {
        @Override
        public void onAction() {
            new FestScreen.UiAction() {
                @Override
                public void execute() {

                    // Same lists as the first attempt, but with confirm set to true.
                    GaragePowerUpScreen.this.startPowerUp(true);
                }
            }.runSafely();
        }
    };
    private GenericDialog.ActionListener cancelListener = new GenericDialog.ActionListener() {
        @Override
        public void onAction() {
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    GaragePowerUpScreen.this.clearSelection();
                }
            }.runSafely();
        }
    };
    /**
     * Handed to the garage picker, which records picks in the two selection lists. Each toggle
     * returns the item's new state, true when it was just added.
     */
    private GarageScreen.SlotSelection selectionHandler = new GarageScreen.SlotSelection() {
        @Override
        public boolean toggleBike(FestRank bike) {
            // Example: toggling a bike that is not in the list adds it and returns true; toggling
            // it again removes it and returns false.
            boolean selected = false;
            if (selectedBikes.contains(bike)) {
                selectedBikes.remove(bike);
            } else {
                selectedBikes.add(bike);
                selected = true;
            }
            return selected;
        }

        @Override
        public boolean toggleIncompleteBike(FestBikePart part) {
            boolean selected = false;
            if (selectedParts.contains(part)) {
                selectedParts.remove(part);
            } else {
                selectedParts.add(part);
                selected = true;
            }
            return selected;
        }

        @Override
        public int getSelectedCount() {
            // Counts bikes and parts together, so one bike and two parts give 3.
            return selectedBikes.size() + selectedParts.size();
        }

        @Override
        public boolean canSelectBike(FestRank bike) {
            // Returns true only for bikes that are already selected, and the part check below
            // works the same way.
            return selectedBikes.contains(bike);
        }

        @Override
        public boolean canSelectIncompleteBike(FestBikePart part) {
            return selectedParts.contains(part);
        }
    };
    /**
     * Handles the part slot. An EMPTY slot opens the picker. A BIKE or PART slot drops that item
     * from its list and empties the slot. The XP preview is recomputed after every case, including
     * EMPTY, before the picker returns anything.
     */
    private View.OnClickListener slotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof GarageFusionSlotView) {
                switch (((GarageFusionSlotView) v).getType()) {
                    case EMPTY:
                        openBikePicker();
                        break;
                    case BIKE:
                        FestRank bike = ((GarageFusionSlotView) v).getBike();
                        GaragePowerUpScreen.this.selectedBikes.remove(bike);
                        ((GarageFusionSlotView) v).clear();
                        break;
                    case PART:
                        FestBikePart part = ((GarageFusionSlotView) v).getPart();
                        GaragePowerUpScreen.this.selectedParts.remove(part);
                        ((GarageFusionSlotView) v).clear();
                        break;
                }
                updateXpDisplay();
            }
        }
    };
    /**
     * Used by both category confirmation dialogs; OK sends the power-up without the confirm flag.
     */
    private GenericDialog.ActionListener popupOkListener = new GenericDialog.ActionListener() {
        @Override
        public void onAction() {
            startPowerUp(false);
        }
    };
    private GenericDialog.ActionListener popupCancelListener = new GenericDialog.ActionListener() {
        @Override
        public void onAction() {
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    GaragePowerUpScreen.this.clearSelection();
                }
            }.runSafely();
        }
    };
    private View.OnClickListener powerUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Snapshots the level and bar fraction before any fusion runs. Example:
            // remaining-to-next 30 of progress-to-next 120 gives startProgress 0.25, the point
            // where the first animated bar starts.
            GaragePowerUpScreen.this.startLevel = bike.getLevel();
            GaragePowerUpScreen.this.startProgress = ((float) bike.getRemainingToNext()) / bike.getProgressToNext();


            // With nothing selected only an information dialog appears, and nothing is sent.
            if (GaragePowerUpScreen.this.selectedBikes.size() == 0 && GaragePowerUpScreen.this.selectedParts.size() == 0) {
                new GenericDialog(GaragePowerUpScreen.this.activity, activity.getString(R.string.Fest_Bike_Mode_PowerUp_No_Itens_Popup),
                        GaragePowerUpScreen.this.activity.getString(R.string.General_OK), null).show();
            } else {
                // getCategory is treated as rarity here. The value stays at -1 when only parts
                // are selected, so neither confirmation below is shown.
                int highestRarity = -1;
                for (FestRank festBike : GaragePowerUpScreen.this.selectedBikes) {
                    // Keeps the largest category: selected categories 1, 4 and 2 give 4.
                    highestRarity = festBike.getCategory() > highestRarity ? festBike.getCategory() : highestRarity;
                }

                // Ask for confirmation before consuming rare bikes
                if (highestRarity > bike.getCategory()) {
                    new GenericDialog(GaragePowerUpScreen.this.activity, activity.getString(R.string.Fest_Bike_Mode_PowerUp_Higher_Rarity_Popup),
                            GaragePowerUpScreen.this.activity.getString(R.string.General_OK),
                            GaragePowerUpScreen.this.activity.getString(R.string.General_Cancel),
                            popupOkListener, popupCancelListener).show();
                } else if (highestRarity > 3) {
                    new GenericDialog(GaragePowerUpScreen.this.activity, activity.getString(R.string.Fest_Bike_Mode_PowerUp_High_Rarity_Popup),
                            GaragePowerUpScreen.this.activity.getString(R.string.General_OK),
                            GaragePowerUpScreen.this.activity.getString(R.string.General_Cancel),
                            popupOkListener, popupCancelListener).show();
                } else {
                    startPowerUp(false);
                }
            }
        }
    };
    /**
     * Selected items in pick order. startPowerUp sends bikes before parts, updateXpDisplay sums
     * both lists, and clearSelection empties them.
     */
    private List<FestRank> selectedBikes = new ArrayList<FestRank>();
    private List<FestBikePart> selectedParts = new ArrayList<FestBikePart>();
    private TextView motoDescription;
    private TextView motoSubtitle;
    private ImageView motoImage;
    private ImageView powerUpButton;
    private TextView motoTitle;
    private TextView xpGainedText;
    private TextView xpRemainingText;
    private View xpBarFill;
    private View xpBarFillAnimation;
    private View xpContainer;
    private View slotDestination;
    /**
     * Level and bar fraction captured in powerUpClickListener; playPowerUpAnimation and
     * playNextLevelAnimation animate from these toward the updated bike.
     */
    private int startLevel = 0;
    private float startProgress = 0;
    private View levelUpImage;
    private View containerImage;
    private ImageView yellowImage;
    /**
     * currentLevel starts at startLevel and goes up by one each time an XP bar ends while banners
     * are still queued; targetLevel is read from the updated bike.
     */
    private int currentLevel = 0;
    private int targetLevel = 0;
    /**
     * Animation queues that the listeners drain with pollFirst, so each animation starts when the
     * previous one ends.
     */
    private LinkedList<Animation> xpBarAnims;
    private LinkedList<Animation> levelUpAnims;
    private LinkedList<Animation> selectAnims;
    private LinkedList<Animation> yellowAnims;
    /**
     * The only fusion slot this screen wires up; its click handler opens the picker or removes the
     * item it shows.
     */
    private GarageFusionSlotView partSlot;
    private TextView bikesSelectedText;

    public GaragePowerUpScreen(FestRank bike, FestActivity activity, FestModeManager modeManager) {
        super(activity, modeManager);
        this.bike = bike;
    }

    /**
     * Banner timeline, 1300 ms in all: from 0 to 350 ms it slides up from two of its own heights
     * below and fades in, it holds until 950 ms, then over 350 ms it slides up one height and
     * fades out.
     */
    private static Animation createSlideInFadeAnim() {
        AnimationSet anims = new AnimationSet(true);

        TranslateAnimation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideIn.setDuration(350);
        anims.addAnimation(slideIn);

        AlphaAnimation fadeIn = new AlphaAnimation(0, 1.0f);
        fadeIn.setDuration(350);
        anims.addAnimation(fadeIn);

        TranslateAnimation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        slideOut.setStartOffset(950);
        slideOut.setDuration(350);
        anims.addAnimation(slideOut);

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0);
        fadeOut.setStartOffset(950);
        fadeOut.setDuration(350);
        anims.addAnimation(fadeOut);
        return anims;
    }

    /**
     * Grows the bar horizontally from fraction start to fraction end, pivoting on the left edge.
     * The duration is 1000 ms times the covered fraction, so 0.25 to 1.0 takes 750 ms. end is
     * expected to be at least start, or the computed duration is negative.
     */
    private static Animation createScaleAnim(float start, float end, boolean pause) {
        AnimationSet anims = new AnimationSet(true);

        //Pause
        ScaleAnimation pauseAnim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f, 0, 0);
        // pauseAnim is always built but is added only when pause is set. Without the pause its
        // duration stays at Animation's default of 0, so the scale below starts at once.
        if (pause) {
            pauseAnim.setDuration(1000);
            anims.addAnimation(pauseAnim);
        }

        ScaleAnimation scaleAnim;

        scaleAnim = new ScaleAnimation(start, end, 1.0f, 1.0f, 0, 0);
        scaleAnim.setStartOffset(pauseAnim.getDuration());
        scaleAnim.setDuration((long) (1000.0f * (end - start)));
        anims.addAnimation(scaleAnim);

        return anims;
    }

    /**
     * 400 ms flash used on the yellow overlay: from 0 to 200 ms it fades in and grows to 1.25
     * around its center, then from 200 to 400 ms it fades out and shrinks back.
     */
    private static Animation createLevelUpAnim() {
        AnimationSet anims = new AnimationSet(true);

        AlphaAnimation fadeIn = new AlphaAnimation(0, 1.0f);
        fadeIn.setDuration(200);
        anims.addAnimation(fadeIn);

        ScaleAnimation scaleUp = new ScaleAnimation(1.0f, 1.25f, 1.0f, 1.25f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setDuration(200);
        anims.addAnimation(scaleUp);

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0);
        fadeOut.setStartOffset(scaleUp.getDuration());
        fadeOut.setDuration(200);
        anims.addAnimation(fadeOut);

        ScaleAnimation scaleDown = new ScaleAnimation(1.25f, 1.0f, 1.25f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDown.setStartOffset(scaleUp.getDuration());
        scaleDown.setDuration(200);
        anims.addAnimation(scaleDown);


        return anims;
    }

    /**
     * 400 ms pulse on the level title: it grows to 1.45 and back, pivoting on the horizontal
     * center and the top edge.
     */
    private static Animation createPulseAnim() {
        AnimationSet anims = new AnimationSet(true);

        ScaleAnimation anim1;

        anim1 = new ScaleAnimation(1.0f, 1.45f, 1.0f, 1.45f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.0f);

        anim1.setDuration(200);
        anims.addAnimation(anim1);

        Animation anim2 = new ScaleAnimation(1.45f, 1.0f, 1.45f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.0f);

        anim2.setStartOffset(anim1.getDuration());
        anim2.setDuration(200);
        anims.addAnimation(anim2);

        return anims;
    }

    /**
     * Any level at or above maxLevel shows the max label; for example, level 10 of 10 is max,
     * while level 9 shows the numbered text.
     */
    private static String getLevelText(Context context, int level, int maxLevel) {
        return level >= maxLevel ? context.getString(R.string.Fest_Bike_Mode_Bike_Level_Max) :
                context.getString(R.string.Fest_Bike_Mode_Bike_Level, level);
    }

    @Override
    public void onSuccess() {
        new FestScreen.UiAction() {
            @Override
            public void execute() {
                activity.refreshHud();
                activity.setLoading(false);
                playPowerUpAnimation();
            }
        }.runSafely();
    }

    @Override
    public void onFailure() {
        new FestScreen.UiAction() {
            @Override
            public void execute() {
                activity.setLoading(false);
            }
        }.runSafely();
    }

    @Override
    public void onUnauthorized() {
        onFailure();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fest_mode_garage_moto_powerup;
    }

    @Override
    protected void initViews() {
        motoDescription = (TextView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Powerup_Moto_Description);
        motoSubtitle = (TextView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Powerup_Moto_Subtitle);
        motoImage = (ImageView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Powerup_Image);
        powerUpButton = (ImageView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Powerup_Button);
        powerUpButton.setOnClickListener(powerUpClickListener);
        motoTitle = (TextView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Powerup_Moto_Title);
        xpGainedText = (TextView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Powerup_Bike_Gained_XP);
        xpRemainingText = (TextView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Powerup_Bike_Remaining_XP);
        xpBarFill = rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Powerup_Bike_Gained_XP_Progress_Bar_Fill);
        xpBarFillAnimation = rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Powerup_Bike_Gained_XP_Progress_Bar_Fill_Animation);
        xpContainer = rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Powerup_Bike_Gained_XP_Container);
        levelUpImage = rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Level_Up_Image);
        containerImage = rootView.findViewById(R.id.Fest_mode_Garage_Moto_Powerup_Container_Image);
        yellowImage = (ImageView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Powerup_Yellow);
        slotDestination = rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Powerup_Slot_Destination);
        partSlot = (GarageFusionSlotView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Powerup_Bike_Part_1);
        partSlot.setOnClickListener(slotClickListener);

        this.bikesSelectedText = (TextView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Powerup_BikesSelected);
    }

    @Override
    protected boolean isDelayedLoad() {
        return false;
    }

    @Override
    public void onHideContent() {

    }

    @Override
    public void onLoadBundle(Bundle args) {
        // args is never read, and clearSelection calls this with null. Without a bike the method
        // calls canGoBack and returns before touching anything that reads the bike.
        if (bike == null) {
            viewManager.canGoBack();
            return;
        }

        levelUpImage.setVisibility(View.INVISIBLE);
        motoDescription.setVisibility(View.VISIBLE);
        motoSubtitle.setVisibility(View.VISIBLE);
        xpRemainingText.setVisibility(View.VISIBLE);
        xpGainedText.setVisibility(View.VISIBLE);

        motoImage.setImageResource(FestResources.getFestItemIcon(bike.getDefinition().getBike()));
        yellowImage.setVisibility(View.INVISIBLE);
        // Re-enables clicks and the back button, which playPowerUpAnimation disables; this reload
        // runs when the animation finishes.
        activity.unblockClicks();
        activity.setBackButtonEnabled(true);

        motoTitle.setText(getLevelText(activity, bike.getLevel(), bike.getLevelCount()));
        partSlot.clear();

        // Shows the label followed by the count and a space; one bike plus one part shows 2.
        this.bikesSelectedText.setText(activity.getString(R.string.Fest_Mode_Garage_BikesSelected) + Integer.toString(this.selectionHandler.getSelectedCount()) + " ");

        updateXpDisplay();
    }

    /**
     * Refreshes the XP texts and the static bar from the current selection.
     */
    private void updateXpDisplay() {

        // At max level the remaining-XP text gets a single fixed character in place of a number,
        // and the gained text and both bars are hidden.
        if (bike.getLevel() == bike.getDefinition().getLevelCount()) {

            final String maxLevelRemainingXp = activity.getString(R.string.Fest_Bike_Mode_PowerUp_Xp_Remaining,
                    Character.toString((char) 0x221E));

            xpRemainingText.setText(maxLevelRemainingXp);
            xpGainedText.setVisibility(View.INVISIBLE);

            xpBarFill.setVisibility(View.INVISIBLE);
            xpBarFillAnimation.setVisibility(View.INVISIBLE);
        } else {

            int gainedXp = 0;
            for (int i = 0; i < selectedBikes.size(); i++) {
                // A bike adds its definition's points for its own level, while a part adds its
                // level value directly; a bike worth 50 plus a level 3 part gives 53.
                gainedXp += selectedBikes.get(i).getDefinition().getPointsForLevel(selectedBikes.get(i).getLevel());
            }
            for (int i = 0; i < selectedParts.size(); i++) {
                gainedXp += selectedParts.get(i).getLevel();
            }

            // The remaining text uses the bike's own remaining-to-previous value and does not
            // change with the selection.
            final int remainingXp = bike.getRemainingToPrevious();

            final String xpGainedStr = activity.getString(R.string.Fest_Bike_Mode_PowerUp_Xp_Gained, gainedXp);
            xpGainedText.setText(xpGainedStr);
            final String xpNextLevelStr = activity.getString(R.string.Fest_Bike_Mode_PowerUp_Xp_Remaining, remainingXp);
            xpRemainingText.setText(xpNextLevelStr);
            final LinearLayout.LayoutParams progressBarFillParams = (LinearLayout.LayoutParams) xpBarFill.getLayoutParams();
            // Bar weight is (gained + current) / needed, capped at 1: gaining 60 with 30 of 120
            // gives 0.75, and gaining 200 is capped at 1.0.
            progressBarFillParams.weight = Math.min(1.0f, ((float) (gainedXp + bike.getRemainingToNext()) / bike.getProgressToNext()));

            xpBarFill.setVisibility(View.VISIBLE);
            // The params are set back on the view so the new weight is applied.
            xpBarFill.setLayoutParams(progressBarFillParams);
            xpBarFillAnimation.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The current bike is the picker's only target and no parts list is passed; selectionHandler
     * records what the player picks.
     */
    private void openBikePicker() {
        final List<FestRank> targets = new ArrayList<FestRank>();
        targets.add(bike);

        pushGarageSelection(targets, null, selectionHandler);
    }

    /**
     * Sends the selected names to the fusion service; confirm is true only on the retry after the
     * in-use dialog.
     */
    private void startPowerUp(boolean confirm) {

        // An empty selection sends nothing and leaves the loading state off.
        final int targetsCount = selectedBikes.size() + selectedParts.size();
        if (targetsCount > 0) {

            final String[] mergeTargets = new String[targetsCount];

            // Bikes fill the first slots and parts follow: two bikes and one part give [bike0,
            // bike1, part0].
            for (int i = 0; i < targetsCount; i++) {
                if (i < selectedBikes.size()) {
                    mergeTargets[i] = selectedBikes.get(i).getName();
                } else if (selectedBikes.size() <= i && i < selectedBikes.size() + selectedParts.size()) {
                    mergeTargets[i] = selectedParts.get(i - selectedBikes.size()).getName();
                } else {
                    break;
                }
            }

            // Results arrive on powerUpListener; loading is switched on right after the request is
            // issued.
            FestManager.getInstance().getFusionManager().powerUpFusion(bike.getName(), mergeTargets, confirm, powerUpListener);
            activity.setLoading(true);
        }
    }

    private void clearSelection() {

        selectedBikes.removeAll(selectedBikes);
        // The lists are emptied before the reload, because onLoadBundle shows the count and
        // updateXpDisplay sums the lists.
        selectedParts.removeAll(selectedParts);

        onLoadBundle(null);
    }

    @Override
    public void onShowContent() {
        activity.setBackButtonEnabled(true);
        activity.unblockClicks();
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.Fest_Mode_Garage_LevelUp);
    }

    /**
     * Runs one jump on the count text and one yellow flash per consumed item, alternating them,
     * then moves on to the level bars. Two items run jump, flash, jump, flash: each jump end
     * starts a flash and shows the flashes still queued (1, then 0), and each flash end starts the
     * next jump, or, when none are left, hides the count and calls playNextLevelAnimation. With no
     * items nothing starts.
     */
    final void playPowerUpAnimation() {
        // Level counting restarts from the level captured before the fusion.
        currentLevel = startLevel;

        xpRemainingText.setVisibility(View.INVISIBLE);
        xpGainedText.setVisibility(View.INVISIBLE);
        motoDescription.setVisibility(View.INVISIBLE);
        motoSubtitle.setVisibility(View.INVISIBLE);

        selectAnims = new LinkedList<Animation>();
        yellowAnims = new LinkedList<Animation>();


        for (int i = 0; i < selectedBikes.size() + selectedParts.size(); i++) {
            partSlot.setVisibility(View.INVISIBLE);
            final Animation jumpAnim = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f);
            jumpAnim.setDuration(400);
            jumpAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (yellowAnims.size() > 0) {
                        final Animation anim = yellowAnims.pollFirst();
                        yellowImage.clearAnimation();
                        yellowImage.startAnimation(anim);

                    }

                    bikesSelectedText.setText(activity.getString(R.string.Fest_Mode_Garage_BikesSelected) + Integer.toString(yellowAnims.size()) + " ");

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Jumps and flashes are inserted at the front; within each kind every instance is
            // built the same way, so their order does not change what plays.
            selectAnims.add(0, jumpAnim);


            final Animation yellowJumpAnim = createLevelUpAnim();
            yellowJumpAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                    yellowImage.setVisibility(View.VISIBLE);
                    yellowImage.bringToFront();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    yellowImage.setVisibility(View.INVISIBLE);
                    if (selectAnims.size() > 0) {
                        Animation anim = selectAnims.pollFirst();
                        bikesSelectedText.startAnimation(anim);
                    } else {
                        bikesSelectedText.setVisibility(View.GONE);
                        playNextLevelAnimation();
                    }

                }
            });
            yellowAnims.add(0, yellowJumpAnim);
        }
        // Clicks and the back button stay disabled until finishPowerUp reloads the screen through
        // onLoadBundle.
        activity.blockClicks();
        activity.setBackButtonEnabled(false);
        if (selectAnims.size() > 0) {
            Animation anim = selectAnims.pollFirst();
            bikesSelectedText.startAnimation(anim);
        }
        powerUpButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Resets the selection and the views, then shows the button and the slot that the animation
     * hid.
     */
    private void finishPowerUp() {
        clearSelection();
        onLoadBundle(null);
        powerUpButton.setVisibility(View.VISIBLE);
        partSlot.setVisibility(View.VISIBLE);
    }

    // Queues one XP bar fill per level gained plus the level-up banners, then plays them in order
    private void playNextLevelAnimation() {
        final FestRank.FestDefinition definition = bike.getDefinition();
        // If the bike was already at max level when the animation began, the bars are skipped and
        // the screen finishes at once.
        if (currentLevel >= definition.getLevelCount()) {
            finishPowerUp();
        } else {

            xpBarAnims = new LinkedList<Animation>();
            levelUpAnims = new LinkedList<Animation>();

            targetLevel = bike.getLevel();

            // With no level gained there is one bar from startProgress to the new fraction; 0.25
            // to 0.75 takes 500 ms.
            if (startLevel == targetLevel) {
                Animation anim = createScaleAnim(startProgress, ((float) bike.getRemainingToNext() / bike.getProgressToNext()), false);
                anim.setAnimationListener(xpAnimListener);
                xpBarAnims.add(anim);
            } else {
                // Each level gained queues one banner and one full bar. Example from level 3 to 5
                // of 10 with startProgress 0.25: bars 0.25→1, then 0→1 after a pause, then a final
                // partial bar, and two banners. Only the first iteration matches startLevel,
                // because currentLevel equals startLevel here.
                for (int i = currentLevel; i < targetLevel; i++) {
                    Animation levelUp = createSlideInFadeAnim();
                    levelUp.setAnimationListener(levelUpAnimListener);
                    levelUpAnims.add(levelUp);
                    Animation xpBar;
                    if (i == startLevel) {
                        xpBar = createScaleAnim(startProgress, 1.0f, false);
                    } else {
                        xpBar = createScaleAnim(0, 1.0f, true);
                    }
                    xpBar.setAnimationListener(xpAnimListener);
                    xpBarAnims.add(xpBar);
                }
                // A bike that reaches max level gets no partial bar after its last full one.
                if (targetLevel < definition.getLevelCount()) {
                    Animation xpBar = createScaleAnim(0.0f, ((float) bike.getRemainingToNext() / bike.getProgressToNext()), true);
                    xpBar.setAnimationListener(xpAnimListener);
                    xpBarAnims.add(xpBar);
                }
            }

            // Only the first bar is started here; xpAnimListener chains the rest, along with the
            // banners.
            if (xpBarAnims.size() > 0) {
                xpBarFill.setVisibility(View.INVISIBLE);
                xpBarFillAnimation.setVisibility(View.VISIBLE);
                xpBarFillAnimation.startAnimation(xpBarAnims.pollFirst());
            }
        }
    }

    /**
     * A banner ends the sequence only once both queues are empty and the bike is at max. Example
     * from 3 to 5 of 5: the last bar's end still sees a banner queued, so it starts that banner
     * instead of finishing, and that banner's end finishes.
     */
    private final Animation.AnimationListener levelUpAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            GaragePowerUpScreen.this.levelUpImage.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            GaragePowerUpScreen.this.levelUpImage.setVisibility(View.INVISIBLE);
            if (GaragePowerUpScreen.this.xpBarAnims.size() == 0 && GaragePowerUpScreen.this.levelUpAnims.size() == 0 &&
                    GaragePowerUpScreen.this.currentLevel == GaragePowerUpScreen.this.bike.getLevelCount()) {
                finishPowerUp();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    private final Animation.AnimationListener xpAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Both queues empty means this bar was the last step, as in the partial-bar case, so
            // the screen resets here.
            if (GaragePowerUpScreen.this.xpBarAnims.size() == 0 && GaragePowerUpScreen.this.levelUpAnims.size() == 0) {
                finishPowerUp();

            }
            // Each bar end with banners left raises the shown level by one, pulses the title and
            // starts the next banner while the next bar starts below.
            if (GaragePowerUpScreen.this.levelUpAnims.size() > 0) {
                GaragePowerUpScreen.this.levelUpImage.setVisibility(View.VISIBLE);
                GaragePowerUpScreen.this.currentLevel++;
                motoTitle.setText(getLevelText(activity, currentLevel, bike.getLevelCount()));
                motoTitle.startAnimation(createPulseAnim());
                levelUpImage.startAnimation(levelUpAnims.pollFirst());
            } else {
                GaragePowerUpScreen.this.levelUpImage.setVisibility(View.INVISIBLE);
                GaragePowerUpScreen.this.bikesSelectedText.setVisibility(View.VISIBLE);
            }

            if (GaragePowerUpScreen.this.xpBarAnims.size() > 0) {
                xpBarFill.setVisibility(View.INVISIBLE);
                xpBarFillAnimation.setVisibility(View.VISIBLE);
                xpBarFillAnimation.startAnimation(xpBarAnims.pollFirst());
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    /**
     * The bike being powered up; powerUpListener replaces it with the server's result on success.
     */
    private FestRank bike;
}
