/*
 * Lets the player evolve one owned bike. initViews asks the fusion manager for the recipe families
 * that use the bike, and onLoadBundle either selects the only family or lists one choice slot per
 * family; clicking a choice slot sets the shared selectedFamily and calls refreshSlots.
 * refreshSlots fills the main and reserve slots with the highest-level owned bikes of each
 * required type, never placing one owned bike in two slots, and gives each slot an issue and a
 * click action that opens the matching dialog. evolve sends the slot bikes' names to
 * FusionManager.blend; its callback shows an error or fix-issues dialog, or stores the result and
 * starts a profile sync. The sync outcome arrives through the SyncCallback methods, which either
 * run the reveal animation chain or rebuild the screen.
 */
package com.dorrevo.bikerace.fest.garage;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AnalyticsTracker.TournamentRewardSource;
import com.dorrevo.bikerace.AnalyticsTracker.TournamentBikeSource;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.fest.BikePower;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.fest.FestBikeSet;
import com.dorrevo.bikerace.fest.FestData;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.FestRank.FestDefinition;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.fest.FestSorter;
import com.dorrevo.bikerace.fest.FusionManager;
import com.dorrevo.bikerace.fest.dialogs.BikeInUseDialogLauncher;
import com.dorrevo.bikerace.fest.dialogs.FixIssuesDialog.FixIssuesBuilder;
import com.dorrevo.bikerace.fest.dialogs.MissingBikeDialogLauncher;
import com.dorrevo.bikerace.fest.dialogs.NotMaxLevelDialogLauncher;
import com.dorrevo.bikerace.fest.mode.BaseFestMode;
import com.dorrevo.bikerace.fest.mode.FestModeManager;
import com.dorrevo.bikerace.fest.mode.FestScreen;
import com.dorrevo.bikerace.fest.views.GarageEvolutionSlotView;
import com.dorrevo.bikerace.fest.views.GarageEvolutionSlotView.SlotIssue;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Screen that evolves one owned bike by filling a family's main and reserve slots with other owned
 * bikes. It then sends the chosen rank names to the fusion manager and plays a reveal animation
 * for the result.
 */
public class GarageEvolutionMode extends BaseFestMode implements
        PlayerProfile.SyncCallback {
    /**
     * The owned bike being evolved. It always fills the first main slot, is always the first name
     * sent to blend, and is blocked from every other slot when slots are filled.
     */
    private FestRank evolvingBike;

    /**
     * Only stores the bike; the recipe lookup waits until initViews.
     */
    public GarageEvolutionMode(FestRank bike, FestActivity activity, FestModeManager parent) {
        super(activity, parent);
        this.evolvingBike = bike;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fest_mode_garage_moto_evolution;
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.Fest_Mode_Garage_Evolution);
    }

    /**
     * Set to the result bike's name when blending succeeds, and cleared to null on each
     * onLoadBundle.
     */
    private String bikeId = null;

    /**
     * Five star views, so at most five stars are shown, however high a recipe's category goes.
     */
    private static final int[] starSlotIds = {
        R.id.Fest_Mode_Garage_Moto_Evolution_Star_1,
        R.id.Fest_Mode_Garage_Moto_Evolution_Star_2,
        R.id.Fest_Mode_Garage_Moto_Evolution_Star_3,
        R.id.Fest_Mode_Garage_Moto_Evolution_Star_4,
        R.id.Fest_Mode_Garage_Moto_Evolution_Star_5
    };

    /**
     * Three reserve slot views. refreshSlots hides the ones beyond the family's reserve count, and
     * a family with more than three reserve types has only its first three shown and sent to
     * blend.
     */
    private static final int[] secondarySlotIds = {
        R.id.Fest_Mode_Garage_Moto_Evolution_Secondary_1,
        R.id.Fest_Mode_Garage_Moto_Evolution_Secondary_2,
        R.id.Fest_Mode_Garage_Moto_Evolution_Secondary_3,
    };

    /**
     * Four ability icons. showBikeInfo shows one per effect of the selected recipe and hides the
     * rest, so effects past the fourth are not shown.
     */
    private static final int[] powerSlotIds = {
        R.id.Fest_Mode_Garage_Moto_Evolution_Power_1,
        R.id.Fest_Mode_Garage_Moto_Evolution_Power_2,
        R.id.Fest_Mode_Garage_Moto_Evolution_Power_3,
        R.id.Fest_Mode_Garage_Moto_Evolution_Power_4
    };

    /**
     * Close listener for the fix-issues dialog built in onItemErrors. It retries the blend with
     * overrideSlotRanks set to true, going through UiAction.runSafely.
     */
    private OnClickListener onConfirmClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    evolve(true);
                }
            }.runSafely();
        }
    };

    /**
     * The recipe family the player has picked. While it is null, evolve does nothing and
     * refreshSlots only hides the choice row.
     */
    private FestBikeSet selectedFamily;

    /**
     * Click handler for the choice slots built in showSlotChoices. Each such slot shows a family's
     * other bike type, so the first family listing that type becomes selected and the slots are
     * rebuilt for it. A slot without a type, or a type no family lists, changes nothing.
     */
    private OnClickListener onSlotClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((v instanceof GarageEvolutionSlotView)) {
                GarageEvolutionSlotView sender = (GarageEvolutionSlotView) v;

                if (sender.getType() != null) {
                    FestBikeSet family = findFamilyWithBike(sender.getType());

                    if (family != null) {
                        selectedFamily = family;

                        refreshSlots();
                    }
                }
            }
        }
    };

    /**
     * Used by refreshSlots as mainSlot2's action when there are several families, so tapping the
     * second main slot reopens the family choices instead of the slot's issue dialog. A slot with
     * no type is ignored.
     */
    private OnClickListener onMainSlotClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof GarageEvolutionSlotView && ((GarageEvolutionSlotView) v).getType() != null) {
                showSlotChoices();
            }
        }
    };

    /**
     * Set on mainSlot2 by initViews. It only reopens the family choices when there is more than
     * one family to choose from.
     */
    private OnClickListener onSecondarySlotClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof GarageEvolutionSlotView) {
                if (families.length > 1) {
                    showSlotChoices();
                }
            }
        }
    };

    /**
     * Recipe families returned for the evolving bike's type. Null or empty means the bike cannot
     * evolve, and a single family is selected without asking.
     */
    private FestBikeSet[] families;

    /**
     * The first attempt from the evolve button passes false; only the retry from the fix-issues
     * dialog passes true.
     */
    private OnClickListener onEvolveButtonClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            evolve(false);
        }
    };

    @Override
    protected boolean isDelayedLoad() {
        return false;
    }

    private ImageView evolveButton;
    private TextView motoTitle;
    private ImageView familyImage;
    private GarageEvolutionSlotView mainSlot1;
    private GarageEvolutionSlotView mainSlot2;
    private LinearLayout optionalSlotContainer;
    private View optionalContainer;
    /**
     * Sized from secondarySlotIds, so the two arrays line up index by index; secondaryPlaceholders
     * in initViews has the same three entries.
     */
    private GarageEvolutionSlotView[] secondarySlots = new GarageEvolutionSlotView[secondarySlotIds.length];

    private View contentImage;

    private TextView bikeCategory;

    @Override
    protected void initViews() {
        // Families are loaded before any view is bound, since onLoadBundle and the click handlers
        // read them.
        families = FestManager.getInstance().getFusionManager().findRecipes(evolvingBike.getBike());

        evolveButton = (ImageView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Evolution_Button);
        evolveButton.setOnClickListener(onEvolveButtonClick);

        motoTitle = (TextView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Evolution_Moto_Title);
        familyImage = (ImageView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Evolution_Image);
        mainSlot1 = (GarageEvolutionSlotView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Evolution_Main_1);
        optionalContainer = rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Evolution_Primary_Optional_Container);
        optionalContainer.setVisibility(View.INVISIBLE);
        optionalSlotContainer = (LinearLayout) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Evolution_Primary_Optional_Slot_Container_Final);

        mainSlot2 = (GarageEvolutionSlotView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Evolution_Main_2);
        mainSlot2.setOnClickListener(onSecondarySlotClick);

        contentImage = rootView.findViewById(R.id.Fest_mode_Garage_Moto_Evolution_Container_Image_Content);

        bikeCategory = (TextView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Evolution_Bike_Category);

        primaryText = (TextView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Evolution_PrimaryText);
        secondaryText = (TextView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Evolution_SecondaryText);
        subtitle = (TextView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Evolution_Subtitle);
        imageContainer = rootView.findViewById(R.id.Fest_mode_Garage_Moto_Evolution_Container_Image);
        arrow = rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Evolution_Arrow);
        primaryContainer = rootView.findViewById(R.id.Fest_Evolution_PrimaryContainer);
        primaryPlaceholder1 = rootView.findViewById(R.id.Fest_Evolution_Placeholder_Primary1);
        primaryPlaceholder2 = rootView.findViewById(R.id.Fest_Evolution_Placeholder_Primary2);
        secondaryPlaceholders = new View[] {
            rootView.findViewById(R.id.Fest_Evolution_Placeholder_Secondary1),
            rootView.findViewById(R.id.Fest_Evolution_Placeholder_Secondary2),
            rootView.findViewById(R.id.Fest_Evolution_Placeholder_Secondary3)
        };
        flare = rootView.findViewById(R.id.Fest_Evolution_Flare);
        shine = rootView.findViewById(R.id.Fest_Evolution_Shine);
        resultBikeImage = (ImageView) rootView.findViewById(R.id.Fest_Evolution_Bike);
        resultBikeName = (TextView) rootView.findViewById(R.id.Fest_Evolution_BikeName);
        animRoot = rootView.findViewById(R.id.Fest_Evolution_Anim_Root);

        // Fills secondarySlots in the same order as secondarySlotIds, so reserve type i always
        // goes to slot i.
        for (int i = 0; i < secondarySlotIds.length; i++) {
            secondarySlots[i] = (GarageEvolutionSlotView) rootView.findViewById(secondarySlotIds[i]);
        }

        // Run for each main and reserve slot view before any animation plays on them.
        unclipParents(mainSlot1);
        unclipParents(mainSlot2);
        for (GarageEvolutionSlotView slot : secondarySlots) {
            unclipParents(slot);
        }

        // With no family, the views above are still bound so onLoadBundle can show the empty
        // state; only the family choice below is skipped.
        if (families == null || families.length == 0) {
            return;
        }

        // Clears any choice left from an earlier layout, so onLoadBundle picks the family again or
        // shows the choices.
        selectedFamily = null;
    }

    /**
     * The bike belongs to no evolution family: only the bike itself is shown, with the "cannot
     * evolve" message in place of the recipe.
     */
    private void showEmptyState() {
        // Only the first main slot is filled, with no issue and no click action, and every other
        // slot is hidden.
        mainSlot1.setSlot(evolvingBike.getBike(), evolvingBike, null, true, null);
        mainSlot2.setVisibility(View.INVISIBLE);
        optionalSlotContainer.setVisibility(View.INVISIBLE);
        for (GarageEvolutionSlotView slot : secondarySlots) {
            slot.setVisibility(View.INVISIBLE);
        }
        primaryText.setText(activity.getString(R.string.Fest_Garage_Evolution_BikeNoEvolution));
        secondaryText.setText("");
    }

    @Override
    public void onLoadBundle(Bundle bundle) {
        bikeId = null;

        if (families == null || families.length == 0) {
            showEmptyState();
        } else {
            // The evolving bike's own issue decides its dialog. With NO_ISSUE, createSlotAction
            // returns null and the slot gets no action.
            SlotIssue mainSlotIssue = getSlotIssue(evolvingBike.getBike(), evolvingBike);
            OnClickListener mainSlotAction = createSlotAction(evolvingBike.getBike(),
                    evolvingBike, mainSlotIssue);

            mainSlot1.setSlot(evolvingBike.getBike(), evolvingBike, mainSlotIssue, true, mainSlotAction);

            // With one family there is nothing to pick, so it is selected directly. With several,
            // selectedFamily keeps any earlier choice, which after a reload from onFailure is the
            // family used for the failed attempt.
            if (families.length == 1) {
                selectedFamily = families[0];
            }

            if (selectedFamily == null) {
                showSlotChoices();
            }
            else {
                refreshSlots();
            }
        }

        // These undo the intro and reveal, which leave the image, arrow and texts hidden and the
        // shine and result views shown.
        imageContainer.setVisibility(View.VISIBLE);
        arrow.setVisibility(View.VISIBLE);
        flare.setVisibility(View.INVISIBLE);
        shine.setVisibility(View.INVISIBLE);
        resultBikeImage.setVisibility(View.INVISIBLE);
        resultBikeName.setVisibility(View.INVISIBLE);
        primaryText.setVisibility(View.VISIBLE);
        secondaryText.setVisibility(View.VISIBLE);
        motoTitle.setVisibility(View.VISIBLE);

        // Same state as onShowContent: back enabled and header off while choosing;
        // playEvolutionIntro reverses both.
        activity.setBackButtonEnabled(true);
        activity.setHeaderEnabled(false);

        FontHelper.applyFontsPadded(activity, rootView);
    }

    /**
     * Lists one medium choice slot per family, each showing the family's other bike type filled
     * with the best owned bike for it. The recipe info and reserve slots stay hidden until a
     * family is picked.
     */
    private void showSlotChoices() {
        optionalContainer.setVisibility(View.VISIBLE);
        optionalSlotContainer.removeAllViews();

        hideBikeInfo();

        // Only the evolving bike is blocked here, so two families needing the same type both show
        // the same owned bike.
        ArrayList<FestRank> blocked = new ArrayList<FestRank>();
        blocked.add(evolvingBike);

        for (int i = 0; i < secondarySlots.length; i++) {
            secondarySlots[i].setVisibility(View.INVISIBLE);
        }

        for (int i = 0; i < families.length; i++) {
            FestBikeSet family = families[i];
            Bike.BikeType type = getOtherBikeType(family);

            // A family whose types all equal the evolving bike's type has no other type and gets
            // no choice slot.
            if (type != null) {
                GarageEvolutionSlotView slot = createSlotView();
                slot.setOnClickListener(onSlotClick);
                FestRank bike = findBikeForSlot(type, blocked);
                SlotIssue slotIssue = getSlotIssue(type, bike);
                OnClickListener onClick = createSlotAction(type, bike, slotIssue);

                slot.setSlot(type, bike, slotIssue, false, onClick);
                optionalSlotContainer.addView(slot);
            }
        }
    }

    /**
     * Called first by refreshSlots, so the choice row disappears once a family is selected.
     */
    private void hideSlotChoices() {
        optionalContainer.setVisibility(View.INVISIBLE);
        optionalSlotContainer.removeAllViews();
    }

    private void refreshSlots() {
        hideSlotChoices();

        if (selectedFamily == null) {
            return;
        }

        // Owned bikes already placed, starting with the evolving bike. Each slot's pick is added,
        // so later slots of the same type take the next candidate. A missing pick adds null, which
        // blocks no owned bike.
        ArrayList<FestRank> slotBikes = new ArrayList<FestRank>();
        slotBikes.add(evolvingBike);

        // The info panel shows the family's selected bike, the same type that playEvolutionIntro
        // later reveals.
        showBikeInfo(selectedFamily.getSelectedBike());

        Bike.BikeType[] reserveTypes = selectedFamily.getReserveBikes();
        Bike.BikeType otherType = getOtherBikeType(selectedFamily);

        // mainSlot1 keeps the content set in onLoadBundle; only its message animation restarts.
        mainSlot1.startMessageAnimation();
        if (otherType == null) {
            mainSlot2.setVisibility(View.GONE);
        } else {
            mainSlot2.setVisibility(View.VISIBLE);
            FestRank bike = findBikeForSlot(otherType, slotBikes);
            SlotIssue issue = getSlotIssue(otherType, bike);
            OnClickListener action = createSlotAction(otherType, bike, issue);
            slotBikes.add(bike);
            // The main slot is filled before the reserves, so it gets the higher-level candidate
            // when both need one type. For example, with owned levels 5 and 3 of a type needed by
            // mainSlot2 and a reserve, and neither in use, mainSlot2 gets the 5 and the reserve
            // gets the 3.
            mainSlot2.setSlot(otherType, bike, issue, true, families.length > 1 ? onMainSlotClick : action);
            mainSlot2.startMessageAnimation();
        }

        for (int i = 0; i < secondarySlots.length; i++) {
            // Reserve type i goes to secondarySlots[i]. Slots past the family's reserve count are
            // set to GONE, which evolve also reads to leave them out.
            if (i < reserveTypes.length) {
                Bike.BikeType type = reserveTypes[i];
                secondarySlots[i].setVisibility(View.VISIBLE);
                FestRank bike = findBikeForSlot(type, slotBikes);
                SlotIssue issue = getSlotIssue(type, bike);
                OnClickListener action = createSlotAction(type, bike, issue);
                slotBikes.add(bike);
                secondarySlots[i].setSlot(type, bike, issue, true, action);
                secondarySlots[i].startMessageAnimation();
            } else {
                secondarySlots[i].setVisibility(View.GONE);
            }
        }

        // Each placeholder copies the visibility of its slot, so a GONE slot also removes its
        // placeholder.
        primaryPlaceholder2.setVisibility(mainSlot2.getVisibility());
        for (int i = 0; i < secondaryPlaceholders.length; i++) {
            secondaryPlaceholders[i].setVisibility(secondarySlots[i].getVisibility());
        }
    }

    /**
     * Fills the recipe panel for the result type. A null type leaves the panel and the evolve
     * button as they were.
     */
    private void showBikeInfo(Bike.BikeType type) {
        if (type == null) {
            return;
        }

        // The catalog must have an entry for the type, since the name and rarity are read from it
        // directly.
        FestDefinition family = FestManager.getInstance().getCatalog().getBikeInfo(type);

        contentImage.setVisibility(View.VISIBLE);
        familyImage.setImageResource(FestResources.getFestItemIcon(type));
        motoTitle.setText(family.getName());
        bikeCategory.setText(FestResources.getRarityName(activity, family.getRarity()));
        bikeCategory.setTextColor(FestResources.getRarityColor(activity, family.getRarity()));

        FestDefinition details = FestManager.getInstance().getCatalog().getBikeInfo(type);

        evolveButton.setVisibility(View.VISIBLE);

        if (details != null) {
            for (int i = 0; i < starSlotIds.length; i++) {
                // Shows the first category stars. For example, category 3 shows stars 1 to 3 and
                // hides stars 4 and 5. The icon itself depends on the recipe's rarity.
                int category = details.getCategory();
                ImageView star = (ImageView) rootView.findViewById(starSlotIds[i]);
                star.setImageResource(FestResources.getStarIcon(family.getRarity()));

                if (category > i) {
                    star.setVisibility(View.VISIBLE);
                } else {
                    star.setVisibility(View.GONE);
                }
            }
        }

        // Null effects hide all four icons.
        BikePower[] effects = details.getEffects();
        for (int i = 0; i < powerSlotIds.length; i++) {
            ImageView icon = (ImageView) rootView.findViewById(powerSlotIds[i]);

            if (effects != null && i < effects.length) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(FestResources.getAbilityIcon(activity, effects[i]));
            } else {
                icon.setVisibility(View.GONE);
            }
        }
    }

    private void hideBikeInfo() {
        contentImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Picks the owned bike for a slot from findSlotCandidates' level-ordered list, preferring one
     * not entered in a subscribed tournament. It returns null only when the player owns no
     * unblocked bike of the type.
     */
    public FestRank findBikeForSlot(Bike.BikeType type, ArrayList<FestRank> blocked) {
        FestRank result = null;
        ArrayList<FestRank> all = findSlotCandidates(type, blocked);

        // For example, candidates sorted as levels 5, 3 and 2 with the 5 and 3 in use give the 2.
        // If all three are in use, the 2 is also returned.
        if (all.size() != 0) {
            // Bikes currently entered in subscribed tournaments, as FestSorter reports them.
            ArrayList<FestRank> inUse = FestSorter.subscribedDefinitions();

            // Take the first candidate not in use; if all are in use, the last one stays
            for (int i = 0; i < all.size(); i++) {
                result = all.get(i);

                if (!inUse.contains(result)) {
                    break;
                }

                if (i < all.size() - 1) {
                    result = null;
                }
            }

            if (result == null) {
                result = all.get(0);
            }
        }

        return result;
    }

    /**
     * Ranks a slot's problem in a fixed order: missing first, then not current, then in use. A
     * bike that is both not current and in use reports NOT_LEVEL_MAX, so the player sees the level
     * dialog before the in-use one.
     */
    public SlotIssue getSlotIssue(Bike.BikeType type, FestRank bike) {
        ArrayList<FestRank> inUse = FestSorter.subscribedDefinitions();
        boolean isInUse = inUse.contains(bike);

        if (bike == null) {
            return SlotIssue.MISSING_BIKE;
        }

        if (!bike.isCurrent()) {
            return SlotIssue.NOT_LEVEL_MAX;
        }

        if (isInUse) {
            return SlotIssue.BIKE_IN_USE;
        }

        return SlotIssue.NO_ISSUE;
    }

    /**
     * Collects every owned bike whose definition has the given type and that is not in blocked.
     * The check uses contains, so any FestRank equal to a blocked one is excluded too.
     */
    private ArrayList<FestRank> findSlotCandidates(Bike.BikeType type, ArrayList<FestRank> blocked) {
        ArrayList<FestRank> result = new ArrayList<FestRank>();

        for (FestRank bike : FestManager.getInstance().getPlayerProfile().getBikeSlots()) {
            if (bike.getDefinition().getBike() == type && !blocked.contains(bike)) {
                result.add(bike);
            }
        }

        // Sorts by level, highest first. The comparator compares rather than subtracts, so no
        // values can overflow it. Collections.sort is stable, so ties keep the player
        // profile's order.
        Collections.sort(result, new Comparator<FestRank>() {
            @Override
            public int compare(FestRank leftSide, FestRank rightSide) {
                if (leftSide.getLevel() > rightSide.getLevel()) {
                    return -1;
                }

                if (leftSide.getLevel() < rightSide.getLevel()) {
                    return 1;
                }

                return 0;
            }
        });

        return result;
    }

    /**
     * Builds a slot's click action from its issue. NO_ISSUE, or any other value, gives null, so a
     * slot without problems gets no action from here. type and bike are final because the inner
     * listeners capture them.
     */
    private OnClickListener createSlotAction(final Bike.BikeType type, final FestRank bike,
            SlotIssue issue) {
        OnClickListener result = null;

        if (issue == SlotIssue.NOT_LEVEL_MAX) {
            result = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog's button opens the power-up screen for this bike.
                    new NotMaxLevelDialogLauncher(activity, bike, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pushPowerUp(bike);
                        }
                    }).show();
                }
            };
        } else if (issue == SlotIssue.MISSING_BIKE) {
            result = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The type is passed rather than the bike, since the bike is null for a
                    // missing slot; the dialog's button opens the tournaments screen.
                    new MissingBikeDialogLauncher(activity, type, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTournaments();
                        }
                    }).show();
                }
            };
        } else if (issue == SlotIssue.BIKE_IN_USE) {
            result = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Time left is computed when the slot is tapped, not when the action was
                    // built. The first subscribed tournament whose detail equals the bike gives
                    // its expiry minus the current NTP time. With no match it stays 0, and it is
                    // negative once the expiry has passed.
                    FestData[] all = FestManager.getInstance().getTournamentsManager().getSubscribed();
                    long timeLeft = 0;

                    for (FestData data : all) {
                        FestRank rank = data.getDetail();

                        if (rank != null && rank.equals(bike)) {
                            timeLeft = data.getExpiresAt() - NtpTime.currentTime().getTime();
                            break;
                        }
                    }

                    new BikeInUseDialogLauncher(activity, bike, timeLeft).show();
                }
            };
        }

        return result;
    }

    /**
     * After a successful evolution, going back sends the player to the garage with the result
     * bike, and false reports this screen as not cancelable.
     */
    @Override
    public boolean isCancelable() {
        boolean result = true;

        if (resultBike != null) {
            pushGarageWithBundle(resultBike);
            result = false;
        }

        return result;
    }

    /**
     * Handles the outcome of blend. Each path except onSuccess clears the loading indicator and
     * shows a dialog through UiAction.runSafely. onSuccess keeps loading on until the profile sync
     * reports back through this class's onSuccess or onFailure.
     */
    private final FusionManager.BlendCallback evolutionCallback = new FusionManager.BlendCallback() {
        @Override
        public void onError() {
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    activity.setLoading(false);
                    GenericDialog dialog = new GenericDialog(activity, activity.getString(R.string.Fest_Mode_Dialog_Fusion_Failed),
                            activity.getString(R.string.General_OK), null);
                    dialog.show();
                }
            }.runSafely();
        }

        @Override
        public void onSuccess(final FestRank bike) {
            // resultBike is set before the sync starts, so isCancelable and the reveal's tap
            // handler have it as soon as the sync reports back.
            resultBike = bike;
            bikeId = bike.getName();
            // The sync result arrives through SyncCallback: onSuccess plays the reveal, while
            // onFailure and onUnauthorized rebuild the screen.
            FestManager.getInstance().getPlayerProfile().syncProfile(GarageEvolutionMode.this);

            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    activity.setLoading(true);
                }
            }.runSafely();

            FestDefinition recipe = FestManager.getInstance().getCatalog().getBikeInfo(bike.getBike());
            // Reports the new bike with the recipe's name and category. A result type with no
            // recipe would fail here.
            AnalyticsTracker.getInstance().trackGotTournamentBike(TournamentBikeSource.EVOLUTION, recipe.getName(), recipe.getCategory(), TournamentRewardSource.NONE);
        }

        // The fusion manager rejected some slots. The dialog lists only the slots whose issue is
        // not NO_ISSUE, each with its fix action, and closing it retries through onConfirmClick
        // with override on. With null slots no dialog appears and only the loading indicator is
        // cleared.
        @Override
        public void onItemErrors(final FestRank[] slots) {
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    activity.setLoading(false);

                    FixIssuesBuilder builder = new FixIssuesBuilder(activity);

                    if (slots != null) {
                        for (FestRank slot : slots) {
                            SlotIssue issue = getSlotIssue(slot.getBike(), slot);

                            if (issue != SlotIssue.NO_ISSUE) {
                                builder.addSlot(slot.getBike(), slot, issue,
                                        createSlotAction(slot.getBike(), slot, issue));
                            }
                        }

                        builder.setCloseListener(onConfirmClick);
                        builder.build().show();
                    }
                }
            }.runSafely();
        }

        // Rebuilds the slot assignment for the given set in the same way as refreshSlots. The
        // evolving bike comes first and is blocked, then every main type other than the evolving
        // bike's, then every reserve type, each taking the best unblocked bike. Each slot with an
        // issue is listed, and no close listener is set, unlike in onItemErrors.
        @Override
        public void onSuspensions(final FestRank[] mainSlots, final FestRank[] reserveSlots, final FestBikeSet set) {
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    Bike.BikeType[] bikes = set.getBikes();
                    Bike.BikeType[] reserves = set.getReserveBikes();
                    ArrayList<FestRank> blocked = new ArrayList<FestRank>();

                    activity.setLoading(false);

                    FixIssuesBuilder builder = new FixIssuesBuilder(activity);

                    blocked.add(evolvingBike);

                    SlotIssue originIssue = getSlotIssue(evolvingBike.getBike(), evolvingBike);
                    if (originIssue != SlotIssue.NO_ISSUE) {
                        builder.addSlot(evolvingBike.getBike(), evolvingBike, originIssue, createSlotAction(evolvingBike.getBike(), evolvingBike, originIssue));
                    }

                    for (Bike.BikeType type : bikes) {
                        // Compared with equals, so every main type equal to the evolving bike's
                        // type is skipped, not only the first.
                        if (!type.equals(evolvingBike.getBike())) {
                            FestRank bike = findBikeForSlot(type, blocked);
                            blocked.add(bike);

                            SlotIssue slotIssue = getSlotIssue(type, bike);

                            if (slotIssue != SlotIssue.NO_ISSUE) {
                                builder.addSlot(type, bike, slotIssue, createSlotAction(type, bike, slotIssue));
                            }
                        }
                    }

                    for (Bike.BikeType type : reserves) {
                        FestRank bike = findBikeForSlot(type, blocked);
                        blocked.add(bike);

                        SlotIssue slotIssue = getSlotIssue(type, bike);

                        if (slotIssue != SlotIssue.NO_ISSUE) {
                            builder.addSlot(type, bike, slotIssue, createSlotAction(type, bike, slotIssue));
                        }
                    }

                    builder.build().show();
                }
            }.runSafely();
        }

        // Reports invalid input from blend with its own failure message and clears loading.
        @Override
        public void onInvalidInput() {
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    activity.setLoading(false);
                    GenericDialog dialog = new GenericDialog(activity,
                            activity.getString(R.string.Fest_Mode_Dialog_Fusion_Failed_LessBikes),
                            activity.getString(R.string.General_OK), null);
                    dialog.show();
                }
            }.runSafely();
        }
    };

    /**
     * Collects the names of the bikes shown in the slots and hands them to blend, passing
     * overrideSlotRanks through unchanged. Slots that are GONE or empty are left out, so an
     * incomplete recipe sends fewer names rather than nulls. With no family selected, nothing is
     * sent.
     */
    private void evolve(boolean overrideSlotRanks) {
        if (selectedFamily == null) {
            return;
        }

        List<String> mainSlots = new ArrayList<String>();
        List<String> reserveSlots = new ArrayList<String>();
        // The evolving bike is always the first main name. For example, a family with one other
        // main type and two reserves, all filled, sends mains [evolving, mainSlot2] and reserves
        // [slot 1, slot 2].
        mainSlots.add(evolvingBike.getName());

        if (mainSlot2.getVisibility() != View.GONE && mainSlot2.getBike() != null) {
            mainSlots.add(mainSlot2.getBike().getName());
        }

        for (GarageEvolutionSlotView slot : secondarySlots) {
            if (slot.getVisibility() != View.GONE && slot.getBike() != null) {
                reserveSlots.add(slot.getBike().getName());
            }
        }

        FestManager.getInstance().getFusionManager().blend(selectedFamily,
                mainSlots.toArray(new String[mainSlots.size()]),
                reserveSlots.toArray(new String[reserveSlots.size()]),
                overrideSlotRanks, evolutionCallback);
        activity.setLoading(true);
    }

    /**
     * A medium slot sized to its content, for the choice row's LinearLayout.
     */
    private GarageEvolutionSlotView createSlotView() {
        GarageEvolutionSlotView result = new GarageEvolutionSlotView(activity,
                GarageEvolutionSlotView.SlotSize.MEDIUM);
        result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return result;
    }

    /**
     * Returns the first family, in recipe order, whose main bikes include the type. It returns
     * null when families is null or no family matches.
     */
    private FestBikeSet findFamilyWithBike(Bike.BikeType type) {
        FestBikeSet result = null;

        if (families != null) {
            for (int i = 0; i < families.length && result == null; i++) {
                FestBikeSet family = families[i];
                Bike.BikeType[] bikes = family.getBikes();

                for (Bike.BikeType bike : bikes) {
                    if (bike == type) {
                        result = family;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the first type in the family's main list that differs from the evolving bike's type,
     * compared by reference, or null when every entry is that type. For example, a main list [A,
     * B] with an evolving A gives B.
     */
    private Bike.BikeType getOtherBikeType(FestBikeSet family) {
        Bike.BikeType result = null;
        Bike.BikeType[] bikes = family.getBikes();

        for (Bike.BikeType bike : bikes) {
            if (bike != evolvingBike.getDefinition().getBike()) {
                result = bike;
                break;
            }
        }

        return result;
    }

    @Override
    public void onHideContent() {
    }

    /**
     * Applies the same header and back-button state as onLoadBundle when the screen is shown
     * again.
     */
    @Override
    public void onShowContent() {
        activity.setBackButtonEnabled(true);
        activity.setHeaderEnabled(false);
    }

    private View primaryContainer;
    private View primaryPlaceholder1;
    private View primaryPlaceholder2;
    private View[] secondaryPlaceholders;
    private View animRoot;
    private View flare;
    private View shine;
    private ImageView resultBikeImage;
    private TextView resultBikeName;
    /**
     * The bike produced by blend. It is set in the callback's onSuccess and read by isCancelable
     * and the reveal's tap handler.
     */
    private FestRank resultBike;

    /**
     * The profile sync after a blend succeeded: stops the background animations and loading, then
     * starts the reveal, all through UiAction.runSafely.
     */
    @Override
    public void onSuccess() {
        new FestScreen.UiAction() {
            @Override
            public void execute() {
                activity.hideAnimations();
                activity.setLoading(false);
                playEvolutionIntro();
            }
        }.runSafely();
    }

    /**
     * The profile sync failed: the screen goes back to its choosing state through onLoadBundle,
     * with selectedFamily kept.
     */
    @Override
    public void onFailure() {
        new FestScreen.UiAction() {
            @Override
            public void execute() {
                onLoadBundle(null);
                activity.setLoading(false);
            }
        }.runSafely();
    }

    private TextView primaryText;
    private TextView secondaryText;
    private TextView subtitle;
    private View imageContainer;
    private View arrow;

    /**
     * Starts the reveal chain. The image and arrow slide out and the texts fade over 400 ms, while
     * the slots fade over 650 ms; the end of mainSlot1's fade starts playBikeReveal, so the bike
     * appears after about 650 ms. Back is disabled and the header shown while this plays.
     */
    final void playEvolutionIntro() {
        activity.setBackButtonEnabled(false);
        activity.setHeaderEnabled(true);

        slideOutImage();
        fadeOutTexts();

        // The shown result comes from the selected family's selected bike, not from resultBike.
        // Image and name are set now, before the reveal makes them visible.
        Bike.BikeType resultType = selectedFamily.getSelectedBike();
        resultBikeImage.setImageResource(FestResources.getFestItemIcon(resultType));
        resultBikeName.setText(FestManager.getInstance().getCatalog().getBikeInfo(resultType).getName() + " ");

        fadeOutSlots();
    }

    /**
     * Runs four separate 400 ms fades, one per text view. Each listener hides its view at the end,
     * because an AlphaAnimation without fill-after restores full opacity when it ends.
     */
    private void fadeOutTexts() {
        Animation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(400);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                motoTitle.setVisibility(View.INVISIBLE);
            }
        });
        motoTitle.startAnimation(fade);

        fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(400);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                subtitle.setVisibility(View.INVISIBLE);
            }
        });
        subtitle.startAnimation(fade);

        fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(400);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                primaryText.setVisibility(View.INVISIBLE);
            }
        });
        primaryText.startAnimation(fade);

        fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(400);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                secondaryText.setVisibility(View.INVISIBLE);
            }
        });
        secondaryText.startAnimation(fade);
    }

    /**
     * Slides the image container one full parent width to the right in 400 ms, then hides it. The
     * arrow slides the same way while fading, both parts in one set that shares its interpolator,
     * with the fade given the slide's duration.
     */
    private void slideOutImage() {
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        anim.setDuration(400);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageContainer.setVisibility(View.INVISIBLE);
            }
        });
        imageContainer.startAnimation(anim);

        AnimationSet arrowSet = new AnimationSet(true);
        anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        anim.setDuration(400);
        arrowSet.addAnimation(anim);
        Animation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(anim.getDuration());
        arrowSet.addAnimation(fade);
        arrowSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                arrow.setVisibility(View.INVISIBLE);
            }
        });
        arrow.startAnimation(arrowSet);
    }

    /**
     * All four reveal animations start together and are timed by offsets. The flare fades in over
     * 0 to 250 ms, spins once and grows from 0 to 1.5 times its size around its centre over 750
     * ms, fades out over 600 to 975 ms, and is then hidden by its listener. The set multiplies the
     * two alphas, so the flare is fully opaque only between 250 and 600 ms.
     */
    private void playBikeReveal() {
        AnimationSet bg = new AnimationSet(true);
        AlphaAnimation fadein = new AlphaAnimation(0f, 1f);
        fadein.setDuration(250);
        bg.addAnimation(fadein);
        RotateAnimation rot = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rot.setDuration(750);
        bg.addAnimation(rot);
        ScaleAnimation scale = new ScaleAnimation(0f, 1.5f, 0f, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(750);
        bg.addAnimation(scale);
        AlphaAnimation fadeout = new AlphaAnimation(1f, 0f);
        fadeout.setStartOffset(600);
        fadeout.setDuration(375);
        bg.addAnimation(fadeout);
        bg.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                flare.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                flare.setVisibility(View.INVISIBLE);
            }
        });
        flare.startAnimation(bg);

        // The bike image grows from nothing to full size around its centre over 750 ms.
        bg = new AnimationSet(true);
        scale = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(750);
        bg.addAnimation(scale);
        resultBikeImage.setVisibility(View.VISIBLE);
        resultBikeImage.startAnimation(bg);

        // The name slides in over 750 ms, starting half the parent's width to the left.
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -0.5f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        slide.setDuration(750);
        resultBikeName.setVisibility(View.VISIBLE);
        resultBikeName.startAnimation(slide);

        // The shine fades in over the second half, 375 to 750 ms, and stays shown afterwards,
        // since nothing here hides it.
        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setStartOffset(375);
        anim.setDuration(375);
        shine.setVisibility(View.VISIBLE);
        shine.startAnimation(anim);

        // Once the reveal starts, tapping the animation root leaves for the garage with the result
        // bike, as back does through isCancelable.
        animRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pushGarageWithBundle(resultBike);
            }
        });
    }

    /**
     * Fades every slot over 650 ms and hides each one at the end. Only mainSlot1's listener
     * continues the chain into playBikeReveal, so the reveal plays only when that fade ends.
     */
    private void fadeOutSlots() {
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(650);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainSlot1.setVisibility(View.INVISIBLE);
                playBikeReveal();
            }
        });
        mainSlot1.startAnimation(fade);

        fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(650);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainSlot2.setVisibility(View.INVISIBLE);
            }
        });
        mainSlot2.startAnimation(fade);

        for (int i = 0; i < secondarySlots.length; i++) {
            // A final copy, so each listener hides its own slot.
            final View slot = secondarySlots[i];
            fade = new AlphaAnimation(1f, 0f);
            fade.setDuration(650);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    slot.setVisibility(View.INVISIBLE);
                }
            });
            slot.startAnimation(fade);
        }
    }

    // Lets the slot animations draw outside the bounds of their ancestors
    private static void unclipParents(View gevView) {
        // Walks up the ancestors, turning off child and padding clipping at each level, until
        // getParent returns null; each parent is cast to ViewGroup.
        ViewGroup parent = (ViewGroup) gevView.getParent();

        while (parent != null) {
            parent.setClipChildren(false);
            parent.setClipToPadding(false);
            parent = (ViewGroup) parent.getParent();
        }
    }

    /**
     * An unauthorized sync is handled like a failed one.
     */
    @Override
    public void onUnauthorized() {
        onFailure();
    }
}
