/*
 * Shows one tournament in a dialog: world name, time left, the first entry requirement, a row of
 * stars, the price label and the prize. The constructor picks the visible containers from the
 * first requirement's type and from isActive. It then starts one or two self-reposting runnables
 * that refresh the countdown texts. Tapping the button container reports the tournament through
 * onSelect and leaves the dialog open. The close button calls onClose and then dismisses. dismiss
 * clears the active flag that both updaters check before reposting.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.fest.FestCatalog;
import com.dorrevo.bikerace.fest.FestData;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.FestReward;
import com.dorrevo.bikerace.fest.FestRequirement;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.text.TimeFormatter;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.xinggang.motofree.R;

public class FestTournamentSelectionDialog extends BaseDialog {
    /**
     * onSelect can fire on every tap while the dialog stays open; onClose fires only from the
     * close button, not from other dismissals.
     */
    public interface TournamentListener {
        void onSelect(FestData tournament);
        void onClose();
    }

    /**
     * Star i is shown when the tournament count exceeds i, so a count of 3 shows the first three;
     * counts above 5 show all five.
     */
    private static final int[] starIds = new int[] {
        R.id.Fest_TournamentSelection_Star_1,
        R.id.Fest_TournamentSelection_Star_2,
        R.id.Fest_TournamentSelection_Star_3,
        R.id.Fest_TournamentSelection_Star_4,
        R.id.Fest_TournamentSelection_Star_5,
    };

    /**
     * Same scheme, driven by the requirement's getCategory value.
     */
    private static final int[] requirementStarIds = new int[] {
        R.id.Fest_TournamentSelection_Requirement_Star_1,
        R.id.Fest_TournamentSelection_Requirement_Star_2,
        R.id.Fest_TournamentSelection_Requirement_Star_3,
        R.id.Fest_TournamentSelection_Requirement_Star_4,
        R.id.Fest_TournamentSelection_Requirement_Star_5,
    };

    private View contentView;
    private FestData tournament;
    private TournamentListener listener;
    /**
     * Cleared by dismiss; the time updaters repost only while it is true.
     */
    private boolean active = true;

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (FestTournamentSelectionDialog.this.listener != null) {
                FestTournamentSelectionDialog.this.listener.onClose();
            }
            FestTournamentSelectionDialog.this.dismiss();
        }
    };

    private View.OnClickListener containerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (FestTournamentSelectionDialog.this.listener != null) {
                FestTournamentSelectionDialog.this.listener.onSelect(FestTournamentSelectionDialog.this.tournament);
            }
        }
    };

    public FestTournamentSelectionDialog(Context context, FestData tournament, TournamentListener listener) {
        super(context, R.style.CustomDialogTheme);
        this.tournament = tournament;
        this.listener = listener;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.fest_mode_tournament_selection, null);

        contentView.findViewById(R.id.Fest_Mode_Tournament_Selection_Close).setOnClickListener(closeListener);
        contentView.findViewById(R.id.Fest_TournamentSelection_Button_Container).setOnClickListener(containerListener);

        // Only the first category picks the world, so getCategories must hold at least one entry
        // or this throws ArrayIndexOutOfBoundsException.
        int worldId = tournament.getCategories()[0].getIndex();
        TextView worldText = (TextView) contentView.findViewById(R.id.Fest_TournamentSelection_World_Text);
        worldText.setText(" " + WorldRegistry.getWorldName(getContext(), worldId) + " ");

        TextView timeText = (TextView) contentView.findViewById(R.id.Fest_TournamentSelection_Time_Text);
        // Filled here as well so the text shows before the first updater run.
        timeText.setText(TimeFormatter.formatRemaining(tournament.getExpiresAt()) + " ");

        FestRequirement[] requirements = tournament.getRequirements();

        View starsContainer = contentView.findViewById(R.id.Fest_TournamentSelection_Requirement_Stars_Container);
        View bikeContainer = contentView.findViewById(R.id.Fest_TournamentSelection_Requirement_Bike_Container);
        View powerContainer = contentView.findViewById(R.id.Fest_TournamentSelection_Requirement_Power_Container);

        // Only requirements[0] is shown. With no requirements, or a type with no case here, all
        // three containers keep their layout visibility. Hidden ones use INVISIBLE, so they still
        // take up their space.
        if (requirements.length > 0) {
            switch (requirements[0].getType()) {
                case SPECIFIC_BIKE: {
                    bikeContainer.setVisibility(View.VISIBLE);
                    starsContainer.setVisibility(View.INVISIBLE);
                    powerContainer.setVisibility(View.INVISIBLE);
                    bindBikeRequirement(requirements[0]);
                    break;
                }
                case CATEGORY: {
                    starsContainer.setVisibility(View.VISIBLE);
                    bikeContainer.setVisibility(View.INVISIBLE);
                    powerContainer.setVisibility(View.INVISIBLE);
                    bindStarsRequirement(requirements[0]);
                    break;
                }
                // RARITY shares the stars view with CATEGORY; both are bound from getCategory.
                case RARITY: {
                    starsContainer.setVisibility(View.VISIBLE);
                    bikeContainer.setVisibility(View.INVISIBLE);
                    powerContainer.setVisibility(View.INVISIBLE);
                    bindStarsRequirement(requirements[0]);
                    break;
                }
                case POWER: {
                    powerContainer.setVisibility(View.VISIBLE);
                    bikeContainer.setVisibility(View.INVISIBLE);
                    starsContainer.setVisibility(View.INVISIBLE);
                    bindPowerRequirement(requirements[0]);
                    break;
                }
            }
        }

        // The same count sets the star row and, for an inactive tournament, the prize description.
        int takeCount = tournament.getCount();
        for (int i = 0; i < starIds.length; i++) {
            contentView.findViewById(starIds[i]).setVisibility(takeCount > i ? View.VISIBLE : View.GONE);
        }

        TextView prizeText = (TextView) contentView.findViewById(R.id.Fest_TournamentSelection_Prize_Name);

        TextView priceText = (TextView) contentView.findViewById(R.id.Fest_Mode_TournamentSelection_Button_Price);
        // The price label shows getLimit padded with spaces.
        priceText.setText(" " + String.valueOf(tournament.getLimit()) + " ");

        // Must come before the dialog-level findViewById calls below, which search the window
        // content.
        setContentView(contentView);
        // post queues the first refresh. Each run schedules at most one successor, so each updater
        // has a single chain.
        timeText.post(createTimeUpdater());

        
		View specialPrizeContainer = findViewById(R.id.Fest_TournamentSelection_PrizeContainer_Special);
		View normalPrizeContainer = findViewById(R.id.Fest_TournamentSelection_PrizeContainer_Regular);
		ImageView specialPrize = (ImageView) findViewById(R.id.Fest_Mode_TournamentSelection_SpecialPrizeImage);
		TextView specialEventTimeText = (TextView) findViewById(R.id.Fest_TournamentSelection_SpecialEvent_TimeText);
		View bg = findViewById(R.id.Fest_tournamentSelection_Center_Right_Container_Background);
		
		// An active tournament shows the special prize container and the special-event timer.
		// Otherwise the regular prize container shows, and the special timer and background are
		// hidden.
		if(tournament.isActive())
		{
			specialPrizeContainer.setVisibility(View.VISIBLE);
			normalPrizeContainer.setVisibility(View.GONE);
			FestCatalog catalog = FestManager.getInstance().getCatalog();
			FestReward[] offers = tournament.getOffers();
			
			// With no offers, the icon and prize text keep their layout values. A bike the catalog
			// does not know still gets its icon but no name.
			if (offers != null && offers.length>0) {
				Bike.BikeType type = offers[0].getBike();
				specialPrize.setImageResource(FestResources.getFestItemIcon(type));
				FestRank.FestDefinition bikeInfo = catalog.getBikeInfo(type);
				if (bikeInfo != null) {
					prizeText.setText(context.getString(R.string.Fest_Tournament_Special_Prize , bikeInfo.getName()));
				}
			}
			
			specialEventTimeText.setVisibility(View.VISIBLE);
			specialEventTimeText.post(createSpecialTimeUpdater());
		}
		else {
			specialPrizeContainer.setVisibility(View.GONE);
			normalPrizeContainer.setVisibility(View.VISIBLE);
			specialEventTimeText.setVisibility(View.GONE);
			bg.setVisibility(View.GONE);
			// The prize string is formatted with the tournament count, the same value that set the
			// stars.
			prizeText.setText(getContext().getString(R.string.Fest_Tournament_Prize_Description, takeCount));
		}
        FontHelper.applyFontsPadded(getContext(), contentView);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // A runnable already queued still runs once and refreshes its text, but it sees active as
        // false and does not repost.
        active = false;
    }

    /**
     * The icon is always set; the name is set only when the catalog has info for the bike,
     * otherwise the layout text remains.
     */
    private void bindBikeRequirement(FestRequirement requirement) {
        Bike.BikeType bikeType = requirement.getBike();
        ImageView bikeImage = (ImageView) contentView.findViewById(R.id.Fest_TournamentSelection_Bike_Image);
        bikeImage.setImageResource(FestResources.getFestItemIcon(bikeType));
        FestRank.FestDefinition bike = FestManager.getInstance().getCatalog().getBikeInfo(bikeType);

        if (bike != null) {
            TextView bikeName = (TextView) contentView.findViewById(R.id.Fest_TournamentSelection_Bike_Name);
            bikeName.setText(" " + bike.getName() + " ");
        }
    }

    private void bindStarsRequirement(FestRequirement requirement) {
        // getCategory serves as the star count: 4 shows four stars and formats the description
        // with 4.
        int count = requirement.getCategory();
        for (int i = 0; i < requirementStarIds.length; i++) {
            View imageView = contentView.findViewById(requirementStarIds[i]);
            imageView.setVisibility(count > i ? View.VISIBLE : View.GONE);
        }
        
        TextView starRequirement = (TextView) contentView.findViewById(R.id.Fest_TournamentSelection_Stars_Name);
        starRequirement.setText(getContext().getString(R.string.Fest_Tournament_Stars_Requirement_Description, count));
    }

    /**
     * Icon and label both come from FestResources, keyed by getPower.
     */
    private void bindPowerRequirement(FestRequirement requirement) {
        ImageView powerImage = (ImageView) contentView.findViewById(R.id.Fest_TournamentSelection_Power_Image);
        powerImage.setImageResource(FestResources.getAbilityIcon(getContext(), requirement.getPower()));

        TextView powerText = (TextView) contentView.findViewById(R.id.Fest_TournamentSelection_Power_Name);
        powerText.setText(FestResources.getAbilityName(getContext(), requirement.getPower()));
    }

    /**
     * Each run refreshes the text and posts a new updater timed to the next visible change. It
     * stops after dismiss or when getUpdateIntervalMillis returns 0 or less.
     */
    private Runnable createTimeUpdater() {
        return new Runnable() {
            @Override
            public void run() {
                // Looked up on each run rather than captured.
                TextView timeText = (TextView) contentView.findViewById(R.id.Fest_TournamentSelection_Time_Text);
                timeText.setText(TimeFormatter.formatRemaining(tournament.getExpiresAt()) + " ");

                long delay = TimeFormatter.getUpdateIntervalMillis(tournament.getExpiresAt(), false, true);
                if (active && delay > 0) {
                    // Posts a fresh Runnable from the factory, so each step is a new object.
                    timeText.postDelayed(createTimeUpdater(), delay);
                }
            }
        };
    }
    
    /**
     * Same scheme for the special event, counting toward getTimestamp; the first flag passed to
     * getUpdateIntervalMillis is true here.
     */
    private Runnable createSpecialTimeUpdater() {
        return new Runnable() {
            @Override
            public void run() {
                // The remaining time is inserted into a format string, unlike the plain text of
                // the main timer.
                TextView timeText = (TextView) contentView.findViewById(R.id.Fest_TournamentSelection_SpecialEvent_TimeText);
                timeText.setText(getContext().getString(R.string.Fest_TournamentSelection_SpecialEvent_Time_Text, TimeFormatter.formatRemaining(tournament.getTimestamp()) + " "));

                long delay = TimeFormatter.getUpdateIntervalMillis(tournament.getTimestamp(), true, true);
                if (active && delay > 0) {
                    timeText.postDelayed(createSpecialTimeUpdater(), delay);
                }
            }
        };
    }
}
