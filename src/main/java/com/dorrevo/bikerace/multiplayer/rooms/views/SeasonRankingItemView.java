/*
 * Shows one row of a season ranking: name, score and rank, plus the item's delta as a coloured
 * arrow and its absolute value. The background, frame and prize icon are chosen from rank, points
 * and the trophy or medal flags. An instance doubles as a factory through createView.
 * setRankingItem rebinds every field, so a recycled row carries nothing over. The avatar is set
 * separately through setAvatarImage.
 */
package com.dorrevo.bikerace.multiplayer.rooms.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.xinggang.motofree.R;

import java.util.Locale;

public class SeasonRankingItemView extends RelativeLayout implements RankingItemView {

    TextView nameText;
    TextView scoreText;
    TextView positionText;
    TextView diffText;
    ImageView trendIcon;
    ImageView avatarImage;
    private ImageView frameImage;
    private ImageView prizeIcon;
    private ImageView backgroundImage;
    /**
     * Whatever drawable the inflated layout gives the avatar, captured once so
     * setAvatarImage(null) can restore it.
     */
    private Drawable defaultAvatar;

    RankingItem item;

    /**
     * Returns a new row rather than this one, so the adapter's template instance is never itself
     * shown in the list.
     */
    @Override
    public RankingItemView createView(Context context) {
        return new SeasonRankingItemView(context);
    }

    public SeasonRankingItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.multiplayer_room_season_ranking_item, this);

        nameText = (TextView)findViewById(R.id.MRSeasonRankingItem_Name);
        scoreText = (TextView)findViewById(R.id.MRSeasonRankingItem_Score);
        positionText = (TextView)findViewById(R.id.MRSeasonRankingItem_Position);
        diffText = (TextView)findViewById(R.id.MRSeasonRankingItem_Diff);
        trendIcon = (ImageView)findViewById(R.id.MRSeasonRankingItem_UpDown);
        avatarImage = (ImageView)findViewById(R.id.MultiplayerItem_Avatar_Image);
        frameImage = (ImageView)findViewById(R.id.MRTurRankingItem_PictureFrame);
        prizeIcon = (ImageView)findViewById(R.id.MRTurRankingItem_Prize);
        backgroundImage = (ImageView)findViewById(R.id.MRSeasonRankingItem_LeftBG);

        if(defaultAvatar == null) {
            defaultAvatar = avatarImage.getDrawable();
        }

        FontHelper.applyFonts(context, this);

    }

    private void bindItem() {
        nameText.setText(item.name.toUpperCase(Locale.US) + " ");

        if(item.highlighted) {
            nameText.setTextColor(Color.parseColor("#FEBA2C"));
        }
        else {
            nameText.setTextColor(Color.parseColor("#3F3F3F"));
        }

        // The sign is shown only by the icon and colour; the text is the magnitude, so a delta of
        // -2 displays "2 ".
        diffText.setText(Math.abs(item.delta) + " ");
        backgroundImage.setImageResource(getBaseResource());
        frameImage.setImageResource(getFrameResource());
        updatePrizeIcon();

        // Both are made visible first because a reused row may have hidden them for a zero delta.
        // A positive delta then gets the up arrow in green and a negative one the down arrow in
        // red. Zero hides both, and INVISIBLE keeps their space so the layout does not shift.
        trendIcon.setVisibility(VISIBLE);
        diffText.setVisibility(VISIBLE);
        if(item.delta > 0) {
            trendIcon.setImageResource(R.drawable.roomrank_ico_up);
            diffText.setTextColor(Color.parseColor("#2fa12f"));
        }
        else if(item.delta < 0) {
            trendIcon.setImageResource(R.drawable.roomrank_ico_dwn);
            diffText.setTextColor(Color.parseColor("#9A2A0E"));
        }
        else {
            trendIcon.setVisibility(INVISIBLE);
            diffText.setVisibility(INVISIBLE);
        }

        // Zero or negative points show dashes for score and rank, so points 0 gives " -" and "- "
        // whatever the rank.
        if(item.points > 0) {
            scoreText.setText(item.points + " ");
            positionText.setText(item.rank + " ");
        }
        else {
            scoreText.setText(" -");
            positionText.setText("- ");
        }
    }

    @Override
    public void setRankingItem(RankingItem item) {
        this.item = item;
        bindItem();
    }

    @Override
    public void setAvatarImage(Bitmap bitmap) {
        if(bitmap == null) {
            avatarImage.setImageDrawable(defaultAvatar);
        }
        else {
            avatarImage.setImageBitmap(bitmap);
        }
    }


    /**
     * Medal colours need positive points as well as rank 1 to 3, the same points test bindItem
     * uses for dashes, so a row showing "- " never gets a gold, silver or bronze base.
     */
    private int getBaseResource() {
        int baseResource = R.drawable.base_esquerda_popup_normal;
        if (item.points > 0) {
            if (item.rank == 1) {
                baseResource = R.drawable.base_esquerda_popup_gold;
            } else if (item.rank == 2) {
                baseResource = R.drawable.base_esquerda_popup_silver;
            } else if (item.rank == 3) {
                baseResource = R.drawable.base_esquerda_popup_bronze;
            }
        }

        return baseResource;
    }

    /**
     * Trophy takes precedence over medal when both flags are set.
     */
    private int getFrameResource() {
        return item.trophy ? R.drawable.roomrank_picture_trophy_frame :
               item.medal ? R.drawable.roomrank_picture_medal_frame :
               R.drawable.roomrank_picture_frame;
    }

    private int getPrizeResource() {
        return item.trophy ? R.drawable.mark_trophy : R.drawable.mark_medal;
    }

    /**
     * GONE rather than INVISIBLE, so the icon frees its layout space when the item has no prize.
     */
    private void updatePrizeIcon() {
        if(item.trophy || item.medal) {
            prizeIcon.setVisibility(VISIBLE);
            prizeIcon.setImageResource(getPrizeResource());

        }
        else {
            prizeIcon.setVisibility(GONE);
        }
    }
}
