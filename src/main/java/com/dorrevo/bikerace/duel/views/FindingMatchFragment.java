/*
 * Runs the screen shown while a duel opponent is searched for, keeping its animations going while
 * it waits on the matchmaking lobby and the game server. Setup in onCreateView registers
 * matchListener with the lobby. A found match sends a ready notice and adds server-event handlers,
 * and the match-started event passes a local start deadline to DuelActivity. Cancel, connection
 * loss, errors and pauses all lead through cancelMatch or abortMatchSearch to exitToMainScreen,
 * which runs at most once per instance. The flags matchStarted, dismissed, exited and
 * matchCanceled, shared across these callbacks, decide whether a pause marks the search as pending
 * in DuelManager.
 */
package com.dorrevo.bikerace.duel.views;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.easing.interpolators.EaseInterpolator;
import com.easing.interpolators.EaseType;
import com.eldatec.libs.pomelo.client.MessageHandler;
import com.eldatec.libs.pomelo.protocol.PomeloMessage;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.ScreenMetrics;
import com.dorrevo.bikerace.activities.BitmapCache;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.activities.BaseFacebookFragment;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.PomeloConnection;
import com.dorrevo.bikerace.duel.TickListener;
import com.dorrevo.bikerace.duel.DuelLobby.DuelEventListener;
import com.dorrevo.bikerace.duel.model.DuelMatch;
import com.dorrevo.bikerace.duel.model.DuelPlayer;
import com.dorrevo.bikerace.duel.net.Matchmaking;
import com.dorrevo.bikerace.duel.net.MatchmakingListener;
import com.dorrevo.bikerace.text.TimeFormatter;
import com.dorrevo.engine.geometry.GeometryUtils;
import com.xinggang.motofree.R;

import org.json.JSONObject;

public class FindingMatchFragment extends BaseFacebookFragment implements DuelEventListener {
	
	private ImageView wheelLeft;
	private ImageView wheelRight;
	private ImageView lightRay;
	private ImageView background;
	private ImageView background2;
	/**
	 * Animated label showing the estimated seconds left; its Y position is reset to countdownBaseY
	 * before every tick.
	 */
	TextView countdown;
	private TextView countdownRef;
	private TextView searchingText;
	private TextView forText;
	private TextView opponentText;
	private TextView searchingTextRef;
	private TextView forTextRef;
	private TextView opponentTextRef;
	private View line;
	private View timerIcon;
	private View secondsText;
	private View estimatedTimeText;
	private View cancelButton;
	
	PomeloConnection pomeloClient;
	DuelMatch matchInfo;
	/**
	 * Server start time in seconds, read from the onMatchStarted message body.
	 */
	double startTime;
	DuelActivity duelActivity;
	Matchmaking matchState;
	private SharedPreferences prefs = null;
	float forTextY;
	float searchingTextY;
	float opponentTextY;
	float forTextRefY;
	float searchingTextRefY;
	float opponentTextRefY;
	/**
	 * Remaining estimated seconds; the tick loop lowers it by one while it is at least 1, so it
	 * settles at 0.
	 */
	float countdownSeconds;
	/**
	 * Both Y values are captured in onDisplayTime and used by showCountdown to slide the label by
	 * their distance.
	 */
	float countdownBaseY;
	float countdownRefY;
	final Handler handler = new Handler();
	/**
	 * Set only when the current room's start event arrives; onPause then skips marking the search
	 * as pending.
	 */
	private boolean matchStarted = false;
	/**
	 * Set before a user-driven or connection-driven cancel so onPause does not mark the search as
	 * pending.
	 */
	private boolean dismissed = false;
	/**
	 * Guards exitToMainScreen so the main fragment is shown at most once per instance.
	 */
	private boolean exited = false;
	
	/**
	 * Uptime in milliseconds taken at the end of setup; search durations are (end minus start) /
	 * 1000, e.g. 12500 ms gives 12.5 s.
	 */
	public long searchStartTime;
	public long searchEndTime;
	ScreenMetrics duelHelper;
	DuelOverlayPopup connectionErrorView;
	/**
	 * Starts true in onCreateView, becomes false once a sync-uptime request for the current room
	 * is answered, and true again on a cancel event; cancelMatch aborts whenever it is true.
	 */
	boolean matchCanceled;
	
	/**
	 * Handles the server's start event: after the room check it records the start, logs analytics,
	 * bumps the stored match counter and hands a local deadline to DuelActivity. Any exception
	 * aborts the search and leaves the screen.
	 */
	private MessageHandler matchStartedHandler = new MessageHandler(){
		@Override
		public void onMessage(PomeloMessage message) {
			try {
				DuelManager dm = DuelManager.getInstance();
				String roomId = message.getBodyJson().getString("roomId");
				// Events for rooms other than DuelManager's current match are only logged and
				// otherwise ignored.
				if(!dm.isCurrentMatch(roomId)){
					Log.d("PHYSICS", "onMatchStarted: onMessage: roomId mismatch: id_started: " + dm.getMatchInfo().getMatchId() + " id_received: " + roomId);
				}
				else{
					matchStarted = true;
					DuelPlayer me = DuelManager.getInstance().getLobby().player;
					startTime = message.getBodyJson().getDouble("startTime");
					// The server's maxMatchTime is stored on the match through setScore.
					matchInfo.setScore(message.getBodyJson().getDouble("maxMatchTime"));
					double now = (double)TimeFormatter.getUptimeMillis();
					// seconds left until the server start time
					double secondsToStart = (startTime - now / 1000) ;
					// The counter is read before tracking so the analytics event gets the count of
					// earlier matches, then saved as count plus one.
					int matchCount = prefs.getInt("match_count_key", 0);
					AnalyticsTracker.getInstance().trackDuelMatchStarted(matchInfo.getMatchId(), matchCount, matchInfo.getArena().toKeyString(), matchInfo.getPlayerOneTrophies(), matchInfo.getPlayerTwoTrophies(), matchInfo.getPlayerOneLeagueId(), matchInfo.getPlayerTwoLeagueId(), me.getTrophies(), me.getCurrentLeague(), me.getWinStreak());
					prefs.edit().putInt("match_count_key", matchCount + 1).apply();
					GeometryUtils.commitInBackground(prefs);
					// Converts the remaining seconds into a local uptime deadline. For example,
					// startTime 1005.0 s with now 1,000,000 ms gives secondsToStart 5.0 s, so timeToStart is
					// 5000 ms plus the current uptime.
					long timeToStart = (long)(secondsToStart * 1000) + TimeFormatter.getUptimeMillis();
					duelActivity.onMatchFound(timeToStart, matchInfo);
				}
			}
			catch(Exception e)
			{
				AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onMessage", e);
				e.printStackTrace();
				abortMatchSearch();
			}
		}
	};
	
	/**
	 * On the finished event for the current room, stops listening for sync and start events
	 * through performFacebookLogin; failures are only logged.
	 */
	private MessageHandler matchFinishedHandler = new MessageHandler(){
		@Override
		public void onMessage(PomeloMessage message) {
			try {
				DuelManager dm = DuelManager.getInstance();
				String roomId = message.getBodyJson().getString("roomId");
				if(!dm.isCurrentMatch(roomId)){
					Log.d("PHYSICS", "onMatchFinished: onMessage: roomId mismatch: id_started: " + dm.getMatchInfo().getMatchId() + " id_received: " + roomId);
				}
				else{		
					performFacebookLogin();
				}
			}
			catch(Exception e)
			{
				AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onMatchFinished", e);
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Same handling as the finished event, applied to the server's timeout event.
	 */
	private MessageHandler matchTimeoutHandler = new MessageHandler(){
		@Override
		public void onMessage(PomeloMessage message) {
			try {
				DuelManager dm = DuelManager.getInstance();
				String roomId = message.getBodyJson().getString("roomId");
				if(!dm.isCurrentMatch(roomId)){
					Log.d("PHYSICS", "onMatchTimeOut: onMessage: roomId mismatch: id_started: " + dm.getMatchInfo().getMatchId() + " id_received: " + roomId);
				}
				else{		
					performFacebookLogin();
				}
			}
			catch(Exception e)
			{
				AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onMatchTimeout", e);
				e.printStackTrace();
			}
		}
	};
	/**
	 * On a cancel event, drops all five match handlers and registers matchListener with the lobby
	 * again, so the same screen can receive the next found match. No room check is done here.
	 */
	private MessageHandler matchCanceledHandler = new MessageHandler(){
		@Override
		public void onMessage(PomeloMessage message) {
		Log.d("playerReady", "Match canceled.");
		matchCanceled = true;
		pomeloClient.removeListener("onMatchStarted");
		pomeloClient.removeListener("onMatchFinished");
		pomeloClient.removeListener("onMatchTimeout");
		pomeloClient.removeListener("onMatchCanceled");
		pomeloClient.removeListener("onSyncUpTime");

		DuelManager.getInstance().getLobby().setMatchListener(matchListener);
		}
	};
	/**
	 * Despite its name, only removes the sync-uptime and match-started handlers, so no later start
	 * event reaches DuelActivity.
	 */
	public void performFacebookLogin()
	{
		pomeloClient.removeListener("onSyncUpTime");
		pomeloClient.removeListener("onMatchStarted");
	}
	/**
	 * Answers the server's uptime probe for the current room with the client uptime in seconds,
	 * the echoed server uptime, the uid and the room id.
	 */
	private MessageHandler syncUpTimeHandler = new MessageHandler(){
		@Override
		public void onMessage(PomeloMessage message) {
			JSONObject msgBody = new JSONObject();
			try {
			DuelManager dm = DuelManager.getInstance();
			String roomId = message.getBodyJson().getString("roomId");
			if(!dm.isCurrentMatch(roomId)){
				Log.d("PHYSICS", "onMatchSyncUpTime: onMessage: roomId mismatch: id_started: " + dm.getMatchInfo().getMatchId() + " id_received: " + roomId);
			}
			else{

			
			// Uptime is sent in seconds to match the server field, e.g. 1,234,500 ms becomes
			// 1234.5.
			double upTime = (double)TimeFormatter.getUptimeMillis() / 1000.0;
			msgBody.put("uid", DuelManager.getInstance().getLobby().getUid());
			msgBody.put("uUpTime",upTime);
			msgBody.put("sUpTime", message.getBodyJson().get("uptime"));
			msgBody.put("roomId", matchInfo.getMatchId());
			Log.d("PHYSICS","uUpTime = " + upTime);
			Log.d("PHYSICS","sUpTime = " + message.getBodyJson().get("uptime"));
			Log.d("PHYSICS","time difference = " + (upTime - message.getBodyJson().getLong("uptime")));
			// Cleared just before replying, so a later cancelMatch no longer aborts on this flag
			// alone.
			matchCanceled = false;
			pomeloClient.sendNotification("game.gameHandler.syncUptime", msgBody);
			} 
			}
			catch(Exception e)
			{
				AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onSyncUpTime", e);
				e.printStackTrace();
			}
		};
	};
	
	/**
	 * Receives lobby matchmaking results: a found match, a search error, and the estimated wait
	 * time.
	 */
	private MatchmakingListener matchListener = new MatchmakingListener(){
		@Override
		public void onMatchFound(DuelMatch matchInfo) 
		{
			JSONObject msgBody=new JSONObject();
			
			try
			{
				// The found listener is removed first so a repeated found event is not handled
				// twice.
				pomeloClient.removeListener("matchFound");
			// duelActivity is null after exitToMainScreen, so a match found after leaving only
			// clears listeners.
			if(duelActivity == null)
			{
				abortMatchSearch();
			}
			else
			{
				msgBody.put("uid",DuelManager.getInstance().getLobby().getUid());
				msgBody.put("roomId", matchInfo.getMatchId());
				pomeloClient.sendNotification("game.gameHandler.playerReady", msgBody);
				// The match is stored here and in DuelManager before the handlers are added, since
				// each handler compares room ids against DuelManager's match and reads matchInfo.
				FindingMatchFragment.this.matchInfo = matchInfo;
				
				DuelManager.getInstance().setMatchInfo(FindingMatchFragment.this.matchInfo);
				pomeloClient.addListener("onMatchStarted", matchStartedHandler);
				pomeloClient.addListener("onMatchFinished", matchFinishedHandler);
				pomeloClient.addListener("onMatchTimeout", matchTimeoutHandler);
				pomeloClient.addListener("onMatchCanceled", matchCanceledHandler);
				pomeloClient.addListener("onSyncUpTime", syncUpTimeHandler);
			}
			}
			catch(Exception e)
			{
				AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onMatchFound", e);
				e.printStackTrace();
			}
		}
	
		@Override
		public void onError(String errorData, int code)
		{
			// Logs the failed search with its duration, then picks a dialog by code: 403 shows the
			// match-in-progress dialog and any other code, e.g. 500, shows the failed-to-find
			// dialog.
			searchEndTime = TimeFormatter.getUptimeMillis();
			float searchDuration = (searchEndTime - searchStartTime)/1000.0f;
			DuelPlayer me = DuelManager.getInstance().getLobby().player;
			AnalyticsTracker.getInstance().trackDuelSearchFailed(me.getUid(), me.getBikeLevel(), me.getTrophies(), me.getCurrentLeague(), me.getWinStreak(), searchDuration);
			if(baseFacebookActivity != null)
			{
				if(code == 403)
				{
					baseFacebookActivity.showDialogById(BaseActivity.DialogId.DUEL_FAILED_MATCH_IN_PROGRESS.ordinal());
				}
				else
				{
					baseFacebookActivity.showDialogById(BaseActivity.DialogId.DUEL_FAILED_TO_FIND_MATCH.ordinal());
				}
			}
		}
		
		@Override
		public void onDisplayTime(float seconds){
			countdownSeconds = seconds;
			countdownBaseY = countdown.getY();
			countdownRefY = countdownRef.getY();
			// ticks the estimated-time countdown once per second
			handler.postDelayed(new Runnable() {
				public void run() {
					// The loop ends only when the fragment has no activity or the seconds value is
					// negative.
					if((countdownSeconds < 0)||(getActivity() == null))
						return;
					getActivity().runOnUiThread(new Runnable () {    
					     public void run() {
					    	 // Values below 1 are left alone, e.g. 3.4 ticks to 2.4, 1.4, 0.4 and
					    	 // shows 2, 1, 0, where 0 fades the countdown out.
					    	 if(countdownSeconds >= 1){
					    		 countdownSeconds -= 1;
					    		 showCountdown((int)countdownSeconds);
					    	 }
					     }
					});

					handler.postDelayed(this, 1000);
				}
			}, 100);

		}
		
	};
	private View.OnClickListener cancelClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			closeScreen();
		}
	};
	
	
	/**
	 * Fires when the connection-error overlay's action runs: removes the overlay, marks the screen
	 * dismissed, cancels and leaves to the main screen on the UI thread.
	 */
	final TickListener connectionListener = new TickListener(){

		@Override
		public void onTick() {
			if(baseFacebookActivity != null)
			{
				baseFacebookActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					((ViewGroup)rootView).removeView(connectionErrorView);
					dismissed = true;
					cancelMatch();
					connectionErrorView = null;
					exitToMainScreen();
				}	
					
				});
			}
		}	
	};

	@Override
	public void closeScreen()
	{
		if(baseFacebookActivity != null)
		{
			// Set before the cancel is posted so a pause in between does not mark the search as
			// pending.
			dismissed = true;
			baseFacebookActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() 
				{
					cancelMatch();
				}	
			});
		}
	}
	
	@Override
	public View getRootView() 
	{
		// Returns the named child of the inflated layout, or null before onCreateView has run.
		return rootView != null ? rootView.findViewById(R.id.Duel_FindingMatch_Root) : null;
	}

	@Override
	public BitmapCache.BackgroundId getBackgroundType() 
	{
		return BitmapCache.BackgroundId.LOADING;
	}

	/**
	 * Drops every server handler this screen may have added, when a session exists, and then
	 * leaves for the main screen.
	 */
	private void abortMatchSearch()
	{
		if(pomeloClient != null)
		{
			pomeloClient.removeListener("matchFound");
			pomeloClient.removeListener("onMatchStarted");
			pomeloClient.removeListener("onMatchFinished");
			pomeloClient.removeListener("onMatchTimeout");
			pomeloClient.removeListener("onMatchCanceled");
			pomeloClient.removeListener("onSyncUpTime");
		}
		exitToMainScreen();
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean isVisible) 
	{
	}
	
	@Override
	public boolean shouldOverrideUrl(String productId) {
		return false;
	}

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
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout is inflated before the superclass call, so rootView is already set when the
		// base class runs.
		rootView = inflater.inflate(R.layout.duel_finding_match_fragment, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		try
		{
			//populate views
			countdown = (TextView)rootView.findViewById(R.id.Duel_FindingMatch_Countdown);
			countdown.setVisibility(View.INVISIBLE);
			timerIcon = rootView.findViewById(R.id.Duel_FindingMatch_TimerIcon);
			secondsText = rootView.findViewById(R.id.Duel_FindingMatch_Seconds_Text);
			estimatedTimeText = rootView.findViewById(R.id.Duel_FindingMatch_EstimatedTime_Text);
			wheelLeft = (ImageView) rootView.findViewById(R.id.Duel_FindingMatch_WheelL);
			wheelRight = (ImageView) rootView.findViewById(R.id.Duel_FindingMatch_WheelR);
			lightRay = (ImageView) rootView.findViewById(R.id.Duel_FindingMatch_LightRay);
			background = (ImageView) rootView.findViewById(R.id.Duel_FindingMatch_Background);
			background2 = (ImageView) rootView.findViewById(R.id.Duel_FindingMatch_Background2);
			countdownRef = (TextView) rootView.findViewById(R.id.Duel_FindingMatch_Countdown_Ref);
			searchingText = (TextView) rootView.findViewById(R.id.Duel_FindingMatch_Searching_Text);
			forText = (TextView) rootView.findViewById(R.id.Duel_FindingMatch_For_Text);
			opponentText = (TextView) rootView.findViewById(R.id.Duel_FindingMatch_Opponent_Text);
			searchingTextRef = (TextView) rootView.findViewById(R.id.Duel_FindingMatch_Searching_Text_Ref);
			forTextRef = (TextView) rootView.findViewById(R.id.Duel_FindingMatch_For_Text_Ref);
			opponentTextRef = (TextView) rootView.findViewById(R.id.Duel_FindingMatch_Opponent_Text_Ref);
			line = rootView.findViewById(R.id.Duel_FindingMatch_Line);
			
			//get server reference
			pomeloClient = DuelManager.getInstance().session;
			duelActivity = (DuelActivity) getActivity();
			// Preferences opened here hold the match counter used by the start handler.
			prefs = duelActivity.getSharedPreferences("com.dorrevo.bikerace.duel.player", Context.MODE_PRIVATE);
			//get metrics helper
			duelHelper = new ScreenMetrics(baseFacebookActivity);
	
			matchCanceled = true;
			//set buttons interactions
			cancelButton = rootView.findViewById(R.id.Duel_FindingMatch_Cancel);
			cancelButton.setOnClickListener(cancelClickListener);
			DuelManager.getInstance().getLobby().setMatchListener(matchListener);
			//CALCULATE LABELS INITIAL STATE			
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			    @Override
			    public void onGlobalLayout() {
			    	forTextY = forText.getY();
					searchingTextY = searchingText.getY();
					opponentTextY = opponentText.getY();
					forTextRefY = forTextRef.getY();
					searchingTextRefY = searchingTextRef.getY();
					opponentTextRefY = opponentTextRef.getY();
			    	animateTextsIn();
			    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			    }
				});
			
			//get matchmaking state
			matchState = DuelManager.getInstance().getLobby().getMatchmaking();
			
			//start wheel and light ray animations
			startWheelSpin();
			// Wheels, light ray, background and line animations run from setup and do not depend
			// on matchmaking state.
			startLightRayAnimation();
			
			//START BACKGROUND
			startBackgroundScroll();
			
			//START LINE
			animateLineIn();
			
			//track player match search
			logMatchInfo();
						
			//get init time
			searchStartTime = TimeFormatter.getUptimeMillis();
			
			//apply default font
			baseFacebookActivity.setDefaultLayoutFont(rootView);
		}
		catch (Exception e)
		{
			AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onCreate", e);	
			// Any setup exception is logged and sends the user back to the main screen; Errors
			// below are logged and rethrown.
			abortMatchSearch();
		}
		catch (Error e)
		{
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
			throw e;
		}
		return rootView;
	}
	public void logMatchInfo(){
		DuelPlayer player = DuelManager.getInstance().getLobby().player;
		AnalyticsTracker.getInstance().trackDuelSearchStarted(player.getUid(), player.getBikeLevel(), player.getTrophies(), player.getCurrentLeague(),player.getWinStreak());
	}
	private void startBackgroundScroll(){
		// The two backgrounds move in step over 2 s: the first from 0 to one parent width left,
		// the second from one width right to 0, so the second covers the gap the first leaves and
		// the loop looks continuous.
		TranslateAnimation backgroundScroll = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,0.0f);
		backgroundScroll.setDuration(2000);
		backgroundScroll.setRepeatCount(TranslateAnimation.INFINITE);
		backgroundScroll.setFillAfter(true);
		backgroundScroll.setInterpolator(new LinearInterpolator());
		TranslateAnimation background2Scroll = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,0.0f);
		background2Scroll.setDuration(2000);
		background2Scroll.setFillAfter(true);
		background2Scroll.setRepeatCount(TranslateAnimation.INFINITE);
		background2Scroll.setInterpolator(new LinearInterpolator());
		background.setVisibility(View.VISIBLE);
		background2.setVisibility(View.VISIBLE);
		background2.startAnimation(background2Scroll);
		background.startAnimation(backgroundScroll);
	}
	
	private void animateLineIn() {
		line.setScaleX(0.01f);
		// The line grows from 1% to full width over one second.
		line.animate().scaleX(1.0f).setDuration(1000).start();
	}

	private void startWheelSpin(){
		// Each wheel turns 0 to 360 degrees per second without end, with linear timing so there is
		// no pause at the loop point.
		ObjectAnimator leftWheelRotation = ObjectAnimator.ofFloat(wheelLeft, "rotation", 0,360);
		leftWheelRotation.setDuration(1000);
		leftWheelRotation.setRepeatCount(Animation.INFINITE);
		leftWheelRotation.setInterpolator(new LinearInterpolator());
		leftWheelRotation.start();
		
		ObjectAnimator rightWheelRotation = ObjectAnimator.ofFloat(wheelRight, "rotation", 0,360);
		rightWheelRotation.setDuration(1000);
		rightWheelRotation.setRepeatCount(Animation.INFINITE);
		rightWheelRotation.setInterpolator(new LinearInterpolator());
		rightWheelRotation.start();
	}
	private void startLightRayAnimation(){
		// Combines a full turn around the view centre with a scale between 100% and 50% and an
		// alpha between 1.0 and 0.4; the last two reverse each cycle, so the ray pulses while it
		// spins.
		AnimationSet animSet = new AnimationSet(true);
		animSet.setFillEnabled(true);
		animSet.setRepeatCount(Animation.INFINITE);
		animSet.setInterpolator(new LinearInterpolator());
		animSet.setDuration(1000);
        
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		
		animSet.addAnimation(rotate);
		
		ScaleAnimation  scale2 = new ScaleAnimation (1.0f,  0.5f, 1.0f,  0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
		scale2.setDuration(1000);
		scale2.setRepeatCount(Animation.INFINITE);
		scale2.setRepeatMode(Animation.REVERSE);
		scale2.setInterpolator(new LinearInterpolator());
		animSet.addAnimation(scale2);

		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.4f);
		alpha.setDuration(1000);
		alpha.setRepeatCount(Animation.INFINITE);
		alpha.setRepeatMode(Animation.REVERSE);
		alpha.setInterpolator(new LinearInterpolator());
		animSet.addAnimation(alpha);

		
		lightRay.startAnimation(animSet);
	}
	public void showCountdown(int countdown){
		// Restarting from the base position each tick makes every new number slide in again, by
		// |countdownBaseY - countdownRefY| over 800 ms with elastic easing.
		this.countdown.setY(countdownBaseY);
		this.countdown.setVisibility(View.VISIBLE);
		if(countdown <= 0)
		{
			hideCountdown();
		}
		else
		{
			this.countdown.setText(" "+countdown+" ");
			this.countdown.animate().translationYBy(Math.abs(countdownBaseY-countdownRefY)).setDuration(800).setInterpolator( new EaseInterpolator(EaseType.ELASTIC_OUT)).start();
		}
	}
	
	private void hideCountdown()
	{
		// Fades the countdown, its icon, its labels and the reference label to transparent over
		// 200 ms; nothing restores them here.
		this.countdown.animate().alpha(0).setDuration(200).start();
		this.timerIcon.animate().alpha(0).setDuration(200).start();
		this.secondsText.animate().alpha(0).setDuration(200).start();
		this.estimatedTimeText.animate().alpha(0).setDuration(200).start();
		this.countdownRef.animate().alpha(0).setDuration(200).start();
	}
	
	public void animateTextsIn(){
		
		// Each label moves down by the distance to its reference view, with starts staggered 0,
		// 250 and 500 ms for searching, for and opponent.
		this.forText.animate().translationYBy(Math.abs(forTextY-forTextRefY)).setDuration(1000).setStartDelay(250).setInterpolator( new EaseInterpolator(EaseType.ELASTIC_OUT)).start();
		this.searchingText.animate().translationYBy(Math.abs(searchingTextY-searchingTextRefY)).setDuration(1000).setInterpolator( new EaseInterpolator(EaseType.ELASTIC_OUT)).start();
		this.opponentText.animate().translationYBy(Math.abs(opponentTextY-opponentTextRefY)).setDuration(1000).setStartDelay(500).setInterpolator( new EaseInterpolator(EaseType.ELASTIC_OUT)).start(); 
		
	}
	public void cancelMatch(){
		try
		{
			// cancelSearch always runs first; the abort path follows when it returns false or when
			// matchCanceled is set. The cancel button is disabled and the duration logged either
			// way on that path.
			if(!matchState.cancelSearch() || matchCanceled){
				cancelButton.setEnabled(false);
				logSearchDuration();
				// After a background transition the abort is skipped here; onResume then aborts
				// through DuelManager's pending flag.
				if(!DuelManager.getInstance().wasBackgrounded())
				{
					abortMatchSearch();	
				}
			}
		}
		catch(Exception e)
		{
			AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "cancelMatch", e);
			abortMatchSearch();
		}
	}
	private void exitToMainScreen(){
		if(!exited)
		{
			exited = true;
			
			DuelMainFragment mainFragment = new DuelMainFragment();
			// Clearing duelActivity makes later found-match events and onResume abort instead of
			// continuing.
			duelActivity = null;
			baseFacebookActivity.showFragment(R.id.Duel_Root, mainFragment);
		}
	}
	public void logSearchDuration()
	{
		searchEndTime = TimeFormatter.getUptimeMillis();
		// Duration in seconds from setup to cancel, e.g. 4200 ms gives 4.2.
		float searchDuration = (searchEndTime - searchStartTime)/1000.0f;
		DuelPlayer me = DuelManager.getInstance().getLobby().player;
		AnalyticsTracker.getInstance().trackDuelSearchCanceled(me.getUid(), me.getBikeLevel(), me.getTrophies(), me.getCurrentLeague(), me.getWinStreak(), searchDuration);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// A search marked pending by an earlier onPause is not resumed; the screen leaves instead.
		DuelManager.getInstance().setWentToBackground(false);
		if(DuelManager.getInstance().isPending())
		{
			abortMatchSearch();
		}
		
		if(duelActivity == null)
		{
			AnalyticsTracker.getInstance().logDebug(getClass().getName(), "duelActivity is null");
			abortMatchSearch();
		}
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		
		// Every pause tries to cancel; if the match had not started and the user had not dismissed
		// the screen, the search is marked pending so onResume will leave the screen.
		cancelMatch();
		
		if(!matchStarted && !dismissed)
		{
			DuelManager.getInstance().setPending(true);
			DuelManager.getInstance().onEnterBackground();
		}
	}

	@Override
	public void onConnectionProblem() {
			// Shows a single connection-error overlay on the UI thread; the null check stops
			// repeated problems from stacking overlays.
			baseFacebookActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() 
			{
				setLoadingState(false);
				
				if(connectionErrorView == null && baseFacebookActivity != null)
				{
					connectionErrorView = new DuelOverlayPopup(baseFacebookActivity,"No Internet Connection", "Please, reconnect to the Internet and try again",connectionListener);
					((ViewGroup)rootView).addView(connectionErrorView);
					
				}	
			}	
		});
	}

	@Override
	public void onConnectionStabilized() 
	{
		setLoadingState(true);
	}
	
	@Override
	public void onAppOutdated() 
	{
		((DuelActivity) baseFacebookActivity).notifyAppOutdated();
	}
	
	@Override
	public void onMaintenance(){
		
	}
	
	private void setLoadingState(boolean on) 
	{
	}
	@Override
	public Dialog createDialog(final int dialogId) 
	{
		// Own dialogs are built only while the activity exists and the fragment is attached;
		// otherwise null is returned.
		Dialog dialog = null;
		
		// Both failure dialogs close the screen on OK, which cancels the search and returns to the
		// main screen.
		GenericDialog.ActionListener okAction = new GenericDialog.ActionListener() {
			@Override
			public void onAction() {
				closeScreen();
			}
		};

		if (baseFacebookActivity != null && isAdded()) 
		{
			if (dialogId == BaseActivity.DialogId.DUEL_FAILED_MATCH_IN_PROGRESS.ordinal()) 
			{
				dialog = new GenericDialog(this.baseFacebookActivity, String.format(getString(R.string.Duel_Failed_Match_In_Progress)),
						String.format(getString(R.string.General_OK)),
						okAction);
			} 
			else if (dialogId == BaseActivity.DialogId.DUEL_FAILED_TO_FIND_MATCH.ordinal()) 
			{
				dialog = new GenericDialog(this.baseFacebookActivity, String.format(getString(R.string.Duel_Failed_To_Find_Match)),
					String.format(getString(R.string.General_OK)),
					okAction);
			}
			else 
			{
				dialog = super.createDialog(dialogId);
			}
		}
		
		if(dialog != null)
		{
			// On dismiss the dialog is removed under its id, so the next request for that id
			// builds a new one.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
			{				
				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					if (baseFacebookActivity != null) 
					{
						baseFacebookActivity.removeDialog(dialogId);
					}	
				}
			});
		}
		

		return dialog;
	}
	
}
