/*
 * Shows an achievement's description as a short-lived overlay on top of a given parent view.
 * showAchievement builds the view, which inflates its layout and adds itself to the parent at
 * once. displayDescription then fills in the text with a shared typeface and plays a single
 * animation. When that animation ends, a posted runnable detaches the view, hides its children and
 * itself, and calls the listener's onNotificationFinished with null. The parent and listener are
 * held only until that cleanup runs, and the cleanup clears both.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.achievements.Achievement;
import com.dorrevo.bikerace.achievements.AchievementListener;
import com.xinggang.motofree.R;

public class AchievementNotificationView extends RelativeLayout {
	private AchievementListener listener = null;
	private ViewGroup parentView = null;
	/**
	 * Loaded from the assets the first time an instance is built, then shared by every later
	 * instance whatever its context.
	 */
	private static Typeface typeface = null;
	
	private class AnimationEndListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			(new Handler()).post(new Runnable() {
				@Override
				public void run() {
					ViewGroup parent = (ViewGroup) AchievementNotificationView.this.getParent();
					if(parent != null)
						parent.removeView(AchievementNotificationView.this);
					
					if(AchievementNotificationView.this.parentView != null)
						AchievementNotificationView.this.parentView.removeView(AchievementNotificationView.this);
					
					View view = AchievementNotificationView.this.findViewById(R.id.Achievement_Root);
					if(view != null)
						view.setVisibility(GONE);
					
					view = AchievementNotificationView.this.findViewById(R.id.Achievement_Description);
					if(view != null)
						view.setVisibility(GONE);
					
					view = AchievementNotificationView.this.findViewById(R.id.Achievement_Image);
					if(view != null)
						view.setVisibility(GONE);
					
					AchievementNotificationView.this.setVisibility(GONE);
					
					// The references are cleared only after the listener has been told, so a
					// notification lets go of its parent and listener when it finishes. The
					// listener gets null rather than the achievement.
					AchievementNotificationView.this.parentView = null;
					if(AchievementNotificationView.this.listener != null) {
						AchievementNotificationView.this.listener.onNotificationFinished(null);
					}
					AchievementNotificationView.this.listener = null;
				}
			});
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
		
	}
	
	/**
	 * parentView is cast to ViewGroup, so a parent that is not a group throws ClassCastException.
	 * The view attaches itself here, before any text is set.
	 */
	protected AchievementNotificationView(Context context, View parentView, AchievementListener listener) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.achievement_notification, this);

		if(typeface == null)
			typeface = Typeface.createFromAsset(context.getAssets(), this.getResources().getString(R.string.GlobalFontName));

		this.parentView = (ViewGroup) parentView;
		this.parentView.addView(this);
		this.listener = listener;
	}
	
	public static void showAchievement(View parentView, Achievement achievement, AchievementListener listener) {
		// A null parent or achievement shows nothing, and the listener is never called.
		if(parentView == null || achievement == null)
			return;
		
		AchievementNotificationView notificationView = new AchievementNotificationView(parentView.getContext(), parentView, listener);
		notificationView.displayDescription(achievement.getDescription());
	}

	protected void displayDescription(String description) {
		// A null description throws before any animation starts, so the end-of-animation teardown
		// never runs for this view.
		if (description == null) {
			throw new IllegalArgumentException("Achievement cannot be null!");
		}
		
		TextView descriptionView = null;
		descriptionView = (TextView) this.findViewById(R.id.Achievement_Description);
		descriptionView.setText(description);
		descriptionView.setTypeface(AchievementNotificationView.typeface);

		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.notification);
		// The end callback drives all of the teardown, so each notification removes itself once
		// the notification animation completes.
		animation.setAnimationListener(new AnimationEndListener());
		this.startAnimation(animation);
	}		
}
