/*
 * Fills one ranking row from a RankingEntry, and forwards clicks on the row to a listener. The
 * constructor looks up each child view once. bind then stores the application context, entry and
 * listener, and writes the position, player name, level, league and trophies into those views. The
 * position icon and the league name and icon are resolved through the two private helpers, using
 * this.context and the shared League list.
 */
package com.dorrevo.bikerace.duel.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.duel.model.League;
import com.dorrevo.bikerace.duel.model.RankingEntry;
import com.xinggang.motofree.R;

import java.util.ArrayList;

public class RankingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    /**
     * League list shared with the holder; showLeague reads it by a 1-based league number.
     */
    protected ArrayList<League> entries;

    protected View container = null;
    protected ImageView positionIcon = null;
    protected TextView positionValue = null;
    protected TextView playerName = null;
    protected TextView playerLevelValue = null;
    protected ImageView leagueIcon = null;
    protected TextView leagueName = null;
    protected TextView trophiesValue = null;

    protected Context context = null;
    protected RankingEntry entry = null;
    protected View.OnClickListener clickListener = null;

    /**
     * The first three positions each get their own drawable; the last element serves every
     * position from four upward.
     */
    private static final int[] rankingIcons = new int[]{R.drawable.duel_ranking_first, R.drawable.duel_ranking_second, R.drawable.duel_ranking_third,
                                                    R.drawable.duel_ranking_other};


    public RankingViewHolder(View v, ArrayList<League> entries)
    {
        super(v);

        this.entries = entries;

        container = v.findViewById(R.id.Duel_RankingEntry_Container);
        positionIcon = (ImageView) v.findViewById(R.id.Duel_RankingEntry_Position_Icon);
        positionValue = (TextView) v.findViewById(R.id.Duel_RankingEntry_Position_Value);
        playerName = (TextView) v.findViewById(R.id.Duel_RankingEntry_Player_Name);
        playerLevelValue = (TextView) v.findViewById(R.id.Duel_RankingEntry_Player_Level_Value);
        leagueIcon = (ImageView) v.findViewById(R.id.Duel_RankingEntry_League_Icon);
        leagueName = (TextView) v.findViewById(R.id.Duel_RankingEntry_Player_League_Name);
        trophiesValue = (TextView) v.findViewById(R.id.Duel_RankingEntry_Player_Trophies_Value);
    }

    public void bind(Context context, RankingEntry entry, View.OnClickListener clickListener)
    {
        // Assigned before showPosition and showLeague run, because both load drawables through
        // this.context.
        this.context = context.getApplicationContext();
        this.entry = entry;
        this.clickListener = clickListener;

        showPosition(entry.getPosition());

        playerName.setText(" " + entry.getName() + " ");
        // Shows one more than the stored level, so a stored level of 0 appears as 1.
        playerLevelValue.setText((entry.getLevel() + 1) + " ");

        showLeague(entry.getLeague());

        trophiesValue.setText(entry.getTrophies() + " ");
    }

    @Override
    public void onClick(View v)
    {
        if (clickListener != null)
        {
            clickListener.onClick(v);
        }
    }

    private void showPosition(int position)
    {
        positionValue.setText(position + " ");
        // Expects a 1-based position: position 1 uses index 0 and position 3 uses index 2, while 4
        // or more is not below the length of 4, so it falls back to the last icon.
        Drawable img = (position < rankingIcons.length) ? ContextCompat.getDrawable(context, rankingIcons[position - 1]) : ContextCompat.getDrawable(context, rankingIcons[rankingIcons.length - 1]);
        positionIcon.setImageDrawable(img);
    }

    private void showLeague(int league)
    {
        // League numbers are 1-based, so league 2 reads entries.get(1); the value must lie between
        // 1 and entries.size().
        leagueName.setText(entries.get(league - 1).getName() + " ");
        leagueIcon.setImageDrawable(entries.get(league - 1).getIcon(context));
    }
}
