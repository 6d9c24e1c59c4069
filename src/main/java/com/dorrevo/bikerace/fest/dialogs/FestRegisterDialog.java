/*
 * Registration dialog with a name field and a Facebook area shown in one of three states: login
 * button, logging-in indicator or logged-in profile. Submitting dismisses the dialog and hands the
 * typed name plus the userId field to the listener on a new background thread. That field is
 * assigned only by showFacebookProfile, so the id sent is whatever the last such call supplied.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.text.NameAbbreviator;
import com.xinggang.motofree.R;

public class FestRegisterDialog extends BaseDialog {

	/**
	 * onSubmit receives the raw input text and the stored id, which may be null.
	 */
	public interface RegisterListener {
		void onSubmit(String name, String id);
	}
	
	private Context context;
	private EditText nameInput;
	private View submitButton;
	private ImageView fbLoginButton;
	private View fbLoggingInView;
	private View fbLoggedInView;
	private ImageView fbPic;
	private TextView fbName;
	private String userId;
	
	public FestRegisterDialog(Context context, String userId, RegisterListener listener, boolean loggedIn, final View.OnClickListener fbLoginListener, Bitmap fbPic, String fbName) {
		super(context, R.style.CustomDialogTheme);
		
		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.fest_register_dialog,null);
		
		this.setupView(context, view);
		
		nameInput = (EditText) view.findViewById(R.id.FestRegisterDialog_Input);
		submitButton = view.findViewById(R.id.FestRegisterDialog_Single_Button);
		this.setupSubmit(submitButton, userId, nameInput, listener);
		
		this.fbLoginButton = (ImageView) view.findViewById(R.id.FestRegisterDialog_FbLoginButton);
		this.fbLoggingInView = view.findViewById(R.id.FestRegisterDialog_FbLoggingIn);
		this.fbLoggedInView = view.findViewById(R.id.FestRegisterDialog_FbLoggedIn);
		this.fbPic = (ImageView) view.findViewById(R.id.FestRegisterDialog_facebook_pic);
		this.fbName = (TextView) view.findViewById(R.id.FestRegisterDialog_facebook_name);
		
		if (loggedIn) {
			// fbPic and fbName here are the constructor's parameters, which shadow the fields; the
			// null id leaves userId null.
			this.showFacebookProfile(fbPic, fbName, null);
		} else {
			fbLoggedInView.setVisibility(View.GONE);
			fbLoggingInView.setVisibility(View.GONE);
			fbLoginButton.setVisibility(View.VISIBLE);
			fbLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // Swaps the button for the indicator before forwarding; showFacebookProfile or
                    // showLoginButton moves the view out of that state.
                    fbLoginButton.setVisibility(View.GONE);
                    fbLoggingInView.setVisibility(View.VISIBLE);
                    fbLoginListener.onClick(button);
                }
            });
		}
		
		// A transparent window background means only the layout's own shape is drawn.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.setContentView(view);
	}
	
	private void setupSubmit(View submit, final String userId, final EditText nameInput, final RegisterListener listener) {
		
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				// onSubmit runs off the UI thread, so a listener must post any view work back to
				// it.
				new Thread (new Runnable() {
					public void run() {
						dismiss();
						if (listener != null) {
							listener.onSubmit(nameInput.getText().toString(), FestRegisterDialog.this.userId);
						}
					}
				}).start();
			}
		});
	}
	
	/**
	 * Sets all three Facebook views explicitly, so the result does not depend on the previous
	 * state. The name is abbreviated, upper-cased and padded with a space on each side.
	 */
	public void showFacebookProfile(Bitmap profileImage, String profileName, String profileId) {
		if (profileImage != null) {
			fbPic.setImageBitmap(profileImage);
		}
		this.userId = profileId;
		this.fbLoggedInView.setVisibility(View.VISIBLE);
		this.fbLoggingInView.setVisibility(View.GONE);
		this.fbLoginButton.setVisibility(View.GONE);
		this.fbName.setText(" " + NameAbbreviator.abbreviate(profileName).toUpperCase() + " ");
	}
	
	/**
	 * Leaves userId as it was.
	 */
	public void showLoginButton() {
		this.fbLoggingInView.setVisibility(View.GONE);
		this.fbLoggedInView.setVisibility(View.GONE);
		this.fbLoginButton.setVisibility(View.VISIBLE);
		
	}
}
