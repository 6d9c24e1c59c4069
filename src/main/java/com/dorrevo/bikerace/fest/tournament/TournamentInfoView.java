/*
 * Shows one tournament's info tab: a world title, up to four track thumbnails and the group
 * ranking. The constructor looks the tournament up by key, and initViews binds the thumbnails and
 * the refresh button. onLoadBundle then fills them through populateTracks, or shows an error
 * dialog when the key matched no tournament. A world and level pair carried in the bundle opens
 * that track directly. Tapping a thumbnail opens its track, and the refresh button hands the
 * refetch to the owning container.
 */
package com.dorrevo.bikerace.fest.tournament;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.fest.FestCategory;
import com.dorrevo.bikerace.fest.FestChallenge;
import com.dorrevo.bikerace.fest.FestData;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.GroupEntry;
import com.dorrevo.bikerace.fest.Item;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.fest.TournamentManager;
import com.dorrevo.bikerace.fest.mode.FestModeManager;
import com.dorrevo.bikerace.fest.mode.TournamentsMode;
import com.dorrevo.bikerace.fest.views.PlayersRankView;
import com.dorrevo.bikerace.fest.views.TrackThumbnailView;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.xinggang.motofree.R;

public class TournamentInfoView extends TournamentsMode {

    /**
     * Thumbnail view ids in display order; their count sizes trackThumbnails, so at most four
     * tracks are ever shown.
     */
    private static final int[] TRACK_IDS = new int[] {
            R.id.Fest_Mode_Tournaments_Track_1,
            R.id.Fest_Mode_Tournaments_Track_2,
            R.id.Fest_Mode_Tournaments_Track_3,
            R.id.Fest_Mode_Tournaments_Track_4
    };

    private View parentView;
    private View refreshButton;
    private View handView;
    private TextView titleView;
    private PlayersRankView rankView;
    private FestData tournament;
    private TrackThumbnailView[] trackThumbnails = new TrackThumbnailView[TRACK_IDS.length];

    private TournamentManager manager;
    private TournamentModeContainer container;

    public TournamentInfoView(String key, FestActivity activity, FestModeManager manager,
                    TournamentModeContainer container) {
        super(activity, manager);
        this.manager = FestManager.getInstance().getTournamentsManager();
        // Null when no tournament has this key; onLoadBundle checks for that before anything reads
        // it.
        tournament = this.manager.findTournament(key);
        this.container = container;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fest_mode_tournaments_info;
    }

    @Override
    protected void initViews() {
        this.refreshButton = rootView.findViewById(R.id.Fest_Mode_Tournament_Container_Refresh_Btn);
        this.refreshButton.setOnClickListener(this.refreshClickListener);
        this.rankView = (PlayersRankView) this.rootView
                        .findViewById(R.id.Fest_Mode_Tournaments_Track_Rank);
        titleView = (TextView) rootView.findViewById(R.id.Fest_Mode_Tournaments_Info_Title);
        parentView = rootView.findViewById(R.id.Fest_Mode_Tournaments_Info_Parent);
        handView = rootView.findViewById(R.id.Fest_TrackThumbnail_Hand);

        for (int i = 0; i < TRACK_IDS.length; i++) {
            trackThumbnails[i] = (TrackThumbnailView) rootView.findViewById(TRACK_IDS[i]);
            trackThumbnails[i].setOnClickListener(trackClickListener);
        }
    }

    /**
     * Any exception here, such as from an empty category array or a user with no group, is caught
     * and printed only in debug builds, so the views stay filled only as far as the loop got.
     */
    private void populateTracks() {
        try {
            PlayerProfile playerProfile = FestManager.getInstance().getPlayerProfile();
            String userId = playerProfile.getUserId();
            String ranking = activity.getString(R.string.Fest_Tournament_Info_Ranking_Title);

            titleView.setText(WorldRegistry.getWorldName(activity, tournament.getCategories()[0]
                            .getIndex()));
            FestChallenge[] categories = tournament.getCategories();
            FestCategory[] groups = tournament.getGroups();
            Item[] rankingItems = tournament.getItems();

            FestCategory playerGroup = tournament.findGroupByPlayerId(userId);

            // -1 means no track is marked yet. Once it is set, the tutorialTrackIndex < 0 test
            // stops later tracks from matching, so at most one thumbnail gets the hint. Example:
            // if the entries for tracks 0, 1 and 2 have used attempts 2, 0 and 0, the index
            // becomes 1.
            int tutorialTrackIndex = -1;

            // With six categories only the first four are bound; with two, thumbnails 2 and 3 are
            // left unbound.
            for (int i = 0; i < Math.min(trackThumbnails.length, categories.length); i++) {
                // An expired tournament never marks a track, so every thumbnail is bound with
                // false.
                if (!tournament.isExpired()) {
                    // Mark the first track without progress.
                    for (GroupEntry g : playerGroup.getEntries()) {
                        if (g.getTrackName().equals(categories[i].getName())
                                        && tutorialTrackIndex < 0 && g.getUsedAttempts() <= 0) {
                            tutorialTrackIndex = i;
                            break;
                        }
                    }
                }

                trackThumbnails[i]
                                .bindTrack(playerGroup, categories[i], i == tutorialTrackIndex);
            }

            rankView.showTournamentRanking(ranking, groups, rankingItems, true);
        } catch (Exception e) {
            if (BuildFlags.isDebug()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isDelayedLoad() {
        return false;
    }

    @Override
    public void onHideContent() {}

    @Override
    public void onLoadBundle(Bundle bundle) {
        if (tournament == null) {
            showErrorDialog();
        } else {
            populateTracks();
            if (bundle != null) {
                int world = bundle.getInt("tournament_track_world", -1);
                int level = bundle.getInt("tournament_track_level", -1);
                // The keys are removed right after reading, so a later reload that passes this
                // same bundle does not open the track again.
                bundle.remove("tournament_track_world");
                bundle.remove("tournament_track_level");
                // The -1 default and zero both fail this test, so the track is only opened for
                // positive world and level values.
                if (world > 0 && level > 0) {
                    for (FestChallenge challenge : tournament.getCategories()) {
                        if (challenge.getIndex() == world && challenge.getLevel() == level) {
                            // Returning here skips the remaining challenges once the first one
                            // matching both world index and level has been opened.
                            openTournament(tournament.getKey(), challenge.getName(), false);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onShowContent() {}

    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passing null leaves the container with no saved state, so the reload after the
            // refetch carries no world or level and opens no track.
            container.refreshTournaments(null);
        }
    };

    private View.OnClickListener trackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // track stays null for a view that is not a TrackThumbnailView or has no track, and
            // then the tap does nothing. Otherwise the tournament's expired flag is passed along
            // with the track name.
            FestChallenge track = null;
            if (v instanceof TrackThumbnailView) {
                track = ((TrackThumbnailView) v).getTournamentTrack();
            }
            if (track != null) {
                openTournament(tournament.getKey(), track.getName(), tournament.isExpired());
            }
        }
    };

    @Override
    public String getTitle() {
        return activity.getString(R.string.Fest_Mode_Tournament_TournamentInfo);
    }

}
