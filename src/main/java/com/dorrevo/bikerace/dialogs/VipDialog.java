/*
 * Shows the VIP subscription offer: a title, a description, three plan buttons and a cancel
 * button. The constructor inflates and binds the views, then wires the buttons and fills in
 * prices; if either step throws, the error is logged and the dialog closes itself. Each plan
 * button logs its press under the caller's source tag, runs the caller's listener, then closes
 * through onBackPressed. Every close through onBackPressed records a close event before the base
 * class handles it.
 */
package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.vip.VipManager;
import com.xinggang.motofree.R;

public class VipDialog extends BaseDialog {
	/**
	 * Tag attached to every analytics event this dialog sends; the constructor replaces the
	 * default before any event is sent.
	 */
	private String source = "Unknown";
	private TextView title = null;
	private TextView description = null;
	/**
	 * Button1, Button2 and Button3 are treated as weekly, monthly and yearly, and get price
	 * indexes 0, 1 and 2 in populatePrices.
	 */
	private TextView weeklyButton = null;
	private TextView monthlyButton = null;
	private TextView yearlyButton = null;
	private View cancelButton = null;

	public VipDialog(Context context, final View.OnClickListener weeklyListener,
			final View.OnClickListener monthlyListener, final View.OnClickListener yearlyListener, String source) {

		super(context, R.style.CustomDialogTheme);

		this.source = source;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.vip_dialog, null);

		title = (TextView) view.findViewById(R.id.Vip_Dialog_Title);
		description = (TextView) view.findViewById(R.id.Vip_Dialog_Description);
		weeklyButton = (TextView)view.findViewById(R.id.Vip_Dialog_Button1);
		monthlyButton = (TextView)view.findViewById(R.id.Vip_Dialog_Button2);
		yearlyButton = (TextView)view.findViewById(R.id.Vip_Dialog_Button3);
		cancelButton = view.findViewById(R.id.Vip_Dialog_CancelButton);

		FontHelper.applyFontsPadded(getContext(), view);
		setContentView(view);

		// setupButtons runs before populatePrices, so if pricing throws, the buttons are already
		// wired and the impression is already logged before the dialog closes.
		try {
			setupButtons(weeklyListener, monthlyListener, yearlyListener);
			populatePrices();
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "VipDialogConstructor", e);
			// Closing through onBackPressed rather than dismiss also logs a close event for this
			// failed open.
			this.onBackPressed();
		}
	}

	/**
	 * Overwrites the texts only when the manager exists and reports prices, so without store data
	 * the layout's default texts stay in place.
	 */
	private void populatePrices () {
		final VipManager vipManager = VipManager.getInstance();
		if (vipManager != null && vipManager.hasPrices()) {
			title.setText(vipManager.getPromoTitle());
			description.setText(vipManager.getPromoText());
			weeklyButton.setText(vipManager.getFormattedPrice0());
			monthlyButton.setText(vipManager.getFormattedPrice1());
			yearlyButton.setText(vipManager.getFormattedPrice2());
		}
	}

	private void setupButtons (
		final View.OnClickListener weeklyListener,
		final View.OnClickListener monthlyListener,
		final View.OnClickListener yearlyListener )
	{
		// Order per press: log the plan, run the caller's action, then close. The caller's
		// listener is called without a null check, so each of the three must be non-null.
		weeklyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyticsTracker.getInstance().trackSubscriptionButtonPressed(source, "ButtonWeekly");
				weeklyListener.onClick(view);
				VipDialog.this.onBackPressed();
			}
		});
		monthlyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyticsTracker.getInstance().trackSubscriptionButtonPressed(source, "ButtonMonthly");
				monthlyListener.onClick(view);
				VipDialog.this.onBackPressed();
			}
		});
		yearlyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyticsTracker.getInstance().trackSubscriptionButtonPressed(source, "ButtonYearly");
				yearlyListener.onClick(view);
				VipDialog.this.onBackPressed();
			}
		});
		// The touch listeners only change scale. They return false, so the click listeners above
		// still receive the tap.
		weeklyButton.setOnTouchListener(new ScaleTouchListener());
		monthlyButton.setOnTouchListener(new ScaleTouchListener());
		yearlyButton.setOnTouchListener(new ScaleTouchListener());
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				VipDialog.this.onBackPressed();
			}
		});

		// Logged once per construction, at the end of wiring, so an exception earlier in
		// setupButtons means no impression is recorded.
		AnalyticsTracker.getInstance().trackVipPopupImpression(source);
	}

	@Override
	public void onBackPressed() {
		AnalyticsTracker.getInstance().trackVipPopupClose(source);
		super.onBackPressed();
	}

	// Shrinks a button while pressed and restores it on release or when the touch leaves it.
	private class ScaleTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(final View view, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					view.setScaleX(0.95f);
					view.setScaleY(0.95f);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					view.setScaleX(1f);
					view.setScaleY(1f);
					// falls through
				case MotionEvent.ACTION_MOVE:

					Rect rect = new Rect(view.getLeft(), view.getTop(),
							view.getRight(), view.getBottom());
					// getX is relative to the button, so adding getLeft moves it into the same
					// parent coordinates as rect. For example, a button with left 100 and right
					// 300 touched at x=250 gives 350, which is outside [100,300), so the scale
					// resets to 1.
					if (!rect.contains(view.getLeft() + (int) event.getX (), view.getTop() + (int) event.getY())) {
						view.setScaleX(1f);
						view.setScaleY(1f);
					}
					break;
				default:
					break;
			}
			return false;
		}
	}

}
