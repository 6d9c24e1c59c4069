/*
 * Holds the views of the multiplayer shop card and fills them directly through setPlayerInfo;
 * updateCard does nothing for this card.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.engine.graphics.TextureCache;
import com.xinggang.motofree.R;

public class ShopMultiplayerViewHolder extends BaseShopCardViewHolder
{
    private final TextView playerName;
    private final ImageView avatar;
    private final TextView multiWinsCount;
    private final TextView consecutiveBest;
    private final TextView consecutiveCurrent;
    private final TextView facebookFriends;

    public ShopMultiplayerViewHolder(View v)
    {
        super(v);

        playerName = (TextView) v.findViewById(R.id.ShopCard_PlayerName);
        avatar = (ImageView) v.findViewById(R.id.ShopCard_Avatar);
        multiWinsCount = (TextView) v.findViewById(R.id.ShopCard_MultiWinsCount);
        consecutiveBest = (TextView) v.findViewById(R.id.ShopCard_ConsecutiveBest);
        consecutiveCurrent = (TextView) v.findViewById(R.id.ShopCard_ConsecutiveCurrent);
        facebookFriends = (TextView) v.findViewById(R.id.ShopCard_FacebookFriends);
    }

    @Override
    public void updateCard(Context ctx, TextureCache imageCache, ShopCardData data)
    {
    }

    /**
     * The champion argument fills the current-streak field and allBest fills the best-streak
     * field.
     */
    public void setPlayerInfo(String name, Drawable avatarImg, int wins, int champion, int allBest, int friends)
    {
        // A null or empty name falls back to "Guest".
        if (name == null || name.isEmpty())
        {
            name = "Guest";
        }
        // Names over 14 characters become the first 12 plus "...", so a 20-character name shows as
        // 15 characters, and the text is squeezed to 90% width.
        if (name.length() > 14)
        {
            name = name.substring(0, 12) + "...";
            playerName.setTextScaleX(0.9f);
        }
        else
            playerName.setTextScaleX(1f);
        playerName.setText(name + ' ');
        multiWinsCount.setText(Integer.toString(wins));
        consecutiveBest.setText(Integer.toString(allBest));
        consecutiveCurrent.setText(Integer.toString(champion));
        // A negative friends count shows "-" instead of a number, while zero is shown as "0".
        if (friends >= 0)
        {
            facebookFriends.setText(Integer.toString(friends));
        }
        else
            facebookFriends.setText("-");
        // A null avatar leaves whatever image the view already had.
        if (avatarImg != null)
            avatar.setImageDrawable(avatarImg);
    }
}
