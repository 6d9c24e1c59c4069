/*
 * Shows one tournament as a card whose content depends on the tournament's status and on whether
 * the player meets its entry requirement. bind is the entry point. It stores the id, end time and
 * click target, then fills in the background, status label, difficulty stars, gas or finishing
 * position, and either the requirement icon or stars or a results button. It then starts a live
 * countdown and finally dims or grays the card with recursive alpha and color-filter passes over
 * the whole view tree. The countdown is a Runnable that reposts itself on the time text, and
 * countdownActive makes repeated binds share one chain; stopCountdown ends it.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.fest.FestCatalog;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestRequirement;
import com.dorrevo.bikerace.fest.FestData;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.fest.Item;
import com.dorrevo.bikerace.fest.TournamentManager;
import com.dorrevo.bikerace.text.TimeFormatter;
import com.xinggang.motofree.R;

public class TournamentCardView extends RelativeLayout {

    public enum RequirementState {
        MET, NOT_AVAILABLE, NOT_MET
    }

    public interface OnCardClickListener {
        abstract void onCardClick(TournamentCardView view);
    }

    private View positionContainer, gasContainer, requirementContainer, checkResultsButton, titleView, starsView, backgroundContainer, requirementStarsContainer;
    private TextView positionText, gasText, statusText, timeText, notAvailableText, specialText, starsRequirementText;
    private ImageView requirementImage;

    private static final int requirementStarIds[] = {
        R.id.Fest_TournamentCard_Requirement_Star_1,
        R.id.Fest_TournamentCard_Requirement_Star_2,
        R.id.Fest_TournamentCard_Requirement_Star_3,
        R.id.Fest_TournamentCard_Requirement_Star_4,
        R.id.Fest_TournamentCard_Requirement_Star_5,
    };

    private static final int starIds[] = {
            R.id.Fes_TournamentCard_Star_1,
            R.id.Fes_TournamentCard_Star_2,
            R.id.Fes_TournamentCard_Star_3,
            R.id.Fes_TournamentCard_Star_4,
            R.id.Fes_TournamentCard_Star_5,
    };

    private ImageView[] starViews = new ImageView[starIds.length], requirementStarViews = new ImageView[requirementStarIds.length];

    /**
     * Holds AVAILABLE and an empty id until bind runs.
     */
    private TournamentManager.TournamentStatus type = TournamentManager.TournamentStatus.AVAILABLE;
    private String tournamentId = "";
    /**
     * Each countdown tick reads this, so a rebind changes a running countdown without starting a
     * second one.
     */
    private long endTime;
    private OnCardClickListener listener;
    /**
     * True while a countdownRunnable post is pending or running; setupDuration checks it so chains
     * don't pile up.
     */
    private boolean countdownActive;

    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            timeText.setText(TimeFormatter.formatRemaining(endTime, false, false));
            long delayToNextMinute = TimeFormatter.getUpdateIntervalMillis(endTime, false, false);

            // A hidden card or a countdown with no further update clears the flag, which ends the
            // chain and lets the next setupDuration start a new one. A flag cleared by stopCountdown
            // stays cleared.
            countdownActive &= getVisibility() == VISIBLE && delayToNextMinute > 0;
            // Schedule the next update while the countdown is active
            if (countdownActive && delayToNextMinute > 0) {
                timeText.postDelayed(this, delayToNextMinute);
            }
        }
    };

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onCardClick(TournamentCardView.this);
            }
        }
    };

    public TournamentCardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fest_tournament_card, this);

        // The card and the results button share one handler, so both reach the same listener.
        this.setOnClickListener(clickListener);

        positionContainer = findViewById(R.id.Fest_TournamentCard_Position_Container);
        positionText = (TextView) findViewById(R.id.Fest_TournamentCard_Position_Text);
        gasContainer = findViewById(R.id.Fest_TournamentCard_Gas_Container);
        gasText = (TextView) findViewById(R.id.Fest_TournamentCard_Gast_Text);
        statusText = (TextView) findViewById(R.id.Fest_TournamentCard_Status_Text);
        timeText = (TextView) findViewById(R.id.Fest_TournamentCard_Time);
        requirementContainer = findViewById(R.id.Fest_TournamentCard_Requirement_Container);
        requirementImage = (ImageView) findViewById(R.id.Fest_TournamentCard_Requirement_Image);
        checkResultsButton = findViewById(R.id.Fest_TournamentCard_Check_Results_Button);
        checkResultsButton.setOnClickListener(clickListener);
        titleView = findViewById(R.id.Fest_TournamentCard_Title);
        notAvailableText = (TextView) findViewById(R.id.Fest_TournamentCard_Not_Available);
        starsView = findViewById(R.id.Fest_TournamentCard_Stars);
        specialText = (TextView) findViewById(R.id.Fest_TournamentCard_SpecialText);
        backgroundContainer = findViewById(R.id.Fest_TournamentCard_Container_Background);
        requirementStarsContainer = findViewById(R.id.Fest_TournamentCard_Requirement_Stars_Container);
        starsRequirementText = (TextView) findViewById(R.id.Fest_TournamentCard_Stars_Requirement_Text);

        for (int i = 0; i < starIds.length; i++) {
            starViews[i] = (ImageView)findViewById(starIds[i]);
        }

        for (int i = 0; i < requirementStarIds.length; i++) {
            requirementStarViews[i] = (ImageView)findViewById(requirementStarIds[i]);
        }

        FontHelper.applyFontsPadded(this.getContext(), this);
    }

    public String getTournamentId() {
        return tournamentId ;
    }

    public TournamentManager.TournamentStatus getType() {
        return type;
    }

    public void bind(FestData data, TournamentManager.TournamentStatus type, FestCatalog catalog, OnCardClickListener recoverListener, OnCardClickListener goShopListener, RequirementState requirementState) {
        this.type = type;
        this.tournamentId = data.getKey();
        this.endTime = data.getExpiresAt();

        this.listener = recoverListener;
        // A NOT_MET card sends clicks to goShopListener; every other requirement state keeps
        // recoverListener.
        if (requirementState == RequirementState.NOT_MET) {
            this.listener = goShopListener;
        }

        setupBackground(data);

        setStatusText(type);

        // Runs before the status branch so the results branch can hide the requirement container
        // afterwards. In the opposite order, cards of other statuses would show requirements
        // instead of the results button.
        setupRequirements(data, catalog);
        setupStars(data);
        if (type == TournamentManager.TournamentStatus.AVAILABLE) {
            setupGas(data);
            setupRequirements(data, catalog);
        } else if (type == TournamentManager.TournamentStatus.SUBSCRIBED) {
            setupPosition(data);
            setupRequirements(data, catalog);
        } else {
            // Any status other than AVAILABLE and SUBSCRIBED shows the player's place and the
            // results button.
            setupPosition(data);
            showCheckResults();
        }

        // Runs on every bind, but starts a new tick chain only when none is active.
        setupDuration(data);

        // Comes after the other view updates so its recursive alpha and filter passes cover every
        // view those steps changed.
        applyRequirementState(requirementState, type);

        FontHelper.applyFontsPadded(getContext(), this);
    }

    private void setStatusText(TournamentManager.TournamentStatus status) {
        String statusDescription = "";
        // A status outside these three cases leaves the label empty.
        switch (status) {
            case UNCLAIMED:
                statusDescription = getContext().getResources().getString(R.string.Fest_Tournament_Card_Button_Results);
                break;
            case SUBSCRIBED:
                statusDescription = getContext().getResources().getString(R.string.Fest_Tournament_Card_Button_Race);
                break;
            case AVAILABLE:
                statusDescription = getContext().getResources().getString(R.string.Fest_Tournament_Card_Button_Join);
                break;
        }
        statusText.setText(statusDescription);
    }

    /**
     * RARITY and CATEGORY give a transparent color resource, POWER the ability icon and
     * SPECIFIC_BIKE the bike icon. A null requirement or any other type gives 0.
     */
    private int getRequirementIcon(FestRequirement firstPrize) {
        int id = android.R.color.transparent;
        if (firstPrize != null) {
            switch (firstPrize.getType()) {
                case RARITY:
                case CATEGORY:
                    return id;
                case POWER:
                    return FestResources.getAbilityIcon(getContext(), firstPrize.getPower());
                case SPECIFIC_BIKE:
                    return FestResources.getFestItemIcon(firstPrize.getBike());
                default:
                    break;
            }
        }

        return 0;
    }

    public void setupDuration(FestData data) {
        timeText.setText(getContext().getString(R.string.Fest_Tournament_Card_Duration_Description));
        timeText.setVisibility(VISIBLE);

        // Shows the remaining time right away from endTime, which bind has already set, before any
        // tick runs.
        timeText.setText(TimeFormatter.formatRemaining(endTime, false, false));

        // If a chain is already running it carries on and picks up the new endTime on its next
        // tick.
        if (!countdownActive) {
            endTime = data.getExpiresAt();
            countdownActive = true;
            timeText.post(countdownRunnable);
        }
    }

    private void applyRequirementState(RequirementState requirementState, TournamentManager.TournamentStatus type) {
        // By default the requirement image is at full alpha and text at 120. Only AVAILABLE cards
        // vary. NOT_AVAILABLE dims the image, keeps text at full and shows a message. NOT_MET dims
        // both, shows a message and grays the tree. MET shows both at full. Cards of other
        // statuses show everything at full with no message.
        int requirementImageAlpha = 255, stringAlpha = 120;
        String message = "";
        ColorMatrixColorFilter filterGray = null;

        if (type == TournamentManager.TournamentStatus.AVAILABLE) {
            switch (requirementState) {
                case NOT_AVAILABLE:
                    requirementImageAlpha = 120;
                    stringAlpha = 255;
                    message = getContext().getString(R.string.Fest_Requirement_Not_Available);
                    break;

                case NOT_MET:
                    requirementImageAlpha = 120;
                    message = getContext().getString(R.string.Fest_Requirement_Not_Met);
                    ColorMatrix matrix = new ColorMatrix();
                    // Saturation 0 turns every color into its gray level.
                    matrix.setSaturation(0);
                    filterGray = new ColorMatrixColorFilter(matrix);
                    break;

                case MET:
                    stringAlpha = 255;
                    break;
            }
        } else {
            stringAlpha = 255;
        }
        // Reaches every text color, drawable and background in the tree, including the requirement
        // image, whose alpha the next steps then set separately.
        applyAlpha(this, stringAlpha);
        notAvailableText.setText(message);

        // mutate gives this drawable its own state, so the alpha doesn't spread to other drawables
        // loaded from the same resource.
        requirementImage.getDrawable().mutate().setAlpha(requirementImageAlpha);

        // Uses the same text-color arithmetic as applyAlpha, but with the requirement image's
        // alpha level.
        int color = (starsRequirementText.getCurrentTextColor() % (256 * 256  * 256)) + (256 * 256 * 256) * requirementImageAlpha ;
        starsRequirementText.setTextColor(color);

        for (ImageView view : requirementStarViews) {
            view.setAlpha(requirementImageAlpha);
        }

        // Passing null clears a gray filter left by an earlier NOT_MET bind, so a reused card gets
        // its colors back.
        applyColorFilter(this, filterGray);

        // The message takes the title's place only on AVAILABLE cards whose requirement isn't MET.
        // Otherwise the title shows, and the hidden message keeps its space.
        if (type == TournamentManager.TournamentStatus.AVAILABLE && requirementState != RequirementState.MET) {
            titleView.setVisibility(INVISIBLE);
            notAvailableText.setVisibility(VISIBLE);

        } else {
            titleView.setVisibility(VISIBLE);
            notAvailableText.setVisibility(INVISIBLE);
        }

    }

    /**
     * An ImageView is filtered through its image drawable and any other view through its
     * background. ViewGroups then recurse into each child, so nested layouts at any depth are
     * covered.
     */
    private void applyColorFilter(View root, ColorFilter filter) {
        if (root instanceof ImageView) {
            Drawable drawable = ((ImageView)root).getDrawable();
            if (drawable != null) {
                drawable.mutate().setColorFilter(filter);
            }
        } else {
            if (root.getBackground() != null) {
                root.getBackground().mutate().setColorFilter(filter);
            }
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)root;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                applyColorFilter(group.getChildAt(i), filter);
            }
        }
    }

    /**
     * An ImageView changes its image drawable, a TextView its text color, and any other view its
     * background, so a TextView's background is left as it is. ViewGroups then recurse into all
     * their children.
     */
    private void applyAlpha(View root, int alpha) {
        if (root instanceof ImageView) {
            Drawable drawable = ((ImageView)root).getDrawable();
            if (drawable != null) {
                drawable.mutate().setAlpha(alpha);
            }
        } else if (root instanceof TextView) {
            int color = (((TextView) root).getCurrentTextColor() % (256 * 256  * 256)) + (256 * 256 * 256) * alpha ;
            ((TextView) root).setTextColor(color);
        } else {
            if (root.getBackground() != null) {
                root.getBackground().mutate().setAlpha(alpha);
            }
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)root;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                applyAlpha(group.getChildAt(i), alpha);
            }
        }
    }

    /**
     * The flag is cleared first, so a tick that is already running won't repost, and
     * removeCallbacks drops a pending one. The next setupDuration can then start a new chain.
     */
    public void stopCountdown() {
        countdownActive = false;
        if (timeText != null) {
            timeText.removeCallbacks(countdownRunnable);
        }
    }

    private void setupStars(FestData data) {
        // Active tournaments show the special text in place of the stars.
        if (data.isActive()) {
            starsView.setVisibility(GONE);
            specialText.setVisibility(VISIBLE);
        } else {
            starsView.setVisibility(VISIBLE);
            specialText.setVisibility(GONE);

            // For example, a count of 3 shows stars 0 to 2 and removes stars 3 and 4; any count
            // above five shows all five.
            int count = data.getCount();
            for (int i = 0; i < starIds.length; i++) {
                starViews[i].setVisibility(i < count ? VISIBLE : GONE);
            }
        }
    }

    private void setupGas(FestData data) {
        // INVISIBLE keeps the position slot's space while the gas count is shown.
        positionContainer.setVisibility(INVISIBLE);
        gasContainer.setVisibility(VISIBLE);
        gasText.setText("" + data.getLimit());
    }

    private void setupPosition(FestData data) {
        positionContainer.setVisibility(VISIBLE);
        gasContainer.setVisibility(INVISIBLE);

        // The first item whose player id equals the profile's user id decides both position and
        // reward eligibility.
        String myKey = FestManager.getInstance().getPlayerProfile().getUserId();
        Item[] items = data.getItems();
        int position = -1;
        boolean complete = false;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].getPlayerId().equals(myKey)) {
                    position = items[i].getPosition();
                    complete = items[i].isRewardEligible();
                    break;
                }
            }
        }

        // A place shows only when the player was found and is reward eligible. Position 2 shows
        // its ordinal on the second-place background, position 7 its ordinal on the fourth-place
        // background, and no match shows "-".
        if (position != -1 && complete) {
            String ordinal = FestResources.getOrdinalSuffixed(position);
            positionText.setText(ordinal);
            if (position == 1) {
                positionContainer.setBackgroundResource(R.drawable.fest_place_1_inverted);
            } else if (position == 2) {
                positionContainer.setBackgroundResource(R.drawable.fest_place_2_inverted);
            } else if (position == 3) {
                positionContainer.setBackgroundResource(R.drawable.fest_place_3_inverted);
            } else {
                positionContainer.setBackgroundResource(R.drawable.fest_place_4_inverted);
            }
        } else {
            positionContainer.setBackgroundResource(R.drawable.fest_place_4_inverted);
            positionText.setText("-");
        }

    }

    private void showCheckResults() {
        // INVISIBLE rather than GONE keeps the layout around the results button unchanged.
        requirementContainer.setVisibility(INVISIBLE);
        checkResultsButton.setVisibility(VISIBLE);
    }

    /**
     * Only the first requirement is used. With none, the image and star container keep whatever
     * state they had.
     */
    private void setupRequirements(FestData data, FestCatalog catalog) {
        requirementContainer.setVisibility(VISIBLE);
        checkResultsButton.setVisibility(INVISIBLE);

        FestRequirement[] requirements = data.getRequirements();
        if (requirements.length > 0) {
            if (requirements[0].getType() == FestRequirement.RequirementType.CATEGORY || requirements[0].getType() == FestRequirement.RequirementType.RARITY) {
                int category = requirements[0].getCategory();
                requirementStarsContainer.setVisibility(VISIBLE);
                requirementImage.setVisibility(INVISIBLE);
                for (int i = 0; i < requirementStarViews.length; i++) {
                    // For example, category 2 shows requirement stars 0 and 1 and removes stars 2
                    // to 4.
                    requirementStarViews[i].setVisibility(category > i ? VISIBLE : GONE);
                }

                // Only this branch hides the stars-requirement text; the image branch leaves it as
                // it was.
                starsRequirementText.setVisibility(View.GONE);
            } else {
                requirementImage.setVisibility(VISIBLE);
                requirementStarsContainer.setVisibility(INVISIBLE);
                requirementImage.setImageResource(getRequirementIcon(requirements[0]));
            }
        }
    }

    private void setupBackground(FestData data) {
        // Active tournaments use the special card background and all others the normal one.
        backgroundContainer.setBackgroundResource(data.isActive() ? R.drawable.fest_tournament_special_card : R.drawable.fest_card_tournament);
    }
}
