/*
 * Builds a themed dialog from the second-chance layout whose OK button only cancels the dialog;
 * the window background is cleared so the inflated layout's own shape shows.
 */
package com.dorrevo.bikerace.worldcup.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.xinggang.motofree.R;

public class WorldCupSecondChanceDialog extends BaseDialog {

	public WorldCupSecondChanceDialog(Context context) {
		super(context, R.style.CustomDialogTheme);

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rootView = mInflater.inflate(R.layout.worldcup_secondchance, null);
		rootView.findViewById(R.id.WorldCup_SecondChance_OkButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		// ColorDrawable(0) is a fully transparent ARGB color, so the theme's default window frame
		// is not drawn behind the layout.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		this.setContentView(rootView);
	}
}
