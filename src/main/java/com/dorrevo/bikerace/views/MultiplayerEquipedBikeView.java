/*
 * Tile showing one bike in three states: selected, locked and bike type. Each setter stores its
 * value and calls refreshViews, which rebuilds every visual from the stored fields. Selected swaps
 * between active and inactive background art and shows or hides the title. Locked shows or hides
 * the lock icon, and the bike image comes from the BikeType's drawable resource.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.Bike.BikeType;
import com.xinggang.motofree.R;

public class MultiplayerEquipedBikeView extends RelativeLayout
{
	/**
	 * Shown until a setter supplies another type, though refreshViews first runs only when a
	 * setter is called.
	 */
	private BikeType bikeType = BikeType.REGULAR;
	
	private ImageView bikeView;
	private ImageView backgroundView;
	private View lockView;
	private View titleView;
	
	private boolean selected;
	private boolean locked;
	
	public MultiplayerEquipedBikeView(Context context, AttributeSet attrs, int defStyle)
	{
		// attrs and defStyle are discarded, so XML attributes have no effect on this view.
		this(context);
	}

	public MultiplayerEquipedBikeView(Context context)
	{
		super(context);
		initViews(context);
	}
	
	private void initViews(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rootView = inflater.inflate(R.layout.multiplayer_equipped_bike_view, this);
	    
	    titleView = findViewById(R.id.Multiplayer_EquippedBike_TextView);
	    lockView = findViewById(R.id.Multiplayer_EquippedBike_Lock);
	    backgroundView = (ImageView) findViewById(R.id.Multiplayer_EquippedBike_Background);
	    bikeView = (ImageView) findViewById(R.id.Multiplayer_EquippedBike_Bike);
	    FontHelper.applyFontsPadded(context, rootView);
	}
	
	/**
	 * Sets all three fields and then refreshes once, instead of three separate refreshes.
	 */
	public void setBikeState(BikeType bikeType, boolean isLocked, boolean isSelected)
	{
		this.selected = isSelected;
		this.locked = isLocked;
		this.bikeType = bikeType;
		refreshViews();
	}
	
	public void setIslocked(boolean locked)
	{
		this.locked = locked;
		refreshViews();
	}
	
	public void setIsSelected(boolean selected)
	{
		this.selected = selected;
		refreshViews();
	}
	
	public void setBike(BikeType bikeType)
	{
		this.bikeType = bikeType;
		refreshViews();
	}
	
	private void refreshViews()
	{
		// Any exception is swallowed and leaves the tile partly updated. For example, a null
		// bikeType fails at the bike image after the background and lock have already changed.
		try
		{
			if(selected)
			{
				backgroundView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.equippedbike_bg_active));
				titleView.setVisibility(View.VISIBLE);
			}
			else
			{
				backgroundView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.equippedbike_bg_innactive));
				// INVISIBLE rather than GONE keeps the title's space, so the tile layout does not
				// shift between states.
				titleView.setVisibility(View.INVISIBLE);
			}
			
			if(locked)
				lockView.setVisibility(View.VISIBLE);
			else
				lockView.setVisibility(View.INVISIBLE);
				
			bikeView.setImageDrawable(getContext().getResources().getDrawable(bikeType.getDrawableRes()));
		}
		catch(Exception e)
		{
			
		}
	}
	
	public boolean getIsSelected()
	{
		return selected;
	}
}
