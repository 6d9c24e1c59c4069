/*
 * Shows the result panel for a race against a ghost: the ghost player's best time, your own best
 * time, an optional send-comment link, and multiplayer, replay and play buttons, all inflated from
 * one layout in the constructor. bindPlayResult fills the normal result state. showReportThanks
 * reuses the same two text views for a report confirmation instead. Each of those calls replaces
 * the click listeners it sets. Which texts are visible depends on whether the shown player id
 * matches the id RankingManager resolves for the current player.
 */
package com.dorrevo.bikerace.ranking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.multiplayer.ChatConfig;
import com.dorrevo.bikerace.ranking.RankingManager;
import com.dorrevo.bikerace.text.NameAbbreviator;
import com.dorrevo.bikerace.text.TimeFormatter;
import com.xinggang.motofree.R;

public class RankingGhostResultView extends LinearLayout {
    private TextView playerBestTimeText;
    private TextView yourBestTimeText;
    private TextView sendCommentText;

    private View multiplayerButton;
    private View replayButton;
    private View playButton;

    /**
     * Receives the shown player's id and your own best time, not the ghost's time, when the
     * send-comment text is tapped.
     */
    public interface CommentListener {
        void onSendComment(String playerId, float time);
    }

    /**
     * From bindPlayResult the arguments are the ghost's name, the ghost's best time, your best
     * time and the ghost's bike type.
     */
    public interface GhostPlayListener {
        void onPlay(String playerName, float time, float playerTime, Bike.BikeType bikeType);
    }

    public RankingGhostResultView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.ranking_ghost_result, this);

        playerBestTimeText = findViewById(R.id.RankingGhostResult_PlayerBestTime);
        yourBestTimeText = findViewById(R.id.RankingGhostResult_YourBestTime);
        sendCommentText = findViewById(R.id.RankingGhostResult_SendComment);

        multiplayerButton = findViewById(R.id.RankingGhostResult_Multiplayer);
        replayButton = findViewById(R.id.RankingGhostResult_Replay);
        playButton = findViewById(R.id.RankingGhostResult_Play);
    }

    /**
     * Fills both time texts, decides which texts and the comment link are shown, and rebinds the
     * listeners. playerId must be non-null because equals is called on it. The ghost text combines
     * the abbreviated name with the formatted time.
     */
    public void bindPlayResult(final String playerId, boolean isLoggedIn, final String playerName,
                               boolean isBetter, final float playerBestTime,
                               final Bike.BikeType playerBikeType, final float yourBestTime,
                               final OnClickListener playProgressListener,
                               final CommentListener commentListener,
                               final OnClickListener multiplayerListener,
                               final OnClickListener replayListener,
                               final GhostPlayListener playListener) {
        // Seta player time info
        playerBestTimeText.setText(getResources().getString(R.string.Play_PlayerBestTime, NameAbbreviator.abbreviate(playerName), TimeFormatter.formatFloat(playerBestTime, false)));

        // When logged in, your own entry hides the ghost text with INVISIBLE, which keeps its
        // space in the layout, and never offers a comment. Another player's entry offers a comment
        // only when isBetter is true and ChatConfig does not block that id.
        if (isLoggedIn) {
            if (!playerId.equals(RankingManager.getInstance().resolvePlayerId())) {
                playerBestTimeText.setVisibility(VISIBLE);

                if (!ChatConfig.isBlocked(playerId) && isBetter) {
                    sendCommentText.setVisibility(VISIBLE);
                    sendCommentText.setText(getResources().getString(R.string.RankingFacebookSendComment));
                } else {
                    sendCommentText.setVisibility(GONE);
                }
            } else {
                playerBestTimeText.setVisibility(INVISIBLE);
                sendCommentText.setVisibility(GONE);
                sendCommentText.setText(getResources().getString(R.string.RankingFacebookSendComment2));
            }
        } else {
            // When logged out, the same own-entry check sets the ghost text's visibility, but the
            // comment link is always hidden.
            playerBestTimeText.setVisibility(playerId.equals(RankingManager.getInstance().resolvePlayerId()) ? INVISIBLE : VISIBLE);
            sendCommentText.setVisibility(GONE);
        }

        // Seta your time info
        if (yourBestTime > 0) {
            // A time of zero or less counts as no recorded time, so for example 0 shows a single
            // space instead of a formatted value.
            yourBestTimeText.setText(getResources().getString(R.string.Play_YourBestTime, TimeFormatter.formatFloat(yourBestTime, false)));
        } else {
            yourBestTimeText.setText(" ");
        }

        // Listeners
        sendCommentText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                commentListener.onSendComment(playerId, yourBestTime);
            }
        });

        multiplayerButton.setOnClickListener(multiplayerListener);

        replayButton.setOnClickListener(replayListener);

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                playListener.onPlay(playerName, playerBestTime, yourBestTime, playerBikeType);
            }
        });
    }

    /**
     * Turns the panel into a report confirmation. The ghost text shows the thanks message, the
     * own-time text shows whether the report was judged valid, comment and replay are hidden, and
     * only the multiplayer and play buttons are rebound.
     */
    public void showReportThanks(final String playerId, final float time,
                                 final Bike.BikeType bikeType,
                                 final float yourBestTime,
                                 final OnClickListener multiplayerListener,
                                 final GhostPlayListener playListener,
                                 final boolean validation) {
        playerBestTimeText.setVisibility(VISIBLE);
        playerBestTimeText.setText(getResources().getString(R.string.ReportGhostReportThanks));

        if (validation) {
            yourBestTimeText.setText(getResources().getString(R.string.ReportGhostValid));
        } else {
            yourBestTimeText.setText(getResources().getString(R.string.ReportGhostInvalid));
        }

        sendCommentText.setVisibility(GONE);
        replayButton.setVisibility(GONE);

        // Listeners
        multiplayerButton.setOnClickListener(multiplayerListener);

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                playListener.onPlay(playerId, time, yourBestTime, bikeType);
            }
        });
    }
}
