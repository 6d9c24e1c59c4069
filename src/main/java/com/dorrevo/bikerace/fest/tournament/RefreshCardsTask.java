/*
 * Runs after a failed tournament sync: it hides the loading indicator and rebinds the cards from
 * the manager's current lists, without scheduling a refresh.
 */
package com.dorrevo.bikerace.fest.tournament;

import com.dorrevo.bikerace.fest.mode.FestScreen;

class RefreshCardsTask extends FestScreen.UiAction {

    final TournamentsHome home;

    RefreshCardsTask(TournamentsHome home) {
        home.super();
        this.home = home;
    }

    @Override
    public void execute() {
        home.activity.setLoading(false);
        home.syncCards();
    }

}
