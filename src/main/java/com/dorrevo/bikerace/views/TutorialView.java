/*
 * Plays a control tutorial as a chain of view property animations, where each step starts the next
 * from its end callback. start swings the bike and hands to 25, -25, 25 and -25 degrees under a
 * blue glow, then eases them back to 0. Next it pulses the green glow twice while the right hand
 * is shown pressed, then the red glow twice while the left hand is pressed. 200 ms after the last
 * red pulse, it runs the runnable given to setOnAnimationFinishRunnable on a Timer thread. Each
 * glow starts hidden at alpha 0, and each stage hides its own glow after its second pulse.
 */
package com.dorrevo.bikerace.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.easing.interpolators.EaseType;
import com.easing.interpolators.EaseInterpolator;
import com.dorrevo.bikerace.activities.FontHelper;
import com.xinggang.motofree.R;

import java.util.Timer;
import java.util.TimerTask;

public class TutorialView extends RelativeLayout {
	private View bike;
	private View glowBlue;
	private View glowRed;
	private View glowGreen;
	private View phoneGlowRed;
	private View phoneGlowGreen;
	private ViewGroup handsContainer;
	private ImageView handLeft;
	private ImageView handRight;

	private Drawable handRightUp;
	private Drawable handRightDown;
	private Drawable handLeftUp;
	private Drawable handLeftDown;

	/**
	 * This must be set before the red stage ends. It is run without a null check, and on a Timer
	 * thread rather than the UI thread.
	 */
	private Runnable onAnimationFinish;

	public TutorialView(Context context) {
		super(context);
		initViews(context);
	}

	public TutorialView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this returns this view as the root, so v is the TutorialView itself and
		// fonts are applied to the whole inflated tree.
		View v = inflater.inflate(R.layout.tutorial, this);

		bike = findViewById(R.id.Tutorial_Bike);
		glowBlue = findViewById(R.id.Tutorial_GlowBlue);
		glowRed = findViewById(R.id.Tutorial_GlowRed);
		glowGreen = findViewById(R.id.Tutorial_GlowGreen);
		phoneGlowRed = findViewById(R.id.Tutorial_PhoneGlowRed);
		phoneGlowGreen = findViewById(R.id.Tutorial_PhoneGlowGreen);
		handsContainer = (ViewGroup) findViewById(R.id.Tutorial_HandsContainer);
		handLeft = (ImageView) findViewById(R.id.Tutorial_HandLeft);
		handRight = (ImageView) findViewById(R.id.Tutorial_HandRight);
		// The hand drawables are loaded once here, then swapped between their up and down images
		// as the stages run.
		handRightUp = ContextCompat.getDrawable(context, R.drawable.tutorial_hand_right_up);
		handRightDown = ContextCompat.getDrawable(context, R.drawable.tutorial_hand_right_down);
		handLeftUp = ContextCompat.getDrawable(context, R.drawable.tutorial_hand_left_up);
		handLeftDown = ContextCompat.getDrawable(context, R.drawable.tutorial_hand_left_down);

		FontHelper.applyFonts(context, v);
		// Leaves every glow hidden, and the three screen glows at alpha 0, so the first fade-in
		// starts from fully transparent.
		hideGlows();
	}

	public void setOnAnimationFinishRunnable(Runnable onAnimationFinish) {
		this.onAnimationFinish = onAnimationFinish;
	}

	/**
	 * Starts the chain with loop set to true, so the blue stage runs twice before moving on.
	 */
	public void start() {
		animateBlueIn(true);
	}

	private void hideGlows() {
		glowBlue.setVisibility(View.GONE);
		glowRed.setVisibility(View.GONE);
		glowGreen.setVisibility(View.GONE);
		phoneGlowRed.setVisibility(View.GONE);
		phoneGlowGreen.setVisibility(View.GONE);
		glowBlue.setAlpha(0);
		glowRed.setAlpha(0);
		glowGreen.setAlpha(0);
	}

	/**
	 * Waits 500 ms, then fades in to 0.8 over 100 ms. loop set to true means a second pulse
	 * follows this one.
	 */
	private void animateGreenIn(final boolean loop) {
		glowGreen.setVisibility(View.VISIBLE);
		glowGreen.animate().setStartDelay(500).alpha(0.8f).setDuration(100).setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT))
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						// The hand is shown pressed, and the phone glow shown, when the pulse
						// starts. Both are reset only after the second pulse.
						handRight.setImageDrawable(handRightDown);
						phoneGlowGreen.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animateGreenOut(loop);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				}).start();
	}

	private void animateGreenOut(final boolean loop) {
		glowGreen.animate().alpha(0.4f).setDuration(100).setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT))
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// The flow is GreenIn(true), GreenOut(true), GreenIn(false),
						// GreenOut(false), then the red stage with loop set to true. The red pair
						// below follows the same pattern.
						if (loop) {
							animateGreenIn(false);
						} else {
							handRight.setImageDrawable(handRightUp);
							glowGreen.setVisibility(View.GONE);
							phoneGlowGreen.setVisibility(View.GONE);
							animateRedIn(true);
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				}).start();
	}

	private void animateRedIn(final boolean loop) {
		glowRed.setVisibility(View.VISIBLE);
		glowRed.animate().setStartDelay(500).alpha(0.8f).setDuration(100).setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT))
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						handLeft.setImageDrawable(handLeftDown);
						phoneGlowRed.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animateRedOut(loop);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				}).start();
	}

	private void animateRedOut(final boolean loop) {
		glowRed.animate().alpha(0.4f).setDuration(100).setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT))
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if (loop) {
							animateRedIn(false);
						} else {
							handLeft.setImageDrawable(handLeftUp);
							glowRed.setVisibility(View.GONE);
							phoneGlowRed.setVisibility(View.GONE);
							// The task cancels its own Timer, so the timer thread ends after this
							// single run.
							final Timer t = new Timer();
							t.schedule(new TimerTask() {
								@Override
								public void run() {
									t.cancel();
									onAnimationFinish.run();
								}
							}, 200);
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				}).start();
	}

	/**
	 * The glow, the hands and the bike all animate for 400 ms. Only the bike's rotation end moves
	 * the chain forward.
	 */
	private void animateBlueIn(final boolean loop) {
		float angle = 25f;
		long duration = 400;

		glowBlue.setVisibility(View.VISIBLE);
		glowBlue.animate().alpha(0.8f).setDuration(duration).setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT)).start();
		handsContainer.animate().rotation(angle).setDuration(duration).start();
		bike.animate().rotation(angle).setDuration(duration).setInterpolator(new EaseInterpolator(EaseType.LINEAR))
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animateBlueOut(loop);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				}).start();
	}

	private void animateBlueOut(final boolean loop) {
		// The first pass swings from 0 to 25 degrees. Each later half-pass swings 50 degrees
		// between 25 and -25.
		float angle = -25f;
		long duration = 400;

		glowBlue.animate().alpha(0.4f).setDuration(duration).setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT))
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// The blue glow is hidden only when the second pass fades out.
						if (!loop) {
							glowBlue.setVisibility(View.GONE);
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				}).start();
		handsContainer.animate().rotation(angle).setDuration(duration).start();
		bike.animate().rotation(angle).setDuration(duration).setInterpolator(new EaseInterpolator(EaseType.LINEAR))
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if (loop) {
							animateBlueIn(false);
						} else {
							// After the second pass, the bike and hands return to 0 degrees over
							// 300 ms, and only then does the green stage begin.
							resetRotation();
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				}).start();
	}

	private void resetRotation() {
		long duration = 300;
		handsContainer.animate().rotation(0).setDuration(duration).start();
		bike.animate().rotation(0).setDuration(duration).setInterpolator(new EaseInterpolator(EaseType.LINEAR))
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animateGreenIn(true);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				}).start();
	}
}
