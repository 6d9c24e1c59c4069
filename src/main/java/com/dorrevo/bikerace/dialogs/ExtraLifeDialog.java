/*
 * Builds a themed dialog that shows the given bike's picture with two buttons: "get it" closes the
 * dialog and then forwards the click to the caller's listener, and cancel only closes it.
 */
package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.activities.FontHelper;
import com.xinggang.motofree.R;

public class ExtraLifeDialog extends BaseDialog {
	public ExtraLifeDialog(Context context, final View.OnClickListener listener, final Bike.BikeType bikeType) {
		super(context, R.style.CustomDialogTheme);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated without a parent, so the root's XML layout parameters are not applied until
		// setContentView attaches it to the dialog window.
		final View layout = inflater.inflate(R.layout.multiplayer_extra_life_dialog_dialog, null);
		View getItBtn = layout.findViewById(R.id.ExtraLifeDialog_GetItBtn);
		View cancelBtn = layout.findViewById(R.id.ExtraLifeDialog_CancelBtn);
		ImageView bikeImg = (ImageView)layout.findViewById(R.id.ExtraLifeDialog_BikeImg);
		bikeImg.setImageResource(bikeType.getDrawableRes());
		FontHelper.applyFontsPadded(getContext(), layout);
		
		getItBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, then calls the listener with the clicked button view; listener
				// is called without a null check, so it must be non-null.
				ExtraLifeDialog.this.dismiss();
				listener.onClick(v);
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExtraLifeDialog.this.dismiss();
			}
		});
		
		setContentView(layout);
	}
}
