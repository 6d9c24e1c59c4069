/*
 * Builds gift cards whose lifetime comes from remote configuration, and gates the five- and
 * ten-dollar cards behind a player-progress check read from the same configuration. The creators
 * for a single denomination return null when the player is not eligible, so callers must handle a
 * missing card. createCard skips the check entirely.
 */
package com.dorrevo.bikerace.giftcards;

import android.content.Context;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;

public class GiftCardFactory
{
  public GiftCard createFiveDollarCard(Context context, GiftCard.GiftCardState state, long createdAt, long nowMs,
                                       int currentAttempt, int currentStage)
  {
    GiftCard.GiftCardDenomination denomination = GiftCard.GiftCardDenomination.FIVE_DOLLARS;
    if (this.isEligible(denomination, currentAttempt, currentStage, createdAt, nowMs))
      return createCard(context, denomination, state, createdAt, nowMs);
    else
      return null;
  }

  public GiftCard createTenDollarCard(Context context, GiftCard.GiftCardState state, long createdAt, long nowMs,
                                      int currentAttempt, int currentStage)
  {
    GiftCard.GiftCardDenomination denomination = GiftCard.GiftCardDenomination.TEN_DOLLARS;
    if (this.isEligible(denomination, currentAttempt, currentStage, createdAt, nowMs))
      return createCard(context, denomination, state, createdAt, nowMs);
    else
      return null;
  }

  /**
   * The duration is looked up per denomination at creation time, so a card rebuilt from storage
   * gets the duration the current configuration gives.
   */
  public GiftCard createCard(Context context, GiftCard.GiftCardDenomination denomination, GiftCard.GiftCardState state,
                             long createdAt, long nowMs)
  {
    return new GiftCard(createdAt, state, AppRemoteConfig.getInstance().getGiftCardDuration(denomination), denomination, context);
  }

  private boolean isEligible(GiftCard.GiftCardDenomination denomination, int currentAttempt, int currentStage, long createdAt, long nowMs)
  {
    boolean eligible = false;
    // Any exception from the configuration lookups is logged and leaves the result false, so a
    // failing lookup never grants a card.
    try
    {
      AppRemoteConfig remoteConfig = AppRemoteConfig.getInstance();
      int targetStage = remoteConfig.getGiftCardTargetStage(denomination);
      int targetAttempt = remoteConfig.getGiftCardTargetAttempt(denomination);
      // Eligibility condition
      // True if:
      //  * you are past the target stage
      //  * OR you are at the target stage with at least the target attempt
      //  * OR you are past the grace period
      if (currentStage > targetStage ||
          (currentStage == targetStage && currentAttempt >= targetAttempt) ||
          isPastGracePeriod(denomination, createdAt, nowMs))
      {
        // For example, with target stage 3 and target attempt 2: stage 4 at any attempt qualifies,
        // and stage 3 at attempt 2 or more qualifies. Stage 3 at attempt 1, or stage 2, qualifies
        // only through the grace check.
        eligible = true;
      }
    }
    catch (Exception e)
    {
      AnalyticsTracker.getInstance().logError(e);
    }
    return eligible;
  }

  private boolean isPastGracePeriod(GiftCard.GiftCardDenomination denomination, long createdAt, long nowMs)
  {
    return (createdAt - nowMs) > AppRemoteConfig.getInstance().getGiftCardGracePeriod(denomination);
  }
}
