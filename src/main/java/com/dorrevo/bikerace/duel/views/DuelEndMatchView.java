/*
 * Shows the end-of-duel results screen. It inflates a layout, fills it from a MatchResult, then
 * plays a timed set of entry animations. setMatchResult is the entry point: it writes both racers'
 * flags, names, trophies and times, the outcome label and the rewards, and stores the league bonus
 * and id in fields before calling playEndAnimations. That method starts five animation groups
 * together, and start delays from 0 to 4500 ms stagger them. The outcome picks which side is
 * grayed and dimmed and which bike gets the spinning ray and cloud. The endless rotations are kept
 * in fields so cancelBikeAnimations can stop them.
 */
package com.dorrevo.bikerace.duel.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easing.interpolators.EaseType;
import com.easing.interpolators.EaseInterpolator;
import com.dorrevo.bikerace.ScreenMetrics;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.DuelLobby;
import com.dorrevo.bikerace.duel.ghost.MatchResult;
import com.dorrevo.bikerace.duel.model.League;
import com.dorrevo.engine.graphics.BitmapLoader;
import com.xinggang.motofree.R;

/**
 * Custom layout that owns its child views once the constructor has inflated
 * R.layout.duel_end_match into it; every other method assumes those views exist.
 */
public class DuelEndMatchView extends RelativeLayout 
{
    
    private final Context context;
    
    /**
     * Assigned in animateResultValues, not in the constructor, so it stays null until
     * setMatchResult has run; hideResultValues depends on it.
     */
    private View resultCoinIcon;
    private View resultTrophyIcon;
    
    /**
     * The endless spin of the ray view; despite the name it is attached to whichever bike
     * animateBikes picks, and it is kept so cancelBikeAnimations can stop it.
     */
    private ObjectAnimator playerLightRayRotation;
    /**
     * Plays the ray's spin together with its grow-in; kept for cancelBikeAnimations.
     */
    private AnimatorSet playerLightRayAnimSet;
    /**
     * The endless counter-spin of the cloud view beside the same bike as the ray, not of the
     * opponent's bike.
     */
    private ObjectAnimator opponentLightRayRotation;
    private AnimatorSet opponentLightRayAnimSet;
    
    /**
     * 1-based league id from the last match; animateLeague subtracts one to index the lobby's
     * league list.
     */
    private int leagueIndex = 0;
    /**
     * Coin bonus from the last match; animateLeague shows the league section only when this is
     * positive and the match was won.
     */
    private int leagueBonus = 0;

    /**
     * Ratio passed to ScreenMetrics.scaleWidth for the bikes' slide-in offset.
     */
    final float defaultRatio = 0.5f;
    /**
     * Milliseconds for every half-alpha fade of the loser's views.
     */
    final int fadeDuration = 400;
    
    private ImageView playerFlag;
    private TextView playerName;
    private TextView playerTrophyValue;
    private TextView playerTimeValue;
    
    private ImageView opponentFlag;
    private TextView opponentName;
    private TextView opponentTrophyValue;
    private TextView opponentTimeValue;
    private ImageView resultLabel;
    private TextView resultTrophyValue;
    private TextView resultCoinValue;
    private TextView leagueBonusValue;

    private ImageView playerBike;
    private ImageView playerBikeLightRay;
    private ImageView playerBikeLightCloud;
    private ImageView opponentBike;
    private ImageView opponentBikeLightRay;
    private ImageView opponentBikeLightCloud;

    private ImageView leagueIcon;
    private ImageView leagueBox;
    private View[] leagueBoxViews;
    private View[] leagueLabelViews;
    
    /**
     * Turns screen-relative ratios into pixel offsets for all the slide-in animations.
     */
    private ScreenMetrics offsetCalc;
    
    public DuelEndMatchView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Inflating with this as the root attaches the layout's views directly under this
        // RelativeLayout, so findViewById on this finds them.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.duel_end_match, this);
        
        playerFlag = (ImageView) this.findViewById(R.id.Duel_EndMatch_PlayerFlag);
        playerName = (TextView) this.findViewById(R.id.Duel_EndMatch_PlayerName);
        playerTrophyValue = (TextView) this.findViewById(R.id.Duel_EndMatch_PlayerTrophyValue);
        playerTimeValue = (TextView) this.findViewById(R.id.Duel_EndMatch_PlayerTimeValue);
       
        opponentFlag = (ImageView) this.findViewById(R.id.Duel_EndMatch_OpponentFlag);
        opponentName = (TextView) this.findViewById(R.id.Duel_EndMatch_OpponentName);
        opponentTrophyValue = (TextView) this.findViewById(R.id.Duel_EndMatch_OpponentTrophyValue);
        opponentTimeValue = (TextView) this.findViewById(R.id.Duel_EndMatch_OpponentTimeValue);

        resultLabel = (ImageView) this.findViewById(R.id.Duel_EndMatch_ResultLabel);
        resultTrophyValue = (TextView) this.findViewById(R.id.Duel_EndMatch_ResultTrophyValue);
        resultCoinValue = (TextView) this.findViewById(R.id.Duel_EndMatch_ResultCoinValue);
        leagueBonusValue = (TextView) this.findViewById(R.id.Duel_EndMatch_LeagueBonusValue);
        
        playerBike = (ImageView) this.findViewById(R.id.Duel_EndMatch_PlayerBike);
        playerBikeLightRay = (ImageView) this.findViewById(R.id.Duel_EndMatch_PlayerBikeLightRay);
        playerBikeLightCloud = (ImageView) this.findViewById(R.id.Duel_EndMatch_PlayerBikeLightCloud);
        opponentBike = (ImageView) this.findViewById(R.id.Duel_EndMatch_OpponentBike);
        opponentBikeLightRay = (ImageView) this.findViewById(R.id.Duel_EndMatch_OpponentBikeLightRay);
        opponentBikeLightCloud = (ImageView) this.findViewById(R.id.Duel_EndMatch_OpponentBikeLightCloud);

        leagueIcon = (ImageView) this.findViewById(R.id.Duel_EndMatch_LeagueIcon);
        leagueBox = (ImageView) this.findViewById(R.id.Duel_EndMatch_LeagueBox);
        // The box image and its filter overlay are kept together so they are scaled and hidden in
        // lockstep; index 0 is the same view as leagueBox.
        leagueBoxViews = new View[] {this.findViewById(R.id.Duel_EndMatch_LeagueBox), this.findViewById(R.id.Duel_EndMatch_LeagueBoxFilter)};
        // Order matters: animateLeague casts entries 0 and 1 to TextView to tint them, and entry 2
        // is the same view as leagueBonusValue.
        leagueLabelViews = new View[] { 
            this.findViewById(R.id.Duel_EndMatch_LeagueLabelLeft), 
            this.findViewById(R.id.Duel_EndMatch_LeagueLabelRight), 
            this.findViewById(R.id.Duel_EndMatch_LeagueBonusValue),
            this.findViewById(R.id.Duel_EndMatch_LeagueCoinIcon) };

        offsetCalc = new ScreenMetrics(context);
    }

    /**
     * Writes every value to the screen and then starts the animations; it must run after
     * construction, and calling it again starts a new set of animations.
     */
    public void setMatchResult(final MatchResult matchResult)
    {
        playerFlag.setImageDrawable(DuelLobby.getFlagDrawable(context, matchResult.getPlayerLocale()));
        playerName.setText(matchResult.getPlayerName());
        // String concatenation turns the int trophy count into text; no sign is added here, unlike
        // the delta fields.
        playerTrophyValue.setText(""+matchResult.getTrophies());
        playerTimeValue.setText(formatTime(matchResult.getFinalTime()));
        
        opponentFlag.setImageDrawable(DuelLobby.getFlagDrawable(context, matchResult.getOpponentLocale()));
        opponentName.setText(matchResult.getOpponentName());
        opponentTrophyValue.setText(""+matchResult.getOpponentTrophies());
        opponentTimeValue.setText(formatTime(matchResult.getOpponentTime()));

        resultLabel.setImageDrawable(getOutcomeLabel(matchResult.getOutcome()));
        resultTrophyValue.setText(formatTrophyDelta(matchResult.getTrophiesEarned()));

        // The league bonus is shown separately, so it is taken out of the coin value
        int coins = matchResult.getCoinsEarned();
        // Example: 50 coins with a 20 bonus shows +30 here and +20 in the league box; a 30 bonus
        // on 20 coins clamps to +0 instead of going negative.
        if (matchResult.getLeagueBonus() > 0)
            coins = Math.max(0, coins - matchResult.getLeagueBonus());
        resultCoinValue.setText(formatTrophyDelta(coins));
        // These fields must be set before playEndAnimations, because animateLeague reads them
        // rather than the MatchResult.
        leagueBonus = matchResult.getLeagueBonus();
        leagueIndex = matchResult.getLeagueId();

        playEndAnimations(matchResult.getOutcome());
    }

    /**
     * A negative time marks a racer who did not finish and is shown as FAIL. Otherwise three
     * decimals and an s suffix are used, so 12.3456 becomes 12.346s.
     */
    private String formatTime(float timeInSec)
    {
        return timeInSec >= 0 ? String.format("%.3fs", timeInSec) : " FAIL ";
    }

    /**
     * Maps WON and LOST to their own labels; every other outcome falls through to the draw label.
     */
    private Drawable getOutcomeLabel(final MatchResult.Outcome outcome)
    {
        int resId = 0;
        switch (outcome)
        {
        case WON:
            resId = R.drawable.duel_label_victory;
            break;
        case LOST:
            resId = R.drawable.duel_label_defeat;
            break;
        default:
            resId = R.drawable.duel_label_draw;
            break;
        }

        return context.getResources().getDrawable(resId);
    }
    
    /**
     * Adds a plus sign for zero and positive values and a trailing space. Integer.toString already
     * supplies the minus sign, so 5 gives "+5 ", 0 gives "+0 " and -3 gives "-3 ".
     */
    private String formatTrophyDelta(final int trophyDelta)
    {
        String sign = trophyDelta >= 0 ? "+" : "";
        return sign + Integer.toString(trophyDelta) + " ";
    }

    /**
     * GONE rather than INVISIBLE, so the hidden league icon, box and labels also give up their
     * layout space.
     */
    private void setLeagueVisible(boolean visible)
    {
        int visibility = visible ? View.VISIBLE : View.GONE;
        leagueIcon.setVisibility(visibility);
        for (int i = 0; i < leagueBoxViews.length; ++i)
            leagueBoxViews[i].setVisibility(visibility);
        for (int i = 0; i < leagueLabelViews.length; ++i)
            leagueLabelViews[i].setVisibility(visibility);
    }



    /**
     * All five groups are started in the same frame; their order on screen comes from the start
     * delays inside each method, not from the order of these calls.
     */
    private void playEndAnimations(final MatchResult.Outcome outcome)
    {
        animateBikes(outcome);
        animateTrophies(outcome);
        animateTimes(outcome);
        animateResultValues();
        animateLeague(outcome);
    }

    /**
     * Slides the two bike containers in from opposite sides over 1200 ms and then dims the loser's
     * container. It grays the beaten bike and adds a spinning ray and cloud to the other bike; on
     * a draw both bikes are grayed and no rays run.
     */
    private void animateBikes(final MatchResult.Outcome outcome)
    {
        final View playerBikeContainer = this.findViewById(R.id.Duel_EndMatch_PlayerBikeContainer);
        final View opponentBikeContainer = this.findViewById(R.id.Duel_EndMatch_OpponentBikeContainer);
        // Attached only to the opponent container's slide; both slides share the same duration, so
        // its end marks the end of both.
        Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }
            @Override
            public void onAnimationEnd(Animator animation) 
            {
                if (outcome == MatchResult.Outcome.WON) {
                    // animate() returns the same ViewPropertyAnimator each time, and a listener
                    // set on it stays for later animations, so it is cleared here. Otherwise the
                    // end of this fade would call this listener again and start the fade once
                    // more.
                    opponentBikeContainer.animate().setListener(null).alpha(0.5f).setDuration(400).start();
                } else if (outcome == MatchResult.Outcome.LOST) {
                    playerBikeContainer.animate().alpha(0.5f).setDuration(400).start();
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) { }
            @Override
            public void onAnimationRepeat(Animator animation) { }
        };
        // Both containers start the same pixel distance off their resting spots, the player to the
        // left and the opponent to the right, and slide back to zero translation.
        float translation = offsetCalc.scaleWidth(defaultRatio);
        playerBikeContainer.setTranslationX(-translation);
        opponentBikeContainer.setTranslationX(translation);
        playerBikeContainer.animate().translationX(0).setDuration(1200).start();
        opponentBikeContainer.animate().translationX(0).setDuration(1200).setListener(animatorListener).start();

        ImageView loseingRacer = null;
        ImageView loseingRacerRay = null;
        ImageView loseingRacerCloud = null;
        // Despite the loseingRacer names, on WON these variables point at the player's bike, so
        // the ray and cloud spin behind the winner while the opponent's bike is grayed; LOST
        // mirrors this.
        if (outcome == MatchResult.Outcome.WON) {
            opponentBike.setImageDrawable(loadGrayscaleDrawable(R.drawable.bike_duel_red));
            loseingRacer = playerBike;
            loseingRacerRay = playerBikeLightRay;
            loseingRacerCloud = playerBikeLightCloud;
        } else if (outcome == MatchResult.Outcome.LOST) {
            playerBike.setImageDrawable(loadGrayscaleDrawable(R.drawable.bike_duel_blue));
            loseingRacer = opponentBike;
            loseingRacerRay = opponentBikeLightRay;
            loseingRacerCloud = opponentBikeLightCloud;
        } 
        
        if (loseingRacer != null)
        {
            // Ray and cloud start at zero scale and are then made visible, so they grow in from
            // nothing instead of appearing at full size.
            loseingRacerRay.setScaleX(0);
            loseingRacerRay.setScaleY(0);
            loseingRacerCloud.setScaleX(0);
            loseingRacerCloud.setScaleY(0);
            loseingRacerRay.setVisibility(View.VISIBLE);
            loseingRacerCloud.setVisibility(View.VISIBLE);

            // One full turn every 3000 ms, restarting forever with linear easing so the turn speed
            // stays even across the wrap from 360 back to 0.
            this.playerLightRayRotation = ObjectAnimator.ofFloat(loseingRacerRay, "rotation", 0f, 360f);
            this.playerLightRayRotation.setDuration(3000);
            this.playerLightRayRotation.setRepeatMode(ValueAnimator.RESTART);
            this.playerLightRayRotation.setRepeatCount(ValueAnimator.INFINITE);
            this.playerLightRayRotation.setInterpolator(new EaseInterpolator(EaseType.LINEAR));

            // The single-value form animates from the view's current scale, which was just set to
            // 0, up to 1 over 2000 ms while the rotation runs.
            ObjectAnimator animX = ObjectAnimator.ofFloat(loseingRacerRay, "scaleX", 1.0f).setDuration(2000);
            ObjectAnimator animY = ObjectAnimator.ofFloat(loseingRacerRay, "scaleY", 1.0f).setDuration(2000);
            
            playerLightRayAnimSet = new AnimatorSet();
            playerLightRayAnimSet.playTogether(this.playerLightRayRotation, animX, animY);
            // The whole set waits 500 ms, so the rays start growing shortly after the bikes begin
            // sliding in.
            playerLightRayAnimSet.setStartDelay(500);

            // The cloud turns the other way, from 0 to -360 degrees, at the same speed as the ray.
            this.opponentLightRayRotation = ObjectAnimator.ofFloat(loseingRacerCloud, "rotation", 0f, -360f);
            this.opponentLightRayRotation.setDuration(3000);
            this.opponentLightRayRotation.setRepeatMode(ValueAnimator.RESTART);
            this.opponentLightRayRotation.setRepeatCount(ValueAnimator.INFINITE);
            this.opponentLightRayRotation.setInterpolator(new EaseInterpolator(EaseType.LINEAR));

            animX = ObjectAnimator.ofFloat(loseingRacerCloud, "scaleX", 1.0f).setDuration(2000);
            animY = ObjectAnimator.ofFloat(loseingRacerCloud, "scaleY", 1.0f).setDuration(2000);
            
            opponentLightRayAnimSet = new AnimatorSet();
            opponentLightRayAnimSet.playTogether(this.opponentLightRayRotation, animX, animY);
            opponentLightRayAnimSet.setStartDelay(500);

            playerLightRayAnimSet.start();
            opponentLightRayAnimSet.start();
        } 
        else 
        {
            // A draw grays both bikes; no ray or cloud animators are created, so the rotation
            // fields keep whatever they held before.
            playerBike.setImageDrawable(loadGrayscaleDrawable(R.drawable.bike_duel_blue));
            opponentBike.setImageDrawable(loadGrayscaleDrawable(R.drawable.bike_duel_red));
        }
    }


    /**
     * Pops in the outcome label and slides both trophy counts in from the sides over 1000 ms. When
     * the slide ends, the loser's trophy, trophy value, flag and name fade to half alpha.
     */
    private void animateTrophies(final MatchResult.Outcome outcome) {
        final View playerTrophy = this.findViewById(R.id.Duel_EndMatch_PlayerTrophy);
        final View playerTrophyLabel = this.findViewById(R.id.Duel_EndMatch_PlayerTrophyValue);
        final View opponentTrophy = this.findViewById(R.id.Duel_EndMatch_OpponentTrophy);
        final View opponentTrophyLabel = this.findViewById(R.id.Duel_EndMatch_OpponentTrophyValue);
        Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }
            @Override
            public void onAnimationEnd(Animator animation) 
            {
                if (outcome == MatchResult.Outcome.WON) {
                    opponentTrophy.animate().alpha(0.5f).setDuration(fadeDuration).start();
                    // Clears the shared listener, which sits on this label's ViewPropertyAnimator,
                    // so this fade does not call onAnimationEnd again; the LOST branch never
                    // animates this view again, so it needs no clearing.
                    opponentTrophyLabel.animate().setListener(null).alpha(0.5f).setDuration(fadeDuration).start();
                    opponentFlag.animate().alpha(0.5f).setDuration(fadeDuration).start();
                    opponentName.animate().alpha(0.5f).setDuration(fadeDuration).start();
                } else if (outcome == MatchResult.Outcome.LOST) {
                    playerTrophy.animate().alpha(0.5f).setDuration(fadeDuration).start();
                    playerTrophyLabel.animate().alpha(0.5f).setDuration(fadeDuration).start();
                    playerFlag.animate().alpha(0.5f).setDuration(fadeDuration).start();
                    playerName.animate().alpha(0.5f).setDuration(fadeDuration).start();
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) { }
            @Override
            public void onAnimationRepeat(Animator animation) { }
        };
        
        // The label starts invisible at a tenth of its size and, after 3000 ms, grows with an
        // elastic overshoot; a ViewPropertyAnimator starts on the next frame even without start().
        resultLabel.setAlpha(0.0f);
        resultLabel.setScaleX(0.1f);
        resultLabel.setScaleY(0.1f);
        resultLabel.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).
            setStartDelay(3000).setDuration(1800).setInterpolator(new EaseInterpolator(EaseType.ELASTIC_OUT));

        // The trophies travel a shorter distance than the bikes, a 0.1 width ratio against 0.5.
        float translation = offsetCalc.scaleWidth(0.1f);
        playerTrophy.setTranslationX(-translation);
        playerTrophyLabel.setTranslationX(-translation);
        opponentTrophy.setTranslationX(translation);
        opponentTrophyLabel.setTranslationX(translation);
        playerTrophy.animate().translationX(0).setDuration(1000).start();
        playerTrophyLabel.animate().translationX(0).setDuration(1000).start();
        opponentTrophy.animate().translationX(0).setDuration(1000).start();
        // Only the last of the four slides gets the listener; all four run 1000 ms from the same
        // frame, so it ends last or together with the others.
        opponentTrophyLabel.animate().translationX(0).setDuration(1000).setListener(animatorListener).start();
    }


    /**
     * Each time icon and value start below and outward of their resting spot. They slide
     * horizontally for 1000 ms, wait 500 ms, then ease up for 750 ms, so they settle at about 2250
     * ms. The versus label pops in and rises alongside them, then shrinks and dims.
     */
    private void animateTimes(final MatchResult.Outcome outcome) {
        // Player views are pushed left and opponent views right by this amount; both sides are
        // pushed down by translationY.
        float translationX = offsetCalc.scaleWidth(0.55f);
        float translationY = offsetCalc.scaleHeight(0.1f);
        
        
        final View playerTimeIcon = this.findViewById(R.id.Duel_EndMatch_PlayerTimeIcon);
        final View playerTimeLabel = this.findViewById(R.id.Duel_EndMatch_PlayerTimeValue);
        playerTimeIcon.setTranslationX(-translationX);
        playerTimeIcon.setTranslationY(translationY);
        playerTimeLabel.setTranslationX(-translationX);
        playerTimeLabel.setTranslationY(translationY);
        
          // Single-value animators start from the translation set just above and go to 0.
          ObjectAnimator playerIconAnimX = ObjectAnimator.ofFloat(playerTimeIcon, "translationX", 0).setDuration(1000);
          ObjectAnimator playerIconAnimY = ObjectAnimator.ofFloat(playerTimeIcon, "translationY", 0).setDuration(750);
          playerIconAnimY.setStartDelay(500);
          playerIconAnimY.setInterpolator(new EaseInterpolator(EaseType.CUBIC_IN_OUT));
          AnimatorSet playerIconSet = new AnimatorSet();
          // Sequential play means the vertical move starts only after the horizontal one ends,
          // plus its own 500 ms delay.
          playerIconSet.playSequentially(playerIconAnimX, playerIconAnimY);
          
          ObjectAnimator playerValueAnimX = ObjectAnimator.ofFloat(playerTimeLabel, "translationX", 0).setDuration(1000);
          ObjectAnimator playerValueAnimY = ObjectAnimator.ofFloat(playerTimeLabel, "translationY", 0).setDuration(750);
          playerValueAnimY.setStartDelay(500);
          playerValueAnimY.setInterpolator(new EaseInterpolator(EaseType.CUBIC_IN_OUT));
          AnimatorSet playerValueSet = new AnimatorSet();
          playerValueSet.playSequentially(playerValueAnimX, playerValueAnimY);
          
          // Only the value sets carry the fade listeners. Each pair's icon set has the
          // same timing, so both finish together. LOST fades the player's time and WON fades the
          // opponent's.
          playerValueSet.addListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animation) { }
              @Override
              public void onAnimationEnd(Animator animation) 
              {
                  if (outcome == MatchResult.Outcome.LOST) {
                      playerTimeIcon.animate().alpha(0.5f).setDuration(fadeDuration).start();
                      playerTimeLabel.animate().alpha(0.5f).setDuration(fadeDuration).start();
                  }
              }
              @Override
              public void onAnimationCancel(Animator animation) { }
              @Override
              public void onAnimationRepeat(Animator animation) { }
          });
          
        final View opponentTimeIcon = this.findViewById(R.id.Duel_EndMatch_OpponentTimeIcon);
        final View opponentTimeLabel = this.findViewById(R.id.Duel_EndMatch_OpponentTimeValue);
        opponentTimeIcon.setTranslationX(translationX);
        opponentTimeIcon.setTranslationY(translationY);
        opponentTimeLabel.setTranslationX(translationX);
        opponentTimeLabel.setTranslationY(translationY);
        
        ObjectAnimator opponentIconAnimX = ObjectAnimator.ofFloat(opponentTimeIcon, "translationX", 0).setDuration(1000);
        ObjectAnimator opponentIconAnimY = ObjectAnimator.ofFloat(opponentTimeIcon, "translationY", 0).setDuration(750);
        opponentIconAnimY.setStartDelay(500);
        opponentIconAnimY.setInterpolator(new EaseInterpolator(EaseType.CUBIC_IN_OUT));
        AnimatorSet opponentIconSet = new AnimatorSet();
        opponentIconSet.playSequentially(opponentIconAnimX, opponentIconAnimY);
        
        ObjectAnimator opponentValueAnimX = ObjectAnimator.ofFloat(opponentTimeLabel, "translationX", 0).setDuration(1000);
        ObjectAnimator opponentValueAnimY = ObjectAnimator.ofFloat(opponentTimeLabel, "translationY", 0).setDuration(750);
        opponentValueAnimY.setStartDelay(500);
        opponentValueAnimY.setInterpolator(new EaseInterpolator(EaseType.CUBIC_IN_OUT));
        AnimatorSet opponentValueSet = new AnimatorSet();
        opponentValueSet.playSequentially(opponentValueAnimX, opponentValueAnimY);

        // Mirror of the player's listener: on a won match the opponent's time icon and value dim
        // to half alpha.
        opponentValueSet.addListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animation) { }
              @Override
              public void onAnimationEnd(Animator animation) 
              {
                  if (outcome == MatchResult.Outcome.WON) {
                      opponentTimeIcon.animate().alpha(0.5f).setDuration(fadeDuration).start();
                      opponentTimeLabel.animate().alpha(0.5f).setDuration(fadeDuration).start();
                  }
              }
              @Override
              public void onAnimationCancel(Animator animation) { }
              @Override
              public void onAnimationRepeat(Animator animation) { }
          });

        // The versus label starts lowered by the same amount as the time rows, invisible and at a
        // tenth of its size.
        final View versusLabel = this.findViewById(R.id.Duel_EndMatch_VersusLabel);
        versusLabel.setTranslationY(translationY);
        versusLabel.setAlpha(0.0f);
        versusLabel.setScaleX(0.1f);
        versusLabel.setScaleY(0.1f);
        // First stage: fades in and overshoots to 1.5 times size over 1000 ms with elastic easing.
        versusLabel.animate().alpha(1.0f).scaleX(1.5f).scaleY(1.5f).
            setDuration(1000).setInterpolator(new EaseInterpolator(EaseType.ELASTIC_OUT)).
            setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }
                @Override
                public void onAnimationEnd(Animator animation) 
                {
                    // Second stage, started from the first stage's end: after 500 ms it rises to
                    // its resting spot over 675 ms, close to when the time rows settle. The new
                    // listener replaces the first one on this ViewPropertyAnimator.
                    versusLabel.animate().translationY(0).setDuration(675).setStartDelay(500).
                        setInterpolator(new EaseInterpolator(EaseType.CUBIC_IN_OUT)).
                        setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) { }
                            @Override
                            public void onAnimationEnd(Animator animation) 
                            {
                                // Third stage: the listener is cleared first so this animation's
                                // end does not restart the chain; the label settles at 0.9 scale
                                // and half alpha.
                                versusLabel.animate().setListener(null).alpha(0.5f).scaleX(0.9f).scaleY(0.9f).
                                    setDuration(750).setInterpolator(new EaseInterpolator(EaseType.ELASTIC_OUT));
                            }
                            @Override
                            public void onAnimationCancel(Animator animation) 
                            {
                                
                            }
                            @Override
                            public void onAnimationRepeat(Animator animation) 
                            {
                                
                            }
                        });
                }
                @Override
                public void onAnimationCancel(Animator animation) 
                {
                    
                }
                @Override
                public void onAnimationRepeat(Animator animation) 
                {
                    
                }
            });
        
        // Icon and value sets are built with the same timings and started together, so each pair
        // moves as one unit.
        playerIconSet.start();
        playerValueSet.start();
        opponentIconSet.start();
        opponentValueSet.start();
    }



    /**
     * Fades the reward trophy and coin rows up into place after the outcome label has started,
     * with the coin row 200 ms behind the trophy row.
     */
    private void animateResultValues() {
        // This local shadows the field of the same name but finds the same view by id.
        final View resultTrophyValue = this.findViewById(R.id.Duel_EndMatch_ResultTrophyValue);
        // Stored in the field so hideResultValues can reach the icon later.
        resultTrophyIcon = this.findViewById(R.id.Duel_EndMatch_ResultTrophyIcon);
        final View resultCoinValue = this.findViewById(R.id.Duel_EndMatch_ResultCoinValue);
        resultCoinIcon = this.findViewById(R.id.Duel_EndMatch_ResultCoinIcon);
        
        resultTrophyValue.setAlpha(0.0f);
        resultTrophyIcon.setAlpha(0.0f);
        resultCoinValue.setAlpha(0.0f);
        resultCoinIcon.setAlpha(0.0f);
        
        // Both rows start lowered by the same height-scaled offset and rise to 0 while fading from
        // fully transparent to opaque over 900 ms.
        int translationY = offsetCalc.scaleHeight(0.12f);
        resultTrophyValue.setTranslationY(translationY);
        resultTrophyIcon.setTranslationY(translationY);
        resultCoinValue.setTranslationY(translationY);
        resultCoinIcon.setTranslationY(translationY);
        resultTrophyValue.animate().alpha(1.0f).translationY(0).
            setDuration(900).setStartDelay(3100).start();
        resultTrophyIcon.animate().alpha(1.0f).translationY(0).
            setDuration(900).setStartDelay(3100).start();
        resultCoinValue.animate().alpha(1.0f).translationY(0).
            setDuration(900).setStartDelay(3300).start();
        resultCoinIcon.animate().alpha(1.0f).translationY(0).
            setDuration(900).setStartDelay(3300).start();
    }


    /**
     * Shows the league bonus block only for a won match with a positive bonus and hides it
     * otherwise. The block is tinted with the league's color, and its icon, box and labels are
     * brought in one after another between 3500 and 4900 ms.
     */
    private void animateLeague(final MatchResult.Outcome outcome)
    {
        if (leagueBonus > 0 && outcome == MatchResult.Outcome.WON)
        {
            DuelManager.getInstance();
            // League ids are 1-based while the list is 0-based, so a leagueIndex of 2 reads
            // element 1.
            League league = DuelManager.getLobby().getLeagues().get(leagueIndex-1);
            Drawable leagueIconDrawable = league.getIcon(context);
            String leagueColor = league.getColor();
            // Wrapping gives a drawable that DrawableCompat can tint on older platform versions
            // too.
            Drawable leagueBoxMask = getResources().getDrawable(R.drawable.duel_league_box_mask);
            leagueBoxMask = DrawableCompat.wrap(leagueBoxMask);
            // The league color string must be in a form Color.parseColor accepts, such as #RRGGBB,
            // or it throws IllegalArgumentException.
            int maskColor = Color.parseColor(leagueColor);
            DrawableCompat.setTint(leagueBoxMask, maskColor);
            // SRC_IN keeps the mask's alpha shape and replaces its color with the tint, so the box
            // takes the league's color and keeps its outline.
            DrawableCompat.setTintMode(leagueBoxMask, PorterDuff.Mode.SRC_IN);

            TextView leftLabel = (TextView) leagueLabelViews[0];
            TextView rightLabel = (TextView) leagueLabelViews[1];
            leftLabel.setTextColor(maskColor);
            rightLabel.setTextColor(maskColor);

            leagueIcon.setImageDrawable(leagueIconDrawable);
            leagueBox.setImageDrawable(leagueBoxMask);

            leagueBonusValue.setText(formatTrophyDelta(leagueBonus));

            leagueIcon.setAlpha(0.0f);
            // The icon starts slightly enlarged and invisible and settles to normal size with an
            // elastic ease once its 3500 ms delay has passed.
            leagueIcon.setScaleX(1.25f);
            leagueIcon.setScaleY(1.25f);
            leagueIcon.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setStartDelay(3500).setDuration(1000)
                .setInterpolator(new EaseInterpolator(EaseType.ELASTIC_OUT));

            float boxWidth = getResources().getDimension(R.dimen.Duel_EndMatch_LeagueBox_Width);
            for (int i = 0; i < leagueBoxViews.length; ++i)
            {
                View box = leagueBoxViews[i];
                // Pivot at the top edge and horizontal center, so the box unrolls downward from
                // its top and then widens evenly to both sides.
                box.setPivotY(0);
                box.setPivotX(boxWidth / 2.0f);
                // Starting values: a fifth of full width and zero height.
                box.setScaleX(0.2f);
                box.setScaleY(0);
            }
        
            for (int i = 0; i < leagueBoxViews.length; ++i)
            {
                View box = leagueBoxViews[i];
                // Height grows first, from 4000 to 4400 ms; the width step then runs 200 ms more,
                // so the box is full size at 4600 ms.
                ObjectAnimator boxAnim1 = ObjectAnimator.ofFloat(box, "scaleY", 1.0f).setDuration(400);
                boxAnim1.setStartDelay(4000);
                boxAnim1.setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT));
            
                ObjectAnimator boxAnim2 = ObjectAnimator.ofFloat(box, "scaleX", 1.0f).setDuration(200);
                boxAnim2.setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT));
                
                AnimatorSet boxAnimSet = new AnimatorSet();
                boxAnimSet.playSequentially(boxAnim1, boxAnim2);
                boxAnimSet.start();
            }

            for (int i = 0; i < leagueLabelViews.length; ++i)
            {
                View label = leagueLabelViews[i];
                label.setAlpha(0.0f);
                // The side labels, bonus value and coin icon fade in at 4500 ms, while the box is
                // still widening.
                label.animate().alpha(1.0f).setDuration(400).setStartDelay(4500).start();
            }
        }
        else
        {
            setLeagueVisible(false);
        }
    }


    /**
     * Returns null for a resource id of 0 or less. Otherwise it copies the bitmap into a mutable
     * ARGB_8888 bitmap and draws it through a zero-saturation color matrix, which keeps brightness
     * and removes color.
     */
    private Drawable loadGrayscaleDrawable(final int resId)
    {
        Drawable drawable = null;
        if (resId > 0) {
            Bitmap bm = BitmapLoader.loadResource(getResources(), resId).copy(Bitmap.Config.ARGB_8888, true);
            drawable = new BitmapDrawable(bm);
    
            ColorMatrix colormatrix = new ColorMatrix();
            colormatrix.setSaturation(0);
            drawable.setColorFilter(new ColorMatrixColorFilter(colormatrix));
        }
        
        return drawable;
    }

    /**
     * Must be called only after setMatchResult, because the two icon fields are first assigned
     * during animateResultValues. INVISIBLE keeps their layout space, so nearby views do not
     * shift.
     */
    public void hideResultValues()
    {
        resultCoinValue.setVisibility(View.INVISIBLE);
        resultTrophyValue.setVisibility(View.INVISIBLE);
        resultCoinIcon.setVisibility(View.INVISIBLE);
        resultTrophyIcon.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Stops the endless ray and cloud rotations and their sets, then nulls the fields so a second
     * call does nothing. Nothing runs when the last match was a draw and no earlier match left
     * animators behind.
     */
    public void cancelBikeAnimations()
    {
        if (this.playerLightRayRotation != null)
        {
            // The repeat count is made finite before end() so the rotation has a last run to
            // finish on; the cancel() that follows stops any animation still running.
            this.playerLightRayRotation.setRepeatCount(1);
            this.playerLightRayRotation.end();
            this.playerLightRayRotation.cancel();
            this.playerLightRayRotation = null;
        }
        if (this.playerLightRayAnimSet != null)
        {
            // Ending the set also acts on the grow-in scale animators it holds, which have no
            // fields of their own.
            this.playerLightRayAnimSet.end();
            this.playerLightRayAnimSet.cancel();
            this.playerLightRayAnimSet = null;
        }

        if (this.opponentLightRayRotation != null)
        {
            this.opponentLightRayRotation.setRepeatCount(1);
            this.opponentLightRayRotation.end();
            this.opponentLightRayRotation.cancel();
            this.opponentLightRayRotation = null;
        }
        if (this.opponentLightRayAnimSet != null)
        {
            this.opponentLightRayAnimSet.end();
            this.opponentLightRayAnimSet.cancel();
            this.opponentLightRayAnimSet = null;
        }
    }
}
