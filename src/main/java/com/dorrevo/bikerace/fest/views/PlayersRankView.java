/*
 * Fills a ranking list from race lap entries or tournament items. Each set is sorted by ascending
 * position and shown through an inner ArrayAdapter that builds its own row views. The inflated
 * layout holds several list views. showRanking fills the current one, while showBigRanking and
 * showTournamentRanking hide it and point the listView field at the big or tournament list, so
 * later calls use the switched list. Player ids become names through the members array kept from
 * the last call, and the current player's row is flagged by comparing ids with the FestManager
 * profile.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevo.bikerace.fest.FestCategory;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.Item;
import com.dorrevo.bikerace.fest.LapEntry;
import com.xinggang.motofree.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlayersRankView extends LinearLayout {

    /**
     * Members from the latest show call; memberName searches this array.
     */
    private FestCategory[] members;
    private TextView titleText;
    /**
     * Points at whichever list was switched to last. It can be null if the layout lacks that list,
     * which is why the show methods check it before use.
     */
    private ListView listView;

    /**
     * Orders tournament items by ascending position, so positions 3, 1, 2 become 1, 2, 3.
     */
    private Comparator<Item> tournamentComparator = new Comparator() {
        @Override
        public int compare(Object object1, Object object2) {
            return compareItems( (Item)object1, (Item)object2 );
        }

        public int compareItems( Item player1, Item player2 ) {
            return player1.getPosition() - player2.getPosition();
        }
    };

    /**
     * The same ascending position order, applied to lap entries.
     */
    private Comparator<LapEntry> rankComparator = new Comparator() {
        @Override
        public int compare(Object object1, Object object2) {
            return compareEntries( (LapEntry)object1, (LapEntry)object2 );
        }

        public int compareEntries(LapEntry entry1, LapEntry entry2) {
            return entry1.getPosition() - entry2.getPosition();
        }
    };

    public PlayersRankView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.fest_players_rank, this );

        titleText = (TextView) findViewById( R.id.Fest_Rank_Title );
        listView = (ListView) findViewById( R.id.Fest_Rank_ListView );
    }

    public void showRanking( String championship, FestCategory[] members, LapEntry[] entries ) {
        titleText.setText( championship );
        this.members = members;

        // textViewResourceId is 0 because the adapter's getView builds rows itself and never uses
        // it.
        PlayerRankAdapter adapter = new PlayerRankAdapter( getContext(), 0, false);

        // Arrays.asList is backed by the array, so sorting reorders the caller's entries array in
        // place.
        List<LapEntry> ordered = Arrays.asList( entries );
        Collections.sort( ordered, rankComparator );

        for( LapEntry entry : ordered ) {
            adapter.add( entry );
        }

        if(listView != null){
            listView.setAdapter(adapter);
        }
    }

    public void showBigRanking( FestCategory[] members, LapEntry[] entries ) {
        titleText.setVisibility( View.GONE );
        if(listView != null){
            listView.setVisibility( View.GONE );
        }
        // From here on listView refers to the big list, so a later showRanking fills that list
        // too.
        listView = (ListView) findViewById( R.id.Fest_Rank_ListView_big );
        listView.setVisibility( View.VISIBLE );
        this.members = members;

        PlayerRankAdapter adapter = new PlayerRankAdapter( getContext(), 0, true);

        List<LapEntry> ordered = Arrays.asList( entries );
        Collections.sort( ordered, rankComparator );

        for( LapEntry entry : ordered ) {
            adapter.add( entry );
        }

        listView.setAdapter(adapter);

    }

    public void showTournamentRanking( String tournamentName, FestCategory[] members, Item[] entries, boolean showGold ) {
        if(listView != null){
            listView.setVisibility( View.GONE );
        }
        // The tournament list replaces the previous one only if the layout contains it; otherwise
        // listView becomes null and no list is filled.
        listView = (ListView) findViewById( R.id.Fest_Rank_ListView_tour );
        if(listView != null){
            listView.setVisibility( View.VISIBLE );

            titleText.setText(tournamentName);
            this.members = members;

            TournamentRankAdapter adapter = new TournamentRankAdapter( getContext(), 0, showGold );

            List<Item> ordered = Arrays.asList( entries );
            Collections.sort( ordered, tournamentComparator );

            for( Item entry : ordered ) {
                adapter.add( entry );
            }

            listView.setAdapter(adapter);
        }
    }

    /**
     * Linear search of members by player id. A null id, no members, or no match all return the
     * default name string.
     */
    private String memberName( String id ) {
        Resources resources = getContext().getResources();
        String defaultName = resources.getString( R.string.Fest_Tournament_Member_Default_Name );

        if ( id != null && members != null ) {
            for( int i = 0; i < members.length; ++i ) {
                if ( id.equals( members[ i ].getPlayerId() ) ) {
                    return members[ i ].getPlayerName();
                }
            }
        }

        return defaultName;
    }

    private class PlayerRankAdapter extends ArrayAdapter<LapEntry> {

        boolean big;

        public PlayerRankAdapter( Context context, int textViewResourceId, boolean big ) {
            super( context, textViewResourceId );
            this.big = big;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent) {
            // Fetched for each row so the current player's entry can be marked.
            String playerId = FestManager.getInstance().getPlayerProfile().getUserId();

            // Reuses a recycled row when the ListView supplies one. The cast requires every row to
            // be a FestRankItemView, which holds because this adapter creates all of them.
            FestRankItemView view = (FestRankItemView)convertView;
            LapEntry entry = getItem( position );

            if ( view == null ) {
                view = new FestRankItemView( getContext(), big );
            }

            view.setName( memberName( entry.getPlayerId() ), entry.getPlayerId().equals( playerId ) );
            view.setScore( entry.getPoints(), entry.hasStarted() );
            view.setPosition( entry.getPosition(), entry.hasStarted() );
            view.setBestTime( entry.getBestTime() );

            return view;
        }
    }

    private class TournamentRankAdapter extends ArrayAdapter<Item> {

        /**
         * Comes from showGold; when true, tied eligible entries switch their row to time mode.
         */
        private boolean highlightWinners;

        public TournamentRankAdapter( Context context, int textViewResourceId, boolean highlightWinners ) {
            super( context, textViewResourceId );
            this.highlightWinners = highlightWinners;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            String playerId = FestManager.getInstance().getPlayerProfile().getUserId();

            TournamentRankItemView view = (TournamentRankItemView)convertView;
            Item entry = getItem( position );

            if (view == null) {
                view = new TournamentRankItemView( getContext(), null );
            }

            // Only reward-eligible entries can be tied, and only against other eligible entries.
            // For example, eligible scores 40, 40 and 30 mark the two 40s as tied; with
            // highlighting on, those two show time mode and the 30 shows exp mode.
            boolean hasRank = entry.isRewardEligible();

            // An entry is tied when another played entry has the same score
            boolean tied = false;
            if ( hasRank ) {
                final int count = getCount();
                // Every row scans the whole adapter, so a full pass over the list costs count
                // squared comparisons.
                for( int i = 0; i < count; i++ ) {
                    if ( i != position ) {
                        Item other = getItem( i );
                        if ( other.isRewardEligible() && entry.getPoints() == other.getPoints() ) {
                            tied = true;
                            break;
                        }
                    }
                }
            }

            if ( highlightWinners && tied ) {
                view.showTimeMode();
            }
            else {
                view.showExpMode();
            }

            view.bind( memberName( entry.getPlayerId() ), entry.getPlayerId().equals( playerId ), entry.getPoints(), true, entry.getTimeSum(), entry.isRewardEligible(), entry.getPosition(), entry.isRewardEligible(), entry.getFamePoints(), entry.isRewardEligible() );
            return view;
        }
    }
}
