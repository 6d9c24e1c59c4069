/*
 * A compound row for one world-cup bike: a flag, a country name and subtitle, a complete-bike
 * picture and four part views, plus a select toggle, a get-it button or an OK button. bindBike or
 * showOkButton stores the bike type and fills the header. refreshParts then uses the complete flag
 * to show either the whole-bike picture or each part, locked or unlocked, as read from the
 * WorldCupManager collection. Once showOkButton has run, refreshParts stops changing the toggle
 * and the get-it button.
 */
package com.dorrevo.bikerace.worldcup.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.worldcup.CupEvents;
import com.dorrevo.bikerace.worldcup.CupItemKey;
import com.dorrevo.bikerace.worldcup.CupItemKey.ItemSlot;
import com.dorrevo.bikerace.worldcup.WorldCupManager;
import com.xinggang.motofree.R;

import java.util.HashMap;
import java.util.Map;

public class WorldCupBikeItemView extends RelativeLayout {

	private View okButton;
	private View getItButton;
	private ToggleButton selectToggle;
	private ImageView completeBikeImage;
	private ImageView flagImage;
	private TextView countrySubtitle;
	private TextView countryName;
	/**
	 * Filled once in the constructor with the four part containers from the layout, each keyed by
	 * a slot; refreshParts finds the view for a part key through its getSlot().
	 */
	private Map<ItemSlot, WorldCupBikePartView> partViews;
	private Bike.BikeType bikeType;
	private boolean complete;
	/**
	 * Set by showOkButton and never cleared in this class; while it is true, refreshParts leaves
	 * the select toggle and get-it button alone, so only the OK button shows.
	 */
	private boolean showingOkButton = false;
	
	public WorldCupBikeItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflates the layout into this view itself, so each findViewById below searches the
		// inflated children.
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.worldcup_bike_item_view, this);
		
		partViews = new HashMap<ItemSlot, WorldCupBikePartView>();
		
		flagImage = (ImageView) findViewById(R.id.WorldCupBikeItem_flag_image);
		countryName = (TextView) findViewById(R.id.WorldCupBikeItem_country_name);
		getItButton = findViewById(R.id.WorldCupBikeItem_getit_button);
		okButton = findViewById(R.id.WorldCupBikeItem_ok_button);
		selectToggle = (ToggleButton) findViewById(R.id.WorldCupBikeItem_SelectItem);
		completeBikeImage = (ImageView) findViewById(R.id.WorldCupBikeItem_CompleteBike_image);
		countrySubtitle = (TextView) findViewById(R.id.WorldCupBikeItem_country_subtitle);
		
		// Each part container is stored under an ItemSlot, and a part is drawn only in the
		// container stored under its slot.
		WorldCupBikePartView v;
		v = (WorldCupBikePartView)findViewById(R.id.WorldCupBikeItem_tire_container);
		partViews.put(ItemSlot.SUIT, v);
		v = (WorldCupBikePartView)findViewById(R.id.WorldCupBikeItem_driver_container);
		partViews.put(ItemSlot.HELMET, v);
		v = (WorldCupBikePartView)findViewById(R.id.WorldCupBikeItem_body_container);
		partViews.put(ItemSlot.BACK, v);
		v = (WorldCupBikePartView)findViewById(R.id.WorldCupBikeItem_suspension_container);
		partViews.put(ItemSlot.FRONT, v);
	}
	
	/**
	 * The style argument is ignored; construction goes through the two-argument constructor.
	 */
	public WorldCupBikeItemView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	/**
	 * Meant to follow bindBike, which stores the bike type and listeners but does not redraw the
	 * parts; this sets both flags and then redraws.
	 */
	public void setCompleteAndChecked(boolean complete, boolean checked) {
		this.complete = complete;
		this.selectToggle.setChecked(checked);
		refreshParts();
	}
	
	private void refreshParts() {
		// Complete case: every part view is hidden and the whole-bike picture is shown; the toggle
		// takes the get-it button's place unless the OK button is showing.
		if (complete) {
			for (ItemSlot key : partViews.keySet()) {
				partViews.get(key).setVisibility(View.INVISIBLE);
			}
			completeBikeImage.setVisibility(View.VISIBLE);
			if (!showingOkButton) {
				getItButton.setVisibility(View.INVISIBLE);
				selectToggle.setVisibility(View.VISIBLE);
			}
		} else {
			// Both lists are read for the current bikeType, so bindBike or showOkButton must have
			// set it first.
			CupItemKey[] currentBikeParts = WorldCupManager.getInstance().getCollection().getOwnedParts(bikeType);
			CupItemKey[] missingBikeParts = WorldCupManager.getInstance().getCollection().getMissingParts(bikeType);
			completeBikeImage.setVisibility(View.INVISIBLE);
			for (WorldCupBikePartView partView : partViews.values()) {
				partView.setVisibility(View.VISIBLE);
			}
			if (!showingOkButton) {
				getItButton.setVisibility(View.VISIBLE);
				selectToggle.setVisibility(View.INVISIBLE);
			}
			// Owned parts are drawn unlocked; an owned part whose slot has no container in
			// partViews is skipped.
			for (int i = 0; i < currentBikeParts.length; i++) {
				if (partViews.containsKey(currentBikeParts[i].getSlot())) {
					WorldCupBikePartView v = partViews.get(currentBikeParts[i].getSlot());
					v.setPart(currentBikeParts[i], true);
					v.refresh();
				}
			}
			// Missing parts are drawn locked, after the owned ones.
			for (int i = 0; i < missingBikeParts.length; i++) {
				WorldCupBikePartView v = partViews.get(missingBikeParts[i].getSlot());
				v.setPart(missingBikeParts[i], false);
				v.refresh();
			}
		}
	}

	/**
	 * Puts the row in OK mode: complete is forced to false so the parts are drawn, and
	 * showingOkButton keeps later refreshParts calls from showing the toggle or the get-it button.
	 */
	public void showOkButton(Bike.BikeType bikeType, android.view.View.OnClickListener onClickListener) {
		this.bikeType = bikeType;
		this.complete = false;
		showingOkButton = true;
		
		selectToggle.setVisibility(View.INVISIBLE);
		getItButton.setVisibility(View.INVISIBLE);
		okButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(onClickListener);

		flagImage.setImageResource(CupEvents.getFlagResource(this.bikeType));
		countryName.setText(CupEvents.getCountryName(getContext(), this.bikeType));
		completeBikeImage.setImageResource(CupEvents.getBikeImageResource(bikeType));
		countrySubtitle.setText(CupEvents.getCountrySubtitle(getContext(), this.bikeType));
		
		refreshParts();
	}

	/**
	 * Stores the bike and listeners and fills the header, but leaves part visibility to a later
	 * setCompleteAndChecked call.
	 */
	public void bindBike(Bike.BikeType bikeType, boolean complete, android.view.View.OnClickListener selectListener, android.view.View.OnClickListener getItListener) {
		this.bikeType = bikeType;
		this.complete = complete;
		selectToggle.setOnClickListener(selectListener);
		getItButton.setOnClickListener(getItListener);

		flagImage.setImageResource(CupEvents.getFlagResource(this.bikeType));
		countryName.setText(CupEvents.getCountryName(getContext(), this.bikeType));
		completeBikeImage.setImageResource(CupEvents.getBikeImageResource(bikeType));
		countrySubtitle.setText(CupEvents.getCountrySubtitle(getContext(), this.bikeType));
	}
	
	public Bike.BikeType getBikeType() {
		return bikeType;
	}

}
