/*
 * Renders one bike as a small catalog card: its icon, plus a row of up to five stars taken from
 * the bike's catalog definition. The constructors inflate the card layout into this LinearLayout
 * and cache the bike image. bind then fills the card from FestManager's catalog and attaches an
 * optional click handler.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.fest.FestRank;
import com.xinggang.motofree.R;

public class CatalogDetailsCardView extends LinearLayout
{
	/**
	 * Star slots in display order; the loop in bind relies on this order so that the first N slots
	 * are the ones shown.
	 */
	private static final int[] starIds = new int[] { R.id.Fest_Catalog_Details_Small_Card_Star_1, R.id.Fest_Catalog_Details_Small_Card_Star_2,
			R.id.Fest_Catalog_Details_Small_Card_Star_3, R.id.Fest_Catalog_Details_Small_Card_Star_4,
			R.id.Fest_Catalog_Details_Small_Card_Star_5 };
	
	private ImageView bikeImage;
	
    public CatalogDetailsCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateLayout(context);
    }

    public CatalogDetailsCardView(Context context)
    {
    	super(context);
        inflateLayout(context);
    }

    private void inflateLayout(Context context)
    {
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fest_catalog_details_small_card, this);
        
        bikeImage = (ImageView)findViewById(R.id.Fest_Catalog_Details_Small_Card_Bike);
    }
    
    public void bind(BikeType bikeType, View.OnClickListener listener)
    {
    	bikeImage.setImageResource(FestResources.getFestItemIcon(bikeType));
    	FestRank.FestDefinition info = FestManager.getInstance().getCatalog().getBikeInfo(bikeType);
    	// With no definition for the bike, the stars keep whatever state the layout or an earlier
    	// bind left them in.
    	if (info != null)
    	{
    		// E.g. category 3 shows stars 1 to 3, and stars 4 and 5 become GONE so they take no
    		// space. Every slot gets the rarity's icon, whether hidden or not.
    		int displayedStars = info.getCategory();
    		for (int i = 0; i < starIds.length; ++i)
    		{
    			ImageView starImageView = (ImageView)findViewById(starIds[i]);
    			
    			starImageView.setImageResource(FestResources.getStarIcon(info.getRarity()));
    			
    			if (displayedStars > i)
    				starImageView.setVisibility(View.VISIBLE);
    			else
    				starImageView.setVisibility(View.GONE);
    		}
    	}
    	
    	// A null listener leaves any earlier click handler in place rather than clearing it.
    	if (listener != null)
    		setOnClickListener(listener);
    }
}
