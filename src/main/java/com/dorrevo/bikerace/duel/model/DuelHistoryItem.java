/*
 * Display model for one entry of a duel history list. It stores both players' names, avatar URLs,
 * levels and ranks, the outcome and the score change, and turns them into the labels, signed text
 * and drawables a row shows. Each outcome-dependent method switches on outcome, handles WON and
 * LOST, and sends any other value to a default after the switch.
 */
package com.dorrevo.bikerace.duel.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dorrevo.bikerace.duel.ghost.MatchResult.Outcome;
import com.xinggang.motofree.R;

public class DuelHistoryItem {

	private String playerName;
	private String playerAvatarUrl;
	private String opponentAvatarUrl;
	private int playerLevel;
	private int opponentLevel;
	private int playerRank;
	private int opponentRank;
	private String opponentName;
	private Outcome outcome;
	private int scoreChange;

	/**
	 * Filled from the constructor's wins and losses arguments.
	 */
	private float playerScore;
	private float opponentScore;
	private String outcomeLabel;
	private LevelId arena;

	public LevelId getArena() {
		return arena;
	}

	/**
	 * outcome must be non-null, because outcomeLabel is derived from it here by a switch, and a
	 * switch on a null enum throws NullPointerException.
	 */
	public DuelHistoryItem(String playerName, String playerAvatarUrl, String opponentAvatarUrl, int playerLevel, 
			int opponentLevel, int playerRank, int opponentRank, String opponentName, Outcome outcome, int scoreChange, 
			float wins, float losses, LevelId arena) {
		this.playerName = playerName;
		this.playerAvatarUrl = playerAvatarUrl;
		this.opponentAvatarUrl = opponentAvatarUrl;
		this.playerLevel = playerLevel;
		this.opponentLevel = opponentLevel;
		this.playerRank = playerRank;
		this.opponentRank = opponentRank;
		this.opponentName = opponentName;
		this.outcome = outcome;
		this.scoreChange = scoreChange;

		this.playerScore = wins;
		this.opponentScore = losses;
		this.outcomeLabel = this.getOutcomeLabel();
		this.arena = arena;
	}

	/**
	 * Leaves every field at its default, including a null outcome, so the switch-based methods
	 * need outcome to be non-null before they are called.
	 */
	public DuelHistoryItem() {
		// nothing to do
	}

	public String getPlayerName() {
		return playerName;
	}
	
	public String getOutcomeLabel() {
		switch (this.outcome) {
			case WON:
				return "VICTORY";
			case LOST:
				return "DEFEAT";
		}
		return "DRAW";
	}
	
	public String getPlayerAvatarUrl() {
		return playerAvatarUrl;
	}

	public String getOpponentAvatarUrl() {
		return opponentAvatarUrl;
	}

	public String getOpponentName() {
		return opponentName;
	}

	public float getPlayerScore() {
		return playerScore;
	}
	
	public float getOpponentScore() {
		return opponentScore;
	}

	public int getPlayerLevel() {
		return playerLevel;
	}
	
	public int getOpponentLevel() {
		return opponentLevel;
	}

	public int getPlayerRank() {
		return playerRank;
	}
	
	public int getOpponentRank() {
		return opponentRank;
	}

	public int getScoreChange() {
		return scoreChange;
	}
	
	/**
	 * Gains get an explicit plus sign, losses already carry their minus from the int, and zero is
	 * plain "0": 12 gives "+12" and -8 gives "-8".
	 */
	public String getScoreChangeText() {
		if (this.scoreChange > 0) {
			return "+" + this.getScoreChange();
		}
		else if (this.scoreChange < 0) {
			return "" + this.getScoreChange();
		}
		else {
			return "0";
		}
	}
	
	public Drawable getLabelDrawable(Context context) {
		switch (this.outcome) {
			case WON:
				return context.getResources().getDrawable(R.drawable.duel_label_victory);
			case LOST:
				return context.getResources().getDrawable(R.drawable.duel_label_defeat);
		}
		
		return context.getResources().getDrawable(R.drawable.duel_label_draw);
	}	
	
	public Drawable getIconDrawable(Context context) {
		switch (this.outcome) {
			case WON:
				return context.getResources().getDrawable(R.drawable.duel_history_victory_icon);
			case LOST:
				return context.getResources().getDrawable(R.drawable.duel_history_defeat_icon);
		}
		
		// Only WON and LOST have their own icons; any other outcome reuses the victory icon.
		return context.getResources().getDrawable(R.drawable.duel_history_victory_icon);
	}
	
	public Drawable getAvatarDrawable(Context context) {
		return context.getResources().getDrawable(R.drawable.multi_barra_avatar);
	}	
	
	public Drawable getOpponentAvatarDrawable(Context context) {
		return context.getResources().getDrawable(R.drawable.multi_barra_avatar);
	}

	/**
	 * Adds one to the stored level, so a stored 0 is shown as "Level 1".
	 */
	public String getPlayerLevelText() {
		return String.format("Level %d", this.getPlayerLevel() + 1);
	}

	public String getOpponentLevelText() {
		return String.format("Level %d", this.getOpponentLevel() + 1);
	}
}
