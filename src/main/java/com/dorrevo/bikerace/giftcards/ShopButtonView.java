/*
 * Renders a shop purchase button that switches between a regular price balloon and a discounted
 * gift layout. setPricing stores the mode and prices and redraws, and the layout is also drawn
 * once right after inflation. setHasAchievements only stores its flag, so it changes the caption
 * only on the next setPricing call.
 */
package com.dorrevo.bikerace.giftcards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xinggang.motofree.R;

public class ShopButtonView extends RelativeLayout
{
  boolean isGift;
  String  originalPrice;
  String  price;
  boolean hasAchievements;

  public ShopButtonView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.inflateLayout(context);
  }

  public ShopButtonView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.inflateLayout(context);
  }
  public ShopButtonView(Context context) {
    super(context);
    this.inflateLayout(context);
  }

  public void setPricing(boolean isGift, String originalPrice, String price){
    this.isGift         = isGift;
    this.originalPrice  = originalPrice;
    this.price          = price;
    this.updateViews();
  }

  private void inflateLayout(Context context){
    final LayoutInflater layoutInflater = (LayoutInflater) context.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.shop_item_button, this);
    // Runs before any pricing is set: isGift is false and originalPrice is null, so the default
    // layout shows with a caption of a single space.
    this.updateViews();

  }

  public void setHasAchievements(boolean hasAchievements){
    this.hasAchievements = hasAchievements;
  }

  private void updateViews(){
    try
    {
      View gDefaultLayout          = findViewById(R.id.ShopItemDefault_Layout);
      View gGiftLayout             = findViewById(R.id.ShopItemGift_Layout);
      TextView gPurchaseCaption    = (TextView) findViewById(R.id.ShopItem_PurchaseButtonCaption);
      View gPriceButtonContainer   = findViewById(R.id.ShopItem_PurchaseButton_Container);

      // In gift mode with an original price, both prices show, each followed by a space. With no
      // original price, the old-price row is hidden and the price text becomes the get-it-with
      // string.
      if (this.isGift){
        TextView gOriginalPriceText  = (TextView) findViewById(R.id.ShopItemGift_OriginalPrice_Price);
        TextView gPriceText          = (TextView) findViewById(R.id.ShopItemGift_Price);
        View gOriginalPriceLayout    = findViewById(R.id.ShopItemGift_OriginalPrice_Layout);

        gPriceButtonContainer.setBackgroundResource(R.drawable.button_balloon_discount);
        gPurchaseCaption.setVisibility(View.GONE);
        gDefaultLayout.setVisibility(View.GONE);
        gGiftLayout.setVisibility(View.VISIBLE);

        if (this.originalPrice != null){
          gOriginalPriceLayout.setVisibility(View.VISIBLE);
          gOriginalPriceText.setText(this.originalPrice + " ");
          gPriceText.setText(this.price + " ");
        }else{
          gOriginalPriceLayout.setVisibility(View.GONE);
          gPriceText.setText(this.getResources().getString(R.string.Shop_GetItWith));
        }

      }else{

        gPriceButtonContainer.setBackgroundResource(R.drawable.price_balloon);
        gPurchaseCaption.setVisibility(View.VISIBLE);
        gDefaultLayout.setVisibility(View.VISIBLE);
        gGiftLayout.setVisibility(View.GONE);

        if (this.originalPrice != null){
          // A leading space is added only when hasAchievements is set; for example "$0.99" becomes
          // " $0.99 " instead of "$0.99 ".
          if (hasAchievements)
            gPurchaseCaption.setText(" " + this.originalPrice + " ");
          else
            gPurchaseCaption.setText(this.originalPrice + " ");
        }else{
          gPurchaseCaption.setText(" ");
        }
      }
    }catch(Exception e){
      // A missing view or other failure is printed and leaves the views as far as they had been
      // updated.
      e.printStackTrace();
    }
  }
}
