/*
 * Shows one gift card as a list row with its icon and a countdown that refreshes every second.
 * Setting a card binds the icon and text and starts a ticker driven by a Handler. Each tick
 * reposts itself until the card's time runs out, then hides the expires-in label. The owner must
 * call stopTicker to remove pending ticks, as GiftCardsDialog does when it stops.
 */
package com.dorrevo.bikerace.giftcards;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xinggang.motofree.R;

public class GiftCardListItemView extends RelativeLayout
{
  private TextView expiresText;
  private TextView expiresInText;
  private ImageView dollarIcon;
  private TextView standbyTitle;
  private Handler handler;
  GiftCard giftCard;

  public GiftCardListItemView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.inflateViews(context);
  }

  public GiftCardListItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.inflateViews(context);
  }
  public GiftCardListItemView(Context context) {
    super(context);
    this.inflateViews(context);
  }

  public void setGiftCard(GiftCard giftCard){
    this.giftCard = giftCard;
    this.bindGiftCard();
  }

  public void showStandbyTitle(){
    String standbyText = this.getContext().getString(R.string.Gift_Standby_Title_Text);
    standbyTitle.setText(standbyText);
    standbyTitle.setTextColor(Color.parseColor("#832C00"));
  }

  /**
   * Inflates the row layout into this view itself, so the findViewById calls resolve children of
   * this instance. Every constructor runs it, so the fields are set before setGiftCard.
   */
  private void inflateViews(Context context){
    final LayoutInflater layoutInflater = (LayoutInflater) context.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.gift_card_shop_dialog_gift, this);

    this.dollarIcon    = (ImageView) findViewById(R.id.Gift_Dialog_Dollar);
    this.expiresText   = (TextView) findViewById(R.id.Gift_Dialog_Text_Expires);
    this.expiresInText = (TextView) findViewById(R.id.Gift_Dialog_Text_ExpiresIn);
    this.standbyTitle  = (TextView) findViewById(R.id.Gift_Active_Title);
  }

  private void bindGiftCard(){

    this.expiresText.setText(this.giftCard.getRemainingText());
    int imageId = this.giftCard.getIconResId();
    Drawable icon = this.getResources().getDrawable(imageId);
    this.dollarIcon.setImageDrawable(icon);

    // A Handler created with no looper argument binds to the calling thread's looper. setGiftCard
    // must therefore run on a looper thread, such as the UI thread, for the ticks to update views.
    handler = new Handler();
    handler.postDelayed(createTickerRunnable(), 1000);
  }

  private Runnable createTickerRunnable()
  {
    return new Runnable()
    {
      @Override
      public void run()
      {
        // An exception during a tick is swallowed and ends the ticker, since no further tick is
        // posted.
        try {
          expiresText.setText(giftCard.getRemainingText());
          if (giftCard.getRemainingMillis() > 0)
            handler.postDelayed(createTickerRunnable(), 1000);
          else
          {
            expiresInText.setVisibility(GONE);
          }
        } catch (Exception e) {
        }
      }
    };
  }

  public void stopTicker()
  {
    if (handler != null)
    {
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
  }
}
