/*
 * Persists gift cards in a private SharedPreferences file as one creation time and one state
 * ordinal per denomination, and rebuilds them through GiftCardFactory on load. Only the start time
 * and state are written, so durations come from configuration again when the cards are loaded.
 */
package com.dorrevo.bikerace.giftcards;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.engine.geometry.GeometryUtils;

import java.util.ArrayList;

public class GiftCardStorage
{
  private long nowMillis;
  private Context context;
  private GiftCardFactory factory;

  private final String prefsName      = "com.dorrevo.bikerace.giftCards";
  private final String creationDateKey= "GIFT5_CREATION_DATE";
  private final String stateKey       = "GIFT5_STATE";

  public GiftCardStorage(Context context, long nowMillis){
    this.context  = context;
    this.factory  = new GiftCardFactory();
    this.nowMillis = nowMillis;
  }

  public void saveGiftCards(ArrayList<GiftCard> giftCards){
    final SharedPreferences sharedPref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();

    for (GiftCard card : giftCards)
    {
      // Keys end with the dollar value, so a ten-dollar card writes GIFT5_CREATION_DATE_10 and
      // GIFT5_STATE_10. A second card of the same denomination in the list overwrites the first.
      String gc5CreationKey = creationDateKey + "_" + card.denomination.getValue();
      String gc5StateKey = stateKey + "_" + card.denomination.getValue();

      editor.putLong(gc5CreationKey, card.startTime);
      editor.putInt(gc5StateKey, card.state.ordinal());
    }
    editor.apply();
    GeometryUtils.commitInBackground(sharedPref);
  }

  public ArrayList<GiftCard> loadGiftCards(){
    final SharedPreferences sharedPref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    ArrayList<GiftCard> giftCards = new ArrayList<GiftCard>();
    // Walks the two denomination ordinals in order, so a five-dollar card always comes before a
    // ten-dollar card in the result.
    for (int i = 0; i < 2; i++)
    {
      GiftCard.GiftCardDenomination denomination = GiftCard.GiftCardDenomination.fromIndex(i);
      String gcCreationKey = creationDateKey + "_" + denomination.getValue();
      String gcStateKey = stateKey + "_" + denomination.getValue();
      long creationDate = sharedPref.getLong(gcCreationKey, -1);
      int giftCardState = sharedPref.getInt(gcStateKey, -1);
      // The -1 defaults mean a denomination that was never saved is skipped; a stored creation
      // time of zero is skipped too.
      if (creationDate > 0 && giftCardState >= 0)
      {
        long nextCreationDate = nowMillis;
        if (giftCards.size() == 1){
          // the second card takes the first card's start time as its reference
          nextCreationDate = giftCards.get(0).startTime;
        }
        GiftCard giftCard = factory.createCard(context, denomination, GiftCard.GiftCardState.fromIndex(giftCardState), creationDate, nextCreationDate);
        giftCards.add(giftCard);
      }
    }
    return giftCards;
  }
}
