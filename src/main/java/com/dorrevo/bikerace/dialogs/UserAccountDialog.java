/*
 * Shows the signed-in user's name and optional photo, a main button labelled logout when isCancel
 * is set and OK otherwise, and a close button. The main button calls the caller's listener and
 * then dismisses; close only dismisses.
 */
package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xinggang.motofree.R;

public class UserAccountDialog extends BaseDialog {
	
	public UserAccountDialog(Context context, String userName, Bitmap photo, final View.OnClickListener listener, boolean isCancel) {
		super(context, R.style.CustomDialogTheme);
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.user_account_dialog, null);
		
		setupView(context, v);
		
		ImageView image = (ImageView) v.findViewById(R.id.Account_Avatar_Image);
		TextView name = (TextView) v.findViewById(R.id.Account_Name_Text);
		View closeButton = v.findViewById(R.id.Account_Button_Close);
		final TextView mainButton = (TextView) v.findViewById(R.id.Account_Main_Button);
		
		name.setText(userName);
		// With a null photo, the avatar keeps whatever image the layout gives it.
		if (photo != null) {
			image.setImageBitmap(photo);
		}
		if (isCancel) {
			mainButton.setText(context.getResources().getString(R.string.Account_Button_Label_Logout));
		} else {
			mainButton.setText(context.getResources().getString(R.string.Account_Button_Label_OK));
		}
		mainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is called without a null check, so a non-null listener is required;
				// it runs before the dismiss.
				listener.onClick(view);
				UserAccountDialog.this.dismiss();
			}
		});
		// ColorDrawable(0) is fully transparent, so only the layout's own background shows around
		// the content.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserAccountDialog.this.dismiss();
			}
		});
		
		setContentView(v);
	}
}
