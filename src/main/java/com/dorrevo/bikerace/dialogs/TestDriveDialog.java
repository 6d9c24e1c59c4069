/*
 * Shows a test-drive offer for a bike, with a countdown and controls that change with
 * TestDriveManager's state. Every second refresh() reads the current state and rewrites the
 * countdown line. Only when the state differs from the last one seen does it rerun the updaters
 * for the headline, button text, bike image and caption, start button and toggle. The stored state
 * starts as null, so the first refresh always does the full update. Offer and start clicks dismiss
 * the dialog, forward to the caller's listeners and log to AnalyticsTracker; onStop removes
 * pending refreshes.
 */
package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.testdrive.TestDriveManager;
import com.xinggang.motofree.R;

import java.util.concurrent.TimeUnit;

public class TestDriveDialog extends BaseDialog {

	private Context context;

	private TextView offerLine1;


	private TextView offerLine2;
	private TextView offerButton;

	private TextView caption;

	private ImageView bikeImage;

	private View startButton;
	private TextView startCaption;
	private TextView startSubcaption;

	private View cancelButton;

	private ToggleButton toggle;

	private TestDriveManager manager;
	/**
	 * The last state rendered; null until the first refresh, which forces the first full update.
	 */
	private TestDriveManager.TestDriveState state;
	private Handler handler;

	public TestDriveDialog(final Context context, final View.OnClickListener getItListener, final View.OnClickListener startListener, final View.OnClickListener toggleListener) {
		super(context, R.style.CustomDialogTheme);

		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.test_drive_dialog, null);

		this.offerLine1 = (TextView) view.findViewById(R.id.TestDrive_Offer_Text1);

		this.offerLine2 = (TextView) view.findViewById(R.id.TestDrive_Offer_Text2);

		this.offerButton = (TextView) view.findViewById(R.id.TestDrive_Offer_Button);

		this.caption = (TextView) view.findViewById(R.id.TestDrive_Bike_Caption);

		this.bikeImage = (ImageView) view.findViewById(R.id.TestDrive_Bike_Image);

		this.startButton = view.findViewById(R.id.TestDrive_Dialog_StartButton);
		this.startCaption = (TextView) view.findViewById(R.id.TestDrive_Dialog_StartButton_Caption);
		this.startSubcaption = (TextView) view.findViewById(R.id.TestDrive_Dialog_StartButton_Subcaption);

		this.cancelButton = view.findViewById(R.id.TestDrive_Dialog_CancelButton);

		this.toggle = (ToggleButton) view.findViewById(R.id.TestDrive_Dialog_ToggleButton);

		FontHelper.applyFontsPadded(getContext(), view);

		setContentView(view);

		bindButtons(getItListener, startListener, toggleListener);

		this.manager = TestDriveManager.getInstance();

		this.state = null;

		this.handler = new Handler();

		// Runs last because refresh() reads both the manager and the handler set above.
		refresh();
	}

	private void bindButtons(final View.OnClickListener getItListener, final View.OnClickListener startListener, final View.OnClickListener toggleListener) {
		this.offerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (getItListener != null) {
					getItListener.onClick(v);
				}
				AnalyticsTracker.getInstance().trackTestDriveGetIt();
			}
		});

		this.startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (startListener != null) {
					startListener.onClick(v);
				}
				AnalyticsTracker.getInstance().trackTestDriveStartVideo();
			}
		});

		// The toggle gets the caller's listener directly: it neither dismisses the dialog nor logs
		// an event.
		this.toggle.setOnClickListener(toggleListener);

		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Logged when the buttons are bound, that is at construction, not when the dialog is
		// shown.
		AnalyticsTracker.getInstance().trackTestDrivePopupImpression();
	}

	private void refresh() {
		if (this.manager != null) {
			TestDriveManager.TestDriveState state = this.manager.getState();

			// BETWEEN_INTERVALS and WAITING_NEXT_DAY share the interval countdown. Any other state
			// leaves the countdown text as it was.
			switch(state) {
				case NOT_STARTED	:	updateCountdown(this.manager.getStartCountdown(),		state); break;
				case ACTIVE			:	updateCountdown(this.manager.getActiveCountdown(),		state); break;
				case BETWEEN_INTERVALS:
				case WAITING_NEXT_DAY:	updateCountdown(this.manager.getIntervalCountdown(),	state); break;
				default: break;
			}

			// The updaters run only on a state change, so labels and visuals are not reset on
			// every tick. This includes the toggle's checked state, which is synced only here.
			if (state != this.state) {
				this.state = state;

				updateOfferText	(state);
				updateButtonText(state);
				updateBikeSection(state);
				updateStartButton(state);
				updateToggle(state);
			}
		}

		// Reschedules itself every time; only onStop's removeCallbacksAndMessages stops the loop.
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		}, 1000); // 1s interval
	}

	private void updateCountdown(final long countdown, final TestDriveManager.TestDriveState state) {
		String text = "";

		switch (state) {
			case NOT_STARTED:
				// Shows minutes within the hour only. For example 5,400,000 ms is 90 minutes, and
				// 90 − 60 gives " 30m ".
				text =
						" "
								+ String.format(
								"%dm ",
								TimeUnit.MILLISECONDS.toMinutes(countdown) -
										TimeUnit.HOURS.toMinutes( TimeUnit.MILLISECONDS.toHours(countdown))
								);
				break;
			case ACTIVE:
				// Minutes within the hour plus seconds within the minute. For example 125,000 ms
				// gives 2 minutes and 125 − 120 = 5 seconds, shown as " 2m 5s ".
				text =
						" "
								+ String.format(
								"%dm %ds ",
								TimeUnit.MILLISECONDS.toMinutes(countdown) -
										TimeUnit.HOURS.toMinutes( TimeUnit.MILLISECONDS.toHours(countdown)),
								TimeUnit.MILLISECONDS.toSeconds(countdown) -
										TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(countdown))
								);
				break;
			case BETWEEN_INTERVALS:
			case WAITING_NEXT_DAY:
				// Hours are not wrapped at 24. For example 90,061,000 ms gives 25 hours, 1501 −
				// 1500 = 1 minute and 90061 − 90060 = 1 second, shown as " 25:01:01 ".
				text =
						" "
								+ String.format(
								"%02d:%02d:%02d ",
								TimeUnit.MILLISECONDS.toHours(countdown),
								TimeUnit.MILLISECONDS.toMinutes(countdown) -
										TimeUnit.HOURS.toMinutes( TimeUnit.MILLISECONDS.toHours(countdown)),
								TimeUnit.MILLISECONDS.toSeconds(countdown) -
										TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(countdown))
								);
				break;
			default: break;
		}

		this.offerLine2.setText(text);
	}

	private void updateOfferText(final TestDriveManager.TestDriveState state) {
		switch(state) {
			case NOT_STARTED		: this.offerLine1.setText(" TRY THIS BIKE FOR "); 	break;
			case ACTIVE				: this.offerLine1.setText(" TIME REMAINING "); 		break;
			case BETWEEN_INTERVALS	:
			case WAITING_NEXT_DAY	: this.offerLine1.setText(" TRY AGAIN IN "); 		break;
			default: break;
		}
	}

	private void updateButtonText(final TestDriveManager.TestDriveState state) {
		switch(state) {
			// Only NOT_STARTED sets the label, so in the other states the button keeps whatever
			// text it already had.
			case NOT_STARTED		: this.offerButton.setText(" GET IT "); 	break;
			default: break;
		}
	}

	private void updateBikeSection(final TestDriveManager.TestDriveState state) {
		switch(state) {
			case NOT_STARTED:
			case ACTIVE:
			case BETWEEN_INTERVALS:
				// The three states that show a bike take it from getCurrentBike; WAITING_NEXT_DAY
				// instead shows a placeholder drawable and hides the caption.
				updateBikeInfo(this.manager.getCurrentBike());
				this.caption.setVisibility(View.VISIBLE);
				break;
			case WAITING_NEXT_DAY:
				this.bikeImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.misterybike));
				this.caption.setVisibility(View.GONE);
				break;
			default: break;
		}

	}

	private void updateStartButton(final TestDriveManager.TestDriveState state) {
		switch(state) {
			case NOT_STARTED:
				// 255 is fully opaque. The 114 used below dims the button to about 45% (114/255)
				// and makes it unclickable while it stays visible.
				setStartButtonAlpha(255);
				this.startButton.setClickable(true);
				this.startButton.setVisibility(View.VISIBLE);
				break;
			case ACTIVE:
				this.startButton.setVisibility(View.GONE);
				break;
			case BETWEEN_INTERVALS:
			case WAITING_NEXT_DAY:
				setStartButtonAlpha(114);
				this.startButton.setClickable(false);
				this.startButton.setVisibility(View.VISIBLE);
				break;
			default: break;
		}
	}

	private void updateToggle(final TestDriveManager.TestDriveState state) {
		switch (state) {
			case NOT_STARTED:
				this.toggle.setVisibility(View.GONE); 		break;
			case ACTIVE:
				this.toggle.setVisibility(View.VISIBLE); 	break;
			case BETWEEN_INTERVALS:
			case WAITING_NEXT_DAY:
				this.toggle.setVisibility(View.GONE); 		break;
			default: break;
		}

		// The checked state comes from the manager, while the toggle itself is visible only in
		// ACTIVE.
		boolean enabled = this.manager.isEnabled();
		this.toggle.setChecked(enabled);
	}

	private void setStartButtonAlpha(final int alpha) {
		// mutate() gives this view its own copy of the drawable state, so the alpha change does
		// not affect other views that share the same background resource. The caption colors are
		// dimmed through withAlpha on their color lists.
		this.startButton.getBackground().mutate().setAlpha(alpha);
		this.startCaption.setTextColor(this.startCaption.getTextColors().withAlpha(alpha));
		this.startSubcaption.setTextColor(this.startSubcaption.getTextColors().withAlpha(alpha));
	}

	private void updateBikeInfo(BikeType type) {
		this.bikeImage.setImageDrawable(this.context.getResources().getDrawable(type.getDrawableRes()));
		String captionText = "";
		// Fest bikes take their display name from the fest catalog, all other bikes from
		// BikeType.
		if (type.isFest()) {
			// Fest bikes take their name from the FestManager catalog's entry for this type.
			captionText = FestManager.getInstance().getCatalog().getBikeInfo(type).getName();
		} else {
			captionText = type.getName(this.context);
		}

		this.caption.setText(" " + captionText + " ");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removes every pending refresh. No manager listener is registered here, so there is
		// nothing else to undo.
		if (this.handler != null) {
			this.handler.removeCallbacksAndMessages(null);
		}
	}
}
