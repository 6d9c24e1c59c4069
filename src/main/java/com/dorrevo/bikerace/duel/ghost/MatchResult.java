/*
 * Result of one duel, filled once through the constructor and read through getters; getOutcome
 * derives win, loss or draw from the two race times.
 */
package com.dorrevo.bikerace.duel.ghost;

import com.dorrevo.bikerace.duel.model.LevelId;

public class MatchResult
{
    /**
     * These defaults are replaced by the constructor's arguments.
     */
    String playerName = "";
    String playerLocale = "";
    int trophies = 0;
    float finalTime = 0;
    int bonus = 0;
    String opponentName = "";
    String opponentLocale = "";
    int opponentTrophies = 0;
    float opponentTime = 0;
    int roomSize = 0;
    int trophiesEarned = 0;
    int coinsEarned = 0;
    int leagueId = 0;
    int leagueBonus = 0;
    String roomId = "";
    public LevelId arena;

    public enum Outcome
    {
        DRAW, WON, LOST, NOT_FINISHED
    }

    public MatchResult(LevelId arena, String playerName, String playerLocale, int trophies, float finalTime, String opponentName, String opponentLocale, int opponentTrophies, float opponentTime, int trophiesEarned, int coinsEarned, int leagueId, int leagueBonus, int bonus, int roomSize, String roomId)
    {
        this.arena = arena;
        this.playerName = playerName;
        this.playerLocale = playerLocale;
        this.trophies = trophies;
        this.finalTime = finalTime;
        this.bonus = bonus;
        this.opponentName = opponentName;
        this.opponentLocale = opponentLocale;
        this.opponentTrophies = opponentTrophies;
        this.opponentTime = opponentTime;
        this.roomSize = roomSize;
        this.trophiesEarned = trophiesEarned;
        this.coinsEarned = coinsEarned;
        this.leagueId = leagueId;
        this.leagueBonus = leagueBonus;
        this.roomId = roomId;
    }

    /**
     * Both times negative gives DRAW. A negative own time, or a positive opponent time below the
     * own time, gives LOST, and every other case is WON. Examples: 42.5 against 40.1 is LOST, 42.5
     * against -1 is WON, 40 against 40 is WON, 42.5 against 0 is WON, and -1 against -1 is DRAW.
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

    public String getPlayerLocale()
    {
        return playerLocale;
    }

    public int getTrophies()
    {
        return trophies;
    }

    public float getFinalTime()
    {
        return finalTime;
    }

    public String getOpponentName()
    {
        return opponentName;
    }

    public String getOpponentLocale()
    {
        return opponentLocale;
    }

    public int getOpponentTrophies()
    {
        return opponentTrophies;
    }

    public float getOpponentTime()
    {
        return opponentTime;
    }

    public int getTrophiesEarned()
    {
        return trophiesEarned;
    }

    public int getCoinsEarned()
    {
        return coinsEarned;
    }

    public int getLeagueId()
    {
        return leagueId;
    }

    public int getLeagueBonus()
    {
        return leagueBonus;
    }

    public String getRoomId()
    {
        return this.roomId;
    }

    public int getBonus()
    {
        return this.bonus;
    }

    public int getRoomSize()
    {
        return this.roomSize;
    }
}
