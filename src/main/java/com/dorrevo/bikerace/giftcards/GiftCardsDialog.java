/*
 * Lists the player's usable gift cards. A single card is shown in a single layout; otherwise the
 * first two are shown as active and standby in a double layout. The card views are bound after the
 * content view is set, and the active card's ticker is stopped when the dialog stops.
 */
package com.dorrevo.bikerace.giftcards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.xinggang.motofree.R;

import java.util.List;

public class GiftCardsDialog extends BaseDialog
{
  private GiftCardManager giftCardManager;
  private View singleContainer;
  private View doubleContainer;
  private GiftCardListItemView activeCard;

  public GiftCardsDialog(Context context)
  {
    super(context, R.style.CustomDialogTheme);
    this.giftCardManager = GiftCardManager.getInstance();
    final LayoutInflater layoutInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View giftCardPopupView = layoutInflater.inflate(R.layout.gift_card_shop_dialog, null);

    View cancel = giftCardPopupView.findViewById(R.id.Gift_Dialog_Cancel);
    this.singleContainer = giftCardPopupView.findViewById(R.id.Gift_Dialog_Single_Container);
    this.doubleContainer = giftCardPopupView.findViewById(R.id.Gift_Dialog_Double_Container);
    cancel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        dismiss();
      }
    });
    FontHelper.applyFontsPadded(this.getContext(), giftCardPopupView);
    setContentView(giftCardPopupView);
    // Must come after setContentView, since refreshCards finds its card views through the dialog's
    // findViewById.
    this.refreshCards();
  }

  private void refreshCards(){
    List<GiftCard> usableCards = this.giftCardManager.getUsableCards();
    // Any count other than one takes the double layout and reads indices 0 and 1. The usable list
    // must therefore hold exactly one card or at least two; an empty list throws on get(0).
    if (usableCards.size() == 1){
      this.singleContainer.setVisibility(View.VISIBLE);
      this.doubleContainer.setVisibility(View.GONE);
      this.activeCard     = (GiftCardListItemView) findViewById(R.id.Gift_Dialog_Single_Active);
      this.activeCard.setGiftCard(usableCards.get(0));
    }else{
      this.singleContainer.setVisibility(View.GONE);
      this.doubleContainer.setVisibility(View.VISIBLE);
      this.activeCard     = (GiftCardListItemView) findViewById(R.id.Gift_Dialog_Double_Active);
      GiftCardListItemView standBy      = (GiftCardListItemView) findViewById(R.id.Gift_Dialog_Double_Standby);
      this.activeCard.setGiftCard(usableCards.get(0));
      standBy.setGiftCard(usableCards.get(1));
      // Restyles the second card's title to mark it as waiting behind the first.
      standBy.showStandbyTitle();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (this.activeCard != null){
      this.activeCard.stopTicker();
    }
  }
}
