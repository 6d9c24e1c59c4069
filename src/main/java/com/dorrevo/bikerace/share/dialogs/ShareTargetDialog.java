/*
 * Base dialog that lists share targets as buttons separated by thin lines and leaves the share
 * action to subclasses. The constructor inflates the layout, sets the title, builds one
 * ShareButton per target and wires the cancel button. Tapping a target calls onShareTargetSelected
 * and then dismisses the dialog, so a subclass that needs to do more work afterwards must use its
 * own UI, as the best-time dialog does with a progress dialog.
 */
package com.dorrevo.bikerace.share.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.share.ShareTarget;
import com.xinggang.motofree.R;

import java.util.List;

public abstract class ShareTargetDialog extends BaseDialog {
	protected List<ShareTarget> shareTargets;
	
	public ShareTargetDialog(Context context, String title, List<ShareTarget> targets) {
		super(context, R.style.CustomDialogTheme);
		
		// Loads the layout
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.invite_friends_dialog, null);

		final View cancelButton = view.findViewById(R.id.Gift_Dialog_Cancel);
		final LinearLayout networks = (LinearLayout) view.findViewById(R.id.ShareDialog_Networks);
		final TextView titleText = (TextView) view.findViewById(R.id.ShareDialog_Title);
		
		shareTargets = targets;
		
		titleText.setText(title);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareTargetDialog.this.dismiss();
			}
		});		
		
		// Clears any children that the layout defines for this container before the buttons are
		// added.
		networks.removeAllViews();
		
		for(final ShareTarget target : targets)
		{
			ShareButton shareButton = new ShareButton(getContext(),target);
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The subclass hook runs first and the dialog closes after it returns.
					onShareTargetSelected(target);					
					ShareTargetDialog.this.dismiss();
				}
			});
			networks.addView(shareButton);
			// A separator is added after every button, including the last one.
			networks.addView(createSeparator());
		}		
		// Drops the trailing separator so separators appear only between buttons. An empty targets
		// list leaves nothing to drop.
		if (networks.getChildCount() > 0)
			networks.removeViewAt(networks.getChildCount() - 1);
		
		FontHelper.applyFontsPadded(
    			this.getContext(),
    			view);

		setContentView(view);
		
		this.setCanceledOnTouchOutside(true);
	}

	/**
	 * Builds a full-width black line whose height and top margin come from dimension resources.
	 */
	private View createSeparator()
    {
        View separator = new View(this.getContext());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) this.getContext().getResources().getDimension(R.dimen.MultiplayerInviteDialog_InviteSeparatorHeight));
        layoutParams.setMargins(0, (int) this.getContext().getResources().getDimension(R.dimen.MultiplayerInviteDialog_InviteDefaultMarginTop), 0, 0);
        separator.setLayoutParams(layoutParams);
        separator.setBackgroundColor(Color.parseColor("#000000"));

        return separator;
    }
	
	/**
	 * Called on the UI thread when the player taps a target, just before the dialog is dismissed.
	 */
	protected abstract void onShareTargetSelected(ShareTarget target);
}
