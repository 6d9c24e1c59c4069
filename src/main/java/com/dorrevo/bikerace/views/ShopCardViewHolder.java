/*
 * Fills a shop card view from a ShopCardData, adding a star row and a rarity label to the base
 * holder's title, image, background, buttons, speed bar and powers. The five star views are looked
 * up once in the constructor, and updateCard then either draws the whole card or hides it.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.engine.graphics.TextureCache;
import com.xinggang.motofree.R;

/**
 * Shop card view holder that also shows a star rating and a rarity text.
 */
public class ShopCardViewHolder extends BaseShopCardViewHolder
{
    protected ImageView[] stars      = null;
    protected TextView rarityText = null;
    
    public ShopCardViewHolder(View v)
    {
        super(v);

        stars = new ImageView[5];
        stars[0] = (ImageView)v.findViewById( R.id.ShopCard_Star1 );
        stars[1] = (ImageView)v.findViewById( R.id.ShopCard_Star2 );
        stars[2] = (ImageView)v.findViewById( R.id.ShopCard_Star3 );
        stars[3] = (ImageView)v.findViewById( R.id.ShopCard_Star4 );
        stars[4] = (ImageView)v.findViewById( R.id.ShopCard_Star5 );
        rarityText = (TextView)v.findViewById( R.id.ShopCard_Rarity );
    }

    /**
     * Null data, or data with no bike, hides the card with INVISIBLE, which keeps its layout
     * space. It also clears the click listener, so a reused holder cannot fire the previous card's
     * action.
     */
    @Override
    public void updateCard(Context context, TextureCache textureCache, ShopCardData data)
    {
        if (data != null && data.getBike() != null)
        {
            cardContainer.setVisibility( View.VISIBLE );
            setTitle( data );
            updateImage( context, data, textureCache );
            updateBackground( context, data, textureCache );
            updateSelectButtons( data );                
            updateOwnedButtons( data );
            updateSpeedBar( context, data );
            setRarity( data );
            setStars( data );
            updatePowers( data );
            
            this.setCardClickListener( data.getOnClick() );
        }
        else
        {
            cardContainer.setVisibility( View.INVISIBLE );
            this.setCardClickListener( (View.OnClickListener)null );
        }
    }
    
    protected void setRarity( ShopCardData data )
    {
        this.rarityText.setText( data.getRarity() + " " );
    }
    
    /**
     * Star i is shown when i is below the count: a count of 3 shows stars 0 to 2 and hides 3 and
     * 4. A count of 0 or less hides every star, and more than 5 shows all five.
     */
    protected void setStars( ShopCardData data )
    {
        int starCount = data.getStarCount();
        
        for ( int i = 0; i < 5; ++i )
        {
            stars[i].setVisibility( i < starCount ? View.VISIBLE : View.GONE );
        }
    }
}
