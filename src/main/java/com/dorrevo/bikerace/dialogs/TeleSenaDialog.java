/*
 * Shows a timed offer with a countdown, a list of reward items and an optional total value, all
 * drawn from the TeleSenaManager singleton. The constructor registers a runnable with the manager
 * and starts a refresh that repeats every second. That runnable passes this dialog to the caller's
 * OnReadyListener. update() fills the title, background, price and button text and rebuilds the
 * offer list from the manager's items. The one-second refresh keeps calling the listener until a
 * non-empty price makes the total container visible. onStop cancels pending refreshes and
 * unregisters the runnable.
 */
package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.telesena.TeleSenaAdapter;
import com.dorrevo.bikerace.telesena.TeleSenaItem;
import com.dorrevo.bikerace.telesena.TeleSenaManager;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class TeleSenaDialog extends BaseDialog {
	/**
	 * Called with this dialog whenever the refresh runnable runs, either from the manager or from
	 * the one-second loop while no total is shown.
	 */
	public interface OnReadyListener {
		void onReady(TeleSenaDialog dialog);
	}


	private Context context;

	private View container;

	private TextView title;

	private TextView discountLabel;

	private TextView timerText;

	private TextView getItText;

	private TextView totalPrice;

	private View totalValueContainer;

	private View cancelButton;


	private TeleSenaManager manager;
	/**
	 * The same Runnable instance is added to and removed from the manager, so removeListener in
	 * onStop can match it.
	 */
	private Runnable refresh;
	private Handler handler;

	public TeleSenaDialog(final Context context, final View.OnClickListener getItListener, final OnReadyListener onReadyListener) {
		super(context, R.style.CustomDialogTheme);

		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.tele_sena_dialog, null);

		this.container = view.findViewById(R.id.TeleSena_Dialog_Container);

		this.title = (TextView) view.findViewById(R.id.TeleSena_Dialog_Title);

		this.discountLabel = (TextView) view.findViewById(R.id.TeleSena_Dialog_DiscountLabel_Text);
		// Tilts the discount label 12 degrees counter-clockwise.
		this.discountLabel.setRotation(-12);

		this.timerText = (TextView) view.findViewById(R.id.TeleSena_Dialog_TimerText);

		this.getItText = (TextView) view.findViewById(R.id.TeleSena_Dialog_GetItButton_Text);

		this.totalPrice = (TextView) view.findViewById(R.id.TeleSena_Dialog_TotalPrice);
		this.totalValueContainer = view.findViewById(R.id.TeleSena_Dialog_TotalValueContainer);

		this.cancelButton = view.findViewById(R.id.TeleSena_Dialog_CancelButton);

		FontHelper.applyFontsPadded(getContext(), view);

		setContentView(view);

		bindButtons(getItListener);

		refresh = new Runnable() {
			@Override
			public void run() {
				if (onReadyListener != null) {
					onReadyListener.onReady(TeleSenaDialog.this);
				}
			}
		};

		this.manager = TeleSenaManager.getInstance();
		// The manager holds this runnable until onStop removes it; how often the manager calls it
		// is up to TeleSenaManager.
		this.manager.addListener(refresh);
		this.handler = new Handler();

		// Has to come after the handler is created, because refresh() posts its next run to it.
		refresh();
	}

	private void bindButtons(final View.OnClickListener getItListener) {
		this.getItText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (getItListener != null) {
					getItListener.onClick(v);
				}
				AnalyticsTracker.getInstance().trackTeleSenaGetIt();
			}
		});

		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Logged when the buttons are bound, that is at construction, not when the dialog is
		// shown.
		AnalyticsTracker.getInstance().trackTeleSenaImpression();
	}

	private void updateOffers(final ArrayList<TeleSenaManager.Item> items) {
		// Uses the dialog's findViewById, so this only works after setContentView has run in the
		// constructor.
		ListView offerList = (ListView) findViewById(R.id.TeleSena_Dialog_OfferList);

		TeleSenaAdapter adapter = (TeleSenaAdapter) offerList.getAdapter();
		// The adapter is created on the first update and reused afterwards; clear() followed by
		// the adds replaces its contents with the manager's current items.
		if (adapter == null) {
			ArrayList<TeleSenaItem> tele = new ArrayList<>();
			adapter = new TeleSenaAdapter(this.context, tele);
			offerList.setAdapter(adapter);

		}
		adapter.clear();

		for (TeleSenaManager.Item element : items) {
			int rewardId = element.getIconResId();
			String desc = element.getLabel();
			final TeleSenaItem teleItem = new TeleSenaItem(desc, rewardId);
			adapter.add(teleItem);
		}
		adapter.notifyDataSetChanged();
	}

	private void refresh() {
		if (this.manager != null) {
			updateTimer(this.manager
					.getRemainingTime());
		}

		// Until the total container is visible, each tick calls the ready listener again. Once
		// update() sets a non-empty price, ticks only update the timer.
		if (this.totalValueContainer.getVisibility() != View.VISIBLE) {
			if (this.refresh != null) {
				this.refresh.run();
			}
		}

		// Reschedules itself every time, so only removeCallbacksAndMessages in onStop ends the
		// loop.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		}, 1000); // 1s interval
	}

	/**
	 * Shows only the minutes within the hour and the seconds within the minute. For example
	 * 3,725,000 ms gives 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds, shown as " 2m 5s ";
	 * whole hours are dropped.
	 */
	private void updateTimer(final long countdown) {
		String text =
				" "
						+ String.format(
						"%dm %ds ",
						TimeUnit.MILLISECONDS.toMinutes(countdown) -
								TimeUnit.HOURS.toMinutes( TimeUnit.MILLISECONDS.toHours(countdown)),
						TimeUnit.MILLISECONDS.toSeconds(countdown) -
								TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(countdown))
				);
		this.timerText.setText(text);
	}

	public void update(String title, int resId, String textViewValue, String textViewLabel) {
		setTitle(title);
		setTotalPrice(textViewValue);
		setGetItText(textViewLabel);
		setContainerBackground(resId);
		updateOffers(this.manager.getItems());
	}

	private void setTitle(String title) {
		this.title.setText(title);
	}

	/**
	 * A null or empty price hides the total with INVISIBLE, which keeps its space. It also keeps
	 * the refresh loop calling onReady.
	 */
	private void setTotalPrice(String price) {
		if (price != null && !price.isEmpty()) {
			this.totalValueContainer.setVisibility(View.VISIBLE);
			this.totalPrice.setText(price);
		} else {
			this.totalValueContainer.setVisibility(View.INVISIBLE);
		}
	}

	private void setGetItText(String getItText) {
		this.getItText.setText(getItText);
	}

	private void setContainerBackground(int containerBackground) {
		this.container.setBackgroundResource(containerBackground);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.handler != null) {
			// Clears every pending refresh posted to this handler, which stops the one-second
			// loop.
			this.handler.removeCallbacksAndMessages(null);
		}
		this.manager.removeListener(refresh);
	}

}
