/*
 * Starts a full tournament fetch, passing the home screen, which is a TournamentManager sync
 * listener, to receive the result.
 */
package com.dorrevo.bikerace.fest.tournament;

import com.dorrevo.bikerace.fest.mode.FestScreen;

class RequestTournamentsTask extends FestScreen.UiAction {

    final TournamentsHome home;

    RequestTournamentsTask(TournamentsHome home) {
        home.super();
        this.home = home;
    }

    @Override
    public void execute() {
        home.tournamentManager.fetchAllTournaments(home);
    }
}
