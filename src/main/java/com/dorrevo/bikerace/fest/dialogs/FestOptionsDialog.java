/*
 * Builds the options dialog once and caches its views. bindData then fills in the abbreviated
 * player name, a formatted stats line, the Facebook section and the XP bar. The Facebook button
 * flips to a logging-in indicator before forwarding the tap to the caller's listener, and a later
 * bindData sets the final visibility. The rename flow adds a popup to the host's container. It
 * removes the popup on the activity's UI thread when the popup is dismissed or when the rename
 * callback reports either result, and the namePopup field is shared by those paths.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.duel.DuelEventListener;
import com.dorrevo.bikerace.duel.views.DuelPopupView;
import com.dorrevo.bikerace.fest.FestCallback;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.text.NameAbbreviator;
import com.xinggang.motofree.R;

/**
 * Shows the player's profile, XP bar and Facebook login entry. Tapping the fest data line opens a
 * name popup in the host container, so setHost must be called before that tap: showRenamePopup
 * uses activity and container.
 */
public class FestOptionsDialog extends BaseDialog {
	/**
	 * Kept for getString when bindData formats the stats line.
	 */
	private Context context;
	private View cancelButton;
	private ImageView xpFill;
	private TextView xpLeftText;
	private TextView xpRightText;
	private View facebookInfo;
	private ImageView facebookPic;
	private TextView facebookName;
	private TextView festData;
	private View fbButton;
	private View fbLoggingIn;
	private DuelPopupView namePopup;
	private BaseActivity activity;
	private ViewGroup container;
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	/**
	 * Full bar width in pixels, read from a dimension resource; the fill is scaled against it.
	 */
	private float xpFillWidth = 0f;
	
	public FestOptionsDialog(Context context, final View.OnClickListener fbLoginListener) {
		super(context, R.style.CustomDialogTheme);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.fest_options_dialog ,null);
		
		this.setupView(context, view);
		
		this.context = context;
		
		this.xpFillWidth = context.getResources().getDimension(R.dimen.UserAccountDialog_XpFill_Width);
		
		cancelButton = view.findViewById(R.id.Fest_Options_Cancel_Button);
		cancelButton.setOnClickListener(cancelListener);
		
		xpFill = (ImageView) view.findViewById(R.id.fest_options_dialog_xp_fill);
		xpLeftText = (TextView) view.findViewById(R.id.fest_options_dialog_xp_left);
		xpRightText = (TextView) view.findViewById(R.id.fest_options_dialog_xp_right);
		
		facebookInfo = view.findViewById(R.id.fest_options_dialog_facebook_info);
		facebookPic = (ImageView) view.findViewById(R.id.fest_options_dialog_facebook_pic);
		facebookName = (TextView) view.findViewById(R.id.fest_options_dialog_facebook_name);
		
		festData = (TextView) view.findViewById(R.id.fest_options_dialog_fest_data);
		
		fbButton = view.findViewById(R.id.fest_options_dialog_fb_button);
		fbLoggingIn = view.findViewById(R.id.fest_options_dialog_fb_logging);
		
		fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // The indicator stays until a later bindData call sets the visibility again.
                fbButton.setVisibility(View.GONE);
                fbLoggingIn.setVisibility(View.VISIBLE);
                fbLoginListener.onClick(button);
            }
        });
		
		festData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRenamePopup();
			}
		});
		
		this.setContentView(view);
	}
	
	public void bindData(Bitmap profileImage, String profileName, String profileDesc, int xp, boolean fbLoggedIn, boolean showFbLogin, int xpLeft, int xpRight) {
		if (profileImage != null) {
			facebookPic.setImageBitmap(profileImage);
		}
		
		facebookName.setText(NameAbbreviator.abbreviate(profileName) + " ");
		// The format string takes profileDesc first and xp second.
		festData.setText(String.format(context.getString(R.string.Fest_Options_Player_Data), profileDesc, xp));
		
		// The indicator ends up visible only when both flags are false; either true flag hides it
		// in the blocks below. Each of the three Facebook views is set on every call, so earlier
		// state does not carry over.
		if (!fbLoggedIn && !showFbLogin) {
			fbLoggingIn.setVisibility(View.VISIBLE);
		}

		if(fbLoggedIn) {
			facebookInfo.setVisibility(View.VISIBLE);
			fbLoggingIn.setVisibility(View.GONE);
		} else {
			facebookInfo.setVisibility(View.GONE);
		}
		if(showFbLogin) {
			fbButton.setVisibility(View.VISIBLE);
			fbLoggingIn.setVisibility(View.GONE);
		} else {
			fbButton.setVisibility(View.GONE);
		}
		
		this.updateXpBar(xpLeft, xpRight);
	}
	
	private void updateXpBar(int xpLeft, int xpRight) {
		// The ratio is clamped to 0..1: xpLeft 150 of xpRight 600 gives 0.25, so a 200 px bar
		// fills 50 px. With xpRight 0, a positive xpLeft divides to infinity and clamps to a full
		// bar. 0/0 is NaN, which passes through min and max and casts to width 0.
		float pct = Math.min(Math.max(((float)xpLeft)/((float)xpRight), 0f), 1f);
		this.xpFill.getLayoutParams().width = (int) (pct * this.xpFillWidth);
		this.xpLeftText.setText(xpLeft + "xp ");
		// Shows the remaining gap, 450xp in the example above; hidden once xpLeft reaches or
		// passes xpRight.
		if (xpRight - xpLeft > 0) {
			this.xpRightText.setText((xpRight - xpLeft) + "xp ");
			this.xpRightText.setVisibility(View.VISIBLE);
		} else {
			this.xpRightText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing unless the player profile allows a name change. The popup goes into the host
	 * container, not this dialog, so it stays up after the dismiss below.
	 */
	private void showRenamePopup() {
        if (FestManager.getInstance().getPlayerProfile().canUpdateName()) {
        	
        	DuelEventListener listener = new DuelEventListener() {
    			@Override
    			public void onDismiss() {
    				// Removal is posted to activity's UI thread, the same way as both
    				// renameCallback paths.
    				activity.runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						container.removeView(namePopup);
    					}
    				});
    			}
    			
    			@Override
    			public void onFailure(String newName) {
    				// The popup submits the entered name here; renameCallback removes the popup
    				// whether the rename succeeds or fails.
    				FestManager.getInstance().getPlayerProfile().renamePlayer(newName, renameCallback);
    			}
    		};
    		
    		namePopup = new DuelPopupView(activity, activity, listener);
    		// The popup is held in namePopup so the listener and renameCallback can remove that
    		// same view.
    		container.addView(namePopup);
    		this.dismiss();
        }
	}
	
	/**
	 * Both outcomes of a rename request remove the popup in the same way.
	 */
	final FestCallback renameCallback = new FestCallback() {
		@Override
		public void onSuccess() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					container.removeView(namePopup);
				}
			});
		}

		@Override
		public void onError() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					container.removeView(namePopup);
				}
			});
		}
	};
	
	/**
	 * Neither value is checked; a null activity or container throws NullPointerException once the
	 * rename popup is opened or removed.
	 */
	public void setHost(BaseActivity activity, ViewGroup container) {
		this.activity = activity;
		this.container = container;
	}
}
