/*
 * Builds one ranking row by inflating the rank-item layout into itself and hiding the xp column.
 * The caller then fills it through setName, setScore, setPosition and setBestTime, in any order.
 * Each setter touches only its own views, except setPosition, which also sets the row background.
 * Text sizes are scaled once, in the constructor, for big rows.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.text.TimeFormatter;
import com.xinggang.motofree.R;

/**
 * One row of a track ranking (PlayersRankView's track list): name, points, place and best time.
 * The big rows (the enlarged list) use larger text. Places 1 to 3 show a medal once the player
 * has raced; a player who has not raced shows dashes.
 */
public class FestRankItemView extends RelativeLayout {

    /**
     * Multiplies each text's inflated size for big rows; a 20px text becomes 28px.
     */
    private static final float BIG_TEXT_SCALE = 1.4f;

    private TextView nameText, positionText, scoreText, timeText, expText;
    private ImageView positionImage;
    private View container, blankArea;

    public FestRankItemView(Context context, boolean big) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fest_tournament_rank_item, this);

        container = findViewById(R.id.FestPlayersRankItem_Container);
        nameText = (TextView) findViewById(R.id.FestPlayersRankItem_Name_Text);
        positionText = (TextView) findViewById(R.id.FestPlayerRankItem_Position_Text);
        positionImage = (ImageView) findViewById(R.id.FestPlayerRankItem_Position_Image);
        scoreText = (TextView) findViewById(R.id.FestPlayersRankItem_Score_Text);
        timeText = (TextView) findViewById(R.id.FestPlayerRankItem_Time_Text);
        expText = (TextView) findViewById(R.id.FestPlayersRankItem_Exp_Text);
        blankArea = findViewById(R.id.FestPlayersRankItem_Blank_Area);

        // A track ranking has no xp column.
        expText.setVisibility(GONE);
        blankArea.setVisibility(GONE);
        timeText.setVisibility(VISIBLE);

        // Runs before the big-row scaling, so the scaling reads the text sizes as they are after
        // this call.
        FontHelper.applyFontsPadded(getContext(), this);

        if (big) {
            for (TextView text : new TextView[]{nameText, positionText, scoreText, timeText}) {
                // getTextSize returns pixels, so the new size is set in pixels too; a scaled size
                // set in sp would be scaled by density a second time.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * BIG_TEXT_SCALE);
            }
        }
    }

    /** The current player's row is highlighted. */
    public void setName(String name, boolean currentPlayer) {
        // The padding spaces are part of the shown text, as in every other field of this row.
        nameText.setText(" " + name + " ");
        if (currentPlayer) {
            nameText.setTextColor(getContext().getResources().getColor(R.color.yellow_ranking_fest_mode));
            nameText.setShadowLayer(.01f, 2f, 2f, Color.parseColor("#000000"));
        } else {
            nameText.setTextColor(getContext().getResources().getColor(R.color.dark_fest_mode));
            // Clears the shadow and colour the current-player branch sets, so a row is plain again
            // after setName with false.
            nameText.setShadowLayer(0f, 0f, 0f, 0);
        }
    }

    public void setScore(int points, boolean played) {
        scoreText.setText(played ? " " + points + " " : " -- ");
    }

    public void setPosition(int place, boolean played) {
        // A medal image replaces the number only for places 1 to 3 of a player who raced. Place 0,
        // a negative place or place 4 and above shows the number, and an unplayed row shows
        // dashes.
        if (played && place >= 1 && place < 4) {
            positionText.setVisibility(GONE);
            positionImage.setVisibility(VISIBLE);
            positionImage.setImageResource(place == 1 ? R.drawable.fest_1st
                    : place == 2 ? R.drawable.fest_2nd : R.drawable.fest_3rd);
        } else {
            positionText.setVisibility(VISIBLE);
            positionImage.setVisibility(GONE);
            positionText.setText(played ? " " + place + " " : " -- ");
        }
        // The background depends on place alone, whether or not the player raced. Any place other
        // than 1, 2 or 3, including 0, gets the 4th-place cell.
        container.setBackgroundResource(place == 1 ? R.drawable.fest_cell_ranking_time_1st
                : place == 2 ? R.drawable.fest_cell_ranking_time_2nd
                : place == 3 ? R.drawable.fest_cell_ranking_time_3rd
                : R.drawable.fest_cell_ranking_time_4th);
    }

    /** Seconds; 0 or less means no finished run. */
    public void setBestTime(float seconds) {
        // A time of 0 or less shows " -- "; otherwise the time is formatted with the given flag,
        // and "s" is added after it.
        timeText.setText(seconds > 0 ? " " + TimeFormatter.formatFloat(seconds, true) + "s " : " -- ");
    }
}
