/*
 * Shows the player's level number and a horizontal XP bar built from weighted views. The yellow
 * segment shows progress already made inside the level, an optional green segment shows XP just
 * given, and an empty filler takes the rest. setProgress sets all weights and visibilities in one
 * call; at maximum level it fills the bar with yellow and shows a max label.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.xinggang.motofree.R;

public class PlayerLevelXpView extends RelativeLayout {

    private View emptySpace;
    private TextView expText;
    private ImageView greenXpRound;
    private ImageView greenXpSquare;
    private TextView levelText;
    private ImageView yellowXpRound;
    private ImageView yellowXpSquare;

    public PlayerLevelXpView( Context context, AttributeSet attrs ) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.fest_player_xp, this );

        levelText = (TextView) findViewById(R.id.Fest_PlayerLevel_LevelTxt);
        expText = (TextView) findViewById(R.id.Fest_PlayerLevel_ExpTxt);
        yellowXpSquare = (ImageView) findViewById(R.id.Fest_PlayerLevel_YellowXpSquare);
        yellowXpRound = (ImageView) findViewById(R.id.Fest_PlayerLevel_YellowXpRound);
        greenXpSquare = (ImageView) findViewById(R.id.Fest_PlayerLevel_GreenXpSquare);
        greenXpRound = (ImageView) findViewById(R.id.Fest_PlayerLevel_GreenXpRound);
        emptySpace = findViewById(R.id.Fest_PlayerLevel_EmptySpace);

        FontHelper.applyFontsPadded(getContext(), this);
    }

    /**
     * Weights are fractions of the level's XP range. For example, minXp 100, maxXp 300, currentXp
     * 150 and givenXp 50 give yellow 0.25, green 0.25 and empty 0.5. The LayoutParams casts
     * require the bar pieces to sit inside a LinearLayout.
     */
    public void setProgress( int level, int minXp, int maxXp, int currentXp, boolean maxLevel, int givenXp ) {
        // Set Level number
        levelText.setText( Integer.toString( level ) );

        float currentLevel;
        float givenLevel;
        float emptyLevel;

        if ( maxLevel ) {
            // Fill bar with yellow
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) yellowXpSquare.getLayoutParams();
            layout.weight = 1;
            yellowXpSquare.setLayoutParams( layout );

            greenXpSquare.setVisibility( GONE );
            greenXpRound.setVisibility( GONE );
            yellowXpRound.setVisibility( VISIBLE );
            layout = (LinearLayout.LayoutParams) emptySpace.getLayoutParams();
            layout.weight = 0;
            emptySpace.setLayoutParams( layout );

            expText.setText(getContext().getString(R.string.Fest_PlayerLevel_Max));
            expText.setVisibility(View.VISIBLE);
        }
        else {
            // XP span of the current level; currentLevel is the share of it already earned.
            float progress = (float)(maxXp - minXp);
            currentLevel = (currentXp - minXp) / progress;

            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)yellowXpSquare.getLayoutParams();
            layout.weight = currentLevel;
            yellowXpSquare.setLayoutParams( layout );
            emptyLevel = 1f - currentLevel;

            // A givenXp of zero or less hides the green segment and the +xp label, leaving only
            // yellow plus filler.
            if ( givenXp > 0 ) {
                givenLevel = (float) givenXp / progress;

                layout = (LinearLayout.LayoutParams) greenXpSquare.getLayoutParams();
                layout.weight = givenLevel;
                greenXpSquare.setLayoutParams( layout );
                emptyLevel -= givenLevel;

                // The label reads like " +50xp ", with a padding space on each side.
                expText.setText( " +" + Integer.toString( givenXp ) + "xp ");
                expText.setVisibility( VISIBLE );

                greenXpSquare.setVisibility( VISIBLE );
                greenXpRound.setVisibility( VISIBLE );
                // Only the last filled segment gets the round end piece: green when given XP is
                // shown, yellow otherwise.
                yellowXpRound.setVisibility( GONE );
            }
            else {
                expText.setVisibility( GONE );
                greenXpSquare.setVisibility( GONE );
                greenXpRound.setVisibility( GONE );
                yellowXpRound.setVisibility( VISIBLE );
            }

            // The filler's weight is whatever the yellow and green shares leave of 1.
            layout = (LinearLayout.LayoutParams) emptySpace.getLayoutParams();
            layout.weight = emptyLevel;
            emptySpace.setLayoutParams( layout );
        }


    }
}
