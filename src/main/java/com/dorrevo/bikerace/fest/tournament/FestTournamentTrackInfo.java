/*
 * Shows one track of a tournament and starts races on it. The constructor resolves the tournament
 * and track from their keys, initViews looks up the buttons and picks the race-and-practice layout
 * or the replay layout from the tournament status, and onLoadBundle then fills in the title,
 * thumbnail, ranking and remaining tries. onLoadBundle writes to views that initViews looks up, so
 * it relies on initViews having run first. A race click checks the bike, tournament validity and
 * attempts, then either asks the server to start qualifying or offers a gem-paid extra turn.
 * Qualifying success, practice and replay all end in launchRace.
 */
package com.dorrevo.bikerace.fest.tournament;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.GameController.GameType;
import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.fest.FestChallenge;
import com.dorrevo.bikerace.fest.FestCategory;
import com.dorrevo.bikerace.fest.FestData;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.fest.GroupEntry;
import com.dorrevo.bikerace.fest.LapEntry;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.fest.TournamentManager;
import com.dorrevo.bikerace.fest.TournamentManager.ActionCallback;
import com.dorrevo.bikerace.fest.TournamentManager.ExtraTurnListener;
import com.dorrevo.bikerace.fest.TournamentManager.QualifyingResultListener;
import com.dorrevo.bikerace.fest.TournamentManager.TournamentStatus;
import com.dorrevo.bikerace.fest.mode.FestModeManager;
import com.dorrevo.bikerace.fest.mode.FestScreen;
import com.dorrevo.bikerace.fest.mode.TournamentsMode;
import com.dorrevo.bikerace.fest.views.PlayersRankView;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.dorrevo.engine.graphics.BitmapLoader;
import com.xinggang.motofree.R;

/**
 * The activity, rootView, viewManager, openMain and dismissIfActive used throughout are inherited
 * rather than declared here.
 */
public class FestTournamentTrackInfo extends TournamentsMode {

    private ImageView trackImage;
    private TextView trackTitle;
    private Button closeButton;
    private ImageView raceButton;
    private View replayButton;
    private View extraChanceButton;
    private TextView extraChancePrice;
    private ImageView practiceButton;
    private View triesContainer;
    private TextView triesText;
    private PlayersRankView rankView;

    /**
     * The tournament's groups, passed to the rank view together with the track's lap entries.
     */
    private FestCategory[] rankings;
    /**
     * The challenge whose name equals the track key given to the constructor; it stays null when
     * no challenge matches.
     */
    private FestChallenge track;
    /**
     * Holds the loaded thumbnail between onLoadBundle and the next onShowContent, which drops it.
     */
    private Bitmap trackBitmap;
    private FestData tournament;

    private PlayerProfile profile;
    private TournamentManager tournamentManager;

    /**
     * Looks up the tournament by key and returns early if none is found, leaving rankings and
     * track null. Otherwise it scans the categories in order for the track.
     */
    public FestTournamentTrackInfo(String tournamentKey, String trackKey, FestActivity activity, FestModeManager festModeManager, boolean isPushed) {
        super(activity, festModeManager);

        profile = FestManager.getInstance().getPlayerProfile();
        tournamentManager = FestManager.getInstance().getTournamentsManager();

        tournament = tournamentManager.findTournament(tournamentKey);
        if(tournament == null) return;
        rankings = tournament.getGroups();

        FestChallenge[]items = tournament.getCategories();

        if(items != null) {
            for(FestChallenge item : items) {
                // The first challenge whose name matches wins and the scan stops there, so any
                // later challenge with the same name is never used.
                if(item.getName().equals(trackKey)) {
                    track = item;
                    return;
                }
            }
        }
    }

    @Override
    public void onShowContent() {
        // Clears the image to transparent so a thumbnail from an earlier showing is not seen
        // before onLoadBundle loads the new one.
        trackImage.setImageResource(android.R.color.transparent);
        trackBitmap = null;
    }

    @Override
    public void onHideContent() {}

    @Override
    public void onLoadBundle(Bundle bundle) {
        // A key that matched nothing in the constructor ends here, and the error dialog replaces
        // all of the content filling below.
        if(tournament == null || track == null) {
            showErrorDialog();
            return;
        }

        updateRanking();

        // The title reads as the world name, a dash, the level and a trailing space, for example
        // "Desert - 4 ".
        trackTitle.setText(WorldRegistry.getWorldName(activity, track.getIndex()) + " - " + track.getLevel() + " ");

        trackBitmap = null;
        // The thumbnail resource is chosen from the track's world index and level.
        trackBitmap = BitmapLoader.loadResource(activity.getResources(), FestResources.getLevelThumb(track.getIndex(), track.getLevel()));
        trackImage.setImageBitmap(trackBitmap);

        // The tries entry is this track's entry in the player's own group. Without a group,
        // without an entry, or once the tournament has expired, the tries counter is hidden.
        FestCategory userGroup = tournament.findGroupByPlayerId(profile.getUserId());
        GroupEntry tries = null;
        if(userGroup != null) tries = userGroup.findEntryByKey(track.getName());

        if(tries == null || tournament.isExpired()) {
            triesContainer.setVisibility(View.INVISIBLE);
        }
        else {
            triesContainer.setVisibility(View.VISIBLE);
            // Remaining tries are max minus used, for example 3 and 1 give "2". At 3 of 3 the
            // count is 0, and the extra-chance button with its gem price replaces the race button.
            int quantity = tries.getMaxAttempts() - tries.getUsedAttempts();
            triesText.setText("" + quantity);
            // No tries left: offer an extra chance instead of the race button
            if(quantity == 0) {
                raceButton.setVisibility(View.INVISIBLE);
                extraChanceButton.setVisibility(View.VISIBLE);

                int gems = profile.getExtraTurnPrice();
                extraChancePrice.setText(" " + gems + " ");
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fest_tournament_track_info;
    }

    @Override
    protected boolean isDelayedLoad() {
        return false;
    }

    @Override
    protected void initViews() {
        trackTitle = (TextView) rootView.findViewById(R.id.Fest_Track_Info_Track_Title);
        closeButton = (Button) rootView.findViewById(R.id.Fest_Track_Info_Button_Close);
        closeButton.setOnClickListener(closeClickListener);
        raceButton = (ImageView) rootView.findViewById(R.id.Fest_Track_Info_Track_Race_Button);
        raceButton.setOnClickListener(raceClickListener);
        replayButton = rootView.findViewById(R.id.Fest_Track_Info_Track_Replay_Button);
        replayButton.setOnClickListener(replayClickListener);
        extraChanceButton = rootView.findViewById(R.id.Fest_Track_Info_Track_Extra_Chance_Button);
        // The extra-chance button shares the race listener. With no tries left, that listener
        // leads to the exceed-tries dialog and its extra-turn purchase.
        extraChanceButton.setOnClickListener(raceClickListener);
        extraChancePrice = (TextView) rootView.findViewById(R.id.Fest_Track_Info_Track_Extra_Chance_Price);
        practiceButton = (ImageView) rootView.findViewById(R.id.Fest_Track_Info_Track_Practice_Button);
        practiceButton.setOnClickListener(practiceClickListener);
        triesContainer = rootView.findViewById(R.id.Fest_Track_Info_Track_Tries_Container);
        triesText = (TextView) rootView.findViewById(R.id.Fest_Track_Info_Track_Race_Button_Tries);
        trackImage = (ImageView) rootView.findViewById(R.id.Fest_Track_Info_Track_Image);
        rankView = (PlayersRankView) rootView.findViewById(R.id.Fest_Players_Rank_Info);

        // Claimed tournaments can be raced and practiced; otherwise only the replay is offered
        TournamentStatus status = this.tournament == null ? TournamentStatus.NOT_AVAILABLE
                : FestManager.getInstance().getTournamentsManager().getStatus(this.tournament.getKey());
        // A missing tournament counts as NOT_AVAILABLE, so it gets the replay layout here before
        // onLoadBundle shows its error dialog.
        if (status != TournamentStatus.UNCLAIMED && status != TournamentStatus.NOT_AVAILABLE) {
            // mutate() gives this button its own drawable state, so the alpha change does not
            // reach other views using the same drawable. 255 is fully opaque, while 120 below dims
            // it.
            practiceButton.getDrawable().mutate().setAlpha(255);
            practiceButton.setVisibility(View.VISIBLE);
            raceButton.setVisibility(View.VISIBLE);
            extraChanceButton.setVisibility(View.GONE);
            replayButton.setVisibility(View.GONE);
        } else {
            practiceButton.getDrawable().mutate().setAlpha(120);
            // setOnClickListener above made the button clickable, so it has to be switched off
            // here to keep the dimmed practice button inert.
            practiceButton.setClickable(false);
            raceButton.setVisibility(View.GONE);
            extraChanceButton.setVisibility(View.GONE);
            replayButton.setVisibility(View.VISIBLE);
            triesContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Ranks the tournament groups against this track's lap entries under the track-ranking title.
     */
    private void updateRanking() {
        String title = activity.getString(R.string.Fest_Track_Ranking_Title);
        LapEntry[] entries = track.getParts();
        rankView.showRanking(title, rankings, entries);
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.Fest_Mode_Tournament_TrackInfo);
    }

    private View.OnClickListener raceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The player's group is looked up here but only consulted once the bike check and
            // validity check have passed.
            FestCategory userGroup = tournament.findGroupByPlayerId(profile.getUserId());
            GroupEntry tries = null;
            boolean canRace = false;

            // Racing needs a tournament detail whose name matches one of the player's bike slots.
            // Otherwise only the no-bike dialog is shown.
            if(tournament.getDetail() == null || profile.findBikeSlot(tournament.getDetail().getName()) == null) {
                new GenericDialog(activity,
                        activity.getString(R.string.Fest_Tournament_Race_Fail_No_Bike),
                        activity.getString(R.string.General_OK),
                        null).show();
            }
            else if(tournament.isValid()) {
                if(userGroup != null) tries = userGroup.findEntryByKey(track.getName());
                // A missing entry counts as unlimited, so racing is allowed. Otherwise used must
                // be below max, for example 2 of 3 races while 3 of 3 falls to the price dialog.
                if(tries == null || tries.getUsedAttempts() < tries.getMaxAttempts()) canRace = true;
                if(canRace) {
                    // The loading indicator stays on until a qualifying callback clears it or the
                    // race starts. Pending downloads are cancelled before the request is sent.
                    activity.setLoading(true);
                    tournamentManager.cancelDownloads();
                    requestRaceStart(tournament.getKey(), track.getName());
                }
                else {
                    // Answering Yes runs exceedTriesCallback, which either offers gems or buys the
                    // extra turn.
                    new GenericDialog(activity,
                            activity.getString(R.string.Fest_Tournament_Track_Exceed_Tries, profile.getExtraTurnPrice()),
                            activity.getString(R.string.General_Yes),
                            activity.getString(R.string.General_No),
                            exceedTriesCallback,
                            null).show();
                }
            }
            else {
                new GenericDialog(activity,
                        activity.getString(R.string.Fest_Mode_Dialog_Tournament_Expired),
                        activity.getString(R.string.General_OK),
                        expiredCallback).show();
            }
        }
    };

    private View.OnClickListener practiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Practice checks only that a detail exists, not that the player owns the matching
            // bike, and it needs no attempts left.
            if(tournament.getDetail() == null)
            {
                new GenericDialog(activity,
                        activity.getString(R.string.Fest_Tournament_Race_Fail_No_Bike),
                        activity.getString(R.string.General_OK),
                        null).show();
            }
            else if(tournament.isValid()) {
                // Practice skips the qualifying request and goes straight to launchRace.
                launchRace(tournament.getKey(), track, GameType.TOURNAMENT_PRACTICE);
            }
            else {
                new GenericDialog(activity,
                        activity.getString(R.string.Fest_Mode_Dialog_Tournament_Expired),
                        activity.getString(R.string.General_OK),
                        expiredCallback).show();
            }
        }
    };

    private View.OnClickListener replayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Replay launches without any validity, bike or attempts check.
            launchRace(tournament.getKey(), track, GameType.TOURNAMENT_REPLAY);
        }

    };

    private GenericDialog.ActionListener expiredCallback = new GenericDialog.ActionListener()
    {
        @Override
        public void onAction() {
            // The return to the main screen is wrapped in a UiAction and run through runSafely,
            // the same as the other dialog follow-ups.
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    openMain();
                }
            }.runSafely();
        }
    };

    private GenericDialog.ActionListener exceedTriesCallback = new GenericDialog.ActionListener()
    {
        @Override
        public void onAction() {
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    // The shortfall is the price minus the current gems. With a price of 50 and 30
                    // gems, 20 is offered for purchase. With 60 gems the result is -10, so the
                    // extra turn is bought straight away.
                    int rubyCount = profile.getExtraTurnPrice() - profile.getGems();
                    if(rubyCount > 0)
                    {
                        viewManager.showGemOffer(rubyCount);
                    }
                    else
                    {
                        tournamentManager.useExtraTurn(tournament.getKey(), track.getName(), extraChanceCallback);
                    }
                }
            }.runSafely();
        }
    };

    /**
     * Handles the extra-turn purchase outcomes. Only success leads on to a race, through the same
     * qualifying request as a normal race click.
     */
    private ExtraTurnListener extraChanceCallback = new ExtraTurnListener() {

        @Override
        public void onSuccess() {
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    // The qualifying request may still fail after the turn is bought, and its own
                    // dialogs report that.
                    requestRaceStart(tournament.getKey(), track.getName());
                }
            }.runSafely();
        }

        @Override
        public void onError() {
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    new GenericDialog(activity,
                            activity.getString(R.string.Fest_Failed_Purchase_Extra_Chance),
                            activity.getString(R.string.General_OK),
                            null).show();
                }
            }.runSafely();
        }

        @Override
        public void onInsufficientGems() {
            // Unlike onSuccess and onError, this dialog and the one in onForbidden are shown
            // directly, without a UiAction wrapper.
            new GenericDialog(activity,
                    activity.getString(R.string.Fest_Failed_Purchase_Extra_Chance_No_Ruby),
                    activity.getString(R.string.General_OK),
                    null).show();
        }

        @Override
        public void onForbidden() {
            new GenericDialog(activity,
                    activity.getString(R.string.Fest_Failed_Purchase_Extra_Chance_Tournament_Finished),
                    activity.getString(R.string.General_OK),
                    null).show();
        }
    };

    private View.OnClickListener closeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissIfActive();
        }
    };

    /**
     * Asks the server to start qualifying on the track. Each of the five outcomes is handled on
     * the UI thread through runOnUiThread. Every failure clears the loading indicator and shows
     * its own dialog, while success keeps loading on and hands over to launchRace.
     */
    private void requestRaceStart(String tournamentId, String trackId) {
        tournamentManager.startQualifying(tournamentId, trackId, new QualifyingResultListener() {

            @Override
            public void onExpired() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        activity.setLoading(false);
                        new GenericDialog(activity, activity.getString(
                                R.string.Fest_Tournament_StartRace_Expired),
                                activity.getString(R.string.General_OK), null)
                                .show();
                    }
                });
            }

            @Override
            public void onError() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        activity.setLoading(false);
                        new GenericDialog(activity, activity.getString(
                                R.string.Fest_Tournament_StartRace_Error),
                                activity.getString(R.string.General_OK), null)
                                .show();
                    }
                });
            }

            @Override
            public void onMissing() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setLoading(false);
                        new GenericDialog(activity, activity.getString(
                                R.string.Fest_Tournament_StartRace_MissingBike),
                                activity.getString(R.string.General_OK), null)
                                .show();
                    }
                });
            }

            @Override
            public void onSuccess() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The global track field is passed here, not trackId. The two agree
                        // because every caller passes track.getName().
                        launchRace(tournament.getKey(), track, GameType.TOURNAMENT);
                    }
                });
            }

            @Override
            public void onUnclaimed() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        activity.setLoading(false);
                        new GenericDialog(activity, activity.getString(
                                R.string.Fest_Tournament_StartRace_Unclaimed),
                                activity.getString(R.string.General_OK), null)
                                .show();
                    }
                });
            }
        });
    }

    /**
     * Shared by tournament, practice and replay races. It turns loading on, cancels downloads and
     * fetches the track's attempts before starting the race. Both callback branches call startRace
     * with the same arguments, so the race starts even when the fetch fails.
     */
    private void launchRace(final String tournamentId, final FestChallenge track, final GameType gameType) {
        activity.setLoading(true);
        tournamentManager.cancelDownloads();
        // The race is launched whether or not the attempts could be loaded
        tournamentManager.loadTrackAttempts(tournamentId, track.getName(), new ActionCallback() {

            @Override
            public void onFailure() {
                // The race starts with the attempts left as they were when loading failed.
                activity.startRace(tournamentId, track, gameType);
            }

            @Override
            public void onSuccess() {
                activity.startRace(tournamentId, track, gameType);
            }
        });
    }
}
