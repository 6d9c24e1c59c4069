/*
 * Full-screen, transparent dialog that reveals a bike with five animations started together.
 * show() displays it only when a bike was given, its image was applied and every animation
 * started. Otherwise the dialog is dismissed unshown. One AnimationCountListener, shared by all
 * five animations, tracks how many are running. When the last one ends, it calls the
 * UnlockListener and cancels the dialog.
 */
package com.dorrevo.bikerace.worldcup.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.worldcup.CupEvents;
import com.xinggang.motofree.R;

public class WorldCupBikeUnlockDialog extends BaseDialog {

	public static interface UnlockListener {
		public void onUnlocked();
	}

	private View rootView = null;
	private ImageView bikeImage = null;
	private View containerView = null;
	private View smokeView = null;
	private View starsView = null;
	private View lightRaySmallView = null;
	private View lightRayBigView = null;
	
	private BikeType bike = null;
	
	private UnlockListener listener;
	
	// Counts running animations; notifies the listener and closes the dialog once all have ended
	private class AnimationCountListener implements Animation.AnimationListener {
		
		/**
		 * Rises in onAnimationStart and falls in onAnimationEnd, so it returns to zero once every
		 * started animation has ended.
		 */
		private int pendingAnimations = 0;

		@Override
		public void onAnimationEnd(android.view.animation.Animation animation) {
			pendingAnimations -= 1;
			if (pendingAnimations <= 0) {
				if (listener != null) {
					listener.onUnlocked();
				}
				// The listener is called first, so it runs while the dialog is still open.
				WorldCupBikeUnlockDialog.this.cancel();
			}
		}
		@Override
		public void onAnimationRepeat(
				android.view.animation.Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {
			pendingAnimations += 1;
		}
		
	}

	/**
	 * Inflates the layout and looks up the animated views up front. The bike and listener are only
	 * stored here, and nothing is loaded or animated until show(). A null bike makes show()
	 * dismiss instead.
	 */
	public WorldCupBikeUnlockDialog(Context context, BikeType bikeToUnlock, UnlockListener unlockListener) {
		super(context, R.style.CustomDialogTheme);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.worldcup_bike_unlock, null);
		
		containerView = rootView.findViewById(R.id.WorldCup_BikeUnlock_Container_Anim);
		bikeImage = (ImageView)rootView.findViewById(R.id.WorldCup_BikeUnlock_Bike);
		smokeView = rootView.findViewById(R.id.WorldCup_BikeUnlock_Smoke);
		starsView = rootView.findViewById(R.id.WorldCup_BikeUnlock_Stars);
		lightRaySmallView = rootView.findViewById(R.id.WorldCup_BikeUnlock_LightRaySmall);
		lightRayBigView = rootView.findViewById(R.id.WorldCup_BikeUnlock_LightRayBig);
		
		setupView(context, rootView);
		setContentView(rootView);
		
		// The transparent background, fullscreen flag and match-parent size make the window cover
		// the whole screen with only the layout's content visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
        this.bike = bikeToUnlock;
        this.listener = unlockListener;
	}
	
	/**
	 * Any exception, such as a missing animation resource, is printed only in debug builds and
	 * returns false. Some animations may already have started by then.
	 */
	private boolean startAnimations() {
		try {
			AnimationCountListener countListener = new AnimationCountListener();
			
			Animation bikeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bikeunlock_bike);
			bikeAnimation.setAnimationListener(countListener);
			bikeImage.startAnimation(bikeAnimation);
			
			Animation smokeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bikeunlock_smoke);
			smokeAnimation.setAnimationListener(countListener);
			smokeView.startAnimation(smokeAnimation);

			Animation starsAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bikeunlock_stars);
			starsAnimation.setAnimationListener(countListener);
			starsView.startAnimation(starsAnimation);
			
			Animation lightRaySmallAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bikeunlock_light_small);
			lightRaySmallAnimation.setAnimationListener(countListener);
			lightRaySmallView.startAnimation(lightRaySmallAnimation);

			Animation lightRayBigAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bikeunlock_light_big);
			lightRayBigAnimation.setAnimationListener(countListener);
			lightRayBigView.startAnimation(lightRayBigAnimation);
			
			return true;
		}
		catch (Exception e) {
			if (BuildFlags.isDebug()) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	private boolean showIfReady() {
		// applyBikeImage runs first, and && skips the animations if it failed. A missing container
		// view also prevents showing.
		boolean everythingSucceeded = applyBikeImage();
		everythingSucceeded = everythingSucceeded && startAnimations();
		if (containerView != null && everythingSucceeded) {
			containerView.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}
	
	@Override
	public void show() {
		if (bike == null) {
			this.dismiss();
		}
		else if (showIfReady()) {
			super.show();
		}
		else {
			this.dismiss();
		}
	}
	
	/**
	 * Fails only on an exception from CupEvents or drawable loading. A missing image view is
	 * skipped but still counts as success.
	 */
	private boolean applyBikeImage() {
		try {
			int bikeImageRes = CupEvents.getBikeImageResource(bike);
			if (bikeImage != null) {
				bikeImage.setImageDrawable(getContext().getResources().getDrawable(bikeImageRes));
			}
			return true;
		}
		catch (Exception e) {
			if (BuildFlags.isDebug()) {
				e.printStackTrace();
			}
			return false;
		}
	}
}
