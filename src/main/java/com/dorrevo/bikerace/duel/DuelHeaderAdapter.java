/*
 * Shows one header cell per DuelHistoryItem, with the item's icon and score-change text, and
 * reports taps to a DuelSelectionListener by position. Each bound holder is kept in a map keyed by
 * adapter position, and updateAlpha uses that map to change a cell's opacity from outside the
 * adapter. Cells start dimmed at 0.4, and only the first binding of position 0 starts fully
 * opaque.
 */
package com.dorrevo.bikerace.duel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.duel.model.DuelHistoryItem;
import com.xinggang.motofree.R;

import java.util.HashMap;
import java.util.List;

public class DuelHeaderAdapter extends RecyclerView.Adapter {
  private List<DuelHistoryItem> items;
  private Context context;
  /**
   * Holds the latest holder bound at each position. Entries are overwritten on rebind and never
   * removed, not even by setItems.
   */
  private HashMap<Integer, DuelHeaderViewHolder> viewHolders;
  private DuelSelectionListener listener;

  public DuelHeaderAdapter(Context context, List<DuelHistoryItem> items, DuelSelectionListener listener){
    this.items = items;
    this.context = context;
    this.viewHolders = new HashMap<>();
    this.listener = listener;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    return inflateViewHolder(viewGroup, i);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
    bindItem((DuelHeaderViewHolder)viewHolder, i);
  }

  public class DuelHeaderViewHolder extends RecyclerView.ViewHolder{
    public ImageView headerImage;
    private TextView trophiesValue;
    private View root;
    public DuelHeaderViewHolder(View v) {
      super(v);
      headerImage = (ImageView) v.findViewById(R.id.Duel_History_Header_Item_ImgResult);
      trophiesValue = (TextView) v.findViewById(R.id.Duel_History_Header_Item_TrophiesValue);
      root = v.findViewById(R.id.Duel_History_Header_Item_Root);
    }
  }

  /**
   * Called from onCreateViewHolder. The cast throws ClassCastException unless the adapter's
   * context is a BaseActivity.
   */
  public DuelHeaderViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
    View v = LayoutInflater.from(viewGroup.getContext())
            .inflate(R.layout.duel_history_header_item, viewGroup, false);

    ((BaseActivity)context).setDefaultLayoutFont(v.findViewById(R.id.Duel_History_Header_Item_Root));

    return new DuelHeaderViewHolder(v);
  }

  public void bindItem(final DuelHeaderViewHolder duelHeaderViewHolder, final int position) {
    DuelHistoryItem item = items.get(position);

    Drawable headerImage = item.getIconDrawable(this.context);
    duelHeaderViewHolder.trophiesValue.setText(item.getScoreChangeText());
    // When the item has no icon, the recycled view keeps whatever image it showed before.
    if(headerImage != null)
      duelHeaderViewHolder.headerImage.setImageDrawable(headerImage);

    // Every cell is reset to dimmed first, because a recycled view may still carry the alpha of
    // its previous position.
    duelHeaderViewHolder.root.setAlpha(0.4f);

    // Position 0 is lit only when it has never been bound before. On later rebinds it stays at 0.4
    // until updateAlpha raises it.
    if(!this.viewHolders.containsKey(position))
      if(position == 0){
        duelHeaderViewHolder.root.setAlpha(1f);
      }

    // The listener receives the position captured at bind time, not the holder's current adapter
    // position.
    duelHeaderViewHolder.root.setOnClickListener(new View.OnClickListener(){

      @Override
      public void onClick(View v) {
        listener.onHeaderClick(position);
      }
    });

    this.viewHolders.put(position, duelHeaderViewHolder);
  }

  /**
   * Does nothing for a position that was never bound.
   */
  public void updateAlpha(int position, float alpha){
    if(this.viewHolders.containsKey(position)){
      DuelHeaderViewHolder viewHolder = this.viewHolders.get(position);
      viewHolder.root.setAlpha(alpha);
    }
  }

  @Override
  public int getItemCount() {
    return this.items.size();
  }

  /**
   * Replaces the list without copying it and redraws every cell. Holders already in the map stay
   * there.
   */
  public void setItems(List<DuelHistoryItem> items) {
    this.items = items;
    notifyDataSetChanged();
  }
}
