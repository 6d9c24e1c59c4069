/*
 * Builds the options screen from toggles that save preferences to the GameProgress singleton,
 * navigation and dialog buttons, a Google sign-in/sign-out pair with an achievements button, and a
 * version label. onCreateView wires the views and loads the stored values. onResume then wires the
 * achievements buttons and, when the device is online, the push toggle. The push and rooms toggles
 * save their value and raise a flag, and onPause reads those flags to change push registration. As
 * the multiplayer LobbyView, the screen reacts only to setLoading, by refreshing the account
 * button. onDestroy removes the listeners it registered.
 */
package com.dorrevo.bikerace.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.eldatec.libs.notifications.NotificationManager;
import com.eldatec.libs.support.SupportManager;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.MusicManager;
import com.dorrevo.bikerace.achievements.AchievementTracker;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.dialogs.UserAccountDialog;
import com.dorrevo.bikerace.multiplayer.ChatConfig;
import com.dorrevo.bikerace.multiplayer.Match;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.push.legacy.LegacyPushRegistrar;
import com.dorrevo.bikerace.text.NameAbbreviator;
import com.dorrevo.bikerace.user.UserRepository;
import com.dorrevo.bikerace.views.ProgressMessageView;
import com.xinggang.motofree.R;

import java.util.List;

public class OptionsFragment extends BaseFacebookFragment implements com.dorrevo.bikerace.multiplayer.LobbyView {
	/**
	 * Raised by pushListener. onPause turns push registration on or off only when this flag is
	 * set, so an untouched toggle causes no registration calls.
	 */
	private boolean pushSettingChanged = false;
	/**
	 * Raised by roomsNotificationListener. onPause clears it after re-registering push, so a later
	 * pause repeats that work only after another tap.
	 */
	private boolean roomsNotificationChanged = false;
	/**
	 * Stays null until onCreateView in an account build, or updateAccountButton, fetches the
	 * singleton. onDestroy removes the lobby listener only when it is set.
	 */
	private MultiplayerManager multiplayerManager = null;

	/**
	 * These three are looked up again in setupGoogleServices on each resume. The show*State
	 * methods dereference them, so they must be assigned before updateSignInOutButton runs.
	 */
	private View signInButton;
	private View signOutButton;
	private View achievementsButton;

	/**
	 * Asks the tracker to sign in, then redraws the buttons straight away from whatever isSignedIn
	 * reports. Failures are logged to analytics and not shown to the user.
	 */
	private View.OnClickListener signInListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				AchievementTracker aTracker = AchievementTracker.getInstance(baseFacebookActivity.getApplicationContext());
				aTracker.signIn();
				updateSignInOutButton();
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "sigInButtonListener", e);
			}

		}
	};

	/**
	 * Passes false to signOut. onActivityResult passes true for the sign-out that comes back from
	 * the achievements screen.
	 */
	private View.OnClickListener signOutListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				AchievementTracker aTracker = AchievementTracker.getInstance(baseFacebookActivity.getApplicationContext());
				aTracker.signOut(false);
				updateSignInOutButton();
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "signOutButtonListener", e);
			}

		}
	};

	/**
	 * Starts the tracker's achievements intent with request code 1, which is the code
	 * onActivityResult checks for.
	 */
	private View.OnClickListener achievementsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// show list of achievements
				AchievementTracker aTracker = AchievementTracker.getInstance(baseFacebookActivity);
				startActivityForResult(aTracker.getAchievementsIntent(), 1);
				Log.d("GOOGLE_PLAY_SERVICES", "achievementsButtonListener:");
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "achievementsButtonListener", e);
			}

		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated before the super call, so rootView is already assigned when the base
		// implementation runs.
		rootView = inflater.inflate(R.layout.options, container, false);
		
		super.onCreateView(inflater, container, savedInstanceState);
		// Any Exception during setup is logged and the screen backs out through onBackPressed.
		// Errors are logged and rethrown.
		try {
			GameProgress gameProgress = GameProgress.getInstance();
			
			rootView.findViewById(R.id.Options_ButtonBack).setOnClickListener(backListener);
			rootView.findViewById(R.id.Options_ButtonHelp).setOnClickListener(helpListener);
			
			// Each toggle takes its checked state from GameProgress here, and its own click
			// listener writes the new state back.
			ToggleButton buttonMusic = (ToggleButton)rootView.findViewById(R.id.Options_Music_Toggle);
			buttonMusic.setOnClickListener(musicListener);
			buttonMusic.setChecked(gameProgress.shouldShowTutorial());

			
			ToggleButton buttonSoundFx = (ToggleButton)rootView.findViewById(R.id.Options_SoundFX_Toggle);
			buttonSoundFx.setOnClickListener(soundFxListener);
			buttonSoundFx.setChecked(gameProgress.isTutorialEnabled());

			
			ToggleButton buttonSingleGhost = (ToggleButton)rootView.findViewById(R.id.Options_SingleGhost_Toggle);
			buttonSingleGhost.setOnClickListener(singleGhostListener);
			buttonSingleGhost.setChecked(gameProgress.isAutoPause());

			
			ToggleButton buttonFourDigits = (ToggleButton)rootView.findViewById(R.id.Options_FourDigits_Toggle);
			buttonFourDigits.setOnClickListener(fourDigitsListener);
			buttonFourDigits.setChecked(gameProgress.isHintEnabled());
			
			
			ToggleButton buttonPush = (ToggleButton)rootView.findViewById(R.id.Options_Push_Toggle);
			View buttonAccount = rootView.findViewById(R.id.Options_ButtonAccount);
			// No-account builds hide the push toggle and its label. The account button is made
			// INVISIBLE, so it keeps its space in the layout, rather than GONE.
			if(BuildFlags.isNoAccountBuild()){
				buttonPush.setVisibility(View.GONE);
				buttonAccount.setVisibility(View.INVISIBLE);
				
				rootView.findViewById(R.id.Options_Push_Text).setVisibility(View.GONE);
			}else{
				//Register listener of login.
				multiplayerManager = MultiplayerManager.getInstance();
				// The listener is registered only in account builds. onDestroy unregisters
				// whenever multiplayerManager is set.
				multiplayerManager.addListener(this);
				updateAccountButton();
				
				if(BuildFlags.isPushEnabledBuild()){
					// The push toggle gets its click listener only in setupPushToggle, which
					// onResume calls, and only when connected. Until then, tapping it changes
					// nothing stored.
					buttonPush.setChecked(gameProgress.isVibrationEnabled());
				}else{
					// Builds without push hide the toggle and its label, the same as no-account
					// builds.
					buttonPush.setVisibility(View.GONE);
					rootView.findViewById(R.id.Options_Push_Text).setVisibility(View.GONE);
				}
			}
			//Rooms Notification
			ToggleButton buttonRoomsNotification = (ToggleButton) rootView.findViewById(R.id.Options_RoomsNotification);
			// Unlike the push toggle, this one is wired straight away. Its change takes effect in
			// onPause.
			buttonRoomsNotification.setChecked(gameProgress.isMusicEnabled());
			buttonRoomsNotification.setOnClickListener(roomsNotificationListener);

		
			AppRemoteConfig.load();
			View buttonLanguage = rootView.findViewById(R.id.Options_ButtonLanguage);
			// The language button is always hidden on this screen.
			buttonLanguage.setVisibility(View.GONE);
			
			rootView.findViewById(R.id.Options_ButtonCredits).setOnClickListener(creditsListener);
									
			TextView versionText = (TextView)rootView.findViewById(R.id.Options_VersionText);  
			// getVersionText gives an empty label when there is no activity or the package lookup
			// fails.
			versionText.setText(getVersionText());
			
			super.baseFacebookActivity.setDefaultLayoutFont(rootView.findViewById(R.id.Options_Root));
						
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onCreate", e);
			if(baseFacebookActivity != null){
				baseFacebookActivity.onBackPressed();
			}
		} catch (Error e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onCreate", e);
			throw e;
		}
		
		return rootView;
	}
	
	@Override
	public void closeScreen(){
		// Does the same as pressing back. The view argument is null, which backListener never
		// reads.
		backListener.onClick(null);
	}

	@Override
	public View getRootView(){
		// Returns the inner Options_Root view, not the inflated layout itself.
		return rootView.findViewById(R.id.Options_Root);
	}
	
	private View.OnClickListener creditsListener = new  View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// createDialog builds the dialog for this CREDITS id.
				baseFacebookActivity.showDialogById(BaseActivity.DialogId.CREDITS.ordinal());
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "creditsButtonListener", e);
			}
		}
	};
	
	private View.OnClickListener backListener = new  View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// A new MainMenuFragment is built on every back press, so no menu state carries
				// over from before.
				MainMenuFragment newFragment = new MainMenuFragment();
				baseFacebookActivity.showFragment(R.id.MainMenu_Root, newFragment);
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "backButtonListener", e);
			}
		}
	};
	
	private View.OnClickListener helpListener = new  View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Passes the fixed string "OptionsFragment" to SupportManager together with the
				// activity.
				SupportManager.getInstance().showHelp(getBaseActivity(), "OptionsFragment");
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "helpButtonListener", e);
			}
		}
	};
	
	private View.OnClickListener musicListener = new  View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Saves the new state and then resumes or pauses playback at once, so the change
				// is heard before the user leaves the screen.
				BikeRaceApplication app = (BikeRaceApplication)baseFacebookActivity.getApplication();
				GameProgress gameProgress = GameProgress.getInstance();
				MusicManager musicManager = app.getMusicManager();
				ToggleButton buttonMusic = (ToggleButton)v;
				gameProgress.setTutorialShown(buttonMusic.isChecked());
				if(buttonMusic.isChecked()){
					musicManager.resumeMusic();
				}else{
					musicManager.pauseMusic();
				}
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "musicButtonListener", e);
			}
		}
	};
	
	private View.OnClickListener soundFxListener = new  View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This listener and the next two only write the checked state to GameProgress. Nothing
			// else on this screen reacts, and they have no try/catch, so any exception propagates.
			ToggleButton buttonSoundFx = (ToggleButton) v;
			GameProgress.getInstance().setTutorialEnabled(buttonSoundFx.isChecked());
		}
	};
	
	private View.OnClickListener singleGhostListener = new  View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ToggleButton buttonSingleGhost = (ToggleButton) v;
			GameProgress.getInstance().setAutoPause(buttonSingleGhost.isChecked());
		}
	};
	
	private View.OnClickListener fourDigitsListener = new  View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ToggleButton buttonFourDigits = (ToggleButton) v;
			GameProgress.getInstance().setHintEnabled(buttonFourDigits.isChecked());
		}
	};
	
	/**
	 * Registration waits for onPause instead of running on each tap, so toggling several times
	 * before leaving the screen leads to one call.
	 */
	private View.OnClickListener pushListener = new  View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ToggleButton buttonPush = (ToggleButton) v;
			GameProgress.getInstance().setVibrationEnabled(buttonPush.isChecked());
			pushSettingChanged = true;
		}
	};
	
	private View.OnClickListener roomsNotificationListener = new  View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ToggleButton buttonRoomsNotification = (ToggleButton) v;
			GameProgress.getInstance().setMusicEnabled(buttonRoomsNotification.isChecked());
			roomsNotificationChanged = true;
		}
	};
	
	/**
	 * Builds "v" followed by the package versionName. It returns an empty string when there is no
	 * activity or the package lookup throws.
	 */
	private String getVersionText(){
		
		if(baseFacebookActivity == null){
			return "";
		}
		String retStr = "";
		PackageInfo pinfo;
		 try {
			 pinfo =baseFacebookActivity.getPackageManager().getPackageInfo(baseFacebookActivity.getPackageName(), 0);
			retStr = "v" + pinfo.versionName;
		} catch (Exception e) {
			//Do nothing;
		}
		return retStr;
		
	}

	@Override
	public BitmapCache.BackgroundId getBackgroundType(){
		return BitmapCache.BackgroundId.MULTIPLAYER;
	}

	@Override
	public void onResume(){
		// setupGoogleServices runs first so the button fields are set before anything else calls
		// updateSignInOutButton. Music resumes here only if the window already has focus;
		// otherwise onWindowFocusChanged resumes it.
		try {
			super.onResume();
			setupGoogleServices();
			BikeRaceApplication app = (BikeRaceApplication)baseFacebookActivity.getApplication();
			if(baseFacebookActivity.hasWindowFocus()){
				app.getMusicManager().resumeMusic();
			}
			setupPushToggle();
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onResume", e);
		} catch (Error e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onResume", e);
			throw e;
		}
	}

	/**
	 * Both handles* methods return false, and the matching onOpenApp and onCloseApp callbacks are
	 * empty.
	 */
	@Override
	public boolean handlesOpenApp() {
		return false;
	}

	@Override
	public boolean handlesCloseApp() {
		return false;
	}
	

	@Override
	public void onOpenApp() {
		
	}

	@Override
	public void onCloseApp() {
	
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		try {
			// Needs the activity to be resumed and the window to have focus. Together with the
			// focus check in onResume, music starts whichever of the two events comes last.
			if(baseFacebookActivity.isActivityResumed() && hasFocus){
				BikeRaceApplication app = (BikeRaceApplication)baseFacebookActivity.getApplication();
				app.getMusicManager().resumeMusic();
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onWindowFocusChanged", e);
		}
	}
	
	@Override
	public void onPause(){
		try {
			super.onPause();
			// Enabling registers with both the legacy registrar and NotificationManager using
			// getPushId, and any failure is swallowed. Disabling calls only the legacy registrar.
			if(pushSettingChanged){
				boolean enabled = GameProgress.getInstance().isVibrationEnabled();
				if(enabled){
					try{
						LegacyPushRegistrar.enable(baseFacebookActivity.getApplicationContext());
						NotificationManager.getInstance().enablePush(getPushId());
					}catch(Exception ex){
						//Do nothing.
					}
				}else{
					LegacyPushRegistrar.disable(baseFacebookActivity.getApplicationContext());
				}
			}
			if (roomsNotificationChanged) {
				// This call sits outside the inner try, so if it throws, the outer catch logs the
				// error, the flag clear below is skipped, and the next pause tries again.
				LegacyPushRegistrar.enable(baseFacebookActivity.getApplicationContext());
				try{
					NotificationManager.getInstance().enablePush(getPushId());
				}catch(Exception ex){
					//Do nothing.
				}
				roomsNotificationChanged = false;
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onPause", e);
		} catch (Error e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onPause", e);
			throw e;
		}
	}
	
	@Override
	public void onDestroy(){
		try {
			super.onDestroy();
			if (multiplayerManager != null) {
				// The lobby listener exists only when multiplayerManager was set, so the null
				// check keeps no-account builds from touching the manager.
				multiplayerManager.removeListener(OptionsFragment.this);
			}
			// Removes the sign-in listener that setupGoogleServices added on resume.
			AchievementTracker.getInstance(baseFacebookActivity).unregisterListener(signInStateListener);
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onDestroy", e);
		} catch (Error e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onDestroy", e);
			throw e;
		}
	}

	/**
	 * updateAccountButton attaches this only while the user is logged in. It opens the ACCOUNT
	 * dialog that createDialog builds.
	 */
	private View.OnClickListener accountListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				baseFacebookActivity.showDialogById(BaseActivity.DialogId.ACCOUNT.ordinal());
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "accountButtonListener", e);
			}
		}
	};
	
	/**
	 * Runs on each resume in account builds. When online it attaches pushListener. When offline
	 * the toggle is disabled and made unclickable.
	 */
	private void setupPushToggle(){
		if(!BuildFlags.isNoAccountBuild()){
			ToggleButton buttonPush = (ToggleButton)rootView.findViewById(R.id.Options_Push_Toggle);
			if(buttonPush != null && baseFacebookActivity != null){
				if(com.dorrevo.bikerace.text.ConnectivityChecker.isConnected(baseFacebookActivity)){
					buttonPush.setOnClickListener( pushListener);
				}else{
					buttonPush.setClickable(false);
					buttonPush.setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * The button is visible, with accountListener attached, only while logged in; otherwise it is
	 * GONE. The manager is fetched on first use if it is still null.
	 */
	private void updateAccountButton(){
		View btnAccount = rootView.findViewById(R.id.Options_ButtonAccount);
		if(btnAccount != null){
			if (multiplayerManager == null){
				multiplayerManager = MultiplayerManager.getInstance();
			}
			final boolean isLoggedIn = multiplayerManager.isLoggedIn();
			if(isLoggedIn){
				btnAccount.setOnClickListener(accountListener);
				btnAccount.setVisibility(View.VISIBLE);
			}else{
				btnAccount.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The options screen has no use for these lobby callbacks, so they are left empty.
	 */
	@Override
	public void setRefreshing(boolean show) {
		
	}

	@Override
	public void setEmptyVisible(boolean show) {
		
	}
	
	@Override
	public void showGames(List<Match> games, int cachedDataSize,
			int totalSize, boolean showPartial,
			boolean fromServer) {
		
	}

	/**
	 * Ignores both arguments. It posts to the UI thread so the view changes run there whichever
	 * thread calls it, refreshing the account button and hiding the message that
	 * showLoggingOutProgress showed.
	 */
	@Override
	public void setLoading(boolean visible, boolean showListDisabler) {
		try {
			// Show change on UI.
			baseFacebookActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateAccountButton();
					hideProgress();
				}
			});
			
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onLoggedInUserWasUpdated", e);
		}
		
	}
	
	@Override
	public void showMessage(String message) {
		
	}
	/**
	 * Shows the logging-out message and makes the account button INVISIBLE until
	 * updateAccountButton, reached through setLoading, sets it again.
	 */
	private void showLoggingOutProgress(){
		final ProgressMessageView progressText = (ProgressMessageView)rootView.findViewById(R.id.Options_UpdatingMessageView);
		progressText.setMessage(getResources().getString(R.string.LoggingOut_Text));
		progressText.setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.Options_ButtonAccount).setVisibility(View.INVISIBLE);
	}
	
	private void hideProgress(){
		ProgressMessageView progress = (ProgressMessageView) rootView.findViewById(R.id.Options_UpdatingMessageView);
		if(progress != null){
			progress.setVisibility(View.GONE);
		}
	}
	
	@Override
	public Dialog createDialog(int id) {
		Dialog dialog = null;
		// Returns null when the fragment has no activity or is not added. multiplayerManager is
		// set whenever the account button has its listener, because updateAccountButton assigns it
		// first.
		if(baseFacebookActivity != null && isAdded()){
			if (id == BaseActivity.DialogId.ACCOUNT.ordinal()) {
				// Starts the logout, shows the progress message, and then clears the player id
				// held by UserRepository.
				final View.OnClickListener logoutListener = new View.OnClickListener() {
					public void onClick(View v) {
						multiplayerManager.logout(baseFacebookActivity);
						showLoggingOutProgress();
						UserRepository.getInstance().setPlayerId("");
					}
				};
				String playerName = multiplayerManager.getPlayerName();
				// The name is shortened by NameAbbreviator before the dialog shows it.
				playerName = NameAbbreviator.abbreviate(playerName);

				dialog = new UserAccountDialog(
						baseFacebookActivity, 
						playerName, 
						multiplayerManager.getFacebookPicture(), 
						logoutListener,
						true);
			}else if(id == BaseActivity.DialogId.CREDITS.ordinal()){
				// Credits dialog with an OK button and a null listener.
				dialog = new GenericDialog(baseFacebookActivity, baseFacebookActivity.getString(R.string.Options_Credits_DialogText), baseFacebookActivity.getString(R.string.General_OK), null);
			}else {
				// Any other dialog id is built by the base class.
				dialog = super.createDialog(id);
			}
		}
		return dialog;
	}
	

	@Override
	public boolean shouldOverrideUrl(String shopOfferId) {
		// With no activity it returns false and opens nothing.
		if(baseFacebookActivity == null){
			return false;
		}
		// Opens the shop for this offer id with a single-player game type and
		// MultiplayerRankingActivity as the return target. It then finishes this activity with a
		// fade transition and returns true.
		ActivityIntents.ExtrasBuilder builder = new ActivityIntents.ExtrasBuilder();
		builder.withReturnToActivity(MultiplayerRankingActivity.class)
		.withGameType(GameController.GameType.SINGLE_PLAYER)
		.withShopOfferId(shopOfferId);
		final Bundle shopExtras = builder.getBundle();
		
		Intent myIntent = new Intent();
		myIntent.setClass(baseFacebookActivity, ShopActivity.class);
		myIntent.putExtras(shopExtras);		
		baseFacebookActivity.startActivityAndFinish(myIntent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
		return true;
	}

	/**
	 * Looks up the three buttons and sets their listeners, registers the sign-in listener, then
	 * shows the current sign-in state.
	 */
	private void setupGoogleServices(){
		signInButton = rootView.findViewById(R.id.Options_GoogleSignInButton);
		signOutButton = rootView.findViewById(R.id.Options_GoogleSignOutButton);
		achievementsButton = rootView.findViewById(R.id.Options_GoogleAchievementsButton);

		signInButton.setOnClickListener(signInListener);
		signOutButton.setOnClickListener(signOutListener);
		achievementsButton.setOnClickListener(achievementsListener);

		try {
			final AchievementTracker aTracker = AchievementTracker.getInstance(
					baseFacebookActivity);
			// One listener for the fragment: each resume adds it again, which the tracker ignores,
			// and onDestroy removes it.
			aTracker.addListener(signInStateListener);
			updateSignInOutButton();
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "setupGoogleServices", e);
		}
	}
	
	/**
	 * Both callbacks redraw the buttons. A sign-in also asks the tracker to sync achievements.
	 */
	private AchievementTracker.SignInStateListener signInStateListener = new AchievementTracker.SignInStateListener() {

		@Override
		public void onSignedOut(){
			updateSignInOutButton();
		}

		@Override
		public void onSignedIn() {
			updateSignInOutButton();
			AchievementTracker.getInstance(baseFacebookActivity).syncAchievements();
		}
	};

	/**
	 * Picks the signed-in or signed-out layout from the tracker. Any exception, including one from
	 * a button not yet looked up, is logged instead of thrown.
	 */
	private void updateSignInOutButton() {
		try {
			AchievementTracker aTracker = AchievementTracker.getInstance(baseFacebookActivity);
			if (aTracker.isSignedIn()) {
				showSignedInState();
			}else {
				showSignedOutState();
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "updateSignInOutButton", e);
		}
	}

	/**
	 * Signed out: the sign-in button is visible, the sign-out button is hidden, and the
	 * achievements button stays visible but disabled.
	 */
	private void showSignedOutState() {
		signInButton.setVisibility(View.VISIBLE);
		signOutButton.setVisibility(View.GONE);
		achievementsButton.setEnabled(false);
	}

	private void showSignedInState() {
		signInButton.setVisibility(View.GONE);
		signOutButton.setVisibility(View.VISIBLE);
		achievementsButton.setEnabled(true);
	}
	
	/**
	 * Uses the multiplayer player id when one exists. Otherwise it falls back to the ChatConfig
	 * guest id.
	 */
	private String getPushId(){
		String pushId = null;
		if(MultiplayerManager.getInstance().hasPlayerId()){
			pushId = MultiplayerManager.getInstance().getPlayerId();
		}else{
			final ChatConfig chatConfig = ChatConfig.getInstance(baseFacebookActivity.getApplicationContext());
			pushId = chatConfig.getGuestId();
		}
		return pushId;
	}
	
@Override
public void onActivityResult(int request, int response, Intent data) {
	super.onActivityResult(request, response, data);
	// Request code 1 is the one achievementsListener starts with. Only the result code 10001 leads
	// to sign-out.
	if (request == 1 && response == 10001) {
		// achievements sign out request came back
		AchievementTracker aTracker = AchievementTracker.getInstance(baseFacebookActivity);
		aTracker.signOut(true);
		updateSignInOutButton();
	}
}
}
