/*
 * Fills the dialog shown when a bike is acquired: rarity name and color, bike name, icon, a title
 * that changes when the whole collection is complete, a star row, and up to four power icons. The
 * layout is inflated once in the only constructor, which takes attributes. bind looks up each
 * child by id on every call rather than caching it. All data comes from FestManager's catalog
 * definition for the bike.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.fest.BikePower;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.fest.FestRank;
import com.xinggang.motofree.R;

public class FestBikeAcquiredView extends RelativeLayout
{
	private static final int[] starIds = new int[] { R.id.Fest_AcquiredMoto_Info_Star_1, R.id.Fest_AcquiredMoto_Info_Star_2,
			R.id.Fest_AcquiredMoto_Info_Star_3, R.id.Fest_AcquiredMoto_Info_Star_4, R.id.Fest_AcquiredMoto_Info_Star_5 };
	private static final int[] powerIds = new int[] { R.id.Fest_AcquiredMoto_Info_Power_1, R.id.Fest_AcquiredMoto_Info_Power_2,
			R.id.Fest_AcquiredMoto_Info_Power_3, R.id.Fest_AcquiredMoto_Info_Power_4 };
	
	public FestBikeAcquiredView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflateLayout(context);
	}
	
	private void inflateLayout(Context context)
	{
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fest_dialog_accquired_bike, this);
	}

	/**
	 * If the catalog has no definition for the bike, nothing in the view changes.
	 */
	public void bind(BikeType bikeType, boolean allBikesCompleted)
	{
		FestRank.FestDefinition info = FestManager.getInstance().getCatalog().getBikeInfo(bikeType);
		if (info != null)
		{
			TextView rarityText = (TextView)findViewById(R.id.Fest_AcquiredMoto_Rarity_Text);
			rarityText.setText(FestResources.getRarityName(getContext(), info.getRarity()));
			rarityText.setTextColor(FestResources.getRarityColor(getContext(), info.getRarity()));
			
			TextView nameText = (TextView)findViewById(R.id.Fest_AcquiredMoto_Name);
			nameText.setText(info.getName());
			
			ImageView motoImage = (ImageView)findViewById(R.id.Fest_AcquiredMoto_Info_Image);
			motoImage.setImageResource(FestResources.getFestItemIcon(bikeType));
			
			TextView dialogTitle = (TextView)findViewById(R.id.Fest_AcquiredBike_Dialog_Title);
			// allBikesCompleted swaps only the title text; the rest of the dialog stays the same.
			dialogTitle.setText(getContext().getString(allBikesCompleted ? R.string.Fest_Completed_Bike_Title : R.string.Fest_Acquired_Bike_Title));

			TextView noPowerText = (TextView)findViewById(R.id.Fest_AcquiredMotoInfo_No_Power_Text);
			View powerContainer = findViewById(R.id.Fest_AcquiredMoto_Info_Power_Container);

			
			// E.g. category 4 shows stars 1 to 4 and sets star 5 to GONE; each star is drawn with
			// the rarity's icon.
			int displayedStars = info.getCategory();
			for (int i = 0; i < starIds.length; ++i)
			{
				int d = displayedStars > i ? View.VISIBLE : View.GONE;
				ImageView starImageView = (ImageView)findViewById(starIds[i]);
				starImageView.setImageResource(FestResources.getStarIcon(info.getRarity()));
				starImageView.setVisibility(d);
			}
			
			
			BikePower[] bikePowers = info.getEffects();
			
			// A null or empty effects array shows the no-power text instead of the icon row. The
			// container is INVISIBLE, so it keeps its space.
			if (bikePowers == null || bikePowers.length == 0)
			{
	        	noPowerText.setVisibility(View.VISIBLE);
				powerContainer.setVisibility(View.INVISIBLE);				
			}
			else
			{
	        	noPowerText.setVisibility(View.INVISIBLE);
				powerContainer.setVisibility(View.VISIBLE);
				
				for(int i = 0; i < powerIds.length; ++i)
				{
					// With two powers, slots 1 and 2 show icons and slots 3 and 4 become GONE.
					// Powers past the fourth have no slot and are not shown.
					if (i >= bikePowers.length)
					{
						findViewById(powerIds[i]).setVisibility(View.GONE);										
					}
					else
					{
						ImageView powerImageView = (ImageView)findViewById(powerIds[i]);
						powerImageView.setImageResource(FestResources.getAbilityIcon(getContext(), bikePowers[i]));										
						powerImageView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
}
