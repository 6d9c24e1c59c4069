/*
 * Maps a bike type to the drawable and string resources the shop shows for it: a card image, a
 * shadow image and a description. Each method is a switch with a fallback for the types it does
 * not list.
 */
package com.dorrevo.bikerace.activities;

import android.content.Context;

import com.dorrevo.bikerace.Bike.BikeType;
import com.xinggang.motofree.R;

public class ShopItemResources {
	
	/**
	 * The eight listed seasonal types have their own card; every other type gets the plain
	 * regular card. A null type throws NullPointerException from the switch.
	 */
	public static int getCardImage(BikeType bikeType) {
		int resource = R.drawable.regular_card;
		switch(bikeType) {
		case VALENTINES:
			resource = R.drawable.valentines_card;
			break;
		case HALLOWEEN:
			resource = R.drawable.halloween_card;
			break;
		case THANKSGIVING:
			resource = R.drawable.thanksgiving_card;
			break;
		case SANTA_HOG:
			resource = R.drawable.christmas_card;
			break;
		case SANTA:
			resource = R.drawable.holiday_card;
			break;
		case EASTER:
			resource = R.drawable.easter_card;
			break;
		case SUPER_BOWL:
			resource = R.drawable.superbowl_card;
			break;
		case JULY_FOURTH:
			resource = R.drawable.julyfourth_card;
			break;
		}
		return resource;
	}
	
	public static int getShadowImage(BikeType bikeType) {
		// Starts with the gold shadow, which BRONZE, SILVER and GOLD keep because their case only
		// breaks. Any type that is not listed, such as REGULAR, falls to default and gets
		// bike_regular. A null type throws NullPointerException.
		int resource = R.drawable.bike_gold_shadow;
		switch(bikeType) {
		case RETRO:
			resource = R.drawable.bike_retro_shadow;
			break;
		case GIRL:
			resource = R.drawable.bike_girl_shadow;
			break;
		case NINJA:
			resource = R.drawable.bike_ninja_shadow;
			break;
		case ACROBATIC:
			resource = R.drawable.bike_acrobatic_shadow;
			break;
		case BRONZE:
		case SILVER:
		case GOLD:
			break;
		case SPAM:
			resource = R.drawable.bike_future_shadow;
			break;
		case COP:
			resource = R.drawable.bike_police_shadow;
			break;
		case ZOMBIE:
			resource = R.drawable.bike_zombie_shadow;
			break;
		case ARMY:
			resource = R.drawable.bike_army_shadow;
			break;
		case BEAT:
			resource = R.drawable.bike_hog_shadow;
			break;
		case GHOST:
			resource = R.drawable.bike_ghost_shadow;
			break;
		case SUPER:
			resource = R.drawable.bike_super;
			break;
		case KIDS:
			resource = R.drawable.bike_kids;
			break;
		case ULTRA:
			resource = R.drawable.bike_ultra;
			break;
		default:
			resource = R.drawable.bike_regular;
			break;
		}
		
		return resource;
	}

	public static String getDescription(Context context, BikeType bikeType) {
		String result = "";
		// A null context or type returns the empty result before getDescriptionId is called,
		// because its switch would throw on null.
		if(context == null || bikeType == null){
			return result;
		}
		int idDescription = getDescriptionId(bikeType);

		// A type with no description gets -1 from getDescriptionId and fails this check, so the
		// result stays empty. For example, GOLD yields no text.
		if(idDescription > 0){
			result = context.getString(idDescription);
		}
		
		return result;
	}
	public static int getDescriptionId(BikeType bikeType) {
		// -1 marks a type with no description. Only KIDS, REGULAR, SUPER and ULTRA have one.
		int idDescription = -1;
		switch(bikeType) {
		case KIDS:
			idDescription = R.string.Shop_Item_BikeKidsDescription;
			break;
		case REGULAR:
			idDescription = R.string.ShopOffer_BikeRegular_Description;
			break;
		case SUPER:
			idDescription = R.string.Shop_Item_BikeSuperDescription;
			break;
		case ULTRA:
			idDescription = R.string.Shop_Item_BikeUltraDescription;
			break;	
		}
		return idDescription;
	}
}
