/*
 * Shows one row of a room race ranking: name, points, time and rank. The background, frame and
 * prize icon are chosen from the item's rank, time and trophy or medal flags. An instance doubles
 * as a factory through createView. setRankingItem rebinds every field, so a recycled row carries
 * nothing over from its previous item. The avatar is set separately through setAvatarImage.
 */
package com.dorrevo.bikerace.multiplayer.rooms.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.xinggang.motofree.R;

import java.util.Locale;

public class RoomRankingItemView extends LinearLayout implements RankingItemView {

    private TextView nameText;
    private TextView positionText;
    private TextView pointsText;
    private TextView timeText;
    private ImageView avatarImage;
    private ImageView frameImage;
    private ImageView prizeIcon;
    private ImageView backgroundImage;
    /**
     * Whatever drawable the inflated layout gives the avatar, captured once so
     * setAvatarImage(null) can restore it.
     */
    private Drawable defaultAvatar;

    private RankingItem item;

    /**
     * Returns a new row rather than this one, so the adapter's template instance is never itself
     * shown in the list.
     */
    @Override
    public RankingItemView createView(Context context) {
        return new RoomRankingItemView(context);
    }

    public RoomRankingItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.multiplayer_room_raking_item_view, this);
        nameText = (TextView)findViewById(R.id.MRTurRankingItem_Name);
        positionText = (TextView)findViewById(R.id.MRTurRankingItem_Position);
        pointsText = (TextView)findViewById(R.id.MRTurRankingItem_Points);
        timeText = (TextView)findViewById(R.id.MRTurRankingItem_Time);
        avatarImage = (ImageView)findViewById(R.id.MRTurRankingItem_Image);
        backgroundImage = (ImageView)findViewById(R.id.MRTurRankingItem_LeftBG);
        frameImage = (ImageView)findViewById(R.id.MRTurRankingItem_PictureFrame);
        prizeIcon = (ImageView)findViewById(R.id.MRTurRankingItem_Prize);

        if(defaultAvatar == null) {
            defaultAvatar = avatarImage.getDrawable();
        }

        FontHelper.applyFonts(context, this);
    }

    @Override
    public void setRankingItem(RankingItem item) {
        this.item = item;
        bindItem();
    }

    private void bindItem() {
        // Every text and colour is set on each bind, in both branches, which matters because rows
        // are reused; for example points 5 shows as "+5 ".
        nameText.setText(item.name.toUpperCase(Locale.US) + " ");
        pointsText.setText("+" + item.points + " ");
        backgroundImage.setImageResource(getBaseResource());
        frameImage.setImageResource(getFrameResource());
        updatePrizeIcon();


        if(item.highlighted) {
            nameText.setTextColor(Color.parseColor("#FEBA2C"));
        }
        else {
            nameText.setTextColor(Color.parseColor("#3F3F3F"));
        }

        // A negative time shows dashes for both time and rank; otherwise time gets two decimals,
        // so 12.3 becomes "12.30 ".
        if(item.time < 0) {
            timeText.setText("- ");
            positionText.setText("- ");
        }
        else {
            // %.2f follows the device's default locale, so the decimal separator can be a comma.
            timeText.setText(String.format("%.2f ", item.time));
            positionText.setText(item.rank + " ");
        }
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
     * Medal colours need a positive time as well as rank 1 to 3; a time of 0 or less, or rank 4
     * and up, keeps the normal base.
     */
    private int getBaseResource() {
        int baseResource = R.drawable.base_esquerda_normal;
        if (item.time > 0) {
            if (item.rank == 1) {
                baseResource = R.drawable.base_esquerda_gold;
            } else if (item.rank == 2) {
                baseResource = R.drawable.base_esquerda_silver;
            } else if (item.rank == 3) {
                baseResource = R.drawable.base_esquerda_bronze;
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
