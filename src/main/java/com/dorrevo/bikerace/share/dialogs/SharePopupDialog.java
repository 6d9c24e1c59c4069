/*
 * Small popup for a ranking entry with a share action and a replay action, placed next to a given
 * anchor view. Both buttons close the popup and then call the listener they were given, passing
 * the entry when replay is chosen. The window is moved by setting its gravity to the top-left and
 * giving it explicit x and y offsets computed from the anchor's position in its window. Background
 * dimming is turned off and the background made transparent, so the popup looks like it floats
 * beside the anchor.
 */
package com.dorrevo.bikerace.share.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.ranking.RankingEntry;
import com.dorrevo.bikerace.ranking.views.RankingSinglePlayerView;
import com.xinggang.motofree.R;

public class SharePopupDialog extends Dialog {
	
	public SharePopupDialog(Context c, final View anchor, final RankingEntry entry, final View.OnClickListener shareListener, final RankingSinglePlayerView.ItemClickListener itemClickListener) {
		super(c);
		
		// Loads the layout
		LayoutInflater li = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.share_replay_dialog, null);
		
		final View shareButton = view.findViewById(R.id.ShareDialog_Button);
		final TextView replayButton = (TextView) view.findViewById(R.id.RaceDialog_Button);
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is dismissed before the listener runs, so a dialog that the listener
				// opens is not shown under this one.
				dismiss();
				shareListener.onClick(v);
			}
		});
		
		replayButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				itemClickListener.onItemClick(entry, v);
			}
		});
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		FontHelper.applyFontsPadded(
    			this.getContext(),
    			view);

		this.setContentView(view);
		
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		
		// Measures with unspecified limits to get the natural width of the content before it is
		// laid out.
		view.measure(0, 0);
		int popupHalfWidth = view.getMeasuredWidth() / 2;
		// This uses the anchor's size from its last measure, so the anchor must already have been
		// laid out.
		int anchorWidthHalf = anchor.getMeasuredWidth() / 2;
		int anchorHalfHeight = anchor.getMeasuredHeight() / 2;

		params.gravity = Gravity.LEFT | Gravity.TOP;
		// Centres the popup horizontally on the anchor. For example, an anchor at x = 100 that is
		// 60 wide and a popup 200 wide give 100 - 100 + 30 = 30.
		params.x = location[0] - popupHalfWidth + anchorWidthHalf;
		// The popup's top sits at the anchor's vertical midpoint.
		params.y = location[1] + anchorHalfHeight;
		
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
	}
}
