package com.dorrevo.bikerace.duel.ghost;

import com.dorrevo.bikerace.duel.model.LevelId;

/**
 * Outcome and rewards of one duel. A negative time means that side did not finish.
 */
public class MatchResult
{
    String playerName = "";
    String opponentName = "";
    int trophies = 0;
    float finalTime = 0;
    int bonus = 0;
    String playerFbid = "";
    String opponentFbid = "";
    int playerLevel = 0;
    float opponentTime = 0;
    int roomSize = 0;
    int coinsEarned = 0;
    int rankPoints = 0;
    int leaguePoints = 0;
    int leagueBonus = 0;
    String roomId = "";
    public LevelId league;

    public enum Outcome
    {
        DRAW, WON, LOST, NOT_FINISHED
    }

    public MatchResult(LevelId league, String playerName, String opponentName, int trophies, float finalTime, String playerFbid, String opponentFbid, int playerLevel, float opponentTime, int coinsEarned, int rankPoints, int leaguePoints, int leagueBonus, int bonus, int roomSize, String roomId)
    {
        this.league = league;
        this.playerName = playerName;
        this.opponentName = opponentName;
        this.trophies = trophies;
        this.finalTime = finalTime;
        this.bonus = bonus;
        this.playerFbid = playerFbid;
        this.opponentFbid = opponentFbid;
        this.playerLevel = playerLevel;
        this.opponentTime = opponentTime;
        this.roomSize = roomSize;
        this.coinsEarned = coinsEarned;
        this.rankPoints = rankPoints;
        this.leaguePoints = leaguePoints;
        this.leagueBonus = leagueBonus;
        this.roomId = roomId;
    }

    /**
     * If both times are negative, the result is DRAW. If the player's time is negative, or the
     * opponent's time is positive and lower, the result is LOST. Every other case is WON,
     * including equal times. Example: final 30.5 against opponent 28.0 is LOST, and 30.5 against
     * -1 is WON. NOT_FINISHED is never returned.
     */
    public Outcome getOutcome()
    {
        if(opponentTime < 0 && finalTime < 0)
        {
            return Outcome.DRAW;
        }

        if(finalTime < 0 || (opponentTime > 0 && opponentTime < finalTime))
        {
            return Outcome.LOST;
        }

        return Outcome.WON;
    }

    public String getPlayerName()
    {
        return playerName;
    }

    public String getOpponentName()
    {
        return opponentName;
    }

    public int getTrophies()
    {
        return trophies;
    }

    public float getFinalTime()
    {
        return finalTime;
    }

    public String getPlayerFbid()
    {
        return playerFbid;
    }

    public String getOpponentFbid()
    {
        return opponentFbid;
    }

    public int getPlayerLevel()
    {
        return playerLevel;
    }

    public float getOpponentTime()
    {
        return opponentTime;
    }

    public int getRoomSize()
    {
        return coinsEarned;
    }

    public int getRankPoints()
    {
        return rankPoints;
    }

    public int getLeaguePoints()
    {
        return leaguePoints;
    }

    public int getLeagueBonus()
    {
        return leagueBonus;
    }

    public String getRoomId()
    {
        return this.roomId;
    }

    public int getCoinsEarned()
    {
        return this.bonus;
    }

    public int getMatchId()
    {
        return this.roomSize;
    }
}
