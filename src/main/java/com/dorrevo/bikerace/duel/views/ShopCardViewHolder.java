/*
 * Fills a shop card for one ShopItem and wires its price button to a purchase callback. bind
 * registers a listener on the item, so that later price text changes reach this card's price view.
 * It then shows the name, an image picked by index and the ruby amount. Whether the item has a
 * product id decides the price layout: without one, the card shows the coin icon and the fill-pot
 * view. A click on the price button passes the item's product id to the OnPurchaseListener given
 * to bind.
 */
package com.dorrevo.bikerace.duel.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.duel.model.ShopItem;
import com.xinggang.motofree.R;

public class ShopCardViewHolder extends RecyclerView.ViewHolder
{
    protected TextView name = null;
    protected ImageView image = null;
    protected TextView rubyValue = null;
    protected ImageView priceButton = null;
    protected TextView priceValue = null;
    /**
     * Visible only for items without a product id; hidden otherwise.
     */
    protected ImageView fillPotRuby = null;
    protected ImageView rubyIcon = null;

    protected ShopItem item = null;

    /**
     * Indexed directly by item.getImageIndex(), so that index must be between 0 and 5.
     */
    private static final int[] rubyIcons = new int[]{R.drawable.fest_shop_ruby1, R.drawable.fest_shop_ruby2, R.drawable.fest_shop_ruby3,
            R.drawable.fest_shop_ruby4, R.drawable.fest_shop_ruby5, R.drawable.pile_of_coins};


    public ShopCardViewHolder(View v)
    {
        super(v);

        name = (TextView) v.findViewById(R.id.Duel_ShopCardEntry_Name);
        image = (ImageView) v.findViewById(R.id.Duel_ShopCardEntry_Image);
        rubyValue = (TextView) v.findViewById(R.id.Duel_ShopCardEntry_RubyValue);
        priceButton = (ImageView) v.findViewById(R.id.Duel_ShopCardEntry_PriceButton);
        priceValue = (TextView) v.findViewById(R.id.Duel_ShopCardEntry_PriceValue);
        fillPotRuby = (ImageView) v.findViewById(R.id.Duel_ShopCardEntry_FillPotRuby);
        rubyIcon = (ImageView) v.findViewById(R.id.Duel_ShopCardEntry_RubyIcon);
    }

    public void bind(final Context context, final ShopItem item, final OnPurchaseListener purchaseListener)
    {
        this.item = item;

        // Registered on the item, so later price text changes are written into this card's price
        // view while the card still shows that item. Binding the item again replaces the listener.
        this.item.setOnPriceTextListener(new OnPriceTextListener()
        {
            @Override
            public void onPriceTextChanged(String text)
            {
                // Holders are reused, so an item bound earlier can still call this listener after
                // the card shows another item; comparing identities drops those stale updates.
                if (ShopCardViewHolder.this.item == item)
                {
                    priceValue.setText(" " + text + " ");
                }
            }

        });

        name.setText(" " + item.getName() + " ");
        image.setImageDrawable(ContextCompat.getDrawable(context, rubyIcons[item.getImageIndex()]));
        rubyValue.setText(" " + item.getRubyAmount() + " ");

        // The null test comes first so isEmpty is never called on null; both null and "" take the
        // coin branch.
        if (item.getProductId() == null || item.getProductId().isEmpty())
        {
            priceValue.setText("    " + item.getPrice() + " ");
            fillPotRuby.setVisibility(View.VISIBLE);
            rubyIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.duel_icon_coin));
        }
        else
        {
            // Items with a product id get the ruby icon and pad the price with one space instead
            // of four.
            priceValue.setText(" " + item.getPrice() + " ");
            fillPotRuby.setVisibility(View.GONE);
            rubyIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.duel_icon_ruby));
        }

        priceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Without a listener the button does nothing; in the coin branch the id passed on
                // is null or empty.
                if (purchaseListener != null)
                {
                    purchaseListener.onPurchase(item.getProductId());
                }
            }

        });
    }

    /**
     * Receives the product id of the card whose price button was clicked.
     */
    public interface OnPurchaseListener
    {
        void onPurchase(String productIdentifier);
    }

    /**
     * Receives replacement price text for a bound item; the card writes it padded with spaces.
     */
    public interface OnPriceTextListener
    {
        void onPriceTextChanged(String text);
    }
}
