/*
 * Binds a RankingItem to one row of the end-race ranking list and picks one of three layouts by
 * position: a negative position shows only the share and replay buttons, zero hides every child
 * while the container stays visible, and a positive position shows the badge, time, name, bike and
 * arrow. The constructor looks up the child views once, applies a single text colour, and fills
 * the static bike size that all holders share. bind then sets visibility and runs the private bind
 * steps in order, with click handling wired last. Each step sets its views in both branches
 * because a recycled holder would otherwise keep the previous row's state.
 */
package com.dorrevo.bikerace.ranking.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.text.TimeFormatter;
import com.dorrevo.engine.graphics.TextureCache;
import com.xinggang.motofree.R;

public class EndRaceRankingViewHolder extends RecyclerView.ViewHolder {

    private static final int highlightColor = Color.parseColor("#FFC300");
    private static final int normalColor = Color.parseColor("#000000");
    /**
     * Shared by every instance; -1 means not yet read, and the first constructor call stores the
     * pixel sizes used for generated bike drawables.
     */
    private static int bikeWidth = -1;
    private static int bikeHeight = -1;

    private View container;
    private View background;
    private View positionBright;
    private View positionBackground;
    private ImageView positionNumberImage;
    private TextView positionNumberText;
    private ImageView bikeImage;
    private TextView nameText;
    private TextView timeText;
    private View timeIcon;
    private View arrow;
    private TextView shareButton;
    private ImageView shareIcon;
    private TextView replayButton;
    private ImageView replayIcon;

    public EndRaceRankingViewHolder(Context context, View itemView, int textColor) {
        super(itemView);
        container = itemView.findViewById(R.id.EndRaceRankingItem_Container);
        background = itemView.findViewById(R.id.EndRaceRankingItem_Background);
        positionBright = itemView.findViewById(R.id.EndRaceRankingItem_PositionBright);
        positionBackground = itemView.findViewById(R.id.EndRaceRankingItem_PositionBackground);
        positionNumberImage = (ImageView)itemView.findViewById(R.id.EndRaceRankingItem_PositionNumberImage);
        positionNumberText = (TextView)itemView.findViewById(R.id.EndRaceRankingItem_PositionNumberText);
        bikeImage = (ImageView)itemView.findViewById(R.id.EndRaceRankingItem_Bike);
        nameText = (TextView)itemView.findViewById(R.id.EndRaceRankingItem_Name);
        timeText = (TextView)itemView.findViewById(R.id.EndRaceRankingItem_Time);
        timeIcon = itemView.findViewById(R.id.EndRaceRankingItem_TimeIcon);
        arrow = itemView.findViewById(R.id.EndRaceRankingItem_Arrow);
        shareButton = (TextView)itemView.findViewById(R.id.EndRaceRankingItem_ShareButton);
        shareIcon = (ImageView)itemView.findViewById(R.id.EndRaceRankingItem_ShareIcon);
        replayButton = (TextView)itemView.findViewById(R.id.EndRaceRankingItem_ReplayButton);
        replayIcon = (ImageView)itemView.findViewById(R.id.EndRaceRankingItem_ReplayIcon);

        // Get the bike size from resources
        if (bikeWidth <= 0 && bikeHeight <= 0) {
            // getDimension returns pixels as a float and the cast truncates, so 56.7 becomes 56;
            // width comes from the position box dimension and height from the row height.
            bikeWidth = (int) context.getResources().getDimension(R.dimen.EndRaceRankingItem_PositionBox_Width);
            bikeHeight = (int) context.getResources().getDimension(R.dimen.EndRaceRankingItem_Height);
        }

        // Set the text colors
        positionNumberText.setTextColor(textColor);
        nameText.setTextColor(textColor);
        timeText.setTextColor(textColor);
        shareButton.setTextColor(textColor);
        // Icons are tinted with the same colour through a colour filter so they match the text;
        // bind never changes these colours.
        shareIcon.setColorFilter(textColor);
        replayButton.setTextColor(textColor);
        replayIcon.setColorFilter(textColor);
    }

    public void bind(Context context, RankingItem rankingItem, TextureCache textureCache, OnPositionClickListener clickListener) {
        if (rankingItem != null) {
            // Made visible first because an earlier null item on this recycled holder may have set
            // it GONE.
            container.setVisibility(View.VISIBLE);

            // Examples: position -1 gives the share/replay row, 0 an empty row, and 5 a full row
            // with the number shown as text.
            if (rankingItem.getPosition() < 0) {
                showShareOnly();
            } else if (rankingItem.getPosition() == 0) {
                hideAll();
            } else {
                showFullItem();
                bindPositionBadge(context, rankingItem, textureCache);
                bindTime(rankingItem);
                bindName(context, rankingItem, textureCache);
                bindBike(context, rankingItem, textureCache);
            }
            // Runs for every non-null item; positions of zero or below take the share/replay
            // branch.
            bindClickListeners(rankingItem, clickListener);

        } else {
            container.setVisibility(View.GONE);
            // Clearing the listener stops a hidden recycled row from reporting the index of the
            // row it showed before.
            container.setOnClickListener(null);
        }
    }

    public void rotateArrow() {

        // Any rotation above one degree counts as open, so the arrow toggles between 0 and 90
        // degrees; a tap while it is at 40 degrees sends it back to 0.
        float target = (arrow.getRotation() > 1) ? 0F : 90F;

        // Animates over 200 ms with linear easing.
        arrow.animate().rotation(target).setDuration(200L).setInterpolator(new com.easing.interpolators.EaseInterpolator(com.easing.interpolators.EaseType.LINEAR)).start();
    }

    public void resetBackground() {
        container.setAlpha(1F);
        // After this the container background is non-null, so bindName will not swap in the item
        // background drawable.
        container.setBackgroundColor(Color.parseColor("#E6FAFAFA"));
    }

    /**
     * positionBright is hidden here and in hideAll, and not touched in showFullItem. Only
     * bindPositionBadge shows it.
     */
    private void showShareOnly() {

        // Show these
        shareButton.setVisibility(View.VISIBLE);
        shareIcon.setVisibility(View.VISIBLE);
        replayButton.setVisibility(View.VISIBLE);
        replayIcon.setVisibility(View.VISIBLE);

        // Hide these
        background.setVisibility(View.GONE);
        positionBright.setVisibility(View.GONE);
        positionNumberImage.setVisibility(View.GONE);
        positionNumberText.setVisibility(View.GONE);
        positionBackground.setVisibility(View.GONE);
        timeIcon.setVisibility(View.GONE);
        arrow.setVisibility(View.GONE);
        bikeImage.setVisibility(View.GONE);
        nameText.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
    }

    private void showFullItem() {

        // Show these
        background.setVisibility(View.VISIBLE);
        // Both the number image and the number text are made visible here; bindPositionBadge,
        // called right after, hides whichever one the position does not use.
        positionNumberImage.setVisibility(View.VISIBLE);
        positionNumberText.setVisibility(View.VISIBLE);
        positionBackground.setVisibility(View.VISIBLE);
        timeIcon.setVisibility(View.VISIBLE);
        arrow.setVisibility(View.VISIBLE);
        bikeImage.setVisibility(View.VISIBLE);
        nameText.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.VISIBLE);

        // Hide these
        shareButton.setVisibility(View.GONE);
        shareIcon.setVisibility(View.GONE);
        replayButton.setVisibility(View.GONE);
        replayIcon.setVisibility(View.GONE);

    }

    /**
     * Used for position zero: the container stays VISIBLE but every child is GONE.
     */
    private void hideAll() {

        // Hide everything
        shareButton.setVisibility(View.GONE);
        shareIcon.setVisibility(View.GONE);
        replayButton.setVisibility(View.GONE);
        replayIcon.setVisibility(View.GONE);
        background.setVisibility(View.GONE);
        positionBright.setVisibility(View.GONE);
        positionNumberImage.setVisibility(View.GONE);
        positionNumberText.setVisibility(View.GONE);
        positionBackground.setVisibility(View.GONE);
        timeIcon.setVisibility(View.GONE);
        arrow.setVisibility(View.GONE);
        bikeImage.setVisibility(View.GONE);
        nameText.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
    }

    private void bindPositionBadge(Context context, RankingItem rankingItem, TextureCache textureCache) {
        try {
            int position = rankingItem.getPosition();

            // 0 means no badge image; resource ids are positive, which is why the check below uses
            // > 0.
            int resourceId = 0;
            switch (position) {
                case 1: resourceId = R.drawable.end_race_ranking_p1; break;
                case 2: resourceId = R.drawable.end_race_ranking_p2; break;
                case 3: resourceId = R.drawable.end_race_ranking_p3; break;
            }

            // Only positions 1 to 3 get a badge image and the bright highlight; position 4 instead
            // shows the text " 4 ".
            if (resourceId > 0) {
                Drawable positionBadgeDrawable = textureCache.getResourceDrawable(context, resourceId);
                positionNumberImage.setImageDrawable(positionBadgeDrawable);

                positionNumberImage.setVisibility(View.VISIBLE);
                positionBright.setVisibility(View.VISIBLE);
                positionNumberText.setVisibility(View.GONE);
            } else {
                positionNumberText.setText(" " + position + " ");

                positionNumberImage.setVisibility(View.GONE);
                positionBright.setVisibility(View.GONE);
                positionNumberText.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            // A failure skips only this step; bind still runs the time, name and bike steps, and
            // the views here keep what they last showed.
            ex.printStackTrace();
        }
    }

    private void bindTime(RankingItem rankingItem) {
        try {
            String formattedTime = TimeFormatter.formatFloat(rankingItem.getTime(), true);
            // Appends "s " to the formatted time, so a formatter result of 12.34 is shown as
            // "12.34s ".
            timeText.setText(formattedTime + "s ");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindName(Context context, RankingItem rankingItem, TextureCache textureCache) {
        try {
            nameText.setText(rankingItem.getPlayerName() + " ");

            // Highlighted rows drop the container background and dim the position box to half
            // alpha; other rows restore both, since a recycled holder may have shown a highlighted
            // row.
            if (rankingItem.isHighlighted()) {
                container.setBackground(null);
                positionBackground.setAlpha(0.5F);
            } else {
                // The drawable is fetched only when no background is set, so rebinding a normal
                // row does not reload it.
                if (container.getBackground() == null) {
                    Drawable backgroundDrawable = textureCache.getResourceDrawable(context, R.drawable.end_race_ranking_item_background);
                    container.setBackground(backgroundDrawable);
                }
                positionBackground.setAlpha(1F);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindBike(Context context, RankingItem rankingItem, TextureCache textureCache) {
        try {
            // Every row requests its bike at the same shared static size.
            Drawable bikeDrawable = textureCache.getGeneratedDrawable(context, rankingItem.getBike().getDrawableRes(), bikeWidth, bikeHeight);
            bikeImage.setImageDrawable(bikeDrawable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindClickListeners(final RankingItem rankingItem, final OnPositionClickListener listener) {
        // Only positive positions make the whole row clickable.
        if (rankingItem.getPosition() > 0) {
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so a later setPosition on the same item
                    // changes the index; positions are 1-based and the index is 0-based, so
                    // position 3 reports 2.
                    listener.onPositionClick(rankingItem.getPosition() - 1);
                }
            });
        } else {
            // The row itself is not clickable here; a null listener from the item clears the
            // button's click handling.
            container.setOnClickListener(null);
            shareButton.setOnClickListener(rankingItem.getShareListener());
            replayButton.setOnClickListener(rankingItem.getWatchListener());

            // A new touch listener is created on each bind and replaces the previous one on the
            // button.
            shareButton.setOnTouchListener(new PressScaleTouchListener(shareButton));
            replayButton.setOnTouchListener(new PressScaleTouchListener(replayButton));
        }
    }

    /**
     * Receives the zero-based index of the tapped row.
     */
    public interface OnPositionClickListener {
        void onPositionClick(int index);
    }

    /**
     * Shrinks a button to 95% while it is pressed and restores it on release, on cancel, or when
     * the finger slides off.
     */
    private class PressScaleTouchListener implements android.view.View.OnTouchListener {

        private View view;

        public PressScaleTouchListener(View view) {
            this.view = view;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setScaleX(0.95F);
                    view.setScaleY(0.95F);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.setScaleX(1F);
                    view.setScaleY(1F);
                    break;
                case MotionEvent.ACTION_MOVE:
                    Rect viewRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    // Event coordinates are relative to the view, so adding left and top converts
                    // them to the parent frame used by viewRect; with left 100, x 150 and width
                    // 120 the point is 250, outside 100 to 220, so the scale resets.
                    if (!viewRect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        view.setScaleX(1F);
                        view.setScaleY(1F);
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's click listener still
            // fires.
            return false;
        }
    }
}
