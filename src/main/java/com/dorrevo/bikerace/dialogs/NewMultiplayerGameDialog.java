/*
 * Builds the dialog that offers ways to start a multiplayer race: it inflates the layout, applies
 * fonts and sends each button's click to a listener the caller supplies, always calling cancel()
 * first and skipping null listeners. When isRandomVideo is set, the random option shows its video
 * image and the races-left view instead of the plain image. In tutorial mode only the random and
 * close buttons get handlers; friends, find, invite and new group are left without listeners.
 * Meanwhile a looping fade on the random frame and a moving hand point at the random option.
 */
package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.xinggang.motofree.R;

public class NewMultiplayerGameDialog extends BaseDialog {

	public NewMultiplayerGameDialog(Context context, boolean isTutorial, boolean isRandomVideo, View.OnClickListener friendsListener, View.OnClickListener randomListener, View.OnClickListener findGameListener, View.OnClickListener inviteListener, View.OnClickListener newGroupListener) {
		super(context, R.style.CustomDialogTheme);
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.new_multiplayer_game_dialog, null);
		
		FontHelper.applyFonts(context, v);

		View randomButton = v.findViewById(R.id.NewMultiGameDialog_ButtonRandom);
		View friendsButton = v.findViewById(R.id.NewMultiGameDialog_ButtonFriends);
		View findGameButton = v.findViewById(R.id.NewMultiGameDialog_ButtonFind);
		View inviteButton = v.findViewById(R.id.NewMultiGameDialog_ButtonInvite);
		View newGroupButton = v.findViewById(R.id.NewMultiGameDialog_ButtonNewGroup);
		View closeButton = v.findViewById(R.id.NewMultiGameDialog_Button_Close);
		ImageView randomImage = (ImageView) v.findViewById(R.id.NewMultiGameDialog_RandomImage);
		ImageView randomVideoImage = (ImageView) v.findViewById(R.id.NewMultiGameDialog_RandomImageVideo);
		View racesLeft = v.findViewById(R.id.NewMultiGameDialog_RandomRacesLeft);
		
		// Swap the random button image for its video variant
		if (isRandomVideo) {
			// INVISIBLE rather than GONE, so the plain image keeps its space and the video image
			// can take its place without moving the layout.
			randomImage.setVisibility(View.INVISIBLE);
			randomVideoImage.setVisibility(View.VISIBLE);
			racesLeft.setVisibility(View.VISIBLE);
		}
		
		// The tutorial views below are found through the dialog's own findViewById, which searches
		// the content set here, so this call has to come before them.
		setContentView(v);
		if (isTutorial) {
			final View hand = findViewById(R.id.NewMultiGameDialog_NewGame_Hand);
			final View randomFrame = findViewById(R.id.NewMultiGameDialog_Random_Frame);
			
			// Raises the hand above its sibling views in the same parent so it is drawn over the
			// buttons it points at.
			hand.bringToFront();
			
			// The fade-in and fade-out each take 800 ms and start each other from onAnimationEnd,
			// so the frame keeps pulsing between alpha 0 and 0.2 in a 1.6 s cycle for as long as
			// the dialog lives.
			final AlphaAnimation aiF = new AlphaAnimation(0.0f, 0.2f);
			aiF.setDuration(800);
			final AlphaAnimation aoF = new AlphaAnimation(0.2f, 0.0f);
			aoF.setDuration(800);
			
			aiF.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					randomFrame.startAnimation(aoF);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			
			aoF.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					randomFrame.startAnimation(aiF);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			
			// The frame is made visible before its first animation, so the fade has something to
			// draw.
			randomFrame.setVisibility(View.VISIBLE);
			randomFrame.startAnimation(aiF);
			
			// RELATIVE_TO_SELF values are fractions of the hand's own size: rightM moves X from
			// 0.2 to 0.4 of its width and Y from 0.4 to 0.7 of its height. leftM runs the same
			// path backwards, and the two chain like the frame fades.
			final TranslateAnimation rightM = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0.4f,Animation.RELATIVE_TO_SELF, 0.4f, Animation.RELATIVE_TO_SELF, 0.7f);
			rightM.setDuration(800);
			final TranslateAnimation leftM = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.4f, Animation.RELATIVE_TO_SELF, 0.2f,Animation.RELATIVE_TO_SELF, 0.7f, Animation.RELATIVE_TO_SELF, 0.4f);
			leftM.setDuration(800);
			
			rightM.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					hand.startAnimation(leftM);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			
			leftM.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					hand.startAnimation(rightM);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			
			hand.setVisibility(View.VISIBLE);
			// The -50 degree rotation is a view property, so it holds steady while the translate
			// animations move the hand.
			hand.setRotation(-50);
			// Starting with leftM means the first stroke goes from (0.4, 0.7) back to (0.2, 0.4)
			// of the hand's size, and rightM follows.
			hand.startAnimation(leftM);
		} else {
			// Outside the tutorial, each of these four buttons cancels the dialog and then passes
			// the clicked view to its listener.
			newGroupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancel();
					if (newGroupListener != null) {
						newGroupListener.onClick(view);
					}
				}
			});
			
			friendsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancel();
					if (friendsListener != null) {
						friendsListener.onClick(view);
					}
				}
			});
			
			findGameButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancel();
					if (findGameListener != null) {
						findGameListener.onClick(view);
					}
				}
			});
			
			inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancel();
					if (inviteListener != null) { 
						inviteListener.onClick(view);
					}
				}
			});
		}
		
		// Random is wired in both modes, so in the tutorial the option that is highlighted is the
		// one that still responds.
		randomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancel();
				if (randomListener != null) { 
					randomListener.onClick(view);
				}
			}
		});
		
		// Close only cancels; no caller listener is told about it.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancel();
			}
		});
	}
}
