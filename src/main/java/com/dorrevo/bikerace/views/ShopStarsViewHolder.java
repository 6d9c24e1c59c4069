/*
 * Shows a bike card that adds a row of up to five star images and a flag image to the shared card
 * parts. updateCard either hides the card or runs the base update steps and then its own flag and
 * star steps. The five star views are looked up once in the constructor and reused on every
 * update.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.dorrevo.engine.graphics.TextureCache;
import com.xinggang.motofree.R;

public class ShopStarsViewHolder extends BaseShopCardViewHolder
{
    protected ImageView[] stars = null;
    protected ImageView flagImage = null;

    public ShopStarsViewHolder(View v)
    {
        super(v);

        stars = new ImageView[5];
        stars[0] = (ImageView) v.findViewById(R.id.ShopCard_Star1);
        stars[1] = (ImageView) v.findViewById(R.id.ShopCard_Star2);
        stars[2] = (ImageView) v.findViewById(R.id.ShopCard_Star3);
        stars[3] = (ImageView) v.findViewById(R.id.ShopCard_Star4);
        stars[4] = (ImageView) v.findViewById(R.id.ShopCard_Star5);
        flagImage = (ImageView) v.findViewById(R.id.ShopCard_FlagImage);
    }

    @Override
    public void updateCard(Context ctx, TextureCache imageCache, ShopCardData data)
    {
        // Missing data or a missing bike makes the card INVISIBLE, so it keeps its place in the
        // grid, and clears the click listener so the blank slot cannot be tapped.
        if ( (data == null) || (data.getBike() == null) )
        {
            cardContainer.setVisibility(View.INVISIBLE);
            setCardClickListener((View.OnClickListener)null);
            return;
        }
        cardContainer.setVisibility(View.VISIBLE);

        setTitle(data);
        updateImage(ctx, data, imageCache);
        updateBackground(ctx, data, imageCache);
        updateSelectButtons(data);
        updateOwnedButtons(data);
        updateSpeedBar(ctx, data);
        updateFlag(data);
        updateStars(data);
        updatePowers(data);
        setCardClickListener(data.getOnClick());
    }

    protected void updateFlag(ShopCardData data)
    {
        final int flag = data.getPrice();
        flagImage.setImageResource(flag);
    }

    protected void updateStars(ShopCardData data)
    {
        // Only the first starCount stars stay visible; a count of 3 shows stars 0 to 2 and removes
        // 3 and 4. A count above 5 shows all five, and zero or a negative count shows none.
        final int starCount = data.getStarCount();
        for (int i=0; i<5; i++)
        {
            stars[i].setVisibility((i < starCount)?View.VISIBLE : View.GONE);
        }
    }
}
