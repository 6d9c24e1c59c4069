/*
 * Fills one history card per DuelHistoryItem from the item's getters and arena: texts, time
 * colors, avatars, result label, arena label and thumbnail. A replay button passes a value from
 * the item to a MatchIdListener. Bound holders are kept in a map by position. updateAlpha fades a
 * card according to how far its x position lies from a given offset, using computeAlpha with the
 * scroll distance set beforehand. findMostVisible then picks the most opaque card in a visible
 * range. The context must be a BaseActivity for the font call made at inflation.
 */
package com.dorrevo.bikerace.duel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.duel.model.DuelHistoryItem;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.xinggang.motofree.R;

import java.util.HashMap;
import java.util.List;

public class DuelHistoryAdapter extends RecyclerView.Adapter{
  private List<DuelHistoryItem> items;
  private Context context;
  /**
   * Holds the holder last bound at each position, for updateAlpha and findMostVisible. Entries are
   * overwritten, never removed.
   */
  private HashMap<Integer, DuelHistoryViewHolder> viewHolders;
  /**
   * Sets the distance at which a card's fade reaches its floor. It is the divisor in computeAlpha,
   * so it must be set to a positive value before any alpha is computed.
   */
  private float scrollDistance;
  private MatchIdListener listener;

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i){
    return inflateViewHolder(viewGroup,i);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i){
    bindItem((DuelHistoryViewHolder)viewHolder,i);
  }

  class DuelHistoryViewHolder extends RecyclerView.ViewHolder{
    private TextView player1Name;
    private TextView player2Name;
    private TextView player1Level;
    private TextView player2Level;
    private TextView player1Time;
    private TextView player2Time;
    private TextView player1Trophies;
    private TextView player2Trophies;
    private TextView timeAgo;
    private ImageView result;
    private ImageView player1Img;
    private ImageView player2Img;
    private TextView replayButton;
    private ImageView thumbnail;
    private TextView trackId;
    private View root;
    DuelHistoryViewHolder(View v){
      super(v);
      player1Name = (TextView) v.findViewById(R.id.Duel_History_Item_Player1Name);
      player2Name = (TextView) v.findViewById(R.id.Duel_History_Item_Player2Name);
      player1Level = (TextView) v.findViewById(R.id.Duel_History_Item_Player1Lvl);
      player2Level = (TextView) v.findViewById(R.id.Duel_History_Item_Player2Lvl);
      player1Time = (TextView) v.findViewById(R.id.Duel_History_Item_Player1Time);
      player2Time = (TextView) v.findViewById(R.id.Duel_History_Item_Player2Time);
      player1Trophies = (TextView) v.findViewById(R.id.Duel_History_Item_Player1Trophies);
      player2Trophies = (TextView) v.findViewById(R.id.Duel_History_Item_Player2Trophies);
      timeAgo = (TextView) v.findViewById(R.id.Duel_History_Item_TimeAgo);
      result = (ImageView) v.findViewById(R.id.Duel_History_Item_Result);
      player1Img = (ImageView) v.findViewById(R.id.Duel_History_Item_Player1Img);
      player2Img = (ImageView) v.findViewById(R.id.Duel_History_Item_Player2Img);
      replayButton = (TextView) v.findViewById(R.id.Duel_History_Item_ReplayButton);
      thumbnail = (ImageView) v.findViewById(R.id.Duel_History_Item_Thumbnail);
      trackId = (TextView) v.findViewById(R.id.Duel_History_Item_TrackId);
      root = v.findViewById(R.id.Duel_History_Item_Root);
    }

    public void setAlpha(float alpha){
      root.setAlpha(alpha);
    }
  }

  public DuelHistoryViewHolder inflateViewHolder(ViewGroup viewGroup, int i){
    View v = LayoutInflater.from(viewGroup.getContext())
            .inflate(R.layout.duel_history_item, viewGroup, false);

    ((BaseActivity) this.context).setDefaultLayoutFont(v.findViewById(R.id.Duel_History_Item_Root));

    return new DuelHistoryViewHolder(v);
  }

  /**
   * dx is the card root's x from View.getX minus offset1, in the same units. Positions with no
   * bound card are skipped.
   */
  public void updateAlpha(float offset1, float offset2, int position){
    if(viewHolders.containsKey(position)){
      DuelHistoryViewHolder viewHolder = viewHolders.get(position);
      float dx1 = viewHolder.root.getX();
      viewHolder.setAlpha(computeAlpha(dx1 - offset1));
    }
  }

  /**
   * Scans both ends inclusive and returns the position whose card has the highest current alpha.
   * Because the comparison is strict, the earlier position wins ties, and -1 comes back when no
   * bound card in the range has alpha above 0.
   */
  public int findMostVisible(int firstVisibleIndex, int lastVisibleIndex) {
    int index = -1;
    float max = 0;
    for(int i = firstVisibleIndex; i <= lastVisibleIndex; i++){
      if(viewHolders.containsKey(i)){
        DuelHistoryViewHolder viewHolder = viewHolders.get(i);
        if(viewHolder.root.getAlpha() > max){
          index = i;
          max = viewHolder.root.getAlpha();
        }
      }
    }
    return index;
  }

  public void setScrollDistance(float scrollDistance){
    this.scrollDistance = scrollDistance;
  }

  /**
   * Fades linearly from 1.0 at dx 0 down to 0.4 at |dx| equal to scrollDistance, and stays at 0.4
   * beyond that. With scrollDistance 300, dx -150 gives 0.4 + 150/300*0.6 = 0.7, and dx 450 gives
   * 0.4. With scrollDistance 0, any nonzero dx gives 0.4 and dx 0 gives NaN.
   */
  public float computeAlpha(float dx){
    float absDx = Math.abs(dx);
    float alpha = 0.4f;
    alpha += Math.max((scrollDistance - absDx)/scrollDistance * 0.6f, 0);
    return alpha;
  }

  public void bindItem(DuelHistoryViewHolder duelHistoryViewHolder, int i){

    final DuelHistoryItem item = items.get(i);

    duelHistoryViewHolder.player1Name.setText(item.getPlayerAvatarUrl());
    duelHistoryViewHolder.player2Name.setText(item.getOpponentAvatarUrl());
    duelHistoryViewHolder.player1Level.setText(item.getPlayerLevelText());
    duelHistoryViewHolder.player2Level.setText(item.getOpponentLevelText());
    duelHistoryViewHolder.player1Trophies.setText(String.valueOf(item.getPlayerRank()));
    duelHistoryViewHolder.player2Trophies.setText(String.valueOf(item.getOpponentRank()));
    duelHistoryViewHolder.timeAgo.setText(String.valueOf(item.getOpponentName()));
    duelHistoryViewHolder.result.setImageDrawable(item.getLabelDrawable(this.context));
    duelHistoryViewHolder.player1Img.setImageDrawable(item.getAvatarDrawable(this.context));
    duelHistoryViewHolder.player2Img.setImageDrawable(item.getOpponentAvatarDrawable(this.context));

    // The arena's world number becomes a display name, and the label reads as that name, a space
    // and the level number.
    String trackName = WorldRegistry.getWorldName(this.context, item.getArena().world);
    duelHistoryViewHolder.trackId.setText(trackName + " " + item.getArena().level);

    // A negative score is shown as FAIL in red-orange. Otherwise the score gets four decimals and
    // an s, so 12.34567 shows as 12.3457s, with the decimal separator of the default locale.
    if(item.getPlayerScore() < 0){
      duelHistoryViewHolder.player1Time.setTextColor(Color.rgb(235, 77, 47));
      duelHistoryViewHolder.player1Time.setText("FAIL");
    }
    else{
      // The color is set in both branches, because a recycled view may still be red from an
      // earlier failed run.
      duelHistoryViewHolder.player1Time.setTextColor(Color.rgb(248, 238, 227));
      duelHistoryViewHolder.player1Time.setText(String.format("%.4fs",
                      item.getPlayerScore()));
    }
    if(item.getOpponentScore() < 0){
      duelHistoryViewHolder.player2Time.setTextColor(Color.rgb(235, 77, 47));
      duelHistoryViewHolder.player2Time.setText("FAIL");
    }
    else{
      duelHistoryViewHolder.player2Time.setTextColor(Color.rgb(248, 238, 227));
      duelHistoryViewHolder.player2Time.setText(String.format("%.4fs",
              item.getOpponentScore()));
    }

    // Each bind installs a new listener, replacing the one left from the card's previous item.
    duelHistoryViewHolder.replayButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onMatchId(item.getPlayerName());
      }
    });

    int world = item.getArena().world;
    int level = item.getArena().level;
    // FestResources maps world and level to a drawable resource id, which is loaded through the
    // context's resources on every bind.
    Drawable thumb = context.getResources().getDrawable(FestResources.getLevelThumb(world, level));
    duelHistoryViewHolder.thumbnail.setImageDrawable(thumb);

    // Overwrites any holder previously stored for this position.
    this.viewHolders.put(i, duelHistoryViewHolder);
  }

  @Override
  public int getItemCount()
  {
    return this.items.size();
  }

  public DuelHistoryAdapter(Context context, List<DuelHistoryItem> items, MatchIdListener listener){
    this.context = context;
    this.items = items;
    this.listener = listener;
    this.viewHolders = new HashMap<>();
  }

  /**
   * Replaces the list without copying it and redraws every card. The holder map is left as it is.
   */
  public void setItems(List<DuelHistoryItem> items)
  {
    this.items = items;
    notifyDataSetChanged();
  }
}
