/*
 * Lets the player name a new group. The Next listener hides the keyboard and validates the typed
 * name. If the name passes, it starts MRManageMembersActivity in CREATE mode with the trimmed name
 * and finishes this screen; if not, it shows a toast. The Back button and closeCurrentScreen both
 * return to MainActivity's multiplayer main screen. onCreate must run before any click, because it
 * assigns nameInput, which the Next listener reads.
 */
package com.dorrevo.bikerace.multiplayer.rooms.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.activities.BitmapCache.BackgroundId;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.multiplayer.rooms.views.MRManageMembersActivity.MemberAction;
import com.xinggang.motofree.R;

public class MRNewGroupActivity extends BaseActivity {

	/**
	 * Assigned in onCreate and read only by the Next listener when it hides the keyboard and takes
	 * the text.
	 */
	EditText nameInput;
	
	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openMultiplayerMain();
		}
	};
	
	View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// The keyboard is hidden before validation, so it goes away whether the toast shows or
			// the next screen opens.
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
			
			String name = nameInput.getText().toString();
			
			// Only names over 25 characters get the length message; empty or all-blank names get
			// the generic one.
			if (!isValidGroupName(name)) {
				String msg = "Invalid group name.";
				if (name != null && name.length() > 25) {
					msg = "Please choose a name with less than 25 characters.";
				}
				Toast.makeText(MRNewGroupActivity.this, msg, Toast.LENGTH_LONG).show();
			} else {
				Intent h = new Intent();
				h.setClass(MRNewGroupActivity.this,MRManageMembersActivity.class);
				h.putExtras((new ActivityIntents.ExtrasBuilder())
						.withMemberType(MemberAction.CREATE)
						.withMRRoomName(name.trim())
						.getBundle());
				startActivityAndFinish(h, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
			}
		}
	};
	
	/**
	 * Needs at least one non-whitespace character and a raw length of at most 25, surrounding
	 * spaces included; "a" padded with spaces to 26 characters fails even though it trims to one
	 * character.
	 */
	private boolean isValidGroupName(String name) {
		return name != null && !name.isEmpty() && !name.trim().isEmpty() && name.length() <= 25;
	}

	@Override
	protected BackgroundId createBackground() {
		return null;
	}

	@Override
	protected View getRootView() {
		return null;
	}

	@Override
	protected void closeCurrentScreen() {
		openMultiplayerMain();
	}

	@Override
	protected boolean onLinkSelected(String link) {
		return false;
	}

	/**
	 * Builds extras that make MainActivity show its multiplayer main fragment, then finishes this
	 * screen with fade animations.
	 */
	private void openMultiplayerMain() {
		
		Bundle b =  (new ActivityIntents.ExtrasBuilder())
			.withCallingActivity(MainActivity.class)
			.withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN)
			.getBundle();
		
		Intent h = new Intent();
		h.setClass(this,MainActivity.class);
		h.putExtras(b);
		startActivityAndFinish(h, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiplayer_room_new_room);
		FontHelper.applyFonts(this, getWindow().getDecorView().getRootView());
		
		findViewById(R.id.MR_NewRom_Back_Button).setOnClickListener(backClickListener);
		View nextButton = findViewById(R.id.MR_NewRom_Next_Button);
		nextButton.setOnClickListener(nextClickListener);
		nextButton.getBackground().setColorFilter(null);
		
		nameInput = ((EditText)(findViewById(R.id.MR_NewRom_Name_View)));
	}
}
