/*
 * Fills a bike's part-collection card. For each of four part types it counts how many the player
 * owns (optionally including a just-won part) and binds that count to a slot view. It then sets
 * the title with the number of types still missing, the rarity name and colour, the rarity stars
 * and up to four power icons. Both setup overloads end in updateView, which reads profile and
 * catalog data from FestManager.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.fest.BikePower;
import com.dorrevo.bikerace.fest.FestBikePart;
import com.dorrevo.bikerace.fest.FestBikePart.PartType;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.FestResources;
import com.xinggang.motofree.R;

import java.util.Iterator;
import java.util.List;

public class PartInfoView extends RelativeLayout
{
	/**
	 * partTypes and partSlotIds are parallel, so slot i shows part type i; reordering one without
	 * the other mismatches the slots.
	 */
	private static final PartType[] partTypes = new PartType[] {PartType.BACK, PartType.FRONT, PartType.SUIT, PartType.HELMET};
	private static final int[] partSlotIds = new int[] {R.id.Fest_Mode_Garage_Incomplete_Moto_Info_Part_1, R.id.Fest_Mode_Garage_Incomplete_Moto_Info_Part_2, R.id.Fest_Mode_Garage_Incomplete_Moto_Info_Part_3, R.id.Fest_Mode_Garage_Incomplete_Moto_Info_Part_4};
	private static final int[] starSlotIds = new int[] {R.id.Fest_Mode_Garage_Incomplete_Moto_Info_Star_1, R.id.Fest_Mode_Garage_Incomplete_Moto_Info_Star_2, R.id.Fest_Mode_Garage_Incomplete_Moto_Info_Star_3, R.id.Fest_Mode_Garage_Incomplete_Moto_Info_Star_4, R.id.Fest_Mode_Garage_Incomplete_Moto_Info_Star_5};
	private static final int[] powerSlotIds = new int[] {R.id.Fest_Mode_Garage_Incomplete_Moto_Info_Power_1, R.id.Fest_Mode_Garage_Incomplete_Moto_Info_Power_2, R.id.Fest_Mode_Garage_Incomplete_Moto_Info_Power_3, R.id.Fest_Mode_Garage_Incomplete_Moto_Info_Power_4};
	
	/**
	 * Filled by updateView as each slot is bound.
	 */
	private MotoIncompletePartInfo[] partViews = new MotoIncompletePartInfo[partSlotIds.length];
	
	public PartInfoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fest_moto_part_info, this);
	}
	
	public void setup(BikeType bike)
	{
		updateView(bike, null);
	}
	
	public void setup(FestBikePart part)
	{
		updateView(part.getBike(), part);
	}
	
	/**
	 * bike selects the catalog entry; part may be null.
	 */
	private void updateView(Bike.BikeType bike, FestBikePart part)
	{
		List<FestBikePart> acquiredParts = FestManager.getInstance().getPlayerProfile().getPartSlots();
		// Counts the given part together with those already in the player's slots.
		if(part != null) acquiredParts.add(part);
		FestRank.FestDefinition rank = FestManager.getInstance().getCatalog().getBikeInfo(bike);
		
		// Decremented once per part type with at least one owned, so duplicates of a type count
		// once. For example, two BACK parts and one SUIT leave 2.
		int missingStars = 4;
		
		for(int i = 0; i < partSlotIds.length; i++)
		{
			int acquired = countOwnedParts(rank.getBike(), partTypes[i], acquiredParts);
			partViews[i] = (MotoIncompletePartInfo)findViewById(partSlotIds[i]);
			partViews[i].bind(rank.getBike(), partTypes[i], acquired);
			
			if(acquired > 0)
				--missingStars;
		}
		
		((TextView)findViewById(R.id.Fest_Mode_Garage_Incomplete_Moto_Title)).setText(getContext()
																						.getString(R.string.Fest_Collect_Part_Title_BikeName, 
																								missingStars, rank.getName().toUpperCase()));

		TextView rarity = (TextView)findViewById(R.id.Fest_Mode_Garage_Incomplete_Moto_RarityText);
		rarity.setText(FestResources.getRarityName(getContext(), rank.getRarity()));
		rarity.setTextColor(FestResources.getRarityColor(getContext(), rank.getRarity()));
		
		((TextView)findViewById(R.id.Fest_Mode_Garage_Incomplete_Moto_Name)).setText(" " + rank.getName() + " ");
		
		TextView noPowersText = (TextView)findViewById(R.id.Fest_Mode_Garage_Incomplete_Moto_Info_No_Power_Text);
		View powersContainer = findViewById(R.id.Fest_Mode_Garage_Incomplete_Moto_Info_PowersContainer);
		
		for(int i = 0; i < starSlotIds.length; i++)
		{
			ImageView star = (ImageView)findViewById(starSlotIds[i]);
			star.setImageResource(FestResources.getStarIcon(rank.getRarity()));
			// Shows the first getCategory() stars: category 3 shows stars 1 to 3 and hides 4 and
			// 5, and anything above 5 shows all five.
			star.setVisibility(i < rank.getCategory() ? VISIBLE : INVISIBLE);
		}
		
		BikePower[] powers = rank.getEffects();
		if(powers != null && powers.length != 0)
		{
			noPowersText.setVisibility(INVISIBLE);
			powersContainer.setVisibility(VISIBLE);
			
			// Fills the four power slots in order; slots past the last power are GONE, and powers
			// beyond the fourth are not shown.
			for(int i = 0; i < powerSlotIds.length; i++)
			{
				ImageView power = (ImageView)findViewById(powerSlotIds[i]);
				
				if(powers != null && i < powers.length)
				{
					power.setVisibility(VISIBLE);
					power.setImageResource(FestResources.getAbilityIcon(getContext(), powers[i]));
				}
				else
				{
					power.setVisibility(GONE);
				}	
			}	
		}
		else
		{
			// With no powers, the message takes the place of the icon row.
			noPowersText.setVisibility(VISIBLE);
			powersContainer.setVisibility(INVISIBLE);
		}
	}
	
	/**
	 * Counts entries matching both the bike and the part type; a null list yields 0.
	 */
	private int countOwnedParts(BikeType bikeType, PartType partType, List<FestBikePart> list)
	{
		int count = 0;
		
		if(list != null)
		{
			Iterator<FestBikePart> iter = list.iterator();
			while (iter.hasNext())
			{
				FestBikePart part = iter.next();
				if(part.getBike() == bikeType && part.getDefinition() == partType)
				{
					++count;
				}
			}
		}
		
		return count;
	}
}
