/*
 * Renders a catalog index card in one of two modes, chosen by bind's rarity level. Level 0 shows
 * an all-bikes summary of collected versus total bikes. Levels 1 to 5 show a per-rarity card with
 * a matching image, a star row, and collected versus total counts for that category. Both layouts
 * are inflated once and cached in fields; bind switches which container is visible and reads the
 * counts from FestManager's collection and catalog on every call.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.fest.FestManager;
import com.xinggang.motofree.R;

public class CatalogIndexCardView extends LinearLayout
{	
	private static final int[] starIds = new int[] { R.id.Fest_Catalog_Index_Card_Star_1, R.id.Fest_Catalog_Index_Card_Star_2,
			R.id.Fest_Catalog_Index_Card_Star_3, R.id.Fest_Catalog_Index_Card_Star_4, R.id.Fest_Catalog_Index_Card_Star_5 };
	
	/**
	 * Indexed by rarity level minus one, so level 1 uses the first image and level 5 the last.
	 */
	private static final int[] rarityImages = new int[] { R.drawable.fest_catalog_moto_onestar,
			R.drawable.fest_catalog_moto_twostars, R.drawable.fest_catalog_moto_threestars,
			R.drawable.fest_catalog_moto_fourstars, R.drawable.fest_catalog_moto_fivestars };
	
	private ImageView image;
	private TextView ownedNumber;
	private TextView totalNumber;
	private View normalContainer;
	
	private TextView allBikesOwnedNumber;
	private TextView allBikesTotalNumber;
	private View allBikesContainer;
		
	public CatalogIndexCardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflateLayout(context);
	}
	
	public CatalogIndexCardView(Context context)
	{
		super(context);
		inflateLayout(context);
	}
	
	private void inflateLayout(Context context)
	{
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fest_catalog_index_card, this);
        
        image = (ImageView)findViewById(R.id.Fest_Catalog_Index_Card_Image);
        ownedNumber = (TextView)findViewById(R.id.Fest_Catalog_Index_Card_Owned_Number);
        totalNumber = (TextView)findViewById(R.id.Fest_Catalog_Index_Card_Total_Number);
        
        allBikesOwnedNumber = (TextView)findViewById(R.id.Fest_Catalog_Index_Card_AllBikes_Owned_Number);
        allBikesTotalNumber = (TextView)findViewById(R.id.Fest_Catalog_Index_Card_AllBikes_Total_Number);
        
        normalContainer = findViewById(R.id.Fest_Catalog_Index_Card_Normal);
        allBikesContainer = findViewById(R.id.Fest_Catalog_Index_Card_AllBikes);
	}

	public void bind(int rarityLevel, View.OnClickListener listener)
	{
		// Level 0 is the all-bikes summary. Both containers use INVISIBLE rather than GONE, so the
		// hidden one still holds its space and the card size stays the same in either mode.
		if (rarityLevel == 0)
		{
			normalContainer.setVisibility(View.INVISIBLE);
			allBikesContainer.setVisibility(View.VISIBLE);
			
			// Counts are padded with a space on each side before display.
			allBikesOwnedNumber.setText(" " + FestManager.getInstance().getCollection().getCollectedCount() + " ");
			allBikesTotalNumber.setText(" " + FestManager.getInstance().getCatalog().getAllBikes().size() + " ");
			
		}
		else
		{
			normalContainer.setVisibility(View.VISIBLE);
			allBikesContainer.setVisibility(View.INVISIBLE);
			
			for (int i = 0; i < starIds.length; ++i)
			{
				ImageView starImageView = (ImageView)findViewById(starIds[i]);
				
				// E.g. level 2 shows stars 1 and 2; stars 3 to 5 are INVISIBLE, which keeps the
				// row's width fixed.
				if (rarityLevel > i)
					starImageView.setVisibility(View.VISIBLE);
				else
					starImageView.setVisibility(View.INVISIBLE);
			}
			
			image.setImageResource(rarityImages[rarityLevel - 1]);
	        ownedNumber.setText(" " + FestManager.getInstance().getCollection().countCollectedInCategory(rarityLevel) + " ");
	        totalNumber.setText(" " + FestManager.getInstance().getCatalog().getBikesByCategory(rarityLevel).size() + " ");
		}
		
        // A null listener keeps any earlier click handler.
        if (listener != null)
			setOnClickListener(listener);
	}
}
