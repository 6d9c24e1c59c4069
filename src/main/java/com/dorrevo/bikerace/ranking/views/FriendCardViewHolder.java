/*
 * Binds a RankingItem to one friend ranking card, or hides the card when the item is null. The
 * constructor looks up the child views and fills the static bike size that all cards share. bind
 * then runs each step in turn: ordinal position on a tag background, time, upper-cased name
 * coloured by highlight, bike image, friend icon, and the watch and share buttons. Views are set
 * in both branches because recycled cards keep earlier values, and the try-guarded steps print
 * their failure and let the later steps still bind.
 */
package com.dorrevo.bikerace.ranking.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.text.TimeFormatter;
import com.dorrevo.engine.graphics.TextureCache;
import com.xinggang.motofree.R;

/**
 * A list item view holder for a friend's ranking card. When bound to data, it configures the views
 * with the data and callbacks of a {@link RankingItem}.
 */
public class FriendCardViewHolder extends RecyclerView.ViewHolder {

    private static final int highlightColor = Color.parseColor("#FFC300");
    private static final int normalColor = Color.parseColor("#000000");
    /**
     * Static and filled by the first card constructed; -1 marks not yet read, and later contexts
     * do not change it.
     */
    private static int bikeWidth = -1;
    private static int bikeHeight = -1;

    private View container;
    private TextView positionText;
    private TextView timeText;
    private TextView playerText;
    private ImageView bikeImage;
    private View facebookIcon;
    private View watchButton;
    private View shareButton;

    public FriendCardViewHolder(Context context, View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.Ranking_Friends_Card_Container);
        positionText = (TextView)itemView.findViewById(R.id.Ranking_Friends_Card_Position);
        timeText = (TextView)itemView.findViewById(R.id.Ranking_Friends_Card_Time);
        playerText = (TextView)itemView.findViewById(R.id.Ranking_Friends_Card_Player);
        bikeImage = (ImageView)itemView.findViewById(R.id.Ranking_Friends_Card_Bike);
        facebookIcon = itemView.findViewById(R.id.Ranking_Friends_FacebookIcon);
        watchButton = itemView.findViewById(R.id.Ranking_Friends_Card_Watch_Button);
        shareButton = itemView.findViewById(R.id.Ranking_Friends_Card_Share_Button);

        // Get the bike size from resources
        if (bikeWidth <= 0 && bikeHeight <= 0) {
            bikeWidth = (int) context.getResources().getDimension(R.dimen.Ranking_FriendCardBikeWidth);
            bikeHeight = (int) context.getResources().getDimension(R.dimen.Ranking_FriendCardBikeHeight);
        }
    }

    public void bind(Context context, RankingItem rankingItem, TextureCache textureCache){
        if (rankingItem != null) {
            // Restores visibility in case an earlier null item hid this recycled card.
            container.setVisibility(View.VISIBLE);
            bindPosition(context, rankingItem, textureCache);
            bindTime(rankingItem);
            bindPlayer(rankingItem);
            bindBike(context, rankingItem, textureCache);
            bindFacebookIcon(rankingItem);
            bindButtons(rankingItem);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    private void bindPosition(Context context, RankingItem rankingItem, TextureCache textureCache) {
        try {
            int position = rankingItem.getPosition();
            String ordinalPosition = FestResources.getOrdinalSuffixed(position);
            positionText.setText(ordinalPosition);

            // Any position other than 1 to 3, including 0 or negatives, keeps the 4th-plus tag;
            // position 7 shows getOrdinalSuffixed(7) on that tag.
            int rankingTagDrawable = R.drawable.ranking_tag_4thplus;
            switch (position) {
                case 1: rankingTagDrawable = R.drawable.ranking_tag_1st; break;
                case 2: rankingTagDrawable = R.drawable.ranking_tag_2nd; break;
                case 3: rankingTagDrawable = R.drawable.ranking_tag_3rd; break;
            }

            Drawable backgroundDrawable = textureCache.getResourceDrawable(context, rankingTagDrawable);
            positionText.setBackground(backgroundDrawable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindTime(RankingItem rankingItem) {
        try {
            String formattedTime = TimeFormatter.formatFloat(rankingItem.getTime(), true);
            // Uses the same format as the end-race rows: the formatted seconds followed by "s ".
            timeText.setText(formattedTime + "s ");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindPlayer(RankingItem rankingItem) {
        try {
            // The name is upper-cased and followed by a space.
            playerText.setText(rankingItem.getPlayerName().toUpperCase() + " ");

            // Highlighted names use #FFC300 and others black; both branches are needed because the
            // text colour carries over when the card is rebound.
            if (rankingItem.isHighlighted()) {
                playerText.setTextColor(highlightColor);
            } else {
                playerText.setTextColor(normalColor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindBike(Context context, RankingItem rankingItem, TextureCache textureCache) {
        try {
            // The bike is drawn at the shared static card size.
            Drawable bikeDrawable = textureCache.getGeneratedDrawable(context, rankingItem.getBike().getDrawableRes(), bikeWidth, bikeHeight);
            bikeImage.setImageDrawable(bikeDrawable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindFacebookIcon(RankingItem rankingItem) {
        // GONE removes the icon from layout instead of leaving an empty space.
        if (rankingItem.isFacebookFriend()) {
            facebookIcon.setVisibility(View.VISIBLE);
        } else {
            facebookIcon.setVisibility(View.GONE);
        }
    }

    private void bindButtons(RankingItem rankingItem) {
        // Listeners come straight from the item; a null listener clears the previous one.
        watchButton.setOnClickListener(rankingItem.getWatchListener());
        shareButton.setOnClickListener(rankingItem.getShareListener());
    }
}
