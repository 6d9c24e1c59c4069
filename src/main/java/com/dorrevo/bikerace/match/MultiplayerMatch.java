/*
 * Holds the full state of a two-player, turn-based race between a creator and an opponent. That
 * state covers identities and display names, win counts and an active flag. It also holds two
 * parallel sets of turn results, a current turn and a last turn, each with world, level, per-side
 * time, PlayerEntry list, moto value and comments, plus app versions and two UTC timestamp
 * strings. Constructors derive the id with buildId, so both players arrive at the same key. The
 * validation methods test a match against the state expected at creation or during play, the clean
 * and reset methods null out turn data, and updateWithPartialData merges another snapshot of the
 * same session into this one. equals and hashCode cover every field except corrupted.
 */
package com.dorrevo.bikerace.match;

import android.annotation.SuppressLint;

import com.dorrevo.bikerace.multiplayer.PlayerEntry;
import com.dorrevo.bikerace.text.NameAbbreviator;

import java.io.Serializable;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Serializing an instance also serializes the PlayerEntry lists it holds, so their element type
 * has to be serializable as well.
 */
public class MultiplayerMatch implements Serializable {
	
	/**
	 * Declared explicitly so the serialization id does not shift with edits to the class body; a
	 * field change that breaks old streams would need a new value here.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Pair key produced by buildId from the two player ids; isPartialDataOfThisGameSession and
	 * resetAndRevalidate both read it.
	 */
	private String id;
	
	/**
	 * Set only by setPlayerIds or the copy constructor; the other constructors leave it null.
	 */
	private List<String> playerIds;
	
	private String creatorId;
	
	private String creatorName;
	
	/**
	 * Boxed so a snapshot can leave the count unknown; updateWithPartialData keeps the larger of
	 * two known values.
	 */
	private Integer creatorWinsCount;
	
	private String opponentId;
	
	private String opponentName;

	private Integer opponentWinsCount;

	/**
	 * Boxed Boolean; the constructors that build a new match set it to true.
	 */
	private Boolean isActive;
	
	/**
	 * Current-turn fields describe the turn in progress; a new match leaves all of them null,
	 * which isValidForCreation requires, and cleanCurrentTurn nulls them again.
	 */
	private Integer currentTurnNumber;
	
	private Integer currentTurnWorld;
	
	private Integer currentTurnLevel;
	
	private String currentTurnCreatorId;
	
	private Float currentTurnCreatorTime;
	
	private List<PlayerEntry> currentTurnCreatorData;
	
	private Float currentTurnOpponentTime;
	
	private List<PlayerEntry> currentTurnOpponentData;
	
	private Integer currentTurnCreatorMoto;
	
	private Integer currentTurnOpponentMoto;
	
	private String currentTurnCreatorComments;
	
	private String currentTurnOpponentComments;
	
	/**
	 * Last-turn fields hold the most recently recorded turn; a new match starts at number 0 with
	 * the creator as lastTurnCreatorId.
	 */
	private Integer lastTurnNumber;

	private Integer lastTurnWorld;
	
	private Integer lastTurnLevel;

	private String lastTurnCreatorId;
	
	private Float lastTurnCreatorTime;
	
	private List<PlayerEntry> lastTurnCreatorData;
	
	private Float lastTurnOpponentTime;
	
	private List<PlayerEntry> lastTurnOpponentData;
	
	private Integer lastTurnCreatorMoto;
	
	private Integer lastTurnOpponentMoto;
	
	private String lastTurnCreatorComments;
	
	private String lastTurnOpponentComments;
	
	/**
	 * App versions of each side; a new match starts the opponent at 0.
	 */
	private Integer creatorVersion;
	
	private Integer opponentVersion;

	/**
	 * Both timestamps are kept as UTC strings in the pattern yyyy-MM-dd'T'HH:mm:ss; the
	 * Date-taking setters format into it and the Date getters parse out of it.
	 */
	private String updatedAtTimeStamp;
	
	private String botDelayUntil;
	
	/**
	 * Primitive, so false by default; it is the only field left out of equals and hashCode, and
	 * the copy constructor always starts it at false.
	 */
	private boolean corrupted;
	
	// -- Utility
	
	public static String buildId(String player1, String player2) {
		String id;
		// When both ids are all digits they compare as BigInteger, so ids of different lengths
		// order by value, ids longer than a long still work, and the smaller goes first: "34" and
		// "12" give "12_34" in either argument order. Equal ids such as "5" and "5" fall to the
		// else branch and give "5_5".
		if (MultiplayerMatch.isNumeric(player1) && MultiplayerMatch.isNumeric(player2)) {
			if (new BigInteger(player1).compareTo(new BigInteger(player2)) < 0) {
				id = player1 + "_" + player2;
			} else {
				id = player2 + "_" + player1;
			}
		} else {
			// Otherwise plain String.compareTo decides, and here the larger string goes first:
			// "ab" and "cd" give "cd_ab". A mix such as "12" and "ab" takes this branch and gives
			// "ab_12", since digits sort before letters.
			if (player1.compareTo(player2) > 0) {
				id = player1 + "_" + player2;
			} else {
				id = player2 + "_" + player1;
			}
		}
		return id;
	}
	
	/**
	 * Whole-string match of one or more digits 0-9: the empty string, signs and spaces all give
	 * false, and a null argument throws NullPointerException.
	 */
	public static boolean isNumeric(String str) {   
	    return str.matches("^(\\d)+$");   
	}
	
	// -- Constructor
	
	public MultiplayerMatch(MultiplayerMatch from) {
		// Field-by-field copy through the getters. Strings and boxed numbers are immutable, but
		// the four PlayerEntry lists and playerIds are the same list objects as in from, so
		// changing a list through either match changes both. corrupted is not taken over.
		id = from.getId();
		playerIds = from.getPlayerIds();
		creatorId = from.getCreatorId();
		creatorName = from.getCreatorName();
		creatorWinsCount = from.getCreatorWinsCount();
		opponentId = from.getOpponentId();
		opponentName = from.getOpponentName();
		opponentWinsCount = from.getOpponentWinsCount();
		isActive = from.isActive();
		
		currentTurnNumber = from.getCurrentTurnNumber();
		currentTurnWorld = from.getCurrentTurnWorld();
		currentTurnLevel = from.getCurrentTurnLevel();
		currentTurnCreatorId = from.getCurrentTurnCreatorId();
		currentTurnCreatorTime = from.getCurrentTurnCreatorTime();
		currentTurnCreatorData = from.getCurrentTurnCreatorData();
		currentTurnOpponentTime = from.getCurrentTurnOpponentTime();
		currentTurnOpponentData = from.getCurrentTurnOpponentData();
		currentTurnCreatorMoto = from.getCurrentTurnCreatorMoto();
		currentTurnOpponentMoto = from.getCurrentTurnOpponentMoto();
		currentTurnCreatorComments = from.getCurrentTurnCreatorComments();
		currentTurnOpponentComments = from.getCurrentTurnOpponentComments();
		
		lastTurnNumber = from.getLastTurnNumber();
		lastTurnWorld = from.getLastTurnWorld();
		lastTurnLevel = from.getLastTurnLevel();
		lastTurnCreatorId = from.getLastTurnCreatorId();
		lastTurnCreatorTime = from.getLastTurnCreatorTime();
		lastTurnCreatorData = from.getLastTurnCreatorData();
		lastTurnOpponentTime = from.getLastTurnOpponentTime();
		lastTurnOpponentData = from.getLastTurnOpponentData();
		lastTurnCreatorMoto = from.getLastTurnCreatorMoto();
		lastTurnOpponentMoto = from.getLastTurnOpponentMoto();
		lastTurnCreatorComments = from.getLastTurnCreatorComments();
		lastTurnOpponentComments = from.getLastTurnOpponentComments();
		
		creatorVersion = from.getCreatorVersion();
		opponentVersion = from.getOpponentVersion();
		
		updatedAtTimeStamp = from.getUpdatedAtTimestamp();
		
		botDelayUntil = from.getBotDelayUntil();
		
		corrupted = false;
	}
	
	/**
	 * Same as the seven-argument constructor, plus the creator's result for the opening turn
	 * stored as last-turn data; the opponent's last-turn fields stay null, as isValidForCreation
	 * requires.
	 */
	public MultiplayerMatch(String creatorId, String creatorName, String opponentId, String opponentName, Integer lastTurnWorld, Integer lastTurnLevel, Float creatorTime, List<PlayerEntry> creatorData, Integer creatorMoto, Integer creatorAppVersion) {
		this(creatorId, creatorName, opponentId, opponentName, lastTurnWorld, lastTurnLevel, creatorAppVersion);
		lastTurnCreatorTime = creatorTime;
		lastTurnCreatorData = creatorData;
		lastTurnCreatorMoto = creatorMoto;
	}
	
	/**
	 * Builds a match that isValidForCreation accepts when the ids differ, both abbreviated names
	 * are non-null, and world and level are given. It starts at turn number 0 with the creator as
	 * last-turn creator, zero wins, the match active, opponent version 0 and every current-turn
	 * field null.
	 */
	public MultiplayerMatch(String creatorId, String creatorName, String opponentId, String opponentName, Integer lastTurnWorld, Integer lastTurnLevel, Integer creatorAppVersion) {
		// The id depends only on the pair of ids and not on who created the match, so each player
		// computes the same key.
		id = buildId(creatorId, opponentId);
		this.creatorId = creatorId;
		// Names are stored after NameAbbreviator.abbreviate; the plain setters below store names
		// unchanged.
		this.creatorName = NameAbbreviator.abbreviate(creatorName);
		this.opponentId = opponentId;
		this.opponentName = NameAbbreviator.abbreviate(opponentName);
		lastTurnCreatorId = creatorId;
		this.lastTurnWorld = lastTurnWorld;
		this.lastTurnLevel = lastTurnLevel;
		lastTurnNumber = 0;
		creatorWinsCount = 0;
		opponentWinsCount = 0;
		isActive = true;
		creatorVersion = creatorAppVersion;
		opponentVersion = 0;
	}

	/**
	 * Leaves every object field null and corrupted false; callers fill it through the setters, and
	 * isValidForPlaying then reports whether required parts are still missing.
	 */
	public MultiplayerMatch() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<String> getPlayerIds() {
		return playerIds;
	}

	public void setPlayerIds(List<String> playerIds) {
		this.playerIds = playerIds;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public Integer getCreatorWinsCount() {
		return creatorWinsCount;
	}

	public void setCreatorWinsCount(Integer creatorWinsCount) {
		this.creatorWinsCount = creatorWinsCount;
	}

	public String getOpponentId() {
		return opponentId;
	}

	public void setOpponentId(String opponentId) {
		this.opponentId = opponentId;
	}

	public String getOpponentName() {
		return opponentName;
	}

	public void setOpponentName(String opponentName) {
		this.opponentName = opponentName;
	}

	public Integer getOpponentWinsCount() {
		return opponentWinsCount;
	}

	public void setOpponentWinsCount(Integer opponentWinsCount) {
		this.opponentWinsCount = opponentWinsCount;
	}

	/**
	 * Returns the boxed flag, so null is possible for a match built with the no-arg constructor.
	 */
	public Boolean isActive() {
		return isActive;
	}

	public void setActive(Boolean isActive) {
		this.isActive = isActive;
	}

	public Integer getCurrentTurnNumber() {
		return currentTurnNumber;
	}

	public void setCurrentTurnNumber(Integer currentTurnNumber) {
		this.currentTurnNumber = currentTurnNumber;
	}

	public Integer getCurrentTurnWorld() {
		return currentTurnWorld;
	}

	public void setCurrentTurnWorld(Integer currentTurnWorld) {
		this.currentTurnWorld = currentTurnWorld;
	}

	public Integer getCurrentTurnLevel() {
		return currentTurnLevel;
	}

	public void setCurrentTurnLevel(Integer currentTurnLevel) {
		this.currentTurnLevel = currentTurnLevel;
	}

	public String getCurrentTurnCreatorId() {
		return currentTurnCreatorId;
	}

	public void setCurrentTurnCreatorId(String currentTurnCreatorId) {
		this.currentTurnCreatorId = currentTurnCreatorId;
	}

	public Float getCurrentTurnCreatorTime() {
		return currentTurnCreatorTime;
	}

	public void setCurrentTurnCreatorTime(Float currentTurnCreatorTime) {
		this.currentTurnCreatorTime = currentTurnCreatorTime;
	}

	public Float getCurrentTurnOpponentTime() {
		return currentTurnOpponentTime;
	}

	public void setCurrentTurnOpponentTime(Float currentTurnOpponentTime) {
		this.currentTurnOpponentTime = currentTurnOpponentTime;
	}

	public Integer getCurrentTurnCreatorMoto() {
		return currentTurnCreatorMoto;
	}

	public void setCurrentTurnCreatorMoto(Integer currentTurnCreatorMoto) {
		this.currentTurnCreatorMoto = currentTurnCreatorMoto;
	}

	public Integer getCurrentTurnOpponentMoto() {
		return currentTurnOpponentMoto;
	}

	public void setCurrentTurnOpponentMoto(Integer currentTurnOpponentMoto) {
		this.currentTurnOpponentMoto = currentTurnOpponentMoto;
	}

	public String getCurrentTurnCreatorComments() {
		return currentTurnCreatorComments;
	}

	public void setCurrentTurnCreatorComments(String currentTurnCreatorComments) {
		this.currentTurnCreatorComments = currentTurnCreatorComments;
	}

	public String getCurrentTurnOpponentComments() {
		return currentTurnOpponentComments;
	}

	public void setCurrentTurnOpponentComments(
			String currentTurnOpponentComments) {
		this.currentTurnOpponentComments = currentTurnOpponentComments;
	}

	public Integer getLastTurnNumber() {
		return lastTurnNumber;
	}

	public void setLastTurnNumber(Integer lastTurnNumber) {
		this.lastTurnNumber = lastTurnNumber;
	}

	public Integer getLastTurnWorld() {
		return lastTurnWorld;
	}

	public void setLastTurnWorld(Integer lastTurnWorld) {
		this.lastTurnWorld = lastTurnWorld;
	}

	public Integer getLastTurnLevel() {
		return lastTurnLevel;
	}

	public void setLastTurnLevel(Integer lastTurnLevel) {
		this.lastTurnLevel = lastTurnLevel;
	}

	public String getLastTurnCreatorId() {
		return lastTurnCreatorId;
	}

	public void setLastTurnCreatorId(String lastTurnCreatorId) {
		this.lastTurnCreatorId = lastTurnCreatorId;
	}

	public Float getLastTurnCreatorTime() {
		return lastTurnCreatorTime;
	}

	public void setLastTurnCreatorTime(Float lastTurnCreatorTime) {
		this.lastTurnCreatorTime = lastTurnCreatorTime;
	}

	public Float getLastTurnOpponentTime() {
		return lastTurnOpponentTime;
	}

	public void setLastTurnOpponentTime(Float lastTurnOpponentTime) {
		this.lastTurnOpponentTime = lastTurnOpponentTime;
	}

	public Integer getLastTurnCreatorMoto() {
		return lastTurnCreatorMoto;
	}

	public void setLastTurnCreatorMoto(Integer lastTurnCreatorMoto) {
		this.lastTurnCreatorMoto = lastTurnCreatorMoto;
	}

	public Integer getLastTurnOpponentMoto() {
		return lastTurnOpponentMoto;
	}

	public void setLastTurnOpponentMoto(Integer lastTurnOpponentMoto) {
		this.lastTurnOpponentMoto = lastTurnOpponentMoto;
	}

	public String getLastTurnCreatorComments() {
		return lastTurnCreatorComments;
	}

	public void setLastTurnCreatorComments(String lastTurnCreatorComments) {
		this.lastTurnCreatorComments = lastTurnCreatorComments;
	}

	public String getLastTurnOpponentComments() {
		return lastTurnOpponentComments;
	}

	public void setLastTurnOpponentComments(String lastTurnOpponentComments) {
		this.lastTurnOpponentComments = lastTurnOpponentComments;
	}
	
	/**
	 * Formats in UTC to whole seconds, dropping milliseconds: a time 750 ms past a second is
	 * stored, and later parsed back by getUpdatedAtDate, as that whole second. A new
	 * SimpleDateFormat per call means that non-thread-safe class is never shared between callers.
	 */
	@SuppressLint("SimpleDateFormat")
	public void setUpdatedAtTimestamp(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		updatedAtTimeStamp = format.format(date);
	}
	
	/**
	 * Stores the string as given without checking the pattern; getUpdatedAtDate turns anything
	 * unparseable into the epoch.
	 */
	public void setUpdatedAtTimestamp(String timeStamp) {
		updatedAtTimeStamp = timeStamp;
	}
	
	public String getUpdatedAtTimestamp() {
		return updatedAtTimeStamp;
	}
	
	/**
	 * Parses with the same pattern and UTC zone used for formatting. A null field or a
	 * ParseException leaves updateDate null, and the method then returns new Date(0), so callers
	 * never receive null and a missing stamp reads as the epoch.
	 */
	@SuppressLint("SimpleDateFormat")
	public Date getUpdatedAtDate() {
		Date updateDate = null;
		if (updatedAtTimeStamp != null) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
			    updateDate = format.parse(updatedAtTimeStamp);
			} catch (ParseException e) {}
		}
		if (updateDate == null) {
			updateDate = new Date(0);
		}
		return updateDate;
	}

	/**
	 * Same UTC, whole-second format as setUpdatedAtTimestamp, applied to the bot delay stamp.
	 */
	@SuppressLint("SimpleDateFormat")
	public void setBotDelayUntil(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		botDelayUntil = format.format(date);
	}
	
	public void setBotDelayUntil(String timeStamp) {
		botDelayUntil = timeStamp;
	}
	
	public String getBotDelayUntil() {
		return botDelayUntil;
	}
	
	/**
	 * Same parse and epoch fallback as getUpdatedAtDate: a null, empty or malformed botDelayUntil
	 * yields new Date(0), which any comparison against a current time after 1970 sees as already
	 * past.
	 */
	@SuppressLint("SimpleDateFormat")
	public Date getBotDelayUntilDate() {
		Date botDelayDate = null;
		if (botDelayUntil != null) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
			    botDelayDate = format.parse(botDelayUntil);
			} catch (ParseException e) {}
		}
		if (botDelayDate == null) {
			botDelayDate = new Date(0);
		}
		return botDelayDate;
	}
	
	/**
	 * Plain flag; nothing in this class passes true, while reset and resetAndRevalidate clear it.
	 */
	public void setCorrupted(boolean corrupted) {
		this.corrupted = corrupted;
	}
	
	public boolean isCorrupted() {
		return corrupted;
	}

	/**
	 * Folds each field except corrupted into the result with the usual 31 multiplier, counting
	 * null as 0. It uses the same field set as equals, so equal matches hash alike. For the
	 * version fields, intValue gives the same number Integer.hashCode would. Lists hash by their
	 * elements, so mutating a held PlayerEntry list changes the hash of a match already stored in
	 * a hash set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((creatorId == null) ? 0 : creatorId.hashCode());
		result = prime * result
				+ ((creatorName == null) ? 0 : creatorName.hashCode());
		result = prime
				* result
				+ ((creatorWinsCount == null) ? 0 : creatorWinsCount.hashCode());
		result = prime
				* result
				+ ((currentTurnCreatorComments == null) ? 0
						: currentTurnCreatorComments.hashCode());
		result = prime
				* result
				+ ((currentTurnCreatorData == null) ? 0 : currentTurnCreatorData
						.hashCode());
		result = prime
				* result
				+ ((currentTurnCreatorId == null) ? 0 : currentTurnCreatorId
						.hashCode());
		result = prime
				* result
				+ ((currentTurnCreatorMoto == null) ? 0 : currentTurnCreatorMoto
						.hashCode());
		result = prime
				* result
				+ ((currentTurnCreatorTime == null) ? 0 : currentTurnCreatorTime
						.hashCode());
		result = prime
				* result
				+ ((currentTurnLevel == null) ? 0 : currentTurnLevel.hashCode());
		result = prime
				* result
				+ ((currentTurnNumber == null) ? 0 : currentTurnNumber.hashCode());
		result = prime
				* result
				+ ((currentTurnOpponentComments == null) ? 0
						: currentTurnOpponentComments.hashCode());
		result = prime
				* result
				+ ((currentTurnOpponentData == null) ? 0 : currentTurnOpponentData
						.hashCode());
		result = prime
				* result
				+ ((currentTurnOpponentMoto == null) ? 0 : currentTurnOpponentMoto
						.hashCode());
		result = prime
				* result
				+ ((currentTurnOpponentTime == null) ? 0
						: currentTurnOpponentTime.hashCode());
		result = prime
				* result
				+ ((currentTurnWorld == null) ? 0 : currentTurnWorld.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((isActive == null) ? 0 : isActive.hashCode());
		result = prime
				* result
				+ ((lastTurnCreatorComments == null) ? 0
						: lastTurnCreatorComments.hashCode());
		result = prime
				* result
				+ ((lastTurnCreatorData == null) ? 0 : lastTurnCreatorData.hashCode());
		result = prime
				* result
				+ ((lastTurnCreatorId == null) ? 0 : lastTurnCreatorId.hashCode());
		result = prime
				* result
				+ ((lastTurnCreatorMoto == null) ? 0 : lastTurnCreatorMoto
						.hashCode());
		result = prime
				* result
				+ ((lastTurnCreatorTime == null) ? 0 : lastTurnCreatorTime
						.hashCode());
		result = prime
				* result
				+ ((lastTurnLevel == null) ? 0 : lastTurnLevel.hashCode());
		result = prime
				* result
				+ ((lastTurnNumber == null) ? 0 : lastTurnNumber.hashCode());
		result = prime
				* result
				+ ((lastTurnOpponentComments == null) ? 0
						: lastTurnOpponentComments.hashCode());
		result = prime
				* result
				+ ((lastTurnOpponentData == null) ? 0
						: lastTurnOpponentData.hashCode());
		result = prime
				* result
				+ ((lastTurnOpponentMoto == null) ? 0 : lastTurnOpponentMoto
						.hashCode());
		result = prime
				* result
				+ ((lastTurnOpponentTime == null) ? 0 : lastTurnOpponentTime
						.hashCode());
		result = prime
				* result
				+ ((lastTurnWorld == null) ? 0 : lastTurnWorld.hashCode());
		result = prime
				* result
				+ ((opponentId == null) ? 0 : opponentId.hashCode());
		result = prime
				* result
				+ ((opponentName == null) ? 0 : opponentName.hashCode());
		result = prime
				* result
				+ ((opponentWinsCount == null) ? 0 : opponentWinsCount
						.hashCode());
		result = prime
				* result
				+ ((playerIds == null) ? 0 : playerIds.hashCode());
		result = prime
				* result
				+ ((creatorVersion == null) ? 0 : creatorVersion
						.intValue());
		result = prime
				* result
				+ ((opponentVersion == null) ? 0 : opponentVersion
						.intValue());
		result = prime
				* result
				+ ((updatedAtTimeStamp == null) ? 0 : updatedAtTimeStamp
						.hashCode());
		result = prime
				* result
				+ ((botDelayUntil == null) ? 0 : botDelayUntil
						.hashCode());
		return result;
	}

	/**
	 * Null-aware comparison of each field except corrupted, requiring exactly the same class and
	 * returning false at the first difference. Lists compare element by element in order through
	 * PlayerEntry's equals. Float.equals compares bit patterns, so 0.0f and -0.0f differ while two
	 * NaN times are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MultiplayerMatch other = (MultiplayerMatch) obj;
		if (creatorId == null) {
			if (other.creatorId != null)
				return false;
		} else if (!creatorId.equals(other.creatorId))
			return false;
		if (creatorName == null) {
			if (other.creatorName != null)
				return false;
		} else if (!creatorName.equals(other.creatorName))
			return false;
		if (creatorWinsCount == null) {
			if (other.creatorWinsCount != null)
				return false;
		} else if (!creatorWinsCount.equals(other.creatorWinsCount))
			return false;
		if (currentTurnCreatorComments == null) {
			if (other.currentTurnCreatorComments != null)
				return false;
		} else if (!currentTurnCreatorComments
				.equals(other.currentTurnCreatorComments))
			return false;
		if (currentTurnCreatorData == null) {
			if (other.currentTurnCreatorData != null)
				return false;
		} else if (!currentTurnCreatorData
				.equals(other.currentTurnCreatorData))
			return false;
		if (currentTurnCreatorId == null) {
			if (other.currentTurnCreatorId != null)
				return false;
		} else if (!currentTurnCreatorId.equals(other.currentTurnCreatorId))
			return false;
		if (currentTurnCreatorMoto == null) {
			if (other.currentTurnCreatorMoto != null)
				return false;
		} else if (!currentTurnCreatorMoto
				.equals(other.currentTurnCreatorMoto))
			return false;
		if (currentTurnCreatorTime == null) {
			if (other.currentTurnCreatorTime != null)
				return false;
		} else if (!currentTurnCreatorTime
				.equals(other.currentTurnCreatorTime))
			return false;
		if (currentTurnLevel == null) {
			if (other.currentTurnLevel != null)
				return false;
		} else if (!currentTurnLevel.equals(other.currentTurnLevel))
			return false;
		if (currentTurnNumber == null) {
			if (other.currentTurnNumber != null)
				return false;
		} else if (!currentTurnNumber.equals(other.currentTurnNumber))
			return false;
		if (currentTurnOpponentComments == null) {
			if (other.currentTurnOpponentComments != null)
				return false;
		} else if (!currentTurnOpponentComments
				.equals(other.currentTurnOpponentComments))
			return false;
		if (currentTurnOpponentData == null) {
			if (other.currentTurnOpponentData != null)
				return false;
		} else if (!currentTurnOpponentData
				.equals(other.currentTurnOpponentData))
			return false;
		if (currentTurnOpponentMoto == null) {
			if (other.currentTurnOpponentMoto != null)
				return false;
		} else if (!currentTurnOpponentMoto
				.equals(other.currentTurnOpponentMoto))
			return false;
		if (currentTurnOpponentTime == null) {
			if (other.currentTurnOpponentTime != null)
				return false;
		} else if (!currentTurnOpponentTime
				.equals(other.currentTurnOpponentTime))
			return false;
		if (currentTurnWorld == null) {
			if (other.currentTurnWorld != null)
				return false;
		} else if (!currentTurnWorld.equals(other.currentTurnWorld))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (isActive == null) {
			if (other.isActive != null)
				return false;
		} else if (!isActive.equals(other.isActive))
			return false;
		if (lastTurnCreatorComments == null) {
			if (other.lastTurnCreatorComments != null)
				return false;
		} else if (!lastTurnCreatorComments
				.equals(other.lastTurnCreatorComments))
			return false;
		if (lastTurnCreatorData == null) {
			if (other.lastTurnCreatorData != null)
				return false;
		} else if (!lastTurnCreatorData.equals(other.lastTurnCreatorData))
			return false;
		if (lastTurnCreatorId == null) {
			if (other.lastTurnCreatorId != null)
				return false;
		} else if (!lastTurnCreatorId.equals(other.lastTurnCreatorId))
			return false;
		if (lastTurnCreatorMoto == null) {
			if (other.lastTurnCreatorMoto != null)
				return false;
		} else if (!lastTurnCreatorMoto.equals(other.lastTurnCreatorMoto))
			return false;
		if (lastTurnCreatorTime == null) {
			if (other.lastTurnCreatorTime != null)
				return false;
		} else if (!lastTurnCreatorTime.equals(other.lastTurnCreatorTime))
			return false;
		if (lastTurnLevel == null) {
			if (other.lastTurnLevel != null)
				return false;
		} else if (!lastTurnLevel.equals(other.lastTurnLevel))
			return false;
		if (lastTurnNumber == null) {
			if (other.lastTurnNumber != null)
				return false;
		} else if (!lastTurnNumber.equals(other.lastTurnNumber))
			return false;
		if (lastTurnOpponentComments == null) {
			if (other.lastTurnOpponentComments != null)
				return false;
		} else if (!lastTurnOpponentComments
				.equals(other.lastTurnOpponentComments))
			return false;
		if (lastTurnOpponentData == null) {
			if (other.lastTurnOpponentData != null)
				return false;
		} else if (!lastTurnOpponentData
				.equals(other.lastTurnOpponentData))
			return false;
		if (lastTurnOpponentMoto == null) {
			if (other.lastTurnOpponentMoto != null)
				return false;
		} else if (!lastTurnOpponentMoto
				.equals(other.lastTurnOpponentMoto))
			return false;
		if (lastTurnOpponentTime == null) {
			if (other.lastTurnOpponentTime != null)
				return false;
		} else if (!lastTurnOpponentTime
				.equals(other.lastTurnOpponentTime))
			return false;
		if (lastTurnWorld == null) {
			if (other.lastTurnWorld != null)
				return false;
		} else if (!lastTurnWorld.equals(other.lastTurnWorld))
			return false;
		if (opponentId == null) {
			if (other.opponentId != null)
				return false;
		} else if (!opponentId.equals(other.opponentId))
			return false;
		if (opponentName == null) {
			if (other.opponentName != null)
				return false;
		} else if (!opponentName.equals(other.opponentName))
			return false;
		if (opponentWinsCount == null) {
			if (other.opponentWinsCount != null)
				return false;
		} else if (!opponentWinsCount.equals(other.opponentWinsCount))
			return false;
		if (playerIds == null) {
			if (other.playerIds != null)
				return false;
		} else if (!playerIds.equals(other.playerIds))
			return false;		
		if (creatorVersion == null) {
			if (other.creatorVersion != null)
				return false;
		} else if (!creatorVersion.equals(other.creatorVersion))
			return false;
		if (opponentVersion == null) {
			if (other.opponentVersion != null)
				return false;
		} else if (!opponentVersion.equals(other.opponentVersion))
			return false;
		if (updatedAtTimeStamp == null) {
			if (other.updatedAtTimeStamp != null)
				return false;
		} else if (!updatedAtTimeStamp.equals(other.updatedAtTimeStamp))
			return false;
		if (botDelayUntil == null) {
			if (other.botDelayUntil != null)
				return false;
		} else if (!botDelayUntil.equals(other.botDelayUntil))
			return false;
		return true;
	}

	public List<PlayerEntry> getCurrentTurnCreatorData() {
		return currentTurnCreatorData;
	}

	public void setCurrentTurnCreatorData(List<PlayerEntry> currentTurnCreatorData) {
		this.currentTurnCreatorData = currentTurnCreatorData;
	}

	public List<PlayerEntry> getCurrentTurnOpponentData() {
		return currentTurnOpponentData;
	}

	public void setCurrentTurnOpponentData(List<PlayerEntry> currentTurnOpponentData) {
		this.currentTurnOpponentData = currentTurnOpponentData;
	}
	
	
	public void setLastTurnCreatorData(List<PlayerEntry> lastTurnCreatorData) {
		this.lastTurnCreatorData = lastTurnCreatorData;
	}

	public void setLastTurnOpponentData(List<PlayerEntry> lastTurnOpponentData) {
		this.lastTurnOpponentData = lastTurnOpponentData;
	}
	
	public List<PlayerEntry> getLastTurnCreatorData() {
		return lastTurnCreatorData;
	}

	public List<PlayerEntry> getLastTurnOpponentData() {
		return lastTurnOpponentData;
	}

	public void setCreatorVersion(Integer creatorVersion) {
		this.creatorVersion = creatorVersion;
	}
	
	public Integer getCreatorVersion() {
		return creatorVersion;
	}
	
	public void setOpponentVersion(Integer opponentVersion) {
		this.opponentVersion = opponentVersion;
	}
	
	public Integer getOpponentVersion() {
		return opponentVersion;
	}

	/**
	 * Accepts only the freshly created state. The ids must be distinct and non-null, the match
	 * active, wins and turn number zero, and the creator the last-turn creator. Names and
	 * last-turn world and level must be present, and there must be no opponent or current-turn
	 * results. The creator's own last-turn results are not checked, so either public constructor
	 * with valid arguments passes.
	 */
	public boolean isValidForCreation() {
		if (getCreatorId() == null || getOpponentId() == null || getCreatorId().equals(getOpponentId())) {
			return false;
		}
		
		// The Integer values are unboxed for the comparison with 0, so 0 passes and any other
		// count fails.
		if (!isActive ||
			getCreatorWinsCount() != 0 || getOpponentWinsCount() != 0 ||
			getLastTurnNumber() != 0 || !getCreatorId().equals(getLastTurnCreatorId())) {
			return false;
		}
		
		if (getCreatorName() == null || getOpponentName() == null || getLastTurnWorld() == null || getLastTurnLevel() == null) {
			return false;
		}
		
		// The opponent has not played yet at creation, so any opponent last-turn value makes the
		// match invalid.
		if (getLastTurnOpponentData() != null  || getLastTurnOpponentMoto() != null || getLastTurnOpponentTime() != null) {
			return false;
		}

		if (getCurrentTurnWorld() != null || getCurrentTurnLevel() != null ||
			getCurrentTurnCreatorMoto() != null || getCurrentTurnCreatorTime() != null || getCurrentTurnCreatorData() != null ||
			getCurrentTurnOpponentMoto() != null || getCurrentTurnOpponentTime() != null || getCurrentTurnOpponentData() != null) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Unlike isValidForCreation, this never returns early: every check runs and can only turn
	 * isValid to false. Passing mustBeActive as false lets an inactive match through.
	 */
	public boolean isValidForPlaying(boolean mustBeActive) {
		boolean isValid;
		
		isValid = getCreatorId() != null && getOpponentId() != null && !getCreatorId().equals(getOpponentId());
		
		if (mustBeActive && !isActive) {
			isValid = false;
		}
		
		if (getCreatorName() == null || getOpponentName() == null || getLastTurnWorld() == null || getLastTurnLevel() == null) {
			isValid = false;
		}

		// The results required grow with the turn number: 0 needs none, 1 needs the creator's
		// last-turn data and time, and 2 or more also needs the opponent's. For example, number 2
		// with lastTurnOpponentTime null gives false even if everything else is set. A negative
		// number skips the result checks.
		if (getLastTurnNumber() == null) {
			isValid = false;
		} else if (getLastTurnNumber() >= 1) {
			if (getLastTurnCreatorData() == null || getLastTurnCreatorTime() == null) {
				isValid = false;
			}
			if (getLastTurnNumber() >= 2) {
				if (getLastTurnOpponentData() == null || getLastTurnOpponentTime() == null) {
					isValid = false;
				}
			}
		}
		
		return isValid;
	}
	
	/**
	 * Acts only on an active match that has an id. If the two player ids are missing or equal, it
	 * rebuilds them from the id, then fills missing names with "Guest". It then restarts the turn
	 * sequence at world 1, level 1, number 0, with the creator as last-turn creator. Win counts,
	 * versions and isActive are kept.
	 */
	@Deprecated
	public void resetAndRevalidate(String facebookId) {
		String matchId = getId();
		if (isActive && matchId != null) {
			if (getCreatorId() == null || getOpponentId() == null || getCreatorId().equals(getOpponentId())) {
				// Splits at the last underscore: "12_34" gives p1 "12" and p2 "34". An id with no
				// underscore (index -1) or with one only at index 0 is skipped, and the ids then
				// stay as they were.
				int sepIdx = matchId.lastIndexOf("_");
				if (sepIdx > 0 && sepIdx < matchId.length()) {
					String p1 = matchId.substring(0, sepIdx);
					String p2 = matchId.substring(sepIdx+1, matchId.length());
					
					// The passed id always becomes the creator and the opponent becomes the other
					// half; if the passed id matches neither half, the opponent id is left
					// unchanged.
					setCreatorId(facebookId);
					if (p1.equals(facebookId)) {
						setOpponentId(p2);
					} else if (p2.equals(facebookId)) {
						setOpponentId(p1);
					}
				}
			}
			
			if (getCreatorName() == null) {
				setCreatorName("Guest");
			}
			
			if (getOpponentName() == null) {
				setOpponentName("Guest");
			}

			// Both turns are cleared first and then partly set again below; in the reverse order
			// cleanLastTurn would wipe lastTurnCreatorId, world, level and number.
			cleanCurrentTurn();
			cleanLastTurn();
			lastTurnCreatorId = getCreatorId();
			lastTurnWorld = 1;
			lastTurnLevel = 1;
			lastTurnNumber = 0;
			// Empty stamps do not parse, so getUpdatedAtDate and getBotDelayUntilDate return the
			// epoch for this match afterwards.
			updatedAtTimeStamp = "";
			botDelayUntil = "";
			corrupted = false;
		}		
	}
	
	/**
	 * Nulls all twelve current-turn fields through their setters, including currentTurnNumber,
	 * which isPartialDataOfThisGameSession then reads as no turn in progress.
	 */
	public void cleanCurrentTurn() {
		setCurrentTurnCreatorComments(null);
		setCurrentTurnCreatorData(null);
		setCurrentTurnCreatorId(null);
		setCurrentTurnCreatorMoto(null);
		setCurrentTurnCreatorTime(null);
		setCurrentTurnOpponentComments(null);
		setCurrentTurnOpponentData(null);
		setCurrentTurnOpponentMoto(null);
		setCurrentTurnOpponentTime(null);
		setCurrentTurnLevel(null);
		setCurrentTurnWorld(null);
		setCurrentTurnNumber(null);
	}
	
	/**
	 * Nulls all twelve last-turn fields, lastTurnNumber included, so afterwards isValidForPlaying
	 * fails until number, world and level are set again.
	 */
	public void cleanLastTurn() {
		setLastTurnCreatorComments(null);
		setLastTurnCreatorData(null);
		setLastTurnCreatorId(null);
		setLastTurnCreatorMoto(null);
		setLastTurnCreatorTime(null);
		setLastTurnOpponentComments(null);
		setLastTurnOpponentData(null);
		setLastTurnOpponentMoto(null);
		setLastTurnOpponentTime(null);
		setLastTurnLevel(null);
		setLastTurnWorld(null);
		setLastTurnNumber(null);
	}
	
	/**
	 * Clears both turns, sets lastTurnNumber and both win counts to 0, and clears corrupted. Ids,
	 * names, isActive, versions and timestamps are kept. Last-turn world and level stay null, so
	 * isValidForPlaying reports false until they are set.
	 */
	public void reset() {
		cleanCurrentTurn();
		cleanLastTurn();
		setLastTurnNumber(0);
		setOpponentWinsCount(0);
		setCreatorWinsCount(0);
		setCorrupted(false);
	}
	
	/**
	 * Two snapshots belong to the same session when their ids match, their last-turn numbers are
	 * non-null and equal, and their current-turn numbers are both null or equal. Since && binds
	 * tighter than ||, the last part reads as (both null) or (this non-null and equal). For
	 * example, last 3 and 3 with current null and 4 gives false. The argument must not be null.
	 */
	public boolean isPartialDataOfThisGameSession(MultiplayerMatch match) {
		return id != null && id.equals(match.id) && lastTurnNumber != null && 
				lastTurnNumber.equals(match.lastTurnNumber) &&
				(currentTurnNumber == null && match.currentTurnNumber == null || 
				currentTurnNumber != null && currentTurnNumber.equals(match.currentTurnNumber));
	}
	
	/**
	 * Fills gaps in this match from another snapshot of the same session, and does nothing
	 * otherwise. Values already here win, except that win counts take the larger known value and a
	 * time of 0 counts as missing. id, playerIds, isActive and corrupted are never taken over, and
	 * the turn numbers are already equal by the guard. Lists are taken by reference, not copied.
	 */
	public void updateWithPartialData(MultiplayerMatch match) {
		if (isPartialDataOfThisGameSession(match)) {
			if (creatorId == null) creatorId = match.creatorId;
			if (creatorName == null) creatorName = match.creatorName;
			// With 2 here and 3 in match the result is 3, and with 3 here and 2 there it stays 3.
			// A null in match keeps the local value, while a null here takes whatever match holds,
			// null included.
			if (creatorWinsCount == null || (match.creatorWinsCount != null && creatorWinsCount < match.creatorWinsCount)) {
				creatorWinsCount = match.creatorWinsCount;
			}
			if (opponentId == null) opponentId = match.opponentId;

			if (opponentName == null) opponentName = match.opponentName;
			if (opponentWinsCount == null || (match.opponentWinsCount != null && opponentWinsCount < match.opponentWinsCount)) {
				opponentWinsCount = match.opponentWinsCount;
			}

			if (lastTurnCreatorComments == null) lastTurnCreatorComments = match.lastTurnCreatorComments;
			if (lastTurnCreatorData == null) lastTurnCreatorData = match.lastTurnCreatorData;
			if (lastTurnCreatorId == null) lastTurnCreatorId = match.lastTurnCreatorId;
			if (lastTurnCreatorMoto == null) lastTurnCreatorMoto = match.lastTurnCreatorMoto;
			// The Float is unboxed only after the null test, and 0.0f is treated like null: 0 here
			// with 41.5 there gives 41.5, while 0 here with null there leaves null.
			if (lastTurnCreatorTime == null || lastTurnCreatorTime == 0) lastTurnCreatorTime = match.lastTurnCreatorTime;
			if (lastTurnLevel == null) lastTurnLevel = match.lastTurnLevel;

			if (lastTurnOpponentComments == null) lastTurnOpponentComments = match.lastTurnOpponentComments;
			if (lastTurnOpponentData == null) lastTurnOpponentData = match.lastTurnOpponentData;
			if (lastTurnOpponentMoto == null) lastTurnOpponentMoto = match.lastTurnOpponentMoto;
			if (lastTurnOpponentTime == null || lastTurnOpponentTime == 0) lastTurnOpponentTime = match.lastTurnOpponentTime;
			if (lastTurnWorld == null) lastTurnWorld = match.lastTurnWorld;
			
			if (currentTurnCreatorComments == null) currentTurnCreatorComments = match.currentTurnCreatorComments;
			if (currentTurnCreatorData == null) currentTurnCreatorData = match.currentTurnCreatorData;
			if (currentTurnCreatorId == null) currentTurnCreatorId = match.currentTurnCreatorId;
			if (currentTurnCreatorMoto == null) currentTurnCreatorMoto = match.currentTurnCreatorMoto;
			if (currentTurnCreatorTime == null || currentTurnCreatorTime == 0) currentTurnCreatorTime = match.currentTurnCreatorTime;
			if (currentTurnLevel == null) currentTurnLevel = match.currentTurnLevel;
			if (currentTurnOpponentComments == null) currentTurnOpponentComments = match.currentTurnOpponentComments;
			if (currentTurnOpponentData == null) currentTurnOpponentData = match.currentTurnOpponentData;
			if (currentTurnOpponentMoto == null) currentTurnOpponentMoto = match.currentTurnOpponentMoto;
			if (currentTurnOpponentTime == null || currentTurnOpponentTime == 0) currentTurnOpponentTime = match.currentTurnOpponentTime;
			if (currentTurnWorld == null) currentTurnWorld = match.currentTurnWorld;

			// Stamps merge as raw strings, so any local non-null value, even one that does not
			// parse, is kept over the one in match.
			if (updatedAtTimeStamp == null) updatedAtTimeStamp = match.updatedAtTimeStamp;
			if (creatorVersion == null) creatorVersion = match.creatorVersion;
			if (opponentVersion == null) opponentVersion = match.opponentVersion;
			if (botDelayUntil == null) botDelayUntil = match.botDelayUntil;
		}
	}
}
