/*
 * Holds the buttons for the remove-ads and restore-purchases shop card and wires them through
 * setButtons; updateCard does nothing for this card.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.view.View;

import com.dorrevo.engine.graphics.TextureCache;
import com.xinggang.motofree.R;

public class ShopNoAdsViewHolder extends BaseShopCardViewHolder
{
    protected View noAdsContainer = null;
    protected View restoreContainer = null;

    protected View noAdsButton = null;
    protected View restoreButton = null;

    public ShopNoAdsViewHolder(View v)
    {
        super(v);

        noAdsContainer = v.findViewById(R.id.ShopCard_NoAds_Container);
        restoreContainer = v.findViewById(R.id.ShopCard_Restore_Container);
        noAdsButton = v.findViewById(R.id.ShopCard_NoAds_Button);
        restoreButton = v.findViewById(R.id.ShopCard_Restore_Button);
    }

    @Override
    public void updateCard(Context ctx, TextureCache imageCache, ShopCardData data)
    {
    }

    /**
     * The restore button gets its listener in every case, while the remove-ads section depends on
     * useNoAds.
     */
    public void setButtons(View.OnClickListener noAdsListener, View.OnClickListener restorePurchasesListener, boolean useNoAds)
    {
        if (useNoAds)
        {
            noAdsContainer.setVisibility(View.VISIBLE);
            noAdsButton.setOnClickListener(noAdsListener);
        }
        else
        {
            noAdsContainer.setVisibility(View.GONE);
            noAdsButton.setOnClickListener(null);
            noAdsButton.setClickable(false);
            noAdsButton.setEnabled(false);
        }
        restoreButton.setOnClickListener(restorePurchasesListener);
    }
}
