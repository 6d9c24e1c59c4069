/*
 * Shows the result screen after a room race. showResult displays the finishing time, chooses which
 * retry and practice controls appear for the game type, stores the room, player and round ids, and
 * fills the ranking list through updateRanking. updateRanking reads the RoomsManager singleton and
 * then either waits for the manager's refresh through rankingListener, lists the snapshot's turn
 * results at once, or asks the manager to load the turn. Every callback posts its view changes
 * through resultContainer, so they run on the UI thread.
 */
package com.dorrevo.bikerace.multiplayer.rooms.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.multiplayer.rooms.RoomGroup;
import com.dorrevo.bikerace.multiplayer.rooms.RoomsManager;
import com.dorrevo.bikerace.multiplayer.rooms.Season;
import com.dorrevo.bikerace.multiplayer.rooms.Turn;
import com.dorrevo.bikerace.multiplayer.rooms.TurnResult;
import com.dorrevo.bikerace.text.TimeFormatter;
import com.xinggang.motofree.R;

import java.util.List;

public class MRResultView extends RelativeLayout{

    /**
     * Ids from the last showResult call. updateRanking and its callbacks read these fields when
     * they run, so a new showResult while a load is pending changes what that load later looks up.
     */
    private String roomId;
    private String playerId;
    private String roundId;
    /**
     * Used while the manager is refreshing. On success or failure it reruns updateRanking on the
     * UI thread, and on failure it also shows a toast after redrawing from whatever data is now
     * available.
     */
    private RoomsManager.ManagerListener rankingListener = new RoomsManager.ManagerListener() {
        @Override
        public void onSuccess() {
            if (MRResultView.this.resultContainer != null)
                MRResultView.this.resultContainer.post(new Runnable() {
                    @Override
                    public void run () {
                        updateRanking();
                    }
                });
        }

        @Override
        public void onFailure() {
            if (MRResultView.this.resultContainer != null)
                MRResultView.this.resultContainer.post(new Runnable() {
                    @Override
                    public void run () {
                        updateRanking();
                        Toast.makeText(getContext(), "Failed to update ranking", Toast.LENGTH_LONG).show();
                    }
                });
        }
    };

    private TextView timeText;
    private ImageView retryButton;
    private ImageView retryReplayButton;
    private TextView retryTimerText;
    private View resultContainer;
    private View nextButton;
    private View rankingListParent;
    private View emptyLabel;
    private View loadingView;

    /**
     * Built around a RoomRankingItemView prototype; its RankingItem entries are rebuilt from
     * scratch on every update.
     */
    private RankingAdapter<RoomRankingItemView> rankingAdapter;

    public MRResultView(Context context, AttributeSet set) {
        super(context, set);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.multiplayer_room_attempt_result, this);

        resultContainer = this.findViewById(R.id.TournamentResult_Container);
        nextButton = this.findViewById(R.id.MR_ResultView_NextButton);
        retryButton = (ImageView) this.findViewById(R.id.MR_ResultView_RetryButton);
        retryReplayButton = (ImageView) this.findViewById(R.id.MR_ResultView_RetryReplayButton);

        timeText = (TextView) this.findViewById(R.id.MR_ResultView_Time);
        emptyLabel = this.findViewById(R.id.MR_Room_TurnRankingEmptyLabel);
        loadingView = this.findViewById(R.id.MR_Room_TurnRankingLoading);
        retryTimerText = (TextView) this.findViewById(R.id.MR_ResultView_RetryTimer);
        rankingAdapter = new RankingAdapter<RoomRankingItemView>(context, 0, new RoomRankingItemView(context));
        ListView rankingListView = (ListView)this.findViewById(R.id.MRRoomTurn_Ranking_ListView);
        rankingListParent = this.findViewById(R.id.MRRoomTurn_Ranking_ListViewParent);
        // The ranking is display-only, with no clicks, no focus and no divider lines.
        rankingListView.setClickable(false);
        rankingListView.setFocusable(false);
        rankingListView.setDividerHeight(0);
        rankingListView.setAdapter(rankingAdapter);
    }

    /**
     * Delegates to the two-argument constructor, so defStyle is not applied.
     */
    public MRResultView(Context context, AttributeSet set, int defStyle ){
        this(context, set);
    }

    public void setPlayOnClickListener(OnClickListener listener) {
        nextButton.setOnClickListener(listener);
    }

    /**
     * Both retry buttons share one listener, so that listener must handle a click from either
     * view.
     */
    public void setRetryOnClickListener(OnClickListener listener) {
        retryButton.setOnClickListener(listener);
        retryReplayButton.setOnClickListener(listener);
    }

    /**
     * Keeps the inner container's visibility in step with this view; showResult relies on this to
     * reveal both at once.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        resultContainer.setVisibility(visibility);
    }

    public void showResult(String roomId, String playerId, String roundId, float time, GameController.GameType gameType) {
        View retryPanel = findViewById(R.id.TournamentResult_Retry_Container);
        View practicePanel = findViewById(R.id.TournamentResult_Practice_Container);

        setVisibility(View.VISIBLE);

        // A time of zero or less counts as no result, so both the time and the retry timer show
        // dashes. A positive time is formatted by TimeFormatter and given an s suffix.
        if (time > 0) {
            timeText.setText(" " + TimeFormatter.formatFloat(time, true) + "s ");
        }
        else {
            timeText.setText("-- ");
            retryTimerText.setText("-- ");
        }

        // The retry and practice panels appear only for MULTIPLAYER_ROOM; any other game type
        // shows the retry-replay button instead.
        if (gameType == GameController.GameType.MULTIPLAYER_ROOM) {
            retryReplayButton.setVisibility(View.GONE);
            retryPanel.setVisibility(VISIBLE);
            practicePanel.setVisibility(VISIBLE);
        }
        else {
            retryReplayButton.setVisibility(View.VISIBLE);
            retryPanel.setVisibility(GONE);
            practicePanel.setVisibility(GONE);
        }

        this.roomId = roomId;
        this.playerId = playerId;
        this.roundId = roundId;

        // Called last, so the ids stored above are in place before the ranking lookup.
        updateRanking();
    }

    /**
     * For any game type other than MULTIPLAYER_ROOM, the text is always dashes, whatever
     * timeToRetry holds.
     */
    public void setRetryTimer(String timeToRetry, GameController.GameType gameType) {
        if (gameType == GameController.GameType.MULTIPLAYER_ROOM) {
            retryTimerText.setText(timeToRetry);
        }
        else {
            retryTimerText.setText("-- ");
        }
    }

    /**
     * A disabled retry button is tinted grey by multiplying with GRAY, and enabling it again
     * removes the tint.
     */
    public void setRetryEnabled(boolean enabled) {
        this.retryButton.setEnabled(enabled);
        if (!this.retryButton.isEnabled()) {
            this.retryButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
        else {
            this.retryButton.clearColorFilter();
        }
    }

    /**
     * Ends in one of three states: a spinner while the manager is busy refreshing the newest turn,
     * an immediate list built from the snapshot's turn, or a spinner followed by an asynchronous
     * loadTurn.
     */
    private void updateRanking() {
        RoomsManager manager = RoomsManager.getInstance();
        RoomGroup room = manager.getRoomSnapshot();
        // The room for roomId must exist in the snapshot. Its season may be null, which leaves
        // turn null and sends control to the load branch.
        Season season = room.findRoom(roomId).getSeason();
        Turn turn = null;
        if (season != null) {
            turn = season.findTurn(playerId);
        }

        Turn cachedTurn = manager.findTurn(roomId, roundId, playerId);

        // Snapshot data is used only when the season has a turn for the player and the manager has
        // no cached turn for these ids. In every other case, including when a cached turn exists,
        // the code goes to loadTurn.
        if (turn != null && cachedTurn == null) {
            String cachedId = season.getLastTurn().getId();
            String roomTurnId = turn.getId();
            // The latest turn is still being refreshed: wait for the manager before showing it
            if (cachedId.equals(roomTurnId) &&
                    manager.isBusy())
            {
                rankingListParent.setVisibility(View.GONE);
                emptyLabel.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                // rankingListener runs updateRanking again once the manager reports back, and that
                // call then takes one of the other paths.
                manager.setListener(rankingListener);
            }
            else {
                List<TurnResult> players = turn.getResults();

                rankingListParent.setVisibility(View.VISIBLE);
                emptyLabel.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);

                // The adapter is cleared first so that repeated updates do not duplicate rows.
                rankingAdapter.clear();

                if (players != null && players.size()>0) {
                    for (int i = 0; i< players.size(); i++) {
                        TurnResult player = players.get(i);
                        float time = player.getBestTime();
                        String name = player.getPlayer().getName();
                        String id =  player.getPlayer().getId();
                        // Rank is the list position plus one, so rows appear in the order
                        // getResults returns them. The season champion flag comes from the
                        // snapshot season, and the last argument is always 0.
                        RankingItem item = new RankingItem(name,
                                id,
                                i+1,
                                player.getPoints(),
                                time,
                                room.getId().equals(id),
                                season.isCurrentChampion(id),
                                turn.isCurrentChampion(id),
                                0);
                        rankingAdapter.add(item);
                    }
                }
                else {
                    // A null or empty result list hides the list and shows the empty label
                    // instead.
                    rankingListParent.setVisibility(View.GONE);
                    emptyLabel.setVisibility(View.VISIBLE);
                }

                // The adapter is notified once, after all rows have been added.
                rankingAdapter.notifyDataSetChanged();
            }

        }
        else {
            // The loading state stays until a callback posts either the list or the empty label.
            rankingListParent.setVisibility(View.GONE);
            emptyLabel.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

            manager.loadTurn(roomId, roundId, playerId, new RoomsManager.TurnCallback() {

                @Override
                public void onFailure() {
                    if (MRResultView.this.resultContainer != null)
                        MRResultView.this.resultContainer.post(new Runnable() {
                            @Override
                            public void run () {
                                // A failed load shows the empty label and a toast.
                                rankingListParent.setVisibility(View.GONE);
                                emptyLabel.setVisibility(View.VISIBLE);
                                loadingView.setVisibility(View.GONE);
                                Toast.makeText(getContext(), "Failed to update ranking", Toast.LENGTH_LONG).show();
                            }
                        });
                }

                @Override
                public void onSuccess(final Turn loadedTurn) {
                    if (MRResultView.this.resultContainer != null)
                        MRResultView.this.resultContainer.post(new Runnable() {
                            @Override
                            public void run () {
                                List<TurnResult> players = loadedTurn.getResults();

                                rankingListParent.setVisibility(View.VISIBLE);
                                emptyLabel.setVisibility(View.GONE);
                                loadingView.setVisibility(View.GONE);

                                rankingAdapter.clear();

                                // The season champion flag comes from the manager's cached season
                                // for this room and round. With no cached season, every row is
                                // marked as not champion.
                                Season cachedSeason = manager.findSeason(roomId, roundId);

                                if (players != null && players.size() > 0) {
                                    for (int i = 0; i < players.size(); i++) {
                                        TurnResult player = players.get(i);
                                        float time = player.getBestTime();
                                        String name = player.getPlayer().getName();
                                        String id = player.getPlayer().getId();
                                        boolean isChampion = false;
                                        if (cachedSeason != null) {
                                            isChampion = cachedSeason.isCurrentChampion(id);
                                        }

                                        RankingItem item = new RankingItem(name,
                                                id,
                                                i + 1,
                                                player.getPoints(),
                                                time,
                                                room.getId().equals(id),
                                                isChampion,
                                                loadedTurn.isCurrentChampion(id),
                                                0);
                                        rankingAdapter.add(item);
                                    }
                                } else {
                                    rankingListParent.setVisibility(View.GONE);
                                    emptyLabel.setVisibility(View.VISIBLE);
                                }

                                rankingAdapter.notifyDataSetChanged();
                            }
                        });
                }
            });
        }

        }
}
