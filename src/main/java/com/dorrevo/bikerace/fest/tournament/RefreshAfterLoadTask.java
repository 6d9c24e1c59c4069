/*
 * Runs once a tournament sync succeeds. It hides the loading indicator and rebuilds the cards,
 * then schedules the next refresh for the earliest expiry among the subscribed tournaments it was
 * given.
 */
package com.dorrevo.bikerace.fest.tournament;

import com.dorrevo.bikerace.fest.FestData;
import com.dorrevo.bikerace.fest.mode.FestScreen;
import com.dorrevo.clock.NtpTime;

class RefreshAfterLoadTask extends FestScreen.UiAction {

    final TournamentsHome home;
    final FestData[] tournaments;

    RefreshAfterLoadTask(TournamentsHome home, FestData[] tournaments) {
        home.super();
        this.home = home;
        this.tournaments = tournaments;
    }

    @Override
    public void execute() {
        home.activity.setLoading(false);
        home.syncCards();

        if (tournaments != null) {
            long next = Long.MAX_VALUE;
            for (FestData tournament : tournaments) {
                if (tournament.getExpiresAt() < next) {
                    next = tournament.getExpiresAt();
                }
            }
            // Example: if the earliest expiry is 60,000 ms ahead, the refresh is posted in 65,000
            // ms, and an expiry already passed posts it at once. An empty array leaves next at
            // Long.MAX_VALUE.
            long delay = next - NtpTime.currentTime().getTime();
            if (delay > 0) {
                home.rootView.postDelayed(home.refreshRunnable, delay + 5 * 1000);
            } else {
                home.rootView.post(home.refreshRunnable);
            }
        }
    }
}
