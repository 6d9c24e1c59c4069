/*
 * Renders one bike option in the tournament bike picker: a level title, the bike image, up to four
 * ability icons, up to five category stars, and either a select button or an in-use notice with a
 * paid reuse button. Callers bind a FestRank with setup, which always shows the select button, or
 * with bindWithTime, which compares NTP time against an end timestamp. Both store the rank for
 * getBike and pass the drawing work to bindDetails. Clicks on either button go to listeners that
 * can be registered at any time, and the card itself is passed as the clicked view.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.fest.BikePower;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.FestResources;
import com.xinggang.motofree.R;

public class BikeSelectionCard extends RelativeLayout {

    private TextView titleText, alreadyInUseText, againPriceText;
    private ImageView bikeImage;
    private View selectButton, againButtonParent;
    /**
     * Set only through bindBike, so calling bindDetails directly leaves it unchanged.
     */
    private FestRank bike;

    /**
     * The internal click handlers read these at click time, so they can be set before or after
     * binding; while null, a click does nothing.
     */
    private OnClickListener buttonListener;
    private OnClickListener againListener;

    private static final int powerIds[] = {
        R.id.Fest_Mode_Tournament_Bike_Selection_Power_1,
        R.id.Fest_Mode_Tournament_Bike_Selection_Power_2,
        R.id.Fest_Mode_Tournament_Bike_Selection_Power_3,
        R.id.Fest_Mode_Tournament_Bike_Selection_Power_4
    };

    private static final int starIds[] = {
            R.id.Fest_Mode_Tournament_Bike_Selection_Star_1,
            R.id.Fest_Mode_Tournament_Bike_Selection_Star_2,
            R.id.Fest_Mode_Tournament_Bike_Selection_Star_3,
            R.id.Fest_Mode_Tournament_Bike_Selection_Star_4,
            R.id.Fest_Mode_Tournament_Bike_Selection_Star_5
    };

    /**
     * Each array is sized by the id table it is filled from. starViews holds the four views found
     * through powerIds and shows ability icons. powerViews holds the five views found through
     * starIds and shows category stars.
     */
    private ImageView[] starViews = new ImageView[powerIds.length], powerViews = new ImageView[starIds.length];

    public BikeSelectionCard(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fest_mode_tournament_bike_selection_card, this);

        titleText = (TextView) findViewById(R.id.Fest_Mode_Tournament_Bike_Selection_Card_Title);
        bikeImage = (ImageView) findViewById(R.id.Fest_Mode_Tournament_Bike_Selection_Card_Image);
        alreadyInUseText = (TextView) findViewById(R.id.Fest_Mode_Tournament_Bike_Selection_Card_Already_In_Use);
        selectButton = findViewById(R.id.Fest_Mode_Tournament_Bike_Selection_Card_Button);
        againButtonParent = findViewById(R.id.Fest_Mode_Tournament_Bike_Selection_Card_AgainButton_Parent);
        againPriceText = (TextView) findViewById(R.id.Fest_Mode_Tournament_Bike_Selection_Card_AgainButton_PriceText);


        // The buttons get fixed internal handlers, so caller listeners can be swapped later
        // without registering them on the views again.
        selectButton.setOnClickListener(buttonClickHandler);
        againButtonParent.setOnClickListener(againClickHandler);

        for (int i = 0; i < powerIds.length; i++) {
            starViews[i] = (ImageView)findViewById(powerIds[i]);
        }

        for (int i = 0; i < powerViews.length; i++) {
            powerViews[i] = (ImageView)findViewById(starIds[i]);
        }

        FontHelper.applyFonts(context, this);
    }

    public void setButtonOnClickListener(OnClickListener listener) {
        this.buttonListener = listener;
    }

    public void setButtonAgainOnClickListener(OnClickListener listener) {
        this.againListener = listener;
    }

    /**
     * For example, a price of 50 gives " USE IT  50 ".
     */
    public void setButtonAgainPrice(int price) {
        if(againPriceText != null) {
            againPriceText.setText(" USE IT  " + price + " ");
        }
    }

    /**
     * Always shows the select button, with -1 passed as the end time.
     */
    public void setup(FestRank rank) {
        bindBike(rank, true, -1);
    }

    public void bindWithTime(FestRank rank, long endAt) {
        // The bike counts as usable only once the NTP clock is strictly past endAt; at exactly
        // endAt it is still in use.
        boolean canUseIt = com.dorrevo.clock.NtpTime.currentTime().getTime() > endAt;

        bindBike(rank, canUseIt, endAt);
    }

    private void bindBike(FestRank rank, boolean canUseIt, long endAt) {
        this.bike = rank;
        bindDetails(rank.getDefinition(), rank.getLevel(), canUseIt, endAt);
    }
        
    /**
     * Public, so it can render a definition without a FestRank, but getBike then still returns the
     * rank bound earlier.
     */
    public void bindDetails(FestRank.FestDefinition definition, int level, boolean canUseIt, long endAt) {
        BikePower[] powers = definition.getEffects();
        bikeImage.setImageResource(FestResources.getFestItemIcon(definition.getBike()));
        // A level at or above getLevelCount() shows the max-level string; any lower level is
        // formatted into the level string.
        titleText.setText(level >= definition.getLevelCount() ? getContext().getResources().getString(R.string.Fest_Bike_Mode_Bike_Level_Max) : getContext().getResources().getString(R.string.Fest_Bike_Mode_Bike_Level, level));

        for (int i = 0; i < starViews.length; i++) {
            // For example, two effects show icons in slots 0 and 1 and remove slots 2 and 3 with
            // GONE; a null effects array hides all four.
            if (powers == null || powers.length <= i) {
                starViews[i].setVisibility(GONE);
            } else {
                starViews[i].setVisibility(VISIBLE);
                starViews[i].setImageResource(FestResources.getAbilityIcon(getContext(), powers[i]));
            }
        }

        int maxLevel = definition.getCategory();
        for (int i = 0; i < powerViews.length; i++) {
            // The first getCategory() stars are shown. INVISIBLE keeps the row width fixed for
            // the rest.
            if (i < maxLevel) {
                powerViews[i].setVisibility(VISIBLE);
            } else {
                powerViews[i].setVisibility(INVISIBLE);
            }
        }


        // Exactly one of the select button and the reuse group is visible, and the in-use text
        // follows the reuse group.
        if (canUseIt) {
            selectButton.setVisibility(VISIBLE);
            againButtonParent.setVisibility(GONE);
            alreadyInUseText.setVisibility(GONE);
        } else {
            selectButton.setVisibility(GONE);
            againButtonParent.setVisibility(VISIBLE);
            alreadyInUseText.setVisibility(VISIBLE);
            alreadyInUseText.setText(getContext().getString(R.string.Fest_Bike_Selection_Already_In_Use));
        }

    }

    private OnClickListener buttonClickHandler = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (buttonListener != null) {
                // Passes the card rather than the button, so the listener can call getBike on it.
                buttonListener.onClick(BikeSelectionCard.this);
            }
        }
    };

    private OnClickListener againClickHandler = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (againListener != null) {
                againListener.onClick(BikeSelectionCard.this);
            }
        }
    };

    public FestRank getBike() {
        return this.bike;
    }
}
