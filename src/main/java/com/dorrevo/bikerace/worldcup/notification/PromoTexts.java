/*
 * Maps promo kinds to the bike they advertise and builds their notification texts. The bike-promo
 * and alternate texts come from the remote config, the July 4 text from a string resource; each is
 * formatted with the bike name only when it contains %s.
 */
package com.dorrevo.bikerace.worldcup.notification;

import android.content.Context;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.worldcup.CupEvents;
import com.xinggang.motofree.R;

class PromoTexts {
	
	public enum PromoType {
		AUTRALIA_BIKE_PROMO(Bike.BikeType.WORLDCUP_AUSTRALIA),
		BRAZIL_BIKE_PROMO(Bike.BikeType.WORLDCUP_BRAZIL),
		ENGLAND_BIKE_PROMO(Bike.BikeType.WORLDCUP_ENGLAND), 
		USA_BIKEPROMO(Bike.BikeType.WORLDCUP_USA), 
		LASTDAY_BIKEPROMO(Bike.BikeType.WORLDCUP_USA), 
		JULY_4(Bike.BikeType.WORLDCUP_USA), 
		ITALY_BIKEPROMO(Bike.BikeType.WORLDCUP_ITALY), 
		SECOND_CHANCE(null);
		
		/**
		 * The bike the promo names; null for SECOND_CHANCE, which names no bike.
		 */
		private final Bike.BikeType country;
		
		PromoType(Bike.BikeType country){
			this.country = country;
		}
		
		public Bike.BikeType getCountry(){
			return country;
		}
		
		/**
		 * Returns the first constant in declaration order whose country matches, so WORLDCUP_USA
		 * gives USA_BIKEPROMO, never LASTDAY_BIKEPROMO or JULY_4; SECOND_CHANCE never matches, and
		 * an unmatched country gives null.
		 */
		public static PromoType fromCountry(Bike.BikeType country){
			PromoType[] values = PromoType.values();
			
			for(PromoType type : values){
				if(country.equals(type.country)){
					return type;
				}
			}
			
			return null;
		}
	}

	public static String getBikePromoText(Context context, Bike.BikeType bikeType) {
		String baseMessage = AppRemoteConfig.getInstance().getBikePromoMessage();

		//Usamos este artificio para nao obrigar a placeholder no texto remoto
		if (baseMessage.contains("%s")) {
			return String.format(baseMessage, CupEvents.getBikeName(context, bikeType));
		}
		return baseMessage;
	}
	
	public static String getAlternatePromoText(Context context, Bike.BikeType bikeType) {
		String baseMessage = AppRemoteConfig.getInstance().getAlternateBikePromoMessage();

		//Usamos este artificio para nao obrigar a placeholder no texto remoto
		if (baseMessage.contains("%s")) {
			return String.format(baseMessage, CupEvents.getBikeName(context, bikeType));
		}
		return baseMessage;
	}
	
	public static String getJulyFourPromoText(Context context, Bike.BikeType bikeType){

		String baseMessage = context.getResources().getString(R.string.WorldCup_4_July_Promo);

		// As with the remote texts, a resource string without %s is returned unchanged, e.g. "Ride
		// the %s!" gets the bike name while plain text passes through.
		if (baseMessage.contains("%s")) {
			return String.format(baseMessage,CupEvents.getBikeName(context, bikeType));
		}
		return baseMessage;
	}
}
