/*
 * Compound view showing one item: a flag and country name, a part name and image, and up to five
 * stars for its tier. Each constructor inflates the layout into this view and caches the child
 * views. setup can then be called at any time afterwards to fill them through CupEvents from the
 * item and its cup.
 */
package com.dorrevo.bikerace.worldcup.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.worldcup.CupEvents;
import com.dorrevo.bikerace.worldcup.CupItemKey;
import com.xinggang.motofree.R;

public class WorldCupSlotItemView extends RelativeLayout {

	private ImageView flagImage;
	private TextView countryNameText;
	private TextView partTypeText;
	private ImageView partImage;
	/**
	 * Slots 0 to 4 hold stars 1 to 5, filled in that order by initViews.
	 */
	private ImageView[] starImages = new ImageView[5];
	
	public WorldCupSlotItemView(Context context) {
		super(context);
		initViews();
	}

	public WorldCupSlotItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public WorldCupSlotItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated layout directly to this RelativeLayout.
		inflater.inflate(R.layout.worldcup_machine_item_view, this);
		
		flagImage = (ImageView)this.findViewById(R.id.WorldCupShop_Slot_ItemView_Flag);
		countryNameText = (TextView)this.findViewById(R.id.WorldCupShop_Slot_ItemView_CountryName);
		partImage = (ImageView)this.findViewById(R.id.WorldCupShop_Slot_ItemView_PartImage);
		partTypeText = (TextView)this.findViewById(R.id.WorldCupShop_Slot_ItemView_PartType);
		starImages[0] = (ImageView)this.findViewById(R.id.WorldCupShop_Slot_ItemView_Star1);
		starImages[1] = (ImageView)this.findViewById(R.id.WorldCupShop_Slot_ItemView_Star2);
		starImages[2] = (ImageView)this.findViewById(R.id.WorldCupShop_Slot_ItemView_Star3);
		starImages[3] = (ImageView)this.findViewById(R.id.WorldCupShop_Slot_ItemView_Star4);
		starImages[4] = (ImageView)this.findViewById(R.id.WorldCupShop_Slot_ItemView_Star5);
	}
	
	public void setup(CupItemKey item) {
		Context context = getContext();
		// The cup, a BikeType, drives the flag and country name. The item itself drives the part
		// text and image.
		BikeType bike = item.getCup();
		
		partTypeText.setText(CupEvents.getPartName(context, item));
		partImage.setImageResource(CupEvents.getPartImageResource(item, true));
		flagImage.setImageResource(CupEvents.getFlagResource(bike));
		countryNameText.setText(CupEvents.getCountryName(context, bike));
		setStars(item.getTier());
	}
	
	/**
	 * Shows the first starCount stars and hides the rest with GONE, so they take no space. Tier 3
	 * shows stars 1 to 3 and hides 4 and 5. A count of 0 or less hides all, and above 5 shows all.
	 */
	private void setStars(int starCount) {
		for (int i = 1; i <= 5; ++i) {
			starImages[i - 1].setVisibility( (i <= starCount) ? VISIBLE : GONE);
		}
	}
}
