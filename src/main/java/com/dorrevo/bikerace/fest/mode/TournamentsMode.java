/*
 * Base class for tournament screens, giving subclasses helpers that open the tournament home, a
 * tournament's results or info tab, or a track page through the mode manager.
 */
package com.dorrevo.bikerace.fest.mode;

import android.os.Bundle;

import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.fest.mode.FestModeManager.Mode;
import com.dorrevo.bikerace.fest.tournament.FestTournamentTrackInfo;
import com.dorrevo.bikerace.fest.tournament.TournamentModeContainer;
import com.dorrevo.bikerace.fest.tournament.TournamentsHome;

public abstract class TournamentsMode extends FestBackScreen {

    public TournamentsMode(FestActivity activity, FestModeManager fmm) {
        super(activity, fmm);
    }

    /**
     * The home screen is pushed as a mode, while the pages below are added as mode views.
     */
    protected void openMain() {
        TournamentsHome mode = new TournamentsHome(activity, viewManager);
        viewManager.pushMode(mode, null);
    }

    protected void openResults(String id) {
        TournamentModeContainer mode = new TournamentModeContainer(id,
                TournamentModeContainer.TournamentTab.RESULTS, activity, viewManager);
        viewManager.addModeView(mode, null);
    }

    protected void openInfoPage(String id, Bundle info) {
        TournamentModeContainer mode = new TournamentModeContainer(id,
                TournamentModeContainer.TournamentTab.INFO, activity, viewManager);
        // The bundle goes to the info tab as its view arguments; openInfo passes null.
        viewManager.addModeView(mode, info);
    }

    protected void openInfo(String id) {
        openInfoPage(id, null);
    }

    protected void openTournament(String tournamentId, String trackId, boolean makeAttempt) {
        FestTournamentTrackInfo mode = new FestTournamentTrackInfo(tournamentId, trackId, activity,
                viewManager, makeAttempt);
        viewManager.addModeView(mode, null);
    }

    protected void dismissIfActive() {
        // Pops only when the current mode's class is exactly the track page; subclasses of it
        // don't match.
        Class<?> currentModeClass = viewManager.getCurrentModeClass();
        if (currentModeClass == null) {
            return;
        }
        if (currentModeClass == FestTournamentTrackInfo.class) {
            viewManager.popMode();
        }
    }

    @Override
    public final Mode getScreenType() {
        return Mode.TOURNAMENTS;
    }
}
