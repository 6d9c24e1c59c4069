/*
 * Extends the duel match record with the results of a finished race for both riders: their ghost
 * snapshot lists, times, distances and the outcome. The constructor passes the match id and
 * participants up to DuelMatch, wraps the world and level indexes in a LevelId used as the arena,
 * then stores each result through its setter. The lists are kept as the references passed in, so
 * changes the caller makes to them later are visible here.
 */
package com.dorrevo.bikerace.duel.model;

import com.dorrevo.bikerace.duel.ghost.GhostSnapshot;
import com.dorrevo.bikerace.duel.ghost.MatchResult.Outcome;

import java.util.List;

public class DuelDetails extends DuelMatch {
	
	private List<GhostSnapshot> playerOneItems;
	private List<GhostSnapshot> playerTwoItems;
	private float playerOneTime;
	private float playerTwoTime;
	private float playerOneDistance;
	private float playerTwoDistance;
	private Outcome outcome;

	public DuelDetails(String matchId, DuelParticipant playerOne, DuelParticipant playerTwo, int worldIndex, int levelIndex, 
					   List<GhostSnapshot> playerOneItems, List<GhostSnapshot> playerTwoItems,
					   float playerOneTime, float playerTwoTime,
					   float playerOneDistance, float playerTwoDistance, Outcome outcome) {
		// super must run first. The DuelMatch constructor reads every field of both participants,
		// including getLeague().getId(), so both must be non-null and carry a league.
		super(matchId, playerOne, playerTwo, new LevelId(worldIndex, levelIndex));
		
		this.setPlayerOneItems(playerOneItems);
		this.setPlayerTwoItems(playerTwoItems);
		this.setPlayerOneTime(playerOneTime);
		this.setPlayerTwoTime(playerTwoTime);
		this.setPlayerOneDistance(playerOneDistance);
		this.setPlayerTwoDistance(playerTwoDistance);
		this.setOutcome(outcome);
	}

	public List<GhostSnapshot> getPlayerOneItems() {
		return playerOneItems;
	}

	public void setPlayerOneItems(List<GhostSnapshot> playerOneItems) {
		this.playerOneItems = playerOneItems;
	}

	public List<GhostSnapshot> getPlayerTwoItems() {
		return playerTwoItems;
	}

	public void setPlayerTwoItems(List<GhostSnapshot> playerTwoItems) {
		this.playerTwoItems = playerTwoItems;
	}

	public float getPlayerOneTime() {
		return playerOneTime;
	}

	public void setPlayerOneTime(float playerOneTime) {
		this.playerOneTime = playerOneTime;
	}

	public float getPlayerTwoTime() {
		return playerTwoTime;
	}

	public void setPlayerTwoTime(float playerTwoTime) {
		this.playerTwoTime = playerTwoTime;
	}

	public float getPlayerOneDistance() {
		return playerOneDistance;
	}

	public void setPlayerOneDistance(float playerOneDistance) {
		this.playerOneDistance = playerOneDistance;
	}

	public float getPlayerTwoDistance() {
		return playerTwoDistance;
	}

	public void setPlayerTwoDistance(float playerTwoDistance) {
		this.playerTwoDistance = playerTwoDistance;
	}

	public Outcome getOutcome() {
		return outcome;
	}

	public void setOutcome(Outcome outcome) {
		this.outcome = outcome;
	}

}
