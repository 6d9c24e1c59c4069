/*
 * Builds a modal dialog with a title, up to two description lines and up to three configurable
 * buttons. Callers fill a Builder, whose parallel arrays hold each button's settings at index
 * number minus one, and build() passes them all to the private constructor. The constructor
 * inflates the layout, hides any description or button that was not supplied, and hands each
 * remaining button's settings to GenericButtonView.showButton together with this dialog. After
 * construction, setButtonDismiss and setButtonEnabled reach a button by its 1-based number, and
 * the cancel view runs the caller's click listener before dismissing.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.fest.views.GenericButtonView;
import com.xinggang.motofree.R;

public class GenericButtonsDialog extends BaseDialog {
	
	View.OnClickListener buttonClickListener;

	GenericButtonView firstButton;
	GenericButtonView secondButton;
	GenericButtonView thirdButton;
	
	/**
	 * Collects settings for the dialog. Setters can be called in any order or more than once, and
	 * the last call wins, because build() reads only the current values. A button never given
	 * setButton stays hidden, since buttonSet starts all false.
	 */
	public static class Builder{
		private Context context;
		private String title;
		private String description1;
		private String description2;
		
		/**
		 * Each array has one slot per button, with slot 0 for button 1; for example, setButton(3,
		 * ...) writes slot 2 of every array.
		 */
		boolean[] buttonSet = new boolean[3];
		boolean[] buttonLeftIcon = new boolean[3];
		boolean[] buttonRightIcon = new boolean[3];
		String[] buttonTexts = new String[3];
		View.OnClickListener[] buttonListeners = new View.OnClickListener[3];
		boolean[] buttonBigGreen = new boolean[3];
		boolean[] buttonTimeSet = new boolean[3];
		long[] buttonTimes = new long[3];
		
		View.OnClickListener clickListener;

		public Builder(Context context){
			this.context = context;
		}
		
		public Builder setText(String title, String description1, String description2 ){
			this.title = title;
			this.description1 = description1;
			this.description2 = description2;
			return this;
		}
		
		/**
		 * Numbers outside 1..3 are ignored and the builder is returned unchanged.
		 */
		public Builder setButton(int buttonNumber, boolean showLeftIcon, boolean showRightIcon, String text, View.OnClickListener listener,  boolean bigGreenButton){
			if(buttonNumber < 1 || buttonNumber > 3){
				return this;
			}

			int index = buttonNumber-1;
			buttonSet[index] = true;
			buttonLeftIcon[index] = showLeftIcon;
			buttonRightIcon[index] = showRightIcon;
			buttonTexts[index] = text;
			buttonListeners[index] = listener;
			buttonBigGreen[index] = bigGreenButton;
			
			return this;
		}
		
		/**
		 * Stores a time for one button and marks it in buttonTimeSet, ignoring numbers outside
		 * 1..3 like setButton. The time reaches the view only if the same button was also given
		 * setButton, because the constructor calls showButton only for buttons that are set.
		 */
		public Builder setButtonTime( int buttonNumber, long time ){
			if(buttonNumber < 1 || buttonNumber > 3){
				return this;
			}
			
			int index = buttonNumber-1;
			
			buttonTimeSet[index] = true;
			buttonTimes[index] = time;
			
			return this;
		}
		
		/**
		 * This listener is not attached to the three buttons. It becomes buttonClickListener,
		 * which the cancel view runs just before the dialog dismisses itself.
		 */
		public Builder setClickListener(View.OnClickListener clickListener){
			this.clickListener = clickListener;
			return this;
		}
		
		public GenericButtonsDialog build(){
			return new GenericButtonsDialog(context, title, description1, description2, clickListener,
					buttonSet[0], buttonLeftIcon[0], buttonRightIcon[0], buttonTexts[0], buttonListeners[0], buttonBigGreen[0], buttonTimeSet[0], buttonTimes[0],
					buttonSet[1], buttonLeftIcon[1], buttonRightIcon[1], buttonTexts[1], buttonListeners[1], buttonBigGreen[1], buttonTimeSet[1], buttonTimes[1],
					buttonSet[2], buttonLeftIcon[2], buttonRightIcon[2], buttonTexts[2], buttonListeners[2], buttonBigGreen[2], buttonTimeSet[2], buttonTimes[2]);
		}
	}
	
	private GenericButtonsDialog(final Context context, String title, String text1, String text2, View.OnClickListener buttonClickListener, 
								 boolean button1Set, boolean button1LeftIcon, boolean button1RightIcon, String button1Text, View.OnClickListener button1Listener, boolean button1BigGreen, boolean button1TimeSet, long button1Time,
								 boolean button2Set, boolean button2LeftIcon, boolean button2RightIcon, String button2Text, View.OnClickListener button2Listener, boolean button2BigGreen, boolean button2TimeSet, long button2Time,
								 boolean button3Set, boolean button3LeftIcon, boolean button3RightIcon, String button3Text, View.OnClickListener button3Listener, boolean button3BigGreen, boolean button3TimeSet, long button3Time ) {
		super(context, R.style.CustomDialogTheme);
				
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.fest_generic_buttons_dialog, null);
		// The clickListener field is already assigned here, because instance field initializers
		// run right after the super call and before the rest of the constructor.
		// buttonClickListener is stored a few lines later, which works because the listener reads
		// that field only when it is clicked.
		contentView.findViewById(R.id.Fest_Ruby_Offer_Cancel_Button).setOnClickListener(clickListener);
		TextView titleView = (TextView)contentView.findViewById(R.id.fest_generic_buttons_dialog_title);
		// A null title keeps whatever text the layout defines, while a null description below
		// hides its view.
		if(title != null){
			titleView.setText(title);
		}
		
		this.buttonClickListener = buttonClickListener;
		
		TextView text1View = (TextView)contentView.findViewById(R.id.fest_generic_buttons_dialog_desc1);
		if(text1 != null){
			text1View.setText(text1);
		}
		else{
			text1View.setVisibility(View.GONE);
		}
				
		TextView text2View = (TextView)contentView.findViewById(R.id.fest_generic_buttons_dialog_desc2);
		if(text2 != null){
			text2View.setText(text2);
		}
		else{
			text2View.setVisibility(View.GONE);
		}
		
		// When both descriptions are absent, their shared container is hidden as well, so it takes
		// no space.
		if(text1 == null && text2 == null){
			contentView.findViewById(R.id.fest_generic_buttons_dialog_descs).setVisibility(View.GONE);
		}
		
		//Buttons
		firstButton = (GenericButtonView)contentView.findViewById(R.id.fest_generic_buttons_dialog_button1_container);
		if(!button1Set){
			firstButton.setVisibility(View.GONE);
		}
		else{
			firstButton.showButton(this, button1Text, button1LeftIcon, button1RightIcon, button1Listener, button1BigGreen, button1TimeSet, button1Time);
		}
		
		secondButton = (GenericButtonView)contentView.findViewById(R.id.fest_generic_buttons_dialog_button2_container);
		if(!button2Set){
			secondButton.setVisibility(View.GONE);
		}
		else{
			secondButton.showButton(this, button2Text, button2LeftIcon, button2RightIcon, button2Listener, button2BigGreen, button2TimeSet, button2Time);
		}
		
		thirdButton = (GenericButtonView)contentView.findViewById(R.id.fest_generic_buttons_dialog_button3_container);
		if(!button3Set){
			thirdButton.setVisibility(View.GONE);
		}
		else{
			thirdButton.showButton(this, button3Text, button3LeftIcon, button3RightIcon, button3Listener, button3BigGreen, button3TimeSet, button3Time);
		}
		
		FontHelper.applyFontsPadded(getContext(), contentView);
		setContentView(contentView);
	}

	/**
	 * Forwards the dismiss flag to the numbered button's view; numbers outside 1..3 are ignored.
	 */
	public void setButtonDismiss(int buttonNumber, boolean dismiss){
		GenericButtonView button = buttonFor(buttonNumber);
		if(button == null){
			return;
		}
		button.setButtonDismiss(dismiss);
	}

	/**
	 * A disabled button is dimmed and takes no taps. Numbers outside 1..3 are ignored.
	 */
	public void setButtonEnabled(int buttonNumber, boolean enabled){
		GenericButtonView button = buttonFor(buttonNumber);
		if(button == null){
			return;
		}
		button.setEnabled(enabled);
		button.setAlpha(enabled ? 1f : 0.5f);
	}

	// The button with the given number (1..3), or null for any other number.
	private GenericButtonView buttonFor(int buttonNumber){
		switch (buttonNumber) {
		case 1:
			return firstButton;
		case 2:
			return secondButton;
		case 3:
			return thirdButton;

		default:
			return null;
		}
	}

	// Notifies the dialog's listener, then closes the dialog
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// buttonClickListener is null when the builder never received setClickListener; the
			// dialog still dismisses in that case.
			if( buttonClickListener != null ){
				buttonClickListener.onClick(v);
			}
			dismiss();
		}
	};
}
