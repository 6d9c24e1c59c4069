/*
 * Shows one card per bike: first the bikes list, then otherBikes, where each card is bound to a
 * time taken from the tournaments manager. Every card's main and "again" buttons go through shared
 * click listeners. These report the card's FestRank to the BikeSelectionListener and then dismiss,
 * and the close button reports onCancel. The no-bikes text stays visible only when both lists are
 * empty, and the cards are filled once, in the constructor.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.views.BikeSelectionCard;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.List;

public class BikeSelectionDialog extends BaseDialog {

    private List<FestRank> bikes;
    private List<FestRank> otherBikes;
    /**
     * May be null; every click handler checks it before calling and dismisses either way.
     */
    private BikeSelectionListener listener;
    private View view;
    private LinearLayout cardContainer;
    private View closeButton;
    private View noBikesText;
    /**
     * Holds the created cards in display order; fillCards clears it together with the container.
     */
    private List<BikeSelectionCard> bikeViews = new ArrayList<BikeSelectionCard>();

    private View.OnClickListener bikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks whose source view is not a BikeSelectionCard are ignored, with no callback
            // and no dismiss.
            if (v instanceof BikeSelectionCard) {
                FestRank bike = ((BikeSelectionCard) v).getBike();
                if (listener != null)
                    listener.onBikeSelected(bike);
                dismiss();
            }
        }
    };

    private View.OnClickListener againClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same contract as bikeClickListener, but reports onBikeAgain with the card's bike.
            if (v instanceof BikeSelectionCard) {
                FestRank bike = ((BikeSelectionCard) v).getBike();
                if (listener != null)
                    listener.onBikeAgain(bike);
                dismiss();
            }
        }
    };

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onCancel();
            dismiss();
        }
    };

    /**
     * Exactly one callback fires per click, always before the dialog dismisses.
     */
    public interface BikeSelectionListener {
        public void onBikeSelected(FestRank bike);
        public void onBikeAgain(FestRank bike);
        public void onCancel();
    }

    public BikeSelectionDialog(Context context,
                               List<FestRank> bikes,
                               List<FestRank> otherBikes,
                               BikeSelectionListener listener,
                               int againPrice) {
        super(context, R.style.CustomDialogTheme);
        this.bikes = bikes;
        this.otherBikes = otherBikes;
        this.listener = listener;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.fest_mode_tournament_bike_selection, null);

        cardContainer = (LinearLayout) view.findViewById(R.id.Fest_Mode_Tournament_Bike_Selection_Card_Container);
        closeButton = view.findViewById(R.id.Fest_Mode_Tournament_Bike_Selection_Close);
        closeButton.setOnClickListener(closeClickListener);
        noBikesText = view.findViewById(R.id.Fest_Mode_Tournament_Bike_Selection_No_Bikes_Text);
        // Both lists must be non-null, because size() is called on each.
        if (bikes.size() != 0 || otherBikes.size() != 0)
            noBikesText.setVisibility(View.GONE);

        setContentView(view);
        setupView(context, view);
        // Cards are added after setContentView and setupView, into the container that is already
        // part of the content view.
        fillCards(againPrice);
    }

    /**
     * Clears the container and bikeViews first, so calling it again replaces the cards instead of
     * duplicating them. Every card from either list gets the same againPrice.
     */
    private void fillCards(int againPrice) {
        cardContainer.removeAllViews();
        bikeViews.removeAll(bikeViews);

        for (FestRank bike : bikes) {
            BikeSelectionCard bikeView = createCard();
            bikeView.setup(bike);
            bikeView.setButtonOnClickListener(bikeClickListener);
            bikeView.setButtonAgainOnClickListener(againClickListener);
            bikeView.setButtonAgainPrice(againPrice);
            bikeViews.add(bikeView);
        }

        for (FestRank bike : otherBikes) {
            BikeSelectionCard bikeView = createCard();
            // Only otherBikes cards get a time, looked up per bike from FestManager's singleton.
            // Cards for the bikes list use plain setup.
            long bikeTime = FestManager.getInstance().getTournamentsManager().getTimeFor(bike);
            bikeView.bindWithTime(bike, bikeTime);
            bikeView.setButtonOnClickListener(bikeClickListener);
            bikeView.setButtonAgainOnClickListener(againClickListener);
            bikeView.setButtonAgainPrice(againPrice);
            bikeViews.add(bikeView);
        }
    }

    /**
     * Creates a wrap-content card with a left margin, adds it to cardContainer and returns it, so
     * callers configure a card already in the layout. The margin is the dimension resource times
     * the display density, truncated to int; for example, 8.0 × 2.0 gives 16.
     */
    private BikeSelectionCard createCard() {
        Resources resources = getContext().getResources();
        float horizontalMarginDP = resources.getDimension(R.dimen.Fest_Mode_Tournament_Bike_Selection_Card_Horizontal_Margin);
        float scale = getContext().getResources().getDisplayMetrics().density;
        int horizontalMarginPX = (int) (horizontalMarginDP * scale);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = horizontalMarginPX;

        BikeSelectionCard bikeView = new BikeSelectionCard(getContext(), null);
        bikeView.setLayoutParams(params);
        cardContainer.addView(bikeView);
        return bikeView;
    }
}
