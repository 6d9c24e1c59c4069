/*
 * Plays the timed versus intro before a duel: it fills both players' panels from a DuelMatch, runs
 * overlapping animations, then calls back. setMatch binds the data, stores the callback and starts
 * two parallel tracks. fadeOutBanner fades the background after a delay and runs the callback when
 * that fade ends or is cancelled. startAnimations resets visibility, fades the panels in and
 * slides the bikes, and the bikes' arrival starts the bike, versus-label and light-ray chains. The
 * callback depends only on the banner fade, about 3.0 s in, not on those chains, which end around
 * 3.2 s.
 */
package com.dorrevo.bikerace.duel.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easing.interpolators.EaseType;
import com.easing.interpolators.EaseInterpolator;
import com.dorrevo.bikerace.ScreenMetrics;
import com.dorrevo.bikerace.duel.DuelLobby;
import com.dorrevo.bikerace.duel.model.DuelMatch;
import com.xinggang.motofree.R;

public class DuelStartMatchView extends RelativeLayout {
    
    // State

    private final Context context;
    /**
     * Callback passed to setMatch; the banner listener runs it at most once per intro.
     */
    private Runnable onFinished;
    
    // Background
    
    private ImageView background;
    
    // Player info
    
    private ImageView playerFlag;
	private TextView playerName;
	private TextView playerLevelLabel;
	private TextView playerLevelValue;
	private TextView playerTrophyValue;
	private ImageView playerTrophy;
    private ImageView playerBike;
	
    // Opponent info
    
    private ImageView opponentFlag;
    private TextView opponentName;
    private TextView opponentLevelLabel;
	private TextView opponentLevelValue;
	private TextView opponentTrophyValue;
	private ImageView opponentTrophy;
	private ImageView opponentBike;
	
    // VS
	
	private View versusContainer;
	private ImageView versusLabel;
	private ImageView versusLightRay;
	private ImageView versusLightCloud;
	/**
	 * These sets are held so a new ray animation, or the end of the versus label, can cancel them.
	 * Their rotations repeat forever and would never stop on their own.
	 */
	private AnimatorSet lightRayAnimation;
	private AnimatorSet lightCloudAnimation;
    
    // Scaling
	
	private ScreenMetrics scaler;
	
    public DuelStartMatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.duel_start_match, this);
        
        background = (ImageView)findViewById(R.id.Duel_StartMatch_Background);
        
        playerFlag = (ImageView)findViewById(R.id.Duel_StartMatch_PlayerFlag);
        playerName = (TextView)findViewById(R.id.Duel_StartMatch_PlayerName);
        playerLevelLabel = (TextView)findViewById(R.id.Duel_StartMatch_PlayerLevelLabel);
        playerLevelValue = (TextView)findViewById(R.id.Duel_StartMatch_PlayerLevelValue);
        playerTrophyValue = (TextView)findViewById(R.id.Duel_StartMatch_PlayerTrophyValue);
        playerTrophy = (ImageView)findViewById(R.id.Duel_StartMatch_PlayerTrophy);
        playerBike = (ImageView)findViewById(R.id.Duel_StartMatch_PlayerBike);
        
        opponentFlag = (ImageView)findViewById(R.id.Duel_StartMatch_OpponentFlag);
        opponentName = (TextView)findViewById(R.id.Duel_StartMatch_OpponentName);
        opponentLevelLabel = (TextView)findViewById(R.id.Duel_StartMatch_OpponentLevelLabel);
        opponentLevelValue = (TextView)findViewById(R.id.Duel_StartMatch_OpponentLevelValue);
        opponentTrophyValue = (TextView)findViewById(R.id.Duel_StartMatch_OpponentTrophyValue);
        opponentTrophy = (ImageView)findViewById(R.id.Duel_StartMatch_OpponentTrophy);
        opponentBike = (ImageView)findViewById(R.id.Duel_StartMatch_OpponentBike);
        
        versusContainer = findViewById(R.id.Duel_StartMatch_VersusContainer);
        versusLabel = (ImageView)findViewById(R.id.Duel_StartMatch_VersusLabel);
        versusLightRay = (ImageView)findViewById(R.id.Duel_StartMatch_VersusLightRay);
        versusLightCloud = (ImageView)findViewById(R.id.Duel_StartMatch_VersusLightCloud);
        
        this.scaler = new ScreenMetrics(context);
    }

    /**
     * Each call starts the intro again and replaces the stored callback with onDone.
     */
    public void setMatch(final DuelMatch match, final Runnable onDone) {
        // Matchmaking puts the player's locale in the avatar slot and public id in the name slot,
        // as DuelEndMatchView reads them.
        this.playerFlag.setImageDrawable(DuelLobby.getFlagDrawable(context, match.getPlayerOneAvatarUrl()));
        this.playerName.setText(match.getPlayerOneName());
        // If the getter returns a number, Java evaluates left to right, so the + 1 is added before
        // the space is appended: 4 trophies display as "5 ".
        this.playerLevelValue.setText(match.getPlayerOneTrophies()+1 + " ");
        this.playerTrophyValue.setText(match.getPlayerOneWins() + "");

        this.opponentFlag.setImageDrawable(DuelLobby.getFlagDrawable(context, match.getPlayerTwoUserId()));
        this.opponentName.setText(match.getPlayerTwoAvatarUrl());
        this.opponentLevelValue.setText(match.getPlayerTwoTrophies()+1 + " ");
        this.opponentTrophyValue.setText(match.getPlayerTwoWins() + "");
        
        this.onFinished = onDone;
        
        startIntro();
    }
    
    private void startIntro() {
        // Both tracks start at the same moment and neither waits for the other.
        fadeOutBanner();
       	startAnimations();
    }
    
    private void fadeOutBanner() {
    	// The 2200 ms delay lets the panels and bikes play first, so the background fades from
    	// about 2200 to 3000 ms after setMatch.
    	background.animate().alpha(0.0f).setDuration(800).setStartDelay(2200).setListener(new Animator.AnimatorListener() {
    		 
            // Guards against running onFinished twice, because a cancelled animator also reports
            // onAnimationEnd after onAnimationCancel.
            private boolean finished;

            @Override
            public void onAnimationCancel(Animator animation) {
                if(!finished && onFinished != null) {
                    finished = true;
                    onFinished.run();
                }
                
            }
 
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!finished && onFinished != null) {
                    finished = true;
                    onFinished.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                
            }

            @Override
            public void onAnimationStart(Animator animation) {

            	// Trophy rows move outward, the player's to the left and the opponent's to the
            	// right, by scaleWidth(0.2f). They fade over the same 800 ms as the banner.
            	int translateNumber = scaler.scaleWidth(0.2f); 
            	playerTrophyValue.animate().translationX(-translateNumber).alpha(0.0f).setDuration(800).start();
                playerTrophy.animate().translationX(-translateNumber).alpha(0.0f).setDuration(800).start();
                opponentTrophyValue.animate().translationX(translateNumber).alpha(0.0f).setDuration(800).start();
                opponentTrophy.animate().translationX(translateNumber).alpha(0.0f).setDuration(800).start();
            }
        }).start();;
    }
    
    private void startAnimations() {
    	// Order matters: alphas must be zeroed before fadeInAll starts, or the fade would begin
    	// from whatever alpha the last run left.
    	hideAll();
    	fadeInAll(500);
    	slideBikes();
    }
    
    private void hideAll() {
    	// Despite its name, this first makes visible the versus and bike views that the previous
    	// intro's label chain set to GONE. It then zeroes the panel and versus alphas so fadeInAll
    	// has something to fade from; the bikes' alphas are left alone.
    	versusLabel.setVisibility(View.VISIBLE);
    	versusLightRay.setVisibility(View.VISIBLE);
    	versusLightCloud.setVisibility(View.VISIBLE);
    	playerBike.setVisibility(View.VISIBLE);
    	opponentBike.setVisibility(View.VISIBLE);
    	playerFlag.setAlpha(0);
    	playerName.setAlpha(0);
    	playerLevelLabel.setAlpha(0);
    	playerLevelValue.setAlpha(0);
    	playerTrophyValue.setAlpha(0);
    	playerTrophy.setAlpha(0);

    	opponentFlag.setAlpha(0);
    	opponentName.setAlpha(0);
    	opponentLevelLabel.setAlpha(0);
    	opponentLevelValue.setAlpha(0);
    	opponentTrophyValue.setAlpha(0);
    	opponentTrophy.setAlpha(0);
    	
    	versusLabel.setAlpha(0);
    	versusLightRay.setAlpha(0);
    	versusLightCloud.setAlpha(0);
    }
    
    private void fadeInAll(long duration) {
    	playerFlag.animate().alpha(1.0f).setDuration(duration).start();
        playerName.animate().alpha(1.0f).setDuration(duration).start();
        playerLevelLabel.animate().alpha(1.0f).setDuration(duration).start();
        playerLevelValue.animate().alpha(1.0f).setDuration(duration).start();
        playerTrophyValue.animate().alpha(1.0f).setDuration(duration).start();
        playerTrophy.animate().alpha(1.0f).setDuration(duration).start();
        
        opponentFlag.animate().alpha(1.0f).setDuration(duration).start();
        opponentName.animate().alpha(1.0f).setDuration(duration).start();
        opponentLevelLabel.animate().alpha(1.0f).setDuration(duration).start();
        opponentLevelValue.animate().alpha(1.0f).setDuration(duration).start();
        opponentTrophyValue.animate().alpha(1.0f).setDuration(duration).start();
        opponentTrophy.animate().alpha(1.0f).setDuration(duration).start();
        
        versusLabel.animate().alpha(1.0f).setDuration(duration).start();
        // Ray and cloud stop at partial opacity, 0.33 and 0.7, and animateLightRays later fades
        // both to 0.
        versusLightRay.animate().alpha(0.33f).setDuration(duration).start();
        versusLightCloud.animate().alpha(0.7f).setDuration(duration).start();
    }
    
    private void slideBikes() {
        float xOffscreen = scaler.scaleWidth(0.7f);

        // The opponent jumps scaleWidth(0.7f) to the right just before the slide, so it enters
        // from that side. The player starts from whatever translation it currently has.
        opponentBike.setTranslationX(+xOffscreen);
        
        float initialPosition = scaler.scaleWidth(0.3f);

        playerBike.animate().scaleX(1f).scaleY(1f).translationX(-initialPosition).setDuration(600).start();
        // scaleX -1 mirrors the opponent's bike horizontally. After 600 ms both bikes sit
        // scaleWidth(0.3f) either side of their layout positions, and the opponent's end listener
        // then starts the three next chains at once.
        opponentBike.animate().scaleX(-1f).scaleY(1f).translationX(initialPosition).setDuration(600).setListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                slideBikesApart();
                animateVersusLabel();
                animateLightRays();
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        }).start();
    }
    
    private void animateVersusLabel() {
    	// Three stages, each started from the previous one's onAnimationEnd: an 800 ms elastic pop
    	// to 1.1, an 800 ms elastic grow to 3.2, then a 1000 ms linear shrink to 0.01 with a fade
    	// out. That is 2600 ms after the 600 ms bike slide, so the chain ends about 3.2 s after
    	// setMatch.
    	versusLabel.animate().alpha(1.0f).scaleX(1.1f).scaleY(1.1f).setDuration(800).setInterpolator(new EaseInterpolator(EaseType.ELASTIC_OUT)).setListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				versusLabel.animate().scaleX(3.2f).scaleY(3.2f).setDuration(800).setInterpolator(new EaseInterpolator(EaseType.ELASTIC_OUT)).setListener(new Animator.AnimatorListener() {

		        	@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						versusLabel.animate().scaleX(0.01f).scaleY(0.01f).alpha(0f).setDuration(1000).setInterpolator(new EaseInterpolator(EaseType.LINEAR)).setListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationCancel(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// The rays are cancelled before hiding because their infinite
								// rotations would keep running on GONE views.
								cancelLightRays();
								versusLabel.setVisibility(View.GONE);
								versusLightRay.setVisibility(View.GONE);
                                versusLightCloud.setVisibility(View.GONE);
								playerBike.setVisibility(View.GONE);
								opponentBike.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationStart(Animator animation) {
							}
						});
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationStart(Animator animation) {
					}
		        });
				
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
        });
    }
    
    private void animateLightRays() {
    	// Rotation repeats forever, so the set built here never ends on its own and is stopped
    	// only through cancelLightRays.
    	ObjectAnimator rotate = ObjectAnimator.ofFloat(versusLightRay, "rotation", 0f, 360f);
    	rotate.setDuration(3500);
    	rotate.setRepeatMode(ValueAnimator.RESTART);
    	rotate.setRepeatCount(ValueAnimator.INFINITE);
    	rotate.setInterpolator(new EaseInterpolator(EaseType.LINEAR));
    	
    	// Single-value ObjectAnimators start from the view's current value. Measured from when the
    	// set starts, the ray returns to scale 1 over 0–500 ms, grows to 3.5 from 1400 to 2900 ms,
    	// and fades to 0 from 1600 to 2900 ms.
    	ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(versusLightRay, "scaleX", 1).setDuration(500);
    	ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(versusLightRay, "scaleY", 1).setDuration(500);
       	ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(versusLightRay, "scaleX", 3.5f);
    	scaleDownX.setDuration(1500);
    	scaleDownX.setStartDelay(1400);
    	ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(versusLightRay, "scaleY", 3.5f);
    	scaleDownY.setDuration(1500);
    	scaleDownY.setStartDelay(1400);
    	ObjectAnimator fadeDown = ObjectAnimator.ofFloat(versusLightRay, "alpha", 0);
    	fadeDown.setDuration(1300);
    	fadeDown.setStartDelay(1600);
    	
    	AnimatorSet rayAnimation = new AnimatorSet();
    	rayAnimation.playTogether(rotate, scaleUpX, scaleUpY, scaleDownX, scaleDownY, fadeDown);
    	
    	// The cloud follows the ray's timeline with a faster 2000 ms turn and a smaller final
    	// scale of 2.8.
    	ObjectAnimator rotateLittle = ObjectAnimator.ofFloat(versusLightCloud, "rotation", 0f, 360f);
    	rotateLittle.setDuration(2000);
    	rotateLittle.setRepeatMode(ValueAnimator.RESTART);
    	rotateLittle.setRepeatCount(ValueAnimator.INFINITE);
    	rotateLittle.setInterpolator(new EaseInterpolator(EaseType.LINEAR));
    	
    	ObjectAnimator scaleUpXLittle = ObjectAnimator.ofFloat(versusLightCloud, "scaleX", 1).setDuration(500);
    	ObjectAnimator scaleUpYLittle = ObjectAnimator.ofFloat(versusLightCloud, "scaleY", 1).setDuration(500);
    	ObjectAnimator scaleDownXLittle = ObjectAnimator.ofFloat(versusLightCloud, "scaleX", 2.8f);
    	scaleDownXLittle.setDuration(1500);
    	scaleDownXLittle.setStartDelay(1400);
    	ObjectAnimator scaleDownYLittle = ObjectAnimator.ofFloat(versusLightCloud, "scaleY", 2.8f);
    	scaleDownYLittle.setDuration(1500);
    	scaleDownYLittle.setStartDelay(1400);
    	ObjectAnimator fadeDownLittle = ObjectAnimator.ofFloat(versusLightCloud, "alpha", 0);
    	fadeDownLittle.setDuration(1300);
    	fadeDownLittle.setStartDelay(1600);
    	
    	AnimatorSet littleAnimation = new AnimatorSet();
    	littleAnimation.playTogether(rotateLittle, scaleUpXLittle, scaleUpYLittle, scaleDownXLittle, scaleDownYLittle, fadeDownLittle);
    	
    	// Any sets from an earlier call are cancelled before the fields are replaced, so two
    	// rotations never run on the same view at once.
    	cancelLightRays();
    	lightRayAnimation = rayAnimation;
    	lightCloudAnimation = littleAnimation;
    	rayAnimation.start();
    	littleAnimation.start();
    }

    private void cancelLightRays() {
        // Nulling the fields makes repeat calls harmless and leaves nothing to cancel later.
        if (lightRayAnimation != null) {
            lightRayAnimation.cancel();
            lightRayAnimation = null;
        }
        if (lightCloudAnimation != null) {
            lightCloudAnimation.cancel();
            lightCloudAnimation = null;
        }
    }
    
    private void slideBikesApart() {
        // The bikes back away over 1000 ms, from the ±scaleWidth(0.3f) offsets slideBikes left
        // them at to ±scaleWidth(0.2f).
        float xOffscreen = scaler.scaleWidth(0.2f);
        
        ObjectAnimator playerSlideBack = ObjectAnimator.ofFloat(playerBike, "translationX", -xOffscreen);
    	playerSlideBack.setDuration(1000);
    	playerSlideBack.setInterpolator(new EaseInterpolator(EaseType.LINEAR));
    	// Only the player's slide has a listener. Both slides share start and duration, so its end
    	// also marks the opponent's, and it starts slideBikesForward for both bikes.
    	playerSlideBack.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animation) {
                                
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                slideBikesForward();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                
            }

            @Override
            public void onAnimationStart(Animator animation) {
                    
            }});
    	playerSlideBack.start();
        
    	ObjectAnimator opponentSlideBack = ObjectAnimator.ofFloat(opponentBike, "translationX", xOffscreen);
    	opponentSlideBack.setDuration(1000);
    	opponentSlideBack.setInterpolator(new EaseInterpolator(EaseType.LINEAR));
    	opponentSlideBack.start();
    }
    
    private void slideBikesForward() {
        // Each bike crosses to the other side. The player goes from -scaleWidth(0.2f) to
        // +scaleWidth(0.6f) over 1500 ms, tilting 45 degrees and dropping by scaleHeight(0.19f) in
        // the first 600 ms, and the opponent mirrors this. Both end about 3.1 s after setMatch,
        // just before the label chain hides the bikes.
        float xOffscreen = scaler.scaleWidth(0.6f);
        float yFinal = scaler.scaleHeight(0.19f);
        
        ObjectAnimator playerSlideForward = ObjectAnimator.ofFloat(playerBike, "translationX", xOffscreen);
    	playerSlideForward.setDuration(1500);
    	playerSlideForward.setInterpolator(new EaseInterpolator(EaseType.LINEAR));
    	
    	ObjectAnimator playerRotate = ObjectAnimator.ofFloat(playerBike, "rotation", -45f);
    	playerRotate.setDuration(600);
    	playerRotate.setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT));

    	ObjectAnimator playerDrop = ObjectAnimator.ofFloat(playerBike, "translationY", yFinal);
    	playerDrop.setDuration(600);
    	playerDrop.setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT));
    	
    	AnimatorSet playerAnimation = new AnimatorSet();
    	playerAnimation.playTogether(playerSlideForward, playerRotate, playerDrop);

    	ObjectAnimator opponentSlideForward = ObjectAnimator.ofFloat(opponentBike, "translationX", -xOffscreen);
    	opponentSlideForward.setDuration(1500);
    	opponentSlideForward.setInterpolator(new EaseInterpolator(EaseType.LINEAR));

    	ObjectAnimator opponentRotate = ObjectAnimator.ofFloat(opponentBike, "rotation", 45f);
    	opponentRotate.setDuration(600);
    	opponentRotate.setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT));
    	
    	ObjectAnimator opponentDrop = ObjectAnimator.ofFloat(opponentBike, "translationY", yFinal);
    	opponentDrop.setDuration(600);
    	opponentDrop.setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT));
    	
    	AnimatorSet opponentAnimation = new AnimatorSet();
    	opponentAnimation.playTogether(opponentSlideForward, opponentRotate, opponentDrop);
    	
    	playerAnimation.start();
    	opponentAnimation.start();
    }
}
