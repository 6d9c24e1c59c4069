/*
 * Builds a themed dialog with a title, a description, one bike drawn through a garage-slot view
 * holder, and either an action button or a countdown area. The constructor does all the wiring.
 * Afterwards the only state is the optional countdown timer, which exists only when no button is
 * shown. The inner timer rewrites a text view on every tick with a prefix and the remaining time;
 * on finish it swaps in the ended text and hides the second line. dismiss cancels that timer
 * before closing, so no later tick writes to the views.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.garage.GarageScreen;
import com.dorrevo.bikerace.fest.views.GarageSlotModel;
import com.dorrevo.bikerace.fest.views.GarageSlotViewHolder;
import com.dorrevo.bikerace.fest.views.GenericButtonView;
import com.xinggang.motofree.R;

public class FestGenericBikeDialog extends BaseDialog {
	
	/**
	 * Goes through the overridden dismiss, so a running countdown is cancelled along with the
	 * dialog.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FestGenericBikeDialog.this.dismiss();
		}
	};
	
	/**
	 * Stays null when showButton is true; dismiss checks for that.
	 */
	private CountdownTimer countdownTimer;
	
	@Override
	public void dismiss() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		super.dismiss();
	}
	
	public FestGenericBikeDialog(Context context, String title, String desc, FestRank definition, Bike.BikeType bikeType, 
			boolean showButton,String buttonText, View.OnClickListener buttonListener, String countdownText, long countdownTime, String countdownEnded, String text2) {
		super(context, R.style.CustomDialogTheme);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fest_generic_bike_dialog, null);
        
        view.findViewById(R.id.Fest_Ruby_Offer_Cancel_Button).setOnClickListener(cancelListener);
		
		TextView titleTextView = (TextView)view.findViewById(R.id.fest_generic_bike_dialog_title);
		// A null title or description keeps whatever text the layout already holds.
		if (title != null){
			titleTextView.setText(title);
		}
		
		TextView text1TextView = (TextView)view.findViewById(R.id.fest_generic_bike_dialog_desc);
		if (desc != null){
			text1TextView.setText(desc);
		}
		
		RelativeLayout bikeContainer = (RelativeLayout) view.findViewById(R.id.fest_generic_bike_dialog_bike_container);
        View bikeView = LayoutInflater.from(context).inflate(R.layout.fest_garage_slot, null);
        GarageSlotViewHolder holder = new GarageSlotViewHolder(bikeView);
        GarageSlotModel model;
        // Only a bike type with no rank definition binds in catalog mode. Every other case,
        // including both being null, passes definition in default mode. The two models differ only
        // in that argument.
        if(definition==null && bikeType!=null) {
           	model = new GarageSlotModel(GarageSlotModel.SlotState.FULL, null, 0, false, 0, bikeType, null, true, false, false);
        	holder.bind(context, GarageScreen.GarageMode.CATALOG, model);
        
        } else {
        	model = new GarageSlotModel(GarageSlotModel.SlotState.FULL, null, 0, false, 0, definition, null, true, false, false);
        	holder.bind(context, GarageScreen.GarageMode.DEFAULT, model);
        }
        bikeContainer.addView(bikeView);
		
		GenericButtonView button = (GenericButtonView)view.findViewById(R.id.fest_generic_bike_dialog_button_container);
		View text2Container = view.findViewById(R.id.fest_generic_bike_dialog_extra_text_container);
		// Exactly one of the button and the extra-text area ends up visible.
		if(showButton){
			button.setVisibility(View.VISIBLE);
			text2Container.setVisibility(View.GONE);
			button.showSimpleButton(this,buttonText,buttonListener);
		}
		else{
			button.setVisibility(View.GONE);
			text2Container.setVisibility(View.VISIBLE);
			TextView timeTextView = (TextView) text2Container.findViewById(R.id.fest_generic_bike_dialog_extra_text1);
			TextView hiddenTextView = (TextView) text2Container.findViewById(R.id.fest_generic_bike_dialog_extra_text2);
			// Ticks once per second over countdownTime milliseconds. The timer is kept in a
			// field and cancelled when the dialog is dismissed.
			countdownTimer = new CountdownTimer(countdownTime , 1000, timeTextView, hiddenTextView, countdownText,countdownEnded);
			countdownTimer.start();
			// text2 sits under the countdown until onFinish hides it.
			hiddenTextView.setText(text2);
		}

		
		FontHelper.applyFontsPadded(this.getContext(), view);
		this.setContentView(view);
	}
	
	/**
	 * Non-static, so each timer holds a reference to its dialog. Its fields are set once in the
	 * constructor and read only by the callbacks.
	 */
	public class CountdownTimer extends CountDownTimer{
		TextView timeTextView;
		TextView hiddenTextView;
		String initialText;
		String finishedText;

		public CountdownTimer(long millisInFuture, long countDownInterval , TextView timeTextView, TextView hiddenTextView, String initialText , String finishedText) {
			super(millisInFuture, countDownInterval);
			this.timeTextView = timeTextView;
			this.hiddenTextView = hiddenTextView;
			this.initialText = initialText;
			this.finishedText = finishedText;
		}

		@Override
		public void onFinish() {
			timeTextView.setText(this.finishedText);
		    hiddenTextView.setVisibility(View.GONE);	
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			// With initialText "Ends in " and 125500 ms left, this writes "Ends in 02M 05S ".
			String text = this.initialText + formatRemaining(millisUntilFinished) + " ";
			timeTextView.setText(text);
		}
		
		/**
		 * Truncates to whole seconds and splits them. For 3725000 ms: 3725 s gives 5 seconds,
		 * 3725/60 = 62 minutes wrapped to 2, and 1 hour, so the result is 01H 02M 05S. Under an
		 * hour only minutes and seconds are printed, so 125500 ms gives 02M 05S.
		 */
		public String formatRemaining(long remaining) {
		    long seconds = remaining / 1000;
		    long justSeconds = seconds % 60;
		    long justMinutes = seconds / 60;
		    justMinutes = justMinutes % 60;
		    // Hours are not wrapped, so 90000 s shows 25H.
		    long justHours = seconds / 3600;
		    
		    if (justHours == 0) {
		        return String.format("%02dM %02dS", justMinutes, justSeconds);
		    }
		    
		    if (justHours == 0 && justMinutes == 0) {
		        return String.format("%02dS", justSeconds);
		    }
		    
		    return String.format("%02dH %02dM %02dS", justHours, justMinutes, justSeconds);
		}
	}

	
}
