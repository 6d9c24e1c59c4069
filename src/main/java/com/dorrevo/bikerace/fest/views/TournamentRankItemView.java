/*
 * Draws one row of a tournament leaderboard: the name, the score, the place as a medal image or a
 * number, and either a time column or an experience column. showExpMode and showTimeMode set the
 * mode. bind reads it to decide what to show and which set of backgrounds to use, so the mode
 * should be set before bind. The player's own row gets a highlight color and a shadow.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.xinggang.motofree.R;

public class TournamentRankItemView extends RelativeLayout {

    private TextView nameText, positionText, scoreText, timeText, expText;
    private ImageView positionImage;
    private View container, blankArea;

    /**
     * Defaults to time mode, so a row that is never switched shows the time column.
     */
    private RankMode rankMode = RankMode.SCORE_AND_TIME;

    private enum RankMode {
        SCORE_AND_EXP, SCORE_AND_TIME
    }

    public TournamentRankItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fest_tournament_rank_item, this);

        container = findViewById(R.id.FestPlayersRankItem_Container);
        nameText = (TextView) findViewById(R.id.FestPlayersRankItem_Name_Text);
        positionText = (TextView) findViewById(R.id.FestPlayerRankItem_Position_Text);
        positionImage = (ImageView) findViewById(R.id.FestPlayerRankItem_Position_Image);
        scoreText = (TextView) findViewById(R.id.FestPlayersRankItem_Score_Text);
        timeText = (TextView) findViewById(R.id.FestPlayerRankItem_Time_Text);
        expText = (TextView) findViewById(R.id.FestPlayersRankItem_Exp_Text);
        blankArea = findViewById(R.id.FestPlayersRankItem_Blank_Area);

        FontHelper.applyFontsPadded(this.getContext(), this);

    }

    /**
     * Only toggles the two columns. A row already bound keeps its background and blank-area state
     * until it is bound again, and the exp column shows here even if gettingXp was false.
     */
    public void showExpMode() {
        rankMode = RankMode.SCORE_AND_EXP;
        updateModeVisibility();
    }

    public void showTimeMode() {
        rankMode = RankMode.SCORE_AND_TIME;
        updateModeVisibility();
    }

    private void updateModeVisibility() {
        timeText.setVisibility(rankMode == RankMode.SCORE_AND_TIME ? VISIBLE : GONE);
        expText.setVisibility(rankMode == RankMode.SCORE_AND_EXP ? VISIBLE : GONE);
    }

    public void bind(String name, boolean player, int score, boolean time, float sec, boolean fitting, int place, boolean completed, int xp, boolean gettingXp) {
        this.nameText.setText(" " + name + " ");

        if (player) {
            nameText.setTextColor(getContext().getResources().getColor(R.color.yellow_ranking_fest_mode));
            // The other branch resets color and shadow, so a reused row doesn't keep the player
            // highlight.
            nameText.setShadowLayer(.01f, 2f, 2f, Color.parseColor("#000000"));
        } else {
            nameText.setTextColor(getContext().getResources().getColor(R.color.dark_fest_mode));
            nameText.setShadowLayer(.0f, 0f, 0f, 0);
        }

        // The score shows only when time is true; otherwise the cell reads " -- ".
        scoreText.setText(time ? " " + score + " " : " -- ");

        // XP shows only in exp mode and only for rows that earn it; whenever it is hidden, the
        // blank area fills its space.
        boolean shouldShowXp = gettingXp && rankMode == RankMode.SCORE_AND_EXP;
        if (shouldShowXp) {
            blankArea.setVisibility(GONE);
        } else {
            blankArea.setVisibility(VISIBLE);
        }
        expText.setText("+" + xp + "xp ");
        expText.setVisibility(shouldShowXp ? VISIBLE : GONE);

        // Formats with two decimals in the default locale, so 12.5 gives " 12.50 ". Without
        // fitting the column reads " -- ".
        timeText.setText(fitting ? String.format(" %.2f ", sec) : " -- ");
        // Outside time mode this uses INVISIBLE, so the column keeps its space, while
        // updateModeVisibility uses GONE.
        timeText.setVisibility(rankMode == RankMode.SCORE_AND_TIME ? VISIBLE : INVISIBLE);

        if (completed) {
            // A completed place 1 or 2 gets its medal image and any other place under 4 the
            // third-place image; from 4 up the number shows. A row that isn't completed shows " --
            // ".
            if (place < 4) {
                positionText.setVisibility(GONE);
                positionImage.setVisibility(VISIBLE);
                if (place == 1) {
                    positionImage.setImageResource(R.drawable.fest_1st);
                } else if (place == 2) {
                    positionImage.setImageResource(R.drawable.fest_2nd);
                } else {
                    positionImage.setImageResource(R.drawable.fest_3rd);
                }
            } else {
                positionText.setVisibility(VISIBLE);
                positionImage.setVisibility(GONE);
                positionText.setText(" " + place + " ");
            }
        } else {
            positionText.setVisibility(VISIBLE);
            positionImage.setVisibility(GONE);
            positionText.setText(" -- ");
        }

        // The background follows the place even for rows that didn't complete.
        container.setBackgroundResource(getBackgroundRes(place));
    }

    /**
     * Each mode has its own four backgrounds: places 1 to 3 get their own, and any other place
     * gets the fourth.
     */
    private int getBackgroundRes(int place) {
        int id = 0;
        switch (rankMode) {
            case SCORE_AND_EXP:
                id = place == 1 ?
                    R.drawable.fest_cell_ranking_tournament_1 :
                    place == 2 ?
                        R.drawable.fest_cell_ranking_tournament_2 :
                        place == 3 ?
                            R.drawable.fest_cell_ranking_tournament_3 :
                            R.drawable.fest_cell_ranking_tournament_4;
                break;
            case SCORE_AND_TIME:
                id = place == 1 ?
                    R.drawable.fest_cell_ranking_time_1st :
                    place == 2 ?
                        R.drawable.fest_cell_ranking_time_2nd :
                        place == 3 ?
                            R.drawable.fest_cell_ranking_time_3rd :
                            R.drawable.fest_cell_ranking_time_4th;
                break;
        }
        return id;
    }

}
