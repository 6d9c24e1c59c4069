/*
 * Mutable holder for one rider's duel identity and standing: display name, avatar URL, user id,
 * trophy and win counts, and league. The constructor sends every argument through its setter. When
 * a DuelMatch is built from a participant it reads each getter once and calls getLeague().getId(),
 * so the league must be set before that.
 */
package com.dorrevo.bikerace.duel.model;

public class DuelParticipant {

    private String name;
    private String avatarUrl;
    private String userId;
    private int trophies;
    private int wins;
    private League league;

    public DuelParticipant(String name, String avatarUrl, String userId, int trophies, int wins, League league) {
        this.setName(name);
        this.setAvatarUrl(avatarUrl);
        this.setUserId(userId);
        this.setTrophies(trophies);
        this.setWins(wins);
        this.setLeague(league);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public League getLeague() {
        return league;
    }

    public void setLeague(League league) {
        this.league = league;
    }

    public int getTrophies() {
        return trophies;
    }

    public void setTrophies(int trophies) {
        this.trophies = trophies;
    }

    public int getWins() {
        return wins;
    }

    public void setWins(int wins) {
        this.wins = wins;
    }
}
