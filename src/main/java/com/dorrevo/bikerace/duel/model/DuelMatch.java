/*
 * Plain record of a duel between two riders: the match id and arena, and for each side a user id,
 * name, avatar URL, trophies, wins and league id, plus notes, an extra count, a score and a bonus.
 * One constructor copies these values from two DuelParticipant objects. The other takes them as
 * separate arguments, with the two sides exchanged. The avatar fields are crossed:
 * playerTwoAvatarUrl backs getPlayerOneAvatarUrl and setPlayerOneAvatarUrl, and playerOneAvatarUrl
 * backs the player-two pair, so code in this class must read avatars through the accessors, not
 * the fields.
 */
package com.dorrevo.bikerace.duel.model;

public class DuelMatch {
	
	private String matchId;
	private String playerOneUserId;
	private String playerOneName;
	private String playerOneAvatarUrl;
	private int playerOneTrophies;
	private int playerOneWins;
	private int playerOneLeagueId;
	private String playerTwoUserId;
	private String playerTwoName;
	private String playerTwoAvatarUrl;
	private int playerTwoTrophies;
	private int playerTwoWins;
	private int playerTwoLeagueId;
	private LevelId arena;
	private int extraCount;
	private String notes;

	private double score;
	private int bonus;
	
	/**
	 * Copies the participants' values instead of keeping the participants, so later setter calls
	 * on a DuelParticipant do not reach this match. Through the crossed fields,
	 * getPlayerOneAvatarUrl returns playerOne's URL. Notes, extraCount, score and bonus keep their
	 * defaults.
	 */
	public DuelMatch(String matchId, DuelParticipant playerOne, DuelParticipant playerTwo, LevelId arena) {
		this.matchId = matchId; 
		this.playerTwoAvatarUrl = playerOne.getAvatarUrl();
		this.playerOneAvatarUrl = playerTwo.getAvatarUrl();
		this.arena = arena;
		this.playerOneTrophies = playerOne.getTrophies();
		this.playerTwoTrophies = playerTwo.getTrophies();
		this.playerOneName = playerOne.getName();
		this.playerTwoName = playerTwo.getName();
		this.playerOneLeagueId = playerOne.getLeague().getId();
		this.playerTwoLeagueId = playerTwo.getLeague().getId();
		this.playerOneUserId = playerOne.getUserId();
		this.playerTwoUserId = playerTwo.getUserId();
		this.playerOneWins = playerOne.getWins();
		this.playerTwoWins = playerTwo.getWins();
	}
	
	/**
	 * Arguments whose names say player one go to the player-two accessors and the reverse:
	 * getPlayerTwoName returns playerOneName and getPlayerOneName returns playerTwoName. No
	 * argument reaches the player-one league id, so it stays 0.
	 */
	public DuelMatch(LevelId arena, String matchId, String playerOneName, String playerOneAvatarUrl,
					 String playerOneUserId, int playerOneTrophies, int playerOneLeagueId, int playerOneWins,
					 String playerTwoAvatarUrl, int playerTwoTrophies, String playerTwoName, int playerTwoWins,
					 String playerTwoUserId, String notes, int extraCount) {
		this.setArena(arena);
		this.setMatchId(matchId);
		this.setPlayerTwoName(playerOneName);
		this.setPlayerTwoAvatarUrl(playerOneAvatarUrl);
		this.setPlayerTwoTrophies(playerOneTrophies);
		this.setPlayerTwoLeagueId(playerOneLeagueId);
		this.setPlayerTwoUserId(playerOneUserId);
		this.setPlayerTwoWins(playerOneWins);
		this.setPlayerOneAvatarUrl(playerTwoAvatarUrl);
		this.setPlayerOneTrophies(playerTwoTrophies);
		this.setPlayerOneName(playerTwoName);
		this.setPlayerOneWins(playerTwoWins);
		this.setPlayerOneUserId(playerTwoUserId);
		this.setNotes(notes);
		this.setExtraCount(extraCount);
	}
	
	public LevelId getArena() {
		return arena;
	}
	
	public void setArena(LevelId arena) {
		this.arena = arena;
	}

	public String getPlayerTwoName() {
		return playerTwoName;
	}

	public void setPlayerTwoName(String playerName) {
		this.playerTwoName = playerName;
	}

	/**
	 * Reads the playerOneAvatarUrl field, which is the field the setter below writes.
	 */
	public String getPlayerTwoAvatarUrl() {
		return playerOneAvatarUrl;
	}

	public void setPlayerTwoAvatarUrl(String playerOneAvatarUrl) {
		this.playerOneAvatarUrl = playerOneAvatarUrl;
	}

	public String getPlayerTwoUserId() {
		return playerTwoUserId;
	}

	public void setPlayerTwoUserId(String playerTwoUserId) {
		this.playerTwoUserId = playerTwoUserId;
	}

	public String getPlayerOneName() {
		return playerOneName;
	}

	public void setPlayerOneName(String playerOneName) {
		this.playerOneName = playerOneName;
	}

	/**
	 * Reads playerTwoAvatarUrl, the field that setPlayerOneAvatarUrl writes.
	 */
	public String getPlayerOneAvatarUrl() {
		return playerTwoAvatarUrl;
	}

	public void setPlayerOneAvatarUrl(String playerOneAvatarUrl) {
		this.playerTwoAvatarUrl = playerOneAvatarUrl;
	}

	public String getMatchId() {
		return matchId;
	}

	public void setMatchId(String matchId) {
		this.matchId = matchId;
	}

	public String getPlayerOneUserId() {
		return playerOneUserId;
	}

	public void setPlayerOneUserId(String playerOneUserId) {
		this.playerOneUserId = playerOneUserId;
	}

	public int getPlayerOneWins() {
		return playerOneWins;
	}

	public void setPlayerOneWins(int playerOneWins) {
		this.playerOneWins = playerOneWins;
	}

	public int getPlayerOneTrophies() {
		return playerOneTrophies;
	}

	public void setPlayerOneTrophies(int playerOneTrophies) {
		this.playerOneTrophies = playerOneTrophies;
	}

	public int getPlayerTwoWins() {
		return playerTwoWins;
	}

	public void setPlayerTwoWins(int playerTwoWins) {
		this.playerTwoWins = playerTwoWins;
	}

	public int getPlayerTwoTrophies() {
		return playerTwoTrophies;
	}

	public void setPlayerTwoTrophies(int playerTwoTrophies) {
		this.playerTwoTrophies = playerTwoTrophies;
	}

	/**
	 * Has no setter, so only the participant-based constructor fills it.
	 */
	public int getPlayerOneLeagueId() {
		return playerOneLeagueId;
	}

	public int getPlayerTwoLeagueId() {
		return playerTwoLeagueId;
	}

	public void setPlayerTwoLeagueId(int playerTwoLeagueId) {
		this.playerTwoLeagueId = playerTwoLeagueId;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	public void setExtraCount(int extraCount) {
		this.extraCount = extraCount;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	/** A duel room holds the two riders. */
	public int getRoomSize() {
		return 2;
	}

	/** Extra coins the server promised for this match; none unless set. */
	public int getBonus() {
		return bonus;
	}

	public void setBonus(int bonus) {
		this.bonus = bonus;
	}
}
