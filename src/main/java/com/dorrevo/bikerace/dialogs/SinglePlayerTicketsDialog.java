/*
 * Presents a single-player tickets choice (watch, race, optional report, cancel) in one of two
 * layouts, chosen by watchFirst. Creation reloads TicketManager and shows the race state. When
 * timer is true, the remaining time is polled once a second through a Handler, switching between a
 * countdown and the race state, until onStop clears every pending callback. Watch and race pass
 * the dialog itself to their listeners and then dismiss it.
 */
package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.tickets.TicketManager;
import com.xinggang.motofree.R;

import java.util.concurrent.TimeUnit;

public class SinglePlayerTicketsDialog extends BaseDialog {
	private TextView timerText;
	/**
	 * When true, the race state hides the video icons on both buttons; it must be set before
	 * showRaceState first runs.
	 */
	private boolean hideVideoIcons;
	private View timerContainer;
	private View raceVideoIcon;
	private View raceDuration;
	private View watchVideoIcon;
	private TicketManager ticketManager;
	/**
	 * Created on the constructing thread's looper and drives the once-a-second polling loop.
	 */
	private Handler handler;
	
	public SinglePlayerTicketsDialog(Context context, boolean watchFirst, final boolean timer, boolean hideVideos,
			final PlayActivity.TicketsDialogListener watchAction,
			final PlayActivity.TicketsDialogListener raceAction,
			final View.OnClickListener report) {
		super(context, R.style.CustomDialogTheme);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Lets the anonymous listeners pass the dialog instead of their own this.
		final SinglePlayerTicketsDialog dialog = this;
		
		View layout = null;
		if (watchFirst) {
			layout = inflater.inflate(R.layout.singleplayer_tickets_dialog_watch_first, null);			
		}
		else {
			layout = inflater.inflate(R.layout.singleplayer_tickets_dialog, null);
		}
		hideVideoIcons = hideVideos;
		
		timerText = (TextView) layout.findViewById(R.id.SinglePlayer_Tickets_Dialog_RaceButton_Timer);
		timerContainer = layout.findViewById(R.id.SinglePlayer_Tickets_Dialog_RaceButton_Timer_Container);
		raceVideoIcon = layout.findViewById(R.id.SinglePlayer_Tickets_Dialog_RaceButton_VideoIcon);
		raceDuration = layout.findViewById(R.id.SinglePlayer_Tickets_Dialog_RaceButton_Duration);
		watchVideoIcon = layout.findViewById(R.id.SinglePlayer_Tickets_Dialog_WatchButton_VideoIcon);
		
		View watchButton = layout.findViewById(R.id.SinglePlayer_Tickets_Dialog_WatchButton);
		View raceButton = layout.findViewById(R.id.SinglePlayer_Tickets_Dialog_RaceButton);
		View reportButton = layout.findViewById(R.id.SinglePlayer_Tickets_Dialog_ReportButton);
		View cancelButton = layout.findViewById(R.id.SinglePlayer_Tickets_Dialog_CancelButton);
		
		FontHelper.applyFontsPadded(getContext(), layout);
		
		setContentView(layout);
		
		ticketManager = TicketManager.getInstance();
		// Reloaded before the first read of the remaining time.
		ticketManager.reload();
		handler = new Handler();
		
		// The race state is the starting view; with timer false, nothing changes it afterwards.
		showRaceState();
		
		if (timer) {
			updateTimer();
		}
		
		watchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (watchAction != null) {
					// The listener runs before dismiss, so it can still act on the dialog it
					// receives.
					watchAction.onButtonClicked(dialog);
				}
				dismiss();
			}
		});
		
		raceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (raceAction != null) {
					raceAction.onButtonClicked(dialog);
				}
				dismiss();
			}
		});
		
		if (report != null) {
			reportButton.setVisibility(View.VISIBLE);
			reportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (report != null) {
						// The report listener receives null rather than the clicked view.
						report.onClick(null);
					}
					dismiss();
				}
			});
		}
		else {
			reportButton.setVisibility(View.GONE);
		}
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	// Refreshes the countdown once per second until the dialog stops
	private void updateTimer() {
		if(ticketManager != null) {
			if (ticketManager.getRemainingMillis() > 0) {
				showTimerState();
				setTimerText(ticketManager.getRemainingMillis());
			}
			else {
				showRaceState();
			}
		}
		else {
			showRaceState();
		}

		// Reschedules itself on every pass, posting exactly one callback each time, so the loop
		// runs until onStop empties the handler.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateTimer();
			}
		}, 1000);		
	}
	
	private void setTimerText(long remainingMillis) {
		// Hours are dropped: 125000 ms gives 2 minutes and 125-120=5 seconds, " 2:05 ", and
		// 3725000 ms gives 62-60=2 minutes and 3725-3720=5 seconds, also " 2:05 ".
		String text = String.format(" %2d:%02d ",
				TimeUnit.MILLISECONDS.toMinutes(remainingMillis) - 
				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingMillis)),
				TimeUnit.MILLISECONDS.toSeconds(remainingMillis) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingMillis))
				);
		timerText.setText(text);		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(handler != null) {
			// A null token removes every pending callback and message, which ends the updateTimer
			// loop.
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	private void showRaceState() {
    	int visibility = hideVideoIcons ? View.GONE : View.VISIBLE;
    	raceVideoIcon.setVisibility(visibility);
		watchVideoIcon.setVisibility(visibility);
		// Also undoes showTimerState by restoring the duration and hiding the countdown.
		raceDuration.setVisibility(View.VISIBLE);
		timerContainer.setVisibility(View.GONE);		
	}
	
	private void showTimerState() {
		// The watch button's video icon is left as it was, so only the race button's video icon
		// changes in timer state.
		raceVideoIcon.setVisibility(View.GONE);
		raceDuration.setVisibility(View.GONE);
		timerContainer.setVisibility(View.VISIBLE);
	}
}
