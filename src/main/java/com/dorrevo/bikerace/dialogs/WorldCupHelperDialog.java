/*
 * Shows a currency helper popup whose layout depends on the currency type, with a close button and
 * a go-to button. The go-to button runs the caller's optional action and then dismisses; close
 * only dismisses.
 */
package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorrevo.bikerace.worldcup.WorldCupManager.CurrencyType;
import com.xinggang.motofree.R;

public class WorldCupHelperDialog extends BaseDialog {

	private View.OnClickListener actionListener;
	public WorldCupHelperDialog(Context context, CurrencyType type, View.OnClickListener actionListner) {
		super(context, R.style.CustomDialogTheme);
		this.actionListener = actionListner;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view;
		// Only ORDINARY gets the soft layout; every other type gets the hard one.
		if(type == CurrencyType.ORDINARY)
		{
			view = inflater.inflate(R.layout.worldcup_currency_soft_helper, null);
		}else
		{
			view = inflater.inflate(R.layout.worldcup_currency_hard_helper, null);
		}
		view.findViewById(R.id.WorldCupHelperCurrency_close_buttton).setOnClickListener(closeListener);
		view.findViewById(R.id.WorldCupHelperCurrency_goto_button).setOnClickListener(goToListener);
		
		setupView(context, view);
		setContentView(view);
	}
	
	/**
	 * Instance field initializers run before the constructor body, so both listeners already exist
	 * when the constructor attaches them. actionListener is read at click time, and a null value
	 * means the button only dismisses.
	 */
	private View.OnClickListener goToListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			if(actionListener!=null)
			{
				actionListener.onClick(v);
			}
			WorldCupHelperDialog.this.dismiss();
		}
	};

	private View.OnClickListener closeListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			WorldCupHelperDialog.this.dismiss();
		}
	};

}
