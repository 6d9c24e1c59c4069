/*
 * Shows an offer for a bike, with its image, a title and a body text, and reports impressions,
 * confirm clicks and closes to AnalyticsTracker under the bike's first id. The first constructor
 * formats a message from the player's abbreviated name, the formatted time and the bike name, then
 * passes it down through the five-argument constructor to the full one, which inflates the layout
 * and calls populate to wire the buttons. Cancelling the dialog runs the cancel button's handler,
 * which also runs the stored dismiss action.
 */
package com.dorrevo.bikerace.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.text.NameAbbreviator;
import com.dorrevo.bikerace.text.TimeFormatter;
import com.xinggang.motofree.R;

@SuppressLint("DefaultLocale")
public class RankingOfferDialog extends BaseDialog {
	private TextView titleView;
	private TextView textView;
	private ImageView bikeImage;
	private View button;
	private View cancelButton;
	private Context context;
	/**
	 * Run at the end of the cancel button's handler. It stays null unless the first constructor
	 * sets it.
	 */
	private Runnable dismissAction; 
	
	public RankingOfferDialog(Context context, 
			String playerName, 
			float time, 
			final BikeType bikeType, 
			final View.OnClickListener getItListener,
			final Runnable runOnDismiss) {
		// The string resource receives the abbreviated player name, the time from formatFloat with
		// false, and the bike's display name, and the whole result is upper-cased; no cancel
		// listener is passed.
		this(context, bikeType, context.getString(R.string.RankingOfferDialogText, 
				NameAbbreviator.abbreviate(playerName), 
				TimeFormatter.formatFloat(time, false), 
                bikeType.getName(context)).toUpperCase(), getItListener, (View.OnClickListener) null);
		
		// Assigned only after this(...) returns, because the full constructor resets the field to
		// null; the cancel handler reads the field at click time, so this later value is the one
		// it runs.
		dismissAction = runOnDismiss;
		
		// Returns true for every key code, so all keys are consumed; back dismisses and runs
		// runOnDismiss directly, and because dismiss() does not raise onCancel, the cancel
		// button's handler and its closed event are not run by back.
		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK: 
					dialog.dismiss();
					if (runOnDismiss != null) {
						runOnDismiss.run();
					}
					break;
				}
				return true;
			}
			
		});
	}
	
	public RankingOfferDialog(Context context, 
			BikeType bikeType, 
			String text,
			final View.OnClickListener getItListener,
			final View.OnClickListener cancelListener) {
		// showName defaults to true, so the bike name becomes the title and the text becomes the
		// body.
		this(context, bikeType, text, getItListener, cancelListener, true);
	}

	public RankingOfferDialog(Context context, 
			BikeType bikeType, 
			String text,
			final View.OnClickListener confirmListener,
			final View.OnClickListener cancelListener, final boolean showName) {
		super(context, R.style.CustomDialogTheme);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Kept for populate, which needs it to look up the bike's name.
		this.context = context;
		dismissAction = null;
		final View layout = inflater.inflate(R.layout.ranking_offer_dialog, null);
		titleView = (TextView) layout.findViewById(R.id.Ranking_Offer_Dialog_Title);
		textView = (TextView) layout.findViewById(R.id.Ranking_Offer_Dialog_Text);
		bikeImage = (ImageView) layout.findViewById(R.id.Ranking_Offer_Dialog_Bike);
		button = layout.findViewById(R.id.Ranking_Offer_Dialog_Button);
		cancelButton = layout.findViewById(R.id.Ranking_Offer_Dialog_Cancel);
		// Must follow the findViewById calls, since populate writes into those fields.
		populate(bikeType,text, confirmListener, cancelListener, showName);
		FontHelper.applyFontsPadded(getContext(), layout);
		
		setContentView(layout);
	}

	private void populate(BikeType bikeType, String text, final View.OnClickListener confirmListener,
			final View.OnClickListener cancelListener, boolean showName) {
		// With showName true, the title is the upper-cased bike name and the body is text; with
		// false, the two swap places.
		String title = showName ? bikeType.getName(context).toUpperCase() : text;
		String dialogText = showName ? text : bikeType.getName(context).toUpperCase();
		titleView.setText(title);
		textView.setText(dialogText);
		bikeImage.setImageResource(bikeType.getDrawableRes());
		// Read once, so the impression, click and close events all carry the same id.
		final String bikeName = bikeType.getFirstId(getContext());
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RankingOfferDialog.this.dismiss();
				if (confirmListener != null) {
					// Both listeners are called with null rather than the clicked view.
					confirmListener.onClick(null);
				}
				AnalyticsTracker.getInstance().trackUnlockOfferClicked(bikeName);
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RankingOfferDialog.this.dismiss();
				if (cancelListener != null) {
					cancelListener.onClick(null);
				}
				AnalyticsTracker.getInstance().trackUnlockOfferClosed(bikeName);
				if (dismissAction != null) {
					dismissAction.run();
				}
			}
		});
		
		// Cancelling the dialog behaves like pressing the cancel button
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Runs the cancel handler synchronously, so a cancel also calls cancelListener,
				// tracks the closed event and runs dismissAction.
				cancelButton.callOnClick();
			}
		});
		
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Fires on every show, so each display of the same instance counts as a separate
				// impression.
				AnalyticsTracker.getInstance().trackUnlockOfferImpression(bikeName);
			}
		});
	}
}
