/*
 * Presents an offer for one gift card, showing its icon, the denomination value in the message,
 * and a countdown redrawn once a second. The caller's listener is attached to the claim button,
 * while cancel only dismisses. When the countdown reaches zero the claim button is hidden, and
 * onStop removes pending ticks.
 */
package com.dorrevo.bikerace.giftcards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.xinggang.motofree.R;

public class GiftCardOfferDialog extends BaseDialog
{
  private TextView expirationText;
  private GiftCard giftCard;
  private View claimButton;
  private Handler handler;

  public GiftCardOfferDialog(Context context, GiftCard card, View.OnClickListener onClick)
  {
    super(context, R.style.CustomDialogTheme);
    this.giftCard = card;
    LayoutInflater layoutInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View giftCardPopupView = layoutInflater.inflate(R.layout.gift_card_offer_dialog, null);

    ImageView dollar = (ImageView) giftCardPopupView.findViewById(R.id.Gift_Dialog_Dollar);
    View cancel = giftCardPopupView.findViewById(R.id.Gift_Dialog_Cancel);
    this.claimButton = giftCardPopupView.findViewById(R.id.Gift_Dialog_Button);
    expirationText = (TextView) giftCardPopupView.findViewById(R.id.Gift_Dialog_Text_Expiration);

    TextView text = (TextView) giftCardPopupView.findViewById(R.id.Gift_Dialog_Text);
    expirationText.setText(this.giftCard.getRemainingText());
    text.setText(context.getString(R.string.Gift_Card_Dialog_Text, giftCard.denomination.getValue()));
    int imageId = this.giftCard.getIconResId();
    Drawable icon = context.getResources().getDrawable(imageId);
    dollar.setImageDrawable(icon);
    FontHelper.applyFontsPadded(this.getContext(), giftCardPopupView);

    handler = new Handler();
    // The first tick fires one second after construction, so the dialog must be showing by then. A
    // tick that finds it hidden posts no follow-up, and the countdown stops.
    handler.postDelayed(createTickerRunnable(), 1000);

    cancel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        dismiss();
      }
    });
    claimButton.setOnClickListener(onClick);
    setContentView(giftCardPopupView);
  }

  private Runnable createTickerRunnable()
  {
    return new Runnable()
    {
      @Override
      public void run()
      {
        // An exception inside a tick is swallowed and ends the ticker, because no new tick is
        // posted.
        try {
          if (isShowing()) {
            expirationText.setText(giftCard.getRemainingText());
            if (giftCard.getRemainingMillis() > 0)
              handler.postDelayed(createTickerRunnable(), 1000);
            else
            {
              claimButton.setVisibility(View.GONE);
            }
          }
        } catch (Exception e) {
        }
      }
    };
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The ticker is started only in the constructor, so after this removal the expiration text
    // stays as it was last drawn.
    if (handler != null)
    {
      handler.removeCallbacksAndMessages(null);
    }
  }
}
