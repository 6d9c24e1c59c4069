/*
 * One league tier parsed from a JSON object with name, id, bonus and minimum trophies, plus
 * presentation data chosen by id. The id picks a small icon, a large icon, a hex color string and
 * a quote through parallel switches over ids 1 to 8. For any other id the icons and color fall
 * back to the id-1 values and the quote falls back to an empty string.
 */
package com.dorrevo.bikerace.duel.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.xinggang.motofree.R;

import org.json.JSONException;
import org.json.JSONObject;

public class League {
	
    private String name;
	private int id;
	private int bonus;

	private int minTrophies;
	
	/**
	 * Keys are read in order. A JSONException is only printed, so the failing field and every
	 * later one keep their defaults; for example id 0, which every switch below treats as unknown.
	 */
	public League(JSONObject json){
		try {
			name = json.getString("name");
			id = json.getInt("id");
			bonus = json.getInt("bonus");
			minTrophies = json.getInt("minTrophies");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getName() {
		return name;
	}
	
	public int getId() {
		return id;
	}
	
	public int getBonus() {
		return bonus;
	}
	
	public int getMinTrophies(){
	    return minTrophies;
	}

	/**
	 * Example: id 4 gives duel_league_hotrider, while id 0 or 9 gives the league-1 icon.
	 */
	public Drawable getIcon(Context context) {
		switch (this.id) {
			case 1:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_baby);
			case 2:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_biker);
			case 3:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_twisted);
			case 4:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_hotrider);
			case 5:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_littlemonster);
			case 6:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_insane);
			case 7:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_elite);
			case 8:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_inhuman);
		}
		return ContextCompat.getDrawable(context, R.drawable.duel_league_baby);
	}
	
	public Drawable getBigIcon(Context context) {
		switch (this.id) {
			case 1:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_big_baby);
			case 2:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_big_biker);
			case 3:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_big_twisted);
			case 4:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_big_hotrider);
			case 5:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_big_littlemonster);
			case 6:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_big_insane);
			case 7:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_big_elite);
			case 8:
				return ContextCompat.getDrawable(context, R.drawable.duel_league_big_inhuman);
		}
		return ContextCompat.getDrawable(context, R.drawable.duel_league_big_baby);
	}
	
	/**
	 * Returns "#RRGGBB" text, the form android.graphics.Color.parseColor accepts. Unknown ids get
	 * the league-1 color.
	 */
	public String getColor() {
		switch (this.id) {
			case 1:
				return "#4D96CB";
			case 2:
				return "#F0B789";
			case 3:
				return "#A6A6A6";
			case 4:
				return "#FBCD1E";
			case 5:
				return "#87CB82";
			case 6:
				return "#F86E58";
			case 7:
				return "#AC68E4";
			case 8:
				return "#69FBF9";
		}
		
		return "#4D96CB";
	}
	
	/**
	 * The typographic quotation marks are part of each returned string. An unknown id gets an
	 * empty string, not a default quote.
	 */
	public String getQuote() {
		switch (this.id) {
			case 1:
				return "“There is always a beginning for everything”";
			case 2:
				return "“Bikers love exploring new roads and living adventures”";
			case 3:
				return "“These twisted riders have a passion for dangerous roads and adrenaline experiencies”";
			case 4:
				return "“So fast and audacious that wherever they pass they leave a trail of fire”";
			case 5:
				return "“They are so good at what they do that any road on a cliff is just a joke”";
			case 6:
				return "“A normal mind can not understand how these guys ride”";
			case 7:
				return "“These riders are nothing less than the best in the world.”";
			case 8:
				return "“Few people have said they saw these pilots in the blink of an eye.”";
		}
	
		return "";
	}

}
