package com.dorrevo.bikerace.multiplayer;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.match.MultiplayerMatch;
import com.dorrevo.clock.NtpTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * A friend match as one of its two players (the owner) sees it. The match itself is shared and
 * stored (MatchRepository); a Match loads it by id when made, and writes it back on every change,
 * so two Match objects with the same id and owner see the same match once the second is made or
 * refreshed.
 *
 * Turn rules: each turn is one level. The turn's starter races it first; then the other player
 * races the same level against the starter's replay. When both have raced the turn is over, the
 * turn count goes up and the player who raced second starts the next turn on a new level. The
 * caller decides the result of a finished turn (registerWin / registerLoss).
 */
public class Match {
	/** The owner's view of the current turn. */
	public enum MatchState {
		/** The owner races now: first on the turn's level, or against the starter's replay. */
		READY,
		/** The owner raced this turn; the opponent has yet to race. */
		WAITING,
		/** The opponent starts the next turn; until then the owner can watch the last turn's result. */
		SHOW_RESULT,
		/** The match is missing from storage or unreadable. */
		INVALID
	}

	/** New turns are drawn from the levels 1..LEVEL_COUNT of world TURN_WORLD. */
	static final int TURN_WORLD = 1;
	static final int LEVEL_COUNT = 8;
	private static final Random random = new Random();

	private final String matchId;
	private final String ownerId;
	private MultiplayerMatch record;
	private boolean synced;

	/** Loads the match with this id as ownerId sees it. */
	public Match(String matchId, String ownerId) {
		this.matchId = matchId;
		this.ownerId = ownerId;
		this.record = repository().load(matchId);
		this.synced = record != null;
	}

	/**
	 * Starts a new match of ownerId against opponentId and stores it: turn 1, a random level, the
	 * owner races first. An existing match of the two is kept as it is.
	 */
	static Match create(String ownerId, String ownerName, String opponentId, String opponentName) {
		String id = MultiplayerMatch.buildId(ownerId, opponentId);
		Match match = new Match(id, ownerId);
		if (match.record == null) {
			MultiplayerMatch m = new MultiplayerMatch();
			m.setId(id);
			List<String> ids = new ArrayList<String>();
			ids.add(ownerId);
			ids.add(opponentId);
			m.setPlayerIds(ids);
			m.setCreatorId(ownerId);
			m.setCreatorName(ownerName);
			m.setOpponentId(opponentId);
			m.setOpponentName(opponentName);
			m.setCreatorWinsCount(0);
			m.setOpponentWinsCount(0);
			m.setActive(Boolean.TRUE);
			m.setCurrentTurnNumber(1);
			newTurn(m, ownerId);
			match.record = m;
			match.save();
		}
		match.synced = true;
		return match;
	}

	private static MatchRepository repository() {
		return MultiplayerManager.getInstance().getMatchRepository();
	}

	/** Clears the current turn and sets it up again: its number kept, a new level, this starter. */
	private static void newTurn(MultiplayerMatch m, String starterId) {
		Integer number = m.getCurrentTurnNumber();
		m.cleanCurrentTurn();
		m.setCurrentTurnNumber(number);
		m.setCurrentTurnWorld(TURN_WORLD);
		m.setCurrentTurnLevel(1 + random.nextInt(LEVEL_COUNT));
		m.setCurrentTurnCreatorId(starterId);
	}

	private void save() {
		record.setUpdatedAtTimestamp(NtpTime.currentTime());
		repository().save(record);
	}

	/** Reads the stored match again. */
	void reload() {
		MultiplayerMatch fresh = repository().load(matchId);
		if (fresh != null) {
			record = fresh;
		}
		synced = fresh != null;
	}

	private void requireRecord() {
		if (record == null) {
			throw new IllegalStateException("match " + matchId + " is not stored");
		}
	}

	private boolean ownerIsCreator() {
		return record != null && ownerId != null && ownerId.equals(record.getCreatorId());
	}

	private boolean ownerStartsTurn() {
		return record != null && ownerId != null && ownerId.equals(record.getCurrentTurnCreatorId());
	}

	public String getMatchId() {
		return matchId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getOpponentId() {
		if (record == null) {
			return null;
		}
		return ownerIsCreator() ? record.getOpponentId() : record.getCreatorId();
	}

	public String getOpponentName() {
		if (record == null) {
			return null;
		}
		return ownerIsCreator() ? record.getOpponentName() : record.getCreatorName();
	}

	public int getPlayerWins() {
		Integer wins = record == null ? null : (ownerIsCreator() ? record.getCreatorWinsCount() : record.getOpponentWinsCount());
		return wins == null ? 0 : wins;
	}

	public int getOpponentWins() {
		Integer wins = record == null ? null : (ownerIsCreator() ? record.getOpponentWinsCount() : record.getCreatorWinsCount());
		return wins == null ? 0 : wins;
	}

	/** Finished turns so far (0 during the first turn). */
	public int getRound() {
		Integer turn = record == null ? null : record.getCurrentTurnNumber();
		return turn == null ? 0 : Math.max(0, turn - 1);
	}

	/** The world of the turn the owner races, or watches in SHOW_RESULT (the last turn). */
	public int getWorldId() {
		Integer world = record == null ? null : (watching() ? record.getLastTurnWorld() : record.getCurrentTurnWorld());
		return world == null ? -1 : world;
	}

	/** The level (1-based) of the turn the owner races, or watches in SHOW_RESULT (the last turn). */
	public int getLevelId() {
		Integer level = record == null ? null : (watching() ? record.getLastTurnLevel() : record.getCurrentTurnLevel());
		return level == null ? -1 : level;
	}

	/** SHOW_RESULT: the owner raced the last turn first and can watch the opponent's run of it. */
	private boolean watching() {
		return getState() == MatchState.SHOW_RESULT;
	}

	public MatchState getState() {
		if (record == null || record.isCorrupted()) {
			return MatchState.INVALID;
		}
		boolean starterRaced = record.getCurrentTurnCreatorTime() != null;
		if (ownerStartsTurn()) {
			return starterRaced ? MatchState.WAITING : MatchState.READY;
		}
		if (starterRaced) {
			return record.getCurrentTurnOpponentTime() == null ? MatchState.READY : MatchState.WAITING;
		}
		return record.getLastTurnNumber() != null ? MatchState.SHOW_RESULT : MatchState.WAITING;
	}

	public boolean isPlayerTurn() {
		return getState() == MatchState.READY;
	}

	public boolean isWaitingForOpponent() {
		return getState() == MatchState.WAITING;
	}

	/**
	 * The replay the owner races against this turn: the starter's, once the opponent started the
	 * turn; null when the owner races first. In SHOW_RESULT: the opponent's run of the last turn.
	 */
	public SampleRecording getPlayerReplay() {
		if (watching()) {
			return record.getLastTurnOpponentData() == null ? null : new SampleRecording(record.getLastTurnOpponentData());
		}
		if (record == null || ownerStartsTurn() || record.getCurrentTurnCreatorData() == null) {
			return null;
		}
		return new SampleRecording(record.getCurrentTurnCreatorData());
	}

	/** The time of getPlayerReplay's race (negative for a crash), or -1 when there is none. */
	public float getPlayerTime() {
		if (watching()) {
			return record.getLastTurnOpponentTime() == null ? -1f : record.getLastTurnOpponentTime();
		}
		if (record == null || ownerStartsTurn() || record.getCurrentTurnCreatorTime() == null) {
			return -1f;
		}
		return record.getCurrentTurnCreatorTime();
	}

	/** The bike of getPlayerReplay's race, or null when there is none. */
	public Bike.BikeType getBikeType() {
		if (watching()) {
			return record.getLastTurnOpponentMoto() == null ? null : Bike.BikeType.fromIndex(record.getLastTurnOpponentMoto());
		}
		if (record == null || ownerStartsTurn() || record.getCurrentTurnCreatorMoto() == null) {
			return null;
		}
		return Bike.BikeType.fromIndex(record.getCurrentTurnCreatorMoto());
	}

	/** The comment left with getPlayerReplay's race, or null when there is none. */
	public String getOpponentComment() {
		if (watching()) {
			return record.getLastTurnOpponentComments();
		}
		return record == null || ownerStartsTurn() ? null : record.getCurrentTurnCreatorComments();
	}

	/**
	 * Records the owner's race on the current turn's level and stores the match. A second race
	 * ends the turn: the turn moves to the last turn and the owner starts the next one on a new
	 * level. Throws IllegalStateException when it is not the owner's turn.
	 */
	public void addRace(Bike.BikeType bike, float time, SampleRecording replay, String comment, String ownerName) {
		requireRecord();
		if (getState() != MatchState.READY) {
			throw new IllegalStateException("not " + ownerId + "'s turn in " + matchId);
		}
		List<PlayerEntry> samples = replay == null ? null : replay.getSamples();
		Integer moto = bike == null ? null : bike.ordinal();
		if (ownerName != null) {
			if (ownerIsCreator()) {
				record.setCreatorName(ownerName);
			} else {
				record.setOpponentName(ownerName);
			}
		}
		if (ownerStartsTurn()) {
			record.setCurrentTurnCreatorTime(time);
			record.setCurrentTurnCreatorData(samples);
			record.setCurrentTurnCreatorMoto(moto);
			record.setCurrentTurnCreatorComments(comment);
		} else {
			record.setCurrentTurnOpponentTime(time);
			record.setCurrentTurnOpponentData(samples);
			record.setCurrentTurnOpponentMoto(moto);
			record.setCurrentTurnOpponentComments(comment);
			record.setLastTurnNumber(record.getCurrentTurnNumber());
			record.setLastTurnWorld(record.getCurrentTurnWorld());
			record.setLastTurnLevel(record.getCurrentTurnLevel());
			record.setLastTurnCreatorId(record.getCurrentTurnCreatorId());
			record.setLastTurnCreatorTime(record.getCurrentTurnCreatorTime());
			record.setLastTurnCreatorData(record.getCurrentTurnCreatorData());
			record.setLastTurnCreatorMoto(record.getCurrentTurnCreatorMoto());
			record.setLastTurnCreatorComments(record.getCurrentTurnCreatorComments());
			record.setLastTurnOpponentTime(time);
			record.setLastTurnOpponentData(samples);
			record.setLastTurnOpponentMoto(moto);
			record.setLastTurnOpponentComments(comment);
			record.setCurrentTurnNumber(record.getCurrentTurnNumber() == null ? 2 : record.getCurrentTurnNumber() + 1);
			newTurn(record, ownerId);
		}
		save();
	}

	/** Counts a won turn for the owner and stores the match. */
	public void registerWin() {
		requireRecord();
		if (ownerIsCreator()) {
			record.setCreatorWinsCount(getPlayerWins() + 1);
		} else {
			record.setOpponentWinsCount(getPlayerWins() + 1);
		}
		save();
	}

	/** Counts a won turn for the opponent and stores the match. */
	public void registerLoss() {
		requireRecord();
		if (ownerIsCreator()) {
			record.setOpponentWinsCount(getOpponentWins() + 1);
		} else {
			record.setCreatorWinsCount(getOpponentWins() + 1);
		}
		save();
	}

	/** When an automatic (bot) opponent answers: delayMillis from now; stored with the match. */
	public void setResponseTime(long delayMillis) {
		requireRecord();
		record.setBotDelayUntil(new Date(NtpTime.currentTime().getTime() + delayMillis));
		save();
	}

	/** The set answer time; the epoch when none is set. */
	public Date getResponseDate() {
		return record == null ? null : record.getBotDelayUntilDate();
	}

	/** True when no answer time is set or it has passed. */
	public boolean isResponseDue() {
		Date due = getResponseDate();
		return due == null || !NtpTime.currentTime().before(due);
	}

	public Date getLastUpdateDate() {
		Date date = record == null ? null : record.getUpdatedAtDate();
		return date == null ? new Date(0) : date;
	}

	/** Whether this object holds the stored state; a refresh of the games sets it again. */
	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	/** Stored, readable and in step with storage. */
	public boolean isValid() {
		return synced && record != null && !record.isCorrupted() && getOpponentId() != null;
	}

	/** The screen a notice about this match returns to. */
	public Class<?> getReturnActivity() {
		return MainActivity.class;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Match && matchId != null && matchId.equals(((Match) o).matchId)
				&& (ownerId == null ? ((Match) o).ownerId == null : ownerId.equals(((Match) o).ownerId));
	}

	@Override
	public int hashCode() {
		return (matchId == null ? 0 : matchId.hashCode()) * 31 + (ownerId == null ? 0 : ownerId.hashCode());
	}
}
