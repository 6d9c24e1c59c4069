/*
 * Drives the duel lobby home screen from the lobby held by the DuelManager singleton. onCreateView
 * binds the views and either shows a loading overlay until the player loads or claims a chest
 * passed in the arguments. onResume registers this fragment as chest and player listener, and
 * onStop removes it. Player updates redraw the level, ranking and upgrade boxes. Chest updates and
 * a one-second Timer redraw the two gift boxes. Opening a chest saves the coin count first, so the
 * next player update can fly the gained coins to the header. Taps replace the content of Duel_Root
 * with another duel fragment, and onStop cancels every timer, handler and endless animator.
 */
package com.dorrevo.bikerace.duel.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easing.interpolators.EaseType;
import com.easing.interpolators.EaseInterpolator;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.activities.BaseFacebookFragment;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.BitmapCache;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.DuelLobby;
import com.dorrevo.bikerace.duel.DuelScreenListener;
import com.dorrevo.bikerace.duel.ghost.MatchResult;
import com.dorrevo.bikerace.duel.model.ChestSchedule;
import com.dorrevo.bikerace.duel.model.DuelPlayer;
import com.dorrevo.bikerace.duel.model.RankingEntry;
import com.dorrevo.bikerace.duel.model.UpgradeTimer;
import com.dorrevo.bikerace.multiplayer.LobbyView;
import com.dorrevo.bikerace.multiplayer.Match;
import com.dorrevo.bikerace.text.TimerUtil;
import com.dorrevo.bikerace.views.OutlineTextView;
import com.dorrevo.engine.geometry.GeometryUtils;
import com.dorrevo.facebook.FacebookUser;
import com.xinggang.motofree.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the duel home screen. It shows level, ranking, upgrade and gift boxes fed by
 * DuelLobby callbacks, and it routes taps to the other duel screens inside Duel_Root.
 */
public class DuelMainFragment extends BaseFacebookFragment
								implements DuelScreenListener, DuelLobby.PlayerListener,
										   DuelLobby.ChestListener,
										   DuelLobby.DuelEventListener,
										   LobbyView
{

	/**
	 * Lobby taken from the DuelManager singleton in onCreateView; it supplies the player, coins,
	 * pot size, upgrade state and unlock status read across this screen.
	 */
	private DuelLobby duelLobby;	
	/**
	 * DuelManager instance; it is fetched again in onResume, while duelLobby keeps the lobby it
	 * returned at creation.
	 */
	private DuelManager duelSession;

	/**
	 * Endless shine over the bottom gift fill. setGiftBottomFillProgress creates it lazily and
	 * drops it when the fill reaches zero; onStop also ends it.
	 */
	private ObjectAnimator fillAnimator;
	/**
	 * Sweep on the level box, running only while an upgrade is affordable; updateUpgradeBox stops
	 * it before each redraw.
	 */
	private ObjectAnimator levelBoxAnimator;
	private ObjectAnimator upgradeBoxAnimator;
	/**
	 * Posts the delayed chest claim when onCreateView finds a pending chest and the player is
	 * already loaded.
	 */
	private Handler handler;
	/**
	 * Drives the one-second upgrade countdown in scheduleUpgradeTimer; updateUpgradeBox reuses it
	 * while an upgrade is running.
	 */
	private Handler timerHandler;
	/**
	 * Main-thread handler the gift TimerTask posts to. onStop sets it to null, and onStart uses
	 * that null to rebuild it and restart the timer.
	 */
	private Handler uiHandler;
	/**
	 * Swaps the loading text back three seconds after showNewUserCreated.
	 */
	private Handler delayHandler;

	/**
	 * Upper bound on flying coin icons per reward animation once the total reaches 24; below that,
	 * one icon per coin in the total.
	 */
	final private int maxIconsPerBatch = 12;
	final private int maxIconsPerBatchTrophy = 12;
	
	View playButtonBackground;
	private View rankingBackground; 
	private ImageView upgradeBackground;
	private View historyBackground;
	private ImageView levelBoxBackground;
	private View giftTopBoxView;
	private View giftBottomBoxView;
	private View giftBottomSeparator;
	private ImageView upgradeFill;
	private ImageView giftTopFill;
	private ImageView giftBottomFill;
	private View giftBottomEffect;
	private View giftBottomEffectArea;
	private ImageView giftBottomBackground;
	private ImageView giftTopBackground;
	private ImageView giftTopGiftBox;
	private ImageView giftBottomGiftBox;
	private ImageView giftBottomGiftBox2;
	private ImageView giftBottomTimer;
	
	/**
	 * Full width in pixels of the gift fill bars, read from a dimension resource; both the top and
	 * the bottom fill are scaled against it.
	 */
	private float giftBottomFillWidth = 0;
	private float upgradeFillWidth = 0;
	private ImageView giftTopVictoryWings;
	/**
	 * Set by handleGiftClaim for the FREE chest; the next onPlayerUpdated animates coins from the
	 * bottom gift box and clears it.
	 */
	private boolean pendingTrophyReward = false;
	/**
	 * Set by handleGiftClaim for the VICTORY chest; consumed by onPlayerUpdated like the flag
	 * above.
	 */
	private boolean pendingVictoryReward = false;
	/**
	 * Coin count saved just before a chest is opened; onPlayerUpdated subtracts it from the new
	 * count to get the coins gained.
	 */
	private int pendingRewardAmount = 0;
	/**
	 * Taken from the arguments; when true, the next updateLevelTexts plays the level-up animation
	 * once and then clears it.
	 */
	private boolean showLevelAnimation = false;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Set when the upgrade countdown passes zero, which skips the first-visit popup check;
	 * onResume resets it.
	 */
	private boolean upgradeFinished = false;
	private TextView nextFreeLabel;
	
	private TextView levelValue;
	private TextView velocityValue;
	private TextView maxCoinsValue;
	private TextView countryLabel;
	private TextView countryValue;
	private TextView friendsValue;
	private TextView worldValue;
	private TextView upgradeValue;
	private TextView upgradeTimerValue;
	private TextView upgradeLabel;
	private ImageView upgradeCostIcon;

	private OutlineTextView topVictoryValue;
	private OutlineTextView bottomVictoryValue;
	
	private RelativeLayout rootLayout;
	private DuelHeaderView header;
		
	/**
	 * Display size in pixels, used only to size the random spread of reward icons.
	 */
	private int screenWidth;
	private int screenHeight;
	
	private View loadingContainer = null;
	private View loadingBike = null;
	private View loadingWheelLeft = null;
	private View loadingWheelRight = null;
	private View loadingBackButton = null;
	private TextView loadingText = null;
	private ObjectAnimator loadingWheelLeftAnimator = null;
	private ObjectAnimator loadingWheelRightAnimator = null;
    /**
     * Chest type from the arguments that should be opened as soon as the player is available;
     * cleared once it has been handed to handleGiftClaim.
     */
    private ChestSchedule.ChestType pendingUpgradeState;
	
	private static final String DUEL_MAIN_SHAREDPREFS = "duelmain";
	/**
	 * Preference key marking that the header popup was shown once; after that updateDuelInfo never
	 * shows it again.
	 */
	private static final String DUELHASSEENNAME = "hasseenname";
	/**
	 * Static, so it is reassigned from the current activity on each onCreateView.
	 */
	private static SharedPreferences sharedPrefs;

	
	/**
	 * Each navigation listener creates a new fragment on every tap and does nothing while no
	 * activity is attached.
	 */
	private final View.OnClickListener rankingClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (baseFacebookActivity != null)
			{
				DuelRankingFragment rankingFragment = new DuelRankingFragment();
				baseFacebookActivity.showFragment(R.id.Duel_Root, rankingFragment);
			}
		}
	};

	private final View.OnClickListener upgradeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (baseFacebookActivity != null)
			{
				DuelUpgradeFragment upgradeFragment = new DuelUpgradeFragment();
				baseFacebookActivity.showFragment(R.id.Duel_Root, upgradeFragment);
			}
		}
	};

	
	private final View.OnClickListener historyClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (baseFacebookActivity != null)
			{
				DuelHistoryFragment historyFragment = new DuelHistoryFragment();
				baseFacebookActivity.showFragment(R.id.Duel_Root, historyFragment);
			}
		}
	};

	private final View.OnClickListener playClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Buttons go disabled before either branch so the screen cannot be tapped again while
			// the next screen opens; onPlayerUpdated turns them back on.
			setButtonsEnabled(false);
			// A non-null end date means an upgrade is already running.
			boolean bikeIconInUse =  duelLobby.getUpgrade().getUpgradeEndDate() != null;
			// With the pot full and no upgrade running, the pot screen opens instead of
			// matchmaking, e.g. 500 coins with a 500 pot and no end date gives UPGRADE_OR_RACE.
			if ((duelLobby.getCoins() >= duelLobby.getCoinsPot())&& !bikeIconInUse){
				openOpenScreenDefault(PotFullFragment.PotState.UPGRADE_OR_RACE);
				return;
			}
			openFindingMatchScreen();
		}
	};
	
	private void openFindingMatchScreen() {
		if (baseFacebookActivity != null)
		{
			FindingMatchFragment findingFragment = new FindingMatchFragment();
			baseFacebookActivity.showFragment(R.id.Duel_Root, findingFragment);
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);
	}
	
	/**
	 * Coins fly from the centre top of the separator and trophies from the bottom gift box; a zero
	 * or negative amount skips its animation. Positions come from getX and getY, so the views must
	 * be laid out first.
	 */
	public void showRewards(int coins, int trophies) 
	{
		if(coins > 0)
		{
			animateCoinReward(coins, 
					giftBottomSeparator.getX() + giftBottomSeparator.getWidth()/2.0F, 
					giftBottomSeparator.getY()); 
		}
		if(trophies > 0)
		{
			animateTrophyReward(trophies, 
					giftBottomBoxView.getX() + giftBottomBoxView.getWidth()/2.0F, 
					giftBottomBoxView.getY());
		}
	}

	
	/**
	 * The player already holds the new total, so the count animates from total minus reward up to
	 * the total, e.g. 1200 with 200 earned runs 1000 to 1200.
	 */
	public void animateCoinReward(int coins, float startX, float startY)
	{
		int finalValue = duelLobby.player.getCoinsCount();
		int initialValue = finalValue - coins; 
		animateCoins(initialValue, finalValue, startX, startY);
	}

	public void animateCoins(int initialValue, int finalValue, float startX, float startY)
	{
		header.animateCoins(initialValue, finalValue, 400, 200);
		
		// The icon count depends on the final total, not on the reward: 1200 gives n = 100 and 12
		// icons, 20 gives n = 1 and 20 icons, and 0 gives no icons.
		int n = finalValue / maxIconsPerBatch;
		final int count = (n > 1) ? maxIconsPerBatch : finalValue;
		final ImageView[] icons = new ImageView[count];

		Random random = new Random();
		
		float finalX = header.getCoinIconPosition()[0];
		float finalY = header.getCoinIconPosition()[1];
		
		for (int i=0; i < count; i++){
			// Each icon shifts the start point by a random offset in [-w/40, w/40), and the
			// offsets add up along the loop, e.g. for a width of 1080 each step is -27 to 26 px.
			// nextInt needs the width and height to be at least 20 px.
			int randomX = (random.nextInt(screenWidth/20) -screenWidth/40);
			int randomY = (random.nextInt(screenHeight/20) -screenHeight/40);
			startX += randomX;
			startY += randomY;
			
			// Each icon is added to rootLayout, flies to the header icon in 600 ms starting 20 ms
			// after the one before, and removes itself at the end; 12 icons finish after 820 ms.
			icons[i] = new ImageView(baseFacebookActivity);
			icons[i].setBackgroundResource(R.drawable.duel_icon_coin);
			
			final int iconIndex = i;
			rootLayout.addView(icons[iconIndex]);
			icons[i].setX(startX);
			icons[i].setY(startY);
				icons[iconIndex].animate()
					.x( finalX)
					.y( finalY )
					.setInterpolator(new EaseInterpolator(EaseType.LINEAR))
					.setDuration(600)
					.setStartDelay(i * 20)
					.withEndAction(new Runnable(){
						public void run(){
							icons[iconIndex].setVisibility(View.INVISIBLE);
							rootLayout.removeView(icons[iconIndex]);
						}
					})
					.start();
		}
	}
	
	/**
	 * Same as the coin path, but with the trophy count, the trophy drawable and the header's
	 * trophy icon position.
	 */
	public void animateTrophyReward(int trophies, float startX, float startY)
	{
		int finalValue = duelLobby.player.getTrophies();
		int initialValue = finalValue - trophies; 
		animateTrophies(initialValue, finalValue, startX, startY);
	}

	public void animateTrophies(int initialValue, int finalValue, float startX, float startY)
	{
		header.animateTrophies(initialValue, finalValue, 400, 200);
		
		// Same capping as coins: a trophy total of at least 24 shows 12 icons, and a smaller total
		// shows one icon per trophy.
		int n = finalValue / maxIconsPerBatchTrophy;
		final int count = (n > 1) ? maxIconsPerBatchTrophy : finalValue;
		final ImageView[] icons = new ImageView[count];

		Random random = new Random();
		
		float finalX = header.getTrophyIconPosition()[0];
		float finalY = header.getTrophyIconPosition()[1];
		
		for (int i=0; i < count; i++){
			int randomX = (random.nextInt(screenWidth/20) -screenWidth/40);
			int randomY = (random.nextInt(screenHeight/20) -screenHeight/40);
			startX += randomX;
			startY += randomY;
			
			icons[i] = new ImageView(baseFacebookActivity);
			icons[i].setBackgroundResource(R.drawable.duel_icon_trophy);
			
			final int iconIndex = i;
			rootLayout.addView(icons[iconIndex]);
			icons[i].setX(startX);
			icons[i].setY(startY);
				icons[iconIndex].animate()
					.x( finalX)
					.y( finalY )
					.setInterpolator(new EaseInterpolator(EaseType.LINEAR))
					.setDuration(600)
					.setStartDelay(i * 20)
					.withEndAction(new Runnable(){
						public void run(){
							icons[iconIndex].setVisibility(View.INVISIBLE);
							rootLayout.removeView(icons[iconIndex]);
						}
					})
					.start();
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.duel_main_fragment, container, false);

		super.onCreateView(inflater, container, savedInstanceState);

		// Any Exception during setup is logged and the activity's back action runs, which leaves
		// this screen; an Error is logged and rethrown.
		try
		{
			sharedPrefs = baseFacebookActivity.getSharedPreferences(DUEL_MAIN_SHAREDPREFS, Context.MODE_PRIVATE);

			uiHandler = new Handler();
			
			// Both widths are read once in pixels and later scaled by the fill fractions.
			giftBottomFillWidth = baseFacebookActivity.getResources().getDimension(R.dimen.Duel_Main_GiftBottomFill_Width);
			upgradeFillWidth = baseFacebookActivity.getResources().getDimension(R.dimen.Duel_Main_UpgradeFill_Width);
			
			baseFacebookActivity.setDefaultLayoutFont(rootView.findViewById(R.id.DuelMain_Root));
			playButtonBackground = rootView.findViewById(R.id.Duel_PlayButton_Background);
			header = (DuelHeaderView)rootView.findViewById(R.id.Duel_Header_View);			
			header.setDuelHeaderInteractor(this);
			// The header gets the activity through a WeakReference, so the header alone does not
			// keep the activity reachable.
			header.setActivity(new WeakReference<>(baseFacebookActivity));
			playButtonBackground.setOnClickListener(playClickListener);
			duelSession = DuelManager.getInstance();
			duelLobby = duelSession.getLobby();

			rootLayout = (RelativeLayout)rootView.findViewById(R.id.DuelMain_Root);
			levelValue = (TextView)rootView.findViewById(R.id.Duel_LevelBox_LevelValue);
			velocityValue = (TextView)rootView.findViewById(R.id.Duel_LevelBox_VelocityValue);
			maxCoinsValue = (TextView)rootView.findViewById(R.id.Duel_LevelBox_MaxCoinsValue);
			countryLabel = (TextView)rootView.findViewById(R.id.Duel_RankingBox_CountryLabel);
			countryValue = (TextView)rootView.findViewById(R.id.Duel_RankingBox_CountryValue);
			friendsValue = (TextView)rootView.findViewById(R.id.Duel_RankingBox_FriendsValue);
			worldValue = (TextView)rootView.findViewById(R.id.Duel_RankingBox_WorldValue);
			upgradeValue = (TextView)rootView.findViewById(R.id.Duel_UpgradeBox_UpgradeValue);
			upgradeTimerValue = (TextView)rootView.findViewById(R.id.Duel_UpgradeBox_TimerValue);
			upgradeLabel = (TextView)rootView.findViewById(R.id.Duel_UpgradeBox_UpgradeLabel);
			upgradeCostIcon = (ImageView)rootView.findViewById(R.id.Duel_UpgradeBox_CostIcon);
			bottomVictoryValue = (OutlineTextView)rootView.findViewById(R.id.Duel_GiftBottomBox_VictoryValue);
			topVictoryValue = (OutlineTextView)rootView.findViewById(R.id.Duel_GiftTopBox_VictoryValue);
			giftBottomBackground = (ImageView)rootView.findViewById(R.id.Duel_GiftBottomBox_Background);
			giftTopBackground = (ImageView)rootView.findViewById(R.id.Duel_GiftTopBox_Background);
			giftTopFill = (ImageView)rootView.findViewById(R.id.Duel_GiftTop_Fill);
			giftBottomFill = (ImageView)rootView.findViewById(R.id.Duel_GiftBottom_Fill);
			giftBottomEffectArea = rootView.findViewById(R.id.Duel_GiftBottom_EffectArea);
			giftBottomEffect = rootView.findViewById(R.id.Duel_GiftBottom_Effect);
			giftTopGiftBox = (ImageView)rootView.findViewById(R.id.Duel_GiftTopBox_GiftBox);
			giftBottomGiftBox = (ImageView)rootView.findViewById(R.id.Duel_GiftBottomBox_GiftBox);
			giftBottomGiftBox2 = (ImageView)rootView.findViewById(R.id.Duel_GiftBottomBox_GiftBox2);
			giftBottomTimer = (ImageView)rootView.findViewById(R.id.Duel_GiftBottomBox_Timer);
			giftTopVictoryWings = (ImageView)rootView.findViewById(R.id.Duel_GiftTopBox_VictoryWings);

			giftBottomBackground.setOnClickListener(giftBottomClickListener);
			giftTopBackground.setOnClickListener(giftTopClickListener);
			nextFreeLabel = (TextView)rootView.findViewById(R.id.Duel_GiftBottomBox_NextFreeLabel);

			rankingBackground = rootView.findViewById(R.id.Duel_RankingBox_Background);
			rankingBackground.setOnClickListener(rankingClickListener);
			upgradeBackground = (ImageView)rootView.findViewById(R.id.Duel_UpgradeBox_Background);
			upgradeFill = (ImageView)rootView.findViewById(R.id.Duel_Upgrade_Fill);
			upgradeBackground.setOnClickListener(upgradeClickListener);
			historyBackground = rootView.findViewById(R.id.Duel_HistoryBox_Background);
			historyBackground.setOnClickListener(historyClickListener);
			giftTopBoxView = rootView.findViewById(R.id.Duel_GiftTopBox_GiftBox);
			giftBottomBoxView = rootView.findViewById(R.id.Duel_GiftBottomBox_GiftBox);
			giftBottomSeparator = rootView.findViewById(R.id.Duel_GiftBottomBox_Separator);
			levelBoxBackground = (ImageView)rootView.findViewById(R.id.Duel_LevelBox_Background);

			loadingContainer = rootView.findViewById(R.id.DuelMain_LoadingContainer);
			loadingBike = rootView.findViewById(R.id.DuelMain_Loading_Bike);
			loadingWheelLeft = rootView.findViewById(R.id.DuelMain_Loading_WheelLeft);
			loadingWheelRight = rootView.findViewById(R.id.DuelMain_Loading_WheelRight);
			loadingBackButton = rootView.findViewById(R.id.DuelMain_Loading_BackButton);
			loadingText = (TextView) rootView.findViewById(R.id.DuelMain_Loading_Text);
			loadingBackButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					closeScreen();
				}
			});

			// Display metrics give the pixel size used by the reward icon spread.
			final DisplayMetrics metrics = new DisplayMetrics();
			baseFacebookActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;

			// Reward positions depend on laid-out views, so they wait for the first layout pass of
			// the header; the listener removes itself and runs once.
			ViewTreeObserver viewTreeObserver = header.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout() {
					MatchResult matchResult = DuelManager.matchResult;
					
					// Rewards of the last match are animated once the header is laid out
					if(matchResult != null){
						showRewards(matchResult.getCoinsEarned(), matchResult.getTrophiesEarned());
						// Clearing the static result keeps the same match from animating again
						// when the screen is created anew.
						DuelManager.matchResult = null;						
					}
					if(DuelManager.getInstance().headerHighlightPending){
						DuelManager.getInstance().headerHighlightPending = false;
						header.showOverlay();
					}						
					
					header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
            // The gift refresh timer is started here and again in onStart after onStop cancels it.
            startGiftRefreshTimer();

			// The arguments may carry a finished-upgrade flag that triggers the level animation,
			// and a chest to open on arrival.
			Bundle args = getArguments();
			ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(args);
			showLevelAnimation = reader.getDuelHasFinishedUpgrade();

            pendingUpgradeState = reader.getDuelPendingOpenChest();

            // Both fills start empty until the first chest update or timer tick redraws them.
            setGiftTopFillProgress(0f);

            setGiftBottomFillProgress(0f);
            DuelPlayer player = duelLobby.player;
            // A null uid means the player has not loaded yet. The overlay stays up and a load is
            // requested only while the session is active; onPlayerUpdated later hides the overlay
            // and handles any pending chest.
            if ( player.getUid() == null ) {
				showLoading(true);
				if (duelSession.isActive()){
					duelLobby.loadPlayer();
				}
			}
			else {
				showLoading(false);
				// The chest type is copied to a final local because the field is cleared right
				// after the 300 ms claim is posted.
				final ChestSchedule.ChestType chestType = pendingUpgradeState;
				if (pendingUpgradeState != null){
					if (handler == null){
						handler = new Handler();
					}
					handler.postDelayed(new Runnable(){
						public void run(){
							handleGiftClaim(chestType);
						}
					}, 300);
					pendingUpgradeState = null;
				}
			}
            // Buttons stay disabled until the session reports active.
            setButtonsEnabled(DuelManager.getInstance().isActive());
		}
		catch (Exception e)
		{
			AnalyticsTracker.getInstance().logExceptionWithMessage(
							this.getClass().getName(),
							"onCreate",
							e
					);
			if (baseFacebookActivity != null)
			{
				baseFacebookActivity.onBackPressed();
			}
		}
		catch (Error e)
		{
			AnalyticsTracker.getInstance().logErrorWithMessage(
							this.getClass().getName(),
							"onCreate",
							e
					);
			throw e;
		}

		return rootView;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onStart()
	{
		try
		{
			super.onStart();
			// uiHandler is null only after onStop, or when setup failed before creating it. The
			// first onStart after onCreateView finds it set and does not start a second timer.
			if (uiHandler == null) {
				uiHandler = new Handler();
				startGiftRefreshTimer();
			}
		}
		catch (Exception e)
		{
			AnalyticsTracker.getInstance().logExceptionWithMessage(
							this.getClass().getName(),
							"onStart",
							e
					);
		}
		catch (Error e)
		{
			AnalyticsTracker.getInstance().logErrorWithMessage(
							this.getClass().getName(),
							"onStart",
							e
					);
			throw e;
		}
	}

	@Override
	public void onResume()
	{
		try
		{
			super.onResume();
			
			duelSession = DuelManager.getInstance();

			// Listeners are added on each resume and removed in onStop. The ranking listener is
			// added only later, in onPlayerUpdated.
			duelLobby.addListener((DuelLobby.ChestListener)this);
			duelLobby.addListener((DuelLobby.PlayerListener)this);
			
			upgradeFinished = false;
			
			
			DuelPlayer player = duelLobby.player;
			// A loaded player is drawn at once, without waiting for the refresh below.
			if (player != null && player.getUid() != null) {
				updateDuelInfo(player);
			}
			
			BikeRaceApplication bikeRaceApplication = (BikeRaceApplication)baseFacebookActivity.getApplication();
			// Music resumes here only if the window already has focus; otherwise
			// onWindowFocusChanged resumes it.
			if (baseFacebookActivity.hasWindowFocus())
			{
				bikeRaceApplication.getMusicManager().resumeMusic();
			}

            if ( !DuelManager.getInstance().isActive() ) {
                showLoading(true);
            }
			duelLobby.refresh();
			// Returning to this screen marks no race as started or finished.
			duelSession.setRaceStarted(false);
			duelSession.setRaceFinished(false);
		}
		catch (Exception e)
		{
			AnalyticsTracker.getInstance().logExceptionWithMessage(
							this.getClass().getName(),
							"onResume",
							e
					);
		}
		catch (Error e)
		{
			AnalyticsTracker.getInstance().logErrorWithMessage(
							this.getClass().getName(),
							"onResume",
							e
					);
			throw e;
		}
	}
    
    @Override
	public void onPause()
	{
		try
		{
			super.onPause();
		}
		catch (Exception e)
		{
			AnalyticsTracker.getInstance().logExceptionWithMessage(
							this.getClass().getName(),
							"onPause",
							e
					);
		}
		catch (Error e)
		{
			AnalyticsTracker.getInstance().logErrorWithMessage(
							this.getClass().getName(),
							"onPause",
							e
					);
			throw e;
		}
	}

	@Override
	public void onStop()
	{
		try
		{
			super.onStop();
			
			// All three listeners are removed here; the ranking listener may not have been added,
			// because that happens only after a player update.
			duelSession.getLobby().removeListener((DuelLobby.ChestListener)this);
			duelSession.getLobby().removeListener((DuelLobby.PlayerListener)this);
			duelSession.getLobby().removeListener(duelListener);

			if (DuelManager.matchStore != null)
			{
				duelSession.matchStore.removeListener(this);
			}

			// Each animator is ended, cancelled and dropped, so no endless animation keeps running
			// while the screen is stopped.
			if(fillAnimator != null){
				fillAnimator.end();
				fillAnimator.cancel();
				fillAnimator = null;
			}

			if(levelBoxAnimator != null){
				levelBoxAnimator.end();
				levelBoxAnimator.cancel();
				levelBoxAnimator = null;
			}
			if(upgradeBoxAnimator != null){
				upgradeBoxAnimator.end();
				upgradeBoxAnimator.cancel();
				upgradeBoxAnimator = null;
			}

			TimerUtil.cancelAndPurge(timer);
		
			// A null uiHandler is the signal onStart uses to rebuild the handler and restart the
			// gift timer.
			if(uiHandler != null){
				uiHandler.removeCallbacksAndMessages(null);
				uiHandler = null;
			}

			if(timerHandler != null){
				timerHandler.removeCallbacksAndMessages(null);
				timerHandler = null;
			}
			
			if(delayHandler != null){
				delayHandler.removeCallbacksAndMessages(null);
				delayHandler = null;
			}
			
			if(handler != null){
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
			
		}
		catch (Exception e)
		{
			AnalyticsTracker.getInstance().logExceptionWithMessage(
							this.getClass().getName(),
							"onStop",
							e
					);
		}
		catch (Error e)
		{
			AnalyticsTracker.getInstance().logErrorWithMessage(
							this.getClass().getName(),
							"onStop",
							e
					);
			throw e;
		}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			super.onDestroy();
		}
		catch (Exception e)
		{
			AnalyticsTracker.getInstance().logExceptionWithMessage(
							this.getClass().getName(),
							"onDestroy",
							e
					);
		}
		catch (Error e)
		{
			AnalyticsTracker.getInstance().logErrorWithMessage(
							this.getClass().getName(),
							"onDestroy",
							e
					);
			throw e;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean success)
	{
		// Music resumes only when focus is regained while the activity is resumed.
		if (baseFacebookActivity != null && baseFacebookActivity.isActivityResumed() && success)
		{
			((BikeRaceApplication)baseFacebookActivity.getApplication()).getMusicManager().resumeMusic();
		}
	}

	@Override
	public void onSessionLoaded(FacebookUser facebookUser)
	{
		// A null user is ignored; otherwise the user is passed to DuelManager.
		if (facebookUser != null)
		{
			DuelManager.getInstance().setResult(facebookUser);
		}
	}

	
	@Override
	public View getRootView()
	{
		// Returns the inner DuelMain_Root view, or null before inflation.
		return rootView != null ? rootView.findViewById(R.id.DuelMain_Root) : null;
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
	public void onOpenApp() {}

	@Override
	public void onCloseApp() {}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public BitmapCache.BackgroundId getBackgroundType()
	{
		return BitmapCache.BackgroundId.DUEL; 
	}

	@Override
	public void closeScreen() {
		
		// Back closes one layer per call: first the header overlay, then the header popup, and
		// only then the session is dropped and the app returns to the main screen.
		if(header != null && header.isOverlayShowing()){
			header.onComplete();
			return;
		}
		else if(header != null && header.isPopupShown()){
			header.hidePopup();
			return;
		}
		
		releaseDuelSession();
		leaveToMainScreen();		
	}

	private void releaseDuelSession() {
		if (DuelManager.session != null)
		{
			// Disconnects the static session if one exists.
			duelSession.session.disconnect();
		}
	}


	@Override
	public Dialog createDialog(final int dialogId)
	{
		// Both the button and closing the dialog lead to closeScreen, so these errors leave the
		// duel screen.
		final GenericDialog.ActionListener actionListener = new GenericDialog.ActionListener()
		{
			@Override
			public void onAction()
			{
				closeScreen();
			}
		};
		GenericDialog.CloseListener closeListener = new GenericDialog.CloseListener()
		{
			@Override
			public void onClose()
			{
				actionListener.onAction();
			}
		};

		Dialog dialog = null;
		// No dialog is built when no activity is attached or the fragment is not added; null is
		// returned then.
		if (baseFacebookActivity != null && isAdded())
		{
			if (dialogId == BaseActivity.DialogId.FEST_FINISH_RECOVER.ordinal())
			{
				dialog = new GenericDialog(baseFacebookActivity, String.format(getString(R.string.Fest_Finish_Facebook_Login)),
												String.format(getString(R.string.General_OK)), actionListener,
												closeListener, true);
			}
			else if (dialogId == BaseActivity.DialogId.DUEL_FAILED_TO_CREATE_PLAYER.ordinal())
			{
				dialog = new GenericDialog(baseFacebookActivity, String.format(getString(R.string.Duel_Failed_To_Create_Player)),
						String.format(getString(R.string.General_OK)), actionListener,
						closeListener, true);
			}
			else if (dialogId == BaseActivity.DialogId.DUEL_FAILED_TO_UPDATE_PLAYER.ordinal())
			{
				dialog = new GenericDialog(baseFacebookActivity, String.format(getString(R.string.Duel_Failed_To_Update_Player)),
						String.format(getString(R.string.General_OK)), actionListener,
						closeListener, true);
			}
			else if (dialogId == BaseActivity.DialogId.DUEL_FAILED_TO_UPDATE_CHEST.ordinal())
			{
				// The chest failure dialog gets only an OK label and a null action, so it does not
				// lead to closeScreen.
				dialog = new GenericDialog(baseFacebookActivity, String.format(getString(R.string.Duel_Failed_To_Update_Chest)),
						String.format(getString(R.string.General_OK)), null);
			}
			else
			{
				dialog = super.createDialog(dialogId);
			}
		}

		if (dialog != null)
		{
			// Removing the id on dismiss makes the next request for the same id build a new
			// dialog.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialogInterface)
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

	@Override
	public boolean shouldOverrideUrl(String msg) {
		// Any message opens the shop and is reported as handled by returning true.
		return handleDialogError(msg, 0);
	}

	protected boolean handleDialogError(String msg, int positiveButtonRId) {
		openShopScreen();
		return true;
	}

	private void leaveToMainScreen()
	{
			// The activity is fetched again here. The session is reset before MainActivity starts
			// with the MAIN fragment, and the duel activity finishes with a fade.
			baseFacebookActivity = getBaseFacebookActivity();		
            if (baseFacebookActivity != null)
            {
            	duelSession.reset();
            	
            	Intent intent = new Intent();
            	intent.setClass(baseFacebookActivity, MainActivity.class);
            	intent.putExtras(new ActivityIntents.ExtrasBuilder().withMainFragment(MainActivity.ScreenType.MAIN).getBundle());
            	baseFacebookActivity.startActivityAndFinish(intent,
            										R.anim.fade_in_transiction,
            										R.anim.fade_out_transiction);
            }
	}

	private void openShopScreen() {
		if (baseFacebookActivity != null)
		{
			DuelShopFragment duelShop = new DuelShopFragment();
			baseFacebookActivity.showFragment(R.id.Duel_Root, duelShop);
		}	
	}


	/**
	 * Opens the pot screen with no chest attached.
	 */
	private void openOpenScreenDefault(PotFullFragment.PotState potState) {
		openUpgradeScreen(potState, null);
	}

	/**
	 * The pot screen receives its state and, for gift taps, the chest that was tapped.
	 */
	private void openUpgradeScreen(PotFullFragment.PotState potState, ChestSchedule.ChestType chestType) {
		if (baseFacebookActivity != null)
		{
			PotFullFragment potFullFragment = new PotFullFragment();
			potFullFragment.setArguments(new ActivityIntents.ExtrasBuilder().withDuelPotFullState(potState).withDuelPendingOpenChest(chestType).getBundle());
			baseFacebookActivity.showFragment(R.id.Duel_Root, potFullFragment);
		}	
	}

	private void openLeaguesScreen() {
		if (baseFacebookActivity != null)
		{
			DuelLeaguesFragment duelLeagues = new DuelLeaguesFragment();
			// The leagues screen gets DuelActivity.ScreenType.MAIN as its duel fragment extra.
			Bundle args = new ActivityIntents.ExtrasBuilder().withDuelFragment(DuelActivity.ScreenType.MAIN).getBundle();
			duelLeagues.setArguments(args);
			baseFacebookActivity.showFragment(R.id.Duel_Root, duelLeagues);
		}	
	}

	/**
	 * These list-view callbacks have no effect on this screen.
	 */
	@Override
	public void setRefreshing(boolean beRefreshing) {}

	@Override
	public void setEmptyVisible(boolean visible) {}

	@Override
	public void showGames(List<Match> games, int cachedDataSize, int totalSize, boolean showPartial,
			boolean fromServer) {}

	@Override
	public void setLoading(boolean visible, boolean showListDisabler) {}

	@Override
	public void showMessage(String message) {}
	
	@Override
	public void onPlayerUpdated(final DuelPlayer player)
    {
        if ( baseFacebookActivity != null ) {
            // The update may arrive off the main thread, so all view work runs through
            // runOnUiThread.
            baseFacebookActivity.runOnUiThread( new Runnable() {
                @Override
                public void run()
                {
                	updateDuelInfo(player);
                	
                	showLoading(false);
                	// Ranking updates are listened for only after the first player update, so
                	// friend rank is computed against a loaded player.
                	duelLobby.addListener(duelListener);
                	
    				// A chest from the arguments that could not be claimed at creation, because
    				// the player was not loaded, is claimed now.
    				if (pendingUpgradeState != null){
    					handleGiftClaim(pendingUpgradeState);
    					pendingUpgradeState = null;
    				}
    				
    				if(pendingTrophyReward){
    					float x = giftBottomBoxView.getX() + giftBottomBoxView.getWidth()/2.0F;
    					float y = giftBottomBoxView.getY();
    					// Coins gained are the new count minus the saved count, e.g. 800 before
    					// and 950 now gives 150, animated from 800 to 950.
    					animateCoinReward(player.getCoinsCount() - pendingRewardAmount, x, y);
    					pendingTrophyReward = false;
    					pendingRewardAmount = 0;
    				}
    				if(pendingVictoryReward){
    					// The top box start point is offset by half the separator's width and
    					// height.
    					float x = giftTopBoxView.getX() + giftBottomSeparator.getWidth()/2.0F;
    					float y = giftTopBoxView.getY() + giftBottomSeparator.getHeight()/2.0F;
    					
    					animateCoinReward(player.getCoinsCount() - pendingRewardAmount, x, y);    				
    					pendingVictoryReward = false;
    					pendingRewardAmount = 0;
    				}    			              
				   // Re-enables the buttons that a play tap or a connection problem disabled.
				   setButtonsEnabled(true);
                }
            } );
        }
    }

	@Override
	public void showNotice(String message) {}

	@Override
	public void onPlayerUpdateFailed() {
		// This dialog's OK and close both lead to closeScreen.
		baseFacebookActivity.showDialogById(BaseActivity.DialogId.DUEL_FAILED_TO_UPDATE_PLAYER.ordinal());
	}

	@Override
	public void onMoreRubiesClick()
	{
		openShopScreen();
	}
    
	@Override
	public void onMoreCoinsClick()
	{
		openShopScreen();
	}

	@Override
	public void onLeagueClick()
	{
		openLeaguesScreen();
	}

	@Override
	public void onBackClick()
	{
		closeScreen();
	}


	/**
	 * The free chest opens only when it is ready and the duel is unlocked. If the coins also cover
	 * the upgrade cost, the pot screen opens instead, offering FINISH_OR_OPEN while an upgrade
	 * runs and UPGRADE_OR_OPEN otherwise. Any exception is printed and the tap is ignored.
	 */
	public View.OnClickListener giftBottomClickListener = new View.OnClickListener()
	{	
		@Override
		public void onClick(View v)
		{
			try{
				ChestSchedule chest = duelLobby.player.getListener();
				if(chest != null){
					if (chest.getFreeChestState() == ChestSchedule.ChestState.READY_TO_OPEN && duelLobby.isUnlocked())
					{
						if (duelLobby.getCoins() >= duelLobby.getUpgrade().getCoinsToUpgrade()) {
							if (duelLobby.getUpgrade().getUpgradeEndDate() != null){
								openUpgradeScreen(PotFullFragment.PotState.FINISH_OR_OPEN, ChestSchedule.ChestType.FREE);
							}
							else {
								openUpgradeScreen(PotFullFragment.PotState.UPGRADE_OR_OPEN, ChestSchedule.ChestType.FREE);
							}
							return;
						}
						handleGiftClaim(ChestSchedule.ChestType.FREE);
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
		}
	};
	/**
	 * Same flow as the bottom box for the VICTORY chest, except that the unlock status is not
	 * checked.
	 */
	public View.OnClickListener giftTopClickListener = new View.OnClickListener()
	{	
		@Override
		public void onClick(View v)
		{
			try{
				ChestSchedule chest = duelLobby.player.getListener();
				if(chest != null){
					if (chest.getVictoryChestState() == ChestSchedule.ChestState.READY_TO_OPEN)
					{
						if (duelLobby.getCoins() >= duelLobby.getUpgrade().getCoinsToUpgrade()) {
							if (duelLobby.getUpgrade().getUpgradeEndDate() != null){
								openUpgradeScreen(PotFullFragment.PotState.FINISH_OR_OPEN, ChestSchedule.ChestType.VICTORY);
							}
							else {
								openUpgradeScreen(PotFullFragment.PotState.UPGRADE_OR_OPEN, ChestSchedule.ChestType.VICTORY);
							}
							return;
						}
						handleGiftClaim(ChestSchedule.ChestType.VICTORY);
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
		}
	};

    public void updateDuelInfo(DuelPlayer duelPlayer) {
    	
    	// Updates are dropped unless the activity is active, this is its current fragment and the
    	// fragment is added, so lobby callbacks for a hidden screen leave its views alone.
    	if ( baseFacebookActivity == null 
    			|| !baseFacebookActivity.isActive() 
    			|| baseFacebookActivity.getFragment() != this
    			|| !isAdded() ) return;
		
        header.setPlayer(duelPlayer);      
        updateLevelTexts(duelPlayer.getUpgradeCost(), duelPlayer.getCoinsPot(), duelPlayer.getBikeLevel());
        updateRankingTexts(duelPlayer.getFriendsRank(), duelPlayer.getLocalRank(), duelPlayer.getGlobalRank());
        updateUpgradeBox(duelPlayer.getUpgradeInfo());

        // The popup appears at most once, since the flag is saved, and only when the duel is
        // unlocked and the upgrade has not just finished.
        if (!upgradeFinished) {
        	boolean hasShown = sharedPrefs.getBoolean(DUELHASSEENNAME, false);
        	if (duelLobby.isUnlocked() && !hasShown){
            	sharedPrefs.edit().putBoolean(DUELHASSEENNAME, true).apply();
            	GeometryUtils.commitInBackground(sharedPrefs);
    			header.showPopup();           	
            }
        }
        
    }

	/**
	 * The level is always displayed as level + 1, e.g. 4 shows "5 ". With the animation flag set,
	 * the old value squashes to 5% height over 400 ms after 300 ms, switches to the new value,
	 * springs to 1.6x over one second and then settles back to 1.0.
	 */
	public void updateLevelTexts(int velocity, int maxCoins, final int level) {
		velocityValue.setText(String.valueOf(velocity) + " ");
		maxCoinsValue.setText(String.valueOf(maxCoins) + " ");
		if(showLevelAnimation){
			// Cleared before the animation starts, so later updates show the level without
			// animating.
			showLevelAnimation = false;
			levelValue.setText(String.valueOf(level) + " ");
			levelValue.animate()
				.scaleY(0.05F)
				.setStartDelay(300)
				.setDuration(400)
				.setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT))
		        .setListener(new Animator.AnimatorListener()
		        {

					@Override
					public void onAnimationStart(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {
						
						levelValue.setText(String.valueOf(level+1) + " ");
						
						levelValue.animate()
							.scaleY(1.6F)
							.scaleX(1.6F)
							.setDuration(1000)
							.setInterpolator(new EaseInterpolator(EaseType.ELASTIC_OUT))
				    		.setListener(new Animator.AnimatorListener()
				    		{
								@Override
								public void onAnimationStart(Animator animation) {}

								@Override
								public void onAnimationEnd(Animator animation) {

									
						    		levelValue.animate()
						    			.scaleX(1.0F)
						    			.scaleY(1.0F)
						    			.setInterpolator(new EaseInterpolator(EaseType.LINEAR))
						    			.setListener(null)
						    			.start();										
								}

								@Override
								public void onAnimationCancel(Animator animation) {}

								@Override
								public void onAnimationRepeat(Animator animation) {}
				    		})
					        .start();

					}

					@Override
					public void onAnimationCancel(Animator animation) {}

					@Override
					public void onAnimationRepeat(Animator animation) {}
		        })
				.start();

		} else {
			levelValue.setText(String.valueOf(level+1) + " ");
		}
	}

	public void updateRankingTexts(long friends, long country, long world) {
		friendsValue.setText( formatRank(friends) );
		countryValue.setText( formatRank(country) );
		worldValue.setText( formatRank(world) );
		// The country code must be non-null, because toUpperCase is called on it.
		countryLabel.setText( " " + duelLobby.getCountryCode().toUpperCase() + " " );
	}

	/**
	 * Draws one of three states: an upgrade running (end date set), an upgrade affordable, or
	 * coins still short of the cost.
	 */
	public void updateUpgradeBox(UpgradeTimer upgrade) {
		View upgradeTimerIcon = rootView.findViewById(R.id.Duel_UpgradeBox_TimerIcon);
		View upgradeTimerLabel = rootView.findViewById(R.id.Duel_UpgradeBox_TimerLabel);
		TextView velocityBonus = (TextView)rootView.findViewById(R.id.Duel_LevelBox_VelocityBonus);
		TextView maxCoinsBonus = (TextView)rootView.findViewById(R.id.Duel_LevelBox_MaxCoinsBonus);
		TextView levelLabel = (TextView)rootView.findViewById(R.id.Duel_LevelBox_LevelLabel);
		ImageView levelUpIcon = (ImageView)rootView.findViewById(R.id.Duel_LevelBox_LevelUpIcon);

		// Every effect and highlight is reset first so that switching states leaves none of the
		// previous state's bonus, colours or sweep.
		if (levelBoxAnimator != null) {
			levelBoxAnimator.end();
			levelBoxAnimator.cancel();
			levelBoxAnimator = null;
		}
		rootView.findViewById(R.id.Duel_LevelBox_Effect).animate().cancel();		
		
		velocityBonus.setVisibility(View.GONE);
		maxCoinsBonus.setVisibility(View.GONE);
		levelUpIcon.setVisibility(View.GONE);
		velocityValue.setAlpha(1f);
		maxCoinsValue.setAlpha(1f);
		levelLabel.setTextColor(Color.parseColor("#A1703E"));
		levelValue.setTextColor(Color.parseColor("#895E32"));
		
		if (upgrade.getUpgradeEndDate() != null){

			levelBoxBackground.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_main_powerbox_default));
			upgradeBackground.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_main_btn_upgrade_green));
			setUpgradeFillProgress(0f);
			upgradeTimerIcon.setVisibility(View.VISIBLE);
			upgradeTimerLabel.setVisibility(View.VISIBLE);						
			upgradeTimerValue.setVisibility(View.VISIBLE);
			String time = " " + upgrade.getUpgradeTimeTextPlusOne(true);
			upgradeTimerValue.setText(time);
			upgradeLabel.setText("FINISH UPGRADE NOW ");
			upgradeLabel.setTextColor(Color.parseColor("#417505"));
			upgradeLabel.setAlpha(1);
			upgradeCostIcon.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_icon_ruby));
			upgradeValue.setText(String.valueOf(upgrade.getGemCost()) + " ");
			upgradeValue.setTextColor(Color.parseColor("#417505"));
			upgradeValue.setAlpha(0.70f);
			
			// The handler is reused on each refresh while an upgrade is running and its pending
			// countdown is dropped first; onStop removes the handler it finds in this field.
			if (timerHandler == null) {
				timerHandler = new Handler();
			} else {
				timerHandler.removeCallbacksAndMessages(null);
			}
			// The countdown starts after the handler exists; otherwise scheduleUpgradeTimer would
			// show the time but post no tick.
			scheduleUpgradeTimer(upgrade);
			startEffectAnimations(false);
		}
		else {
			if (duelLobby.getCoins() >= upgrade.getCoinsToUpgrade()){
				// Velocity bonus is the next level's cost value minus the current one, e.g. 45 -
				// 40 shows "+5 "; a bonus of zero or less stays hidden.
				long secondBonus = duelLobby.player.upgradeCostForLevel(duelLobby.getBikeLevel() + 1) - duelLobby.player.getUpgradeCost();
				long coinsBonus = upgrade.getCoinsPotAfterUpgrade() - duelLobby.getCoinsPot();
				
				if(secondBonus > 0) {
					velocityBonus.setVisibility( View.VISIBLE );
					velocityBonus.setText( "+" + secondBonus + " "  );
				}
				if(coinsBonus > 0){				
					maxCoinsBonus.setVisibility( View.VISIBLE );
					// Pot bonus as a truncated percentage of the current pot, e.g. 600 after and
					// 500 now gives 100 / 500 * 100 = "+20% ".
					maxCoinsBonus.setText( "+" + ((int)((float)coinsBonus / (float)duelLobby.getCoinsPot() * 100)) + "% "  );
				}
				
	    		
	    		levelBoxBackground.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_main_powerbox_green));
	    		// The level box also opens the upgrade screen while an upgrade is affordable.
	    		levelBoxBackground.setOnClickListener(upgradeClickListener);
	    		levelUpIcon.setVisibility( View.VISIBLE );
	    		levelLabel.setTextColor(Color.parseColor("#417505"));
				levelValue.setTextColor(Color.parseColor("#417505"));
				velocityValue.setAlpha( 0.6F );
				maxCoinsValue.setAlpha( 0.6F );
				upgradeBackground.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_main_btn_upgrade_green2));
				setUpgradeFillProgress(0f);
				upgradeTimerIcon.setVisibility(View.GONE);
				upgradeTimerLabel.setVisibility(View.GONE);						
				upgradeTimerValue.setVisibility(View.GONE);
				upgradeLabel.setText("READY TO UPGRADE ");
				upgradeLabel.setTextColor(Color.parseColor("#417505"));
				upgradeLabel.setAlpha(1);
				upgradeCostIcon.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_icon_coin));
				upgradeValue.setText(String.valueOf(upgrade.getCoinsToUpgrade()) + " ");
				upgradeValue.setTextColor(Color.parseColor("#417505"));
				upgradeValue.setAlpha(0.70f);	
				
				startEffectAnimations(true);
				
			} else {
				long cost = upgrade.getCoinsToUpgrade();
				// Fill fraction of coins over cost, e.g. 300 of 1000 fills 30%. A cost of zero
				// never reaches this branch for a non-negative coin count, because any such count
				// covers it.
				float percent = (float)duelLobby.getCoins() / (float)cost;		
				levelBoxBackground.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_main_powerbox_default));
				upgradeBackground.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_main_btn_upgrade_default));
				setUpgradeFillProgress(percent);				
	    		upgradeTimerIcon.setVisibility( View.GONE );
	    		upgradeTimerLabel.setVisibility(View.GONE);						
	    		upgradeTimerValue.setVisibility(View.GONE);
	    		upgradeLabel.setText("NEXT UPGRADE ");
	    		upgradeLabel.setTextColor(Color.parseColor("#A1703E"));
	    		upgradeLabel.setAlpha(0.5f);
	    		upgradeCostIcon.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_icon_coin));
	    		upgradeValue.setText(String.valueOf(cost) + " ");
	    		upgradeValue.setTextColor(Color.parseColor("#FF0000"));
	    		upgradeValue.setAlpha(0.65f);
			}
		}
	}
	
	private void setUpgradeFillProgress( float percent ) {
		
		// After clamping, fractions at or below 2% snap to zero, e.g. 0.015 gives 0 and 1.4 gives
		// 1; the bar width is the fraction times the full width.
		percent = Math.min(Math.max(percent, 0), 1); //clamp 0 to 1
		percent = (percent <= 0.02f) ? 0 : percent;
		
		upgradeFill.getLayoutParams().width = (int)(percent * upgradeFillWidth);
	}

	private void setGiftTopFillProgress( float percent ) {
		percent = Math.min(Math.max(percent, 0), 1); //clamp 0 to 1
		percent = (percent <= 0.02f) ? 0 : percent;
		
		// The top bar is scaled against the same full width as the bottom bar.
		giftTopFill.getLayoutParams().width = (int)(percent * giftBottomFillWidth);
	}

	private void setGiftBottomFillProgress( float percent ) {
		percent = Math.min(Math.max(percent, 0), 1); //clamp 0 to 1
		percent = (percent <= 0.02f) ? 0 : percent;
		
		giftBottomFill.getLayoutParams().width = (int)(percent * giftBottomFillWidth);
		
		// After the snap, the fraction is either 0 or above 0.02, so this branch runs for any
		// visible fill.
		if(percent >= 0.02f){
			giftBottomFill.setVisibility(View.VISIBLE);
			giftBottomEffect.setVisibility(View.VISIBLE);
			giftBottomEffectArea.getLayoutParams().width = (int)(percent * giftBottomFillWidth);
			
			// Endless shine sweeping across the filled part
			if(fillAnimator == null){
				// The shine slides across the full bar width every 2 s and is created only once;
				// its area is clipped to the filled width set just above.
				fillAnimator = ObjectAnimator.ofFloat(giftBottomEffect, "translationX", 0, giftBottomFillWidth);
				fillAnimator.setDuration(2000);
				fillAnimator.setInterpolator(new EaseInterpolator(EaseType.LINEAR));
				fillAnimator.setRepeatCount(ValueAnimator.INFINITE);
		        fillAnimator.setRepeatMode(ValueAnimator.RESTART);
				fillAnimator.start();
			}
		}else{
			giftBottomFill.setVisibility(View.INVISIBLE);
			giftBottomEffect.setVisibility(View.INVISIBLE);
			
			if(fillAnimator != null){
				fillAnimator.end();
				fillAnimator.cancel();
				fillAnimator = null;
			}
			
			// The shine goes back to the left so a later fill starts its sweep from the start.
			giftBottomEffect.setTranslationX(0);
		}
	}

	private void startEffectAnimations( boolean hasUpgrade ) {
		Resources resources = baseFacebookActivity.getResources();
		
		// The level box sweep runs only in the affordable state. The upgrade box sweep runs on
		// every call, including for a running upgrade.
		if (hasUpgrade) {
			View levelBoxActiveEffect = rootView.findViewById(R.id.Duel_LevelBox_Effect);
			levelBoxActiveEffect.animate().cancel();
			float levelboxWidth = resources.getDimension(R.dimen.Duel_Main_LevelBoxBackground_Width);
			float levelBoxEffectWidth = resources.getDimension(R.dimen.Duel_Main_LevelBoxEffect_Width);
	        float levelBoxStart = 0f;
	        // The sweep travels the box width plus three effect widths, e.g. 300 + 3 * 40 = 420 px
	        // every 1.5 s.
	        float levelBoxEnd = levelboxWidth + levelBoxEffectWidth * 3;
			ObjectAnimator levelBoxAnimation = ObjectAnimator.ofFloat(levelBoxActiveEffect, "translationX", levelBoxStart, levelBoxEnd);
			levelBoxAnimation.setDuration(1500);
			levelBoxAnimation.setInterpolator(new EaseInterpolator(EaseType.LINEAR));
			levelBoxAnimation.setRepeatCount(ValueAnimator.INFINITE);
			levelBoxAnimation.setRepeatMode(ValueAnimator.RESTART);
			levelBoxAnimation.start();
			levelBoxAnimator = levelBoxAnimation;
		}

		// The previous sweep is cancelled so repeated updates do not stack animators on one view.
		if (upgradeBoxAnimator != null) {
			upgradeBoxAnimator.cancel();
			upgradeBoxAnimator = null;
		}
		View upgradeBoxActiveEffect = rootView.findViewById(R.id.Duel_UpgradeBox_EffectSmall);
		float upgradeBoxWidth = resources.getDimension(R.dimen.Duel_Main_UpgradeBoxBackground_Width);
		float upgradeBoxEffectSmallWidth = resources.getDimension(R.dimen.Duel_Main_UpgradeBoxEffectSmall_Width);
		float upgradeBoxStart = 0;
		float upgradeBoxEnd = upgradeBoxWidth + upgradeBoxEffectSmallWidth * 3;
		ObjectAnimator upgradeBoxAnimation = ObjectAnimator.ofFloat(upgradeBoxActiveEffect, "translationX", upgradeBoxStart, upgradeBoxEnd);
		upgradeBoxAnimation.setDuration(1500);
		upgradeBoxAnimation.setInterpolator(new EaseInterpolator(EaseType.LINEAR));
		upgradeBoxAnimation.setRepeatCount(ValueAnimator.INFINITE);
		upgradeBoxAnimation.setRepeatMode(ValueAnimator.RESTART);
		upgradeBoxAnimation.start();
		upgradeBoxAnimator = upgradeBoxAnimation;
	}
	
	public String formatRank(long rank) {
		// Shows "--" for a rank of zero or less, such as the -1 used when the player is missing
		// from the friends list, and also while the duel is locked.
		if (rank > 0 && duelLobby.isUnlocked()){
    		return " " + rank + " ";
		}
		return "--";
	}
	
	@Override
	public void onChestUpdated(ChestSchedule chest){
		updateGiftViews(chest);		
	}

	private final DuelLobby.RankingListener duelListener = new DuelLobby.RankingListener()
    {
    	
        @Override
        public void onRankingsLoaded(ArrayList<RankingEntry> globalEntries, ArrayList<RankingEntry> countryEntries,
                ArrayList<RankingEntry> friendEntries)
        {
            // Finds the player's 1-based position in the friends list, e.g. index 2 gives rank 3,
            // or -1 if absent. Each entry's player id must be non-null for equals to be called on
            // it.
            int position = -1;
        	for(int i = 0; i < friendEntries.size(); i++){
        		RankingEntry r = friendEntries.get(i);
        		if(r.getPlayerId().equals(duelLobby.getPlayerId())){
        			position = i + 1;
        			break;
        		}
        	}
        	
        	// The rank is stored on the player before the redraw, and updateDuelInfo reads it
        	// back.
        	duelLobby.player.setFriendsRank(position);
            
            if(baseFacebookActivity != null){
            	baseFacebookActivity.runOnUiThread(
            	new Runnable(){
            		public void run(){
                        updateDuelInfo(duelLobby.player);
            		}
            	});
            }
        }

		@Override
		public void onRankingsFailed() {}
    };

	@Override
	public void onChestCannotOpen() {
		// Shows the pot screen in its cannot-open state.
		openOpenScreenDefault(PotFullFragment.PotState.CAN_NOT_OPEN);
	}

	public void updateGiftViews(final ChestSchedule chest) {
		// A null chest is ignored. The work runs on the UI thread because both the timer and the
		// lobby call in here.
		if(chest != null){
			baseFacebookActivity.runOnUiThread(new Runnable(){
				public void run(){		
					// While locked, the bottom box gets only the unlock hint and keeps whatever
					// else it showed; the top box below still updates.
					if(!duelLobby.isUnlocked()){				
						nextFreeLabel.setText("Win " + duelLobby.getTrophiesToUnlock() + " thropies to get free gifts.");
						
					} else {
						bottomVictoryValue.setText(chest.getFreeChestCountdownText());
						
						if (chest.getFreeChestState() == ChestSchedule.ChestState.READY_TO_OPEN){
							giftBottomBackground.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_main_giftcontainer_bottom_yellow));
							giftBottomGiftBox.setAlpha(1f);
							// When the second chest has no seconds left, its timer icon hides and
							// the second box shows at full opacity.
							if (chest.getSecondChestSecondsLeft() <= 0){
								giftBottomTimer.setAlpha(0f);
								giftBottomGiftBox2.setAlpha(1f);
							}
							else {
								giftBottomTimer.setAlpha(0.5f);
								giftBottomGiftBox2.setAlpha(0.3f);
							}
							nextFreeLabel.setText("free gift ");
							bottomVictoryValue.setTextColor(Color.WHITE);
							bottomVictoryValue.setOutline(1.0f, Color.BLACK);							
							// The dimension is in pixels; dividing by density before passing it as
							// SP, e.g. 24 px at density 2 gives 12.
							bottomVictoryValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFacebookActivity.getResources().getDimension(R.dimen.Duel_Main_GiftTopBoxVictoryValueOpen_TextSize) / baseFacebookActivity.getResources().getDisplayMetrics().density);
							setGiftBottomFillProgress(0f);
						}
						else {
							giftBottomBackground.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_main_giftcontainer_bottom_default));

							giftBottomGiftBox.setAlpha(0.5f);
							giftBottomGiftBox2.setAlpha(0.3f);

							giftBottomTimer.setAlpha(0.5f);
							nextFreeLabel.setText("next free gift ");
							bottomVictoryValue.setTextColor(Color.rgb(161, 112, 62));
							bottomVictoryValue.setOutline(0.001f, Color.argb(1, 0, 0, 0));
							bottomVictoryValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFacebookActivity.getResources().getDimension(R.dimen.Duel_Main_GiftTopBoxVictoryValue_TextSize) / baseFacebookActivity.getResources().getDisplayMetrics().density);
							// Progress is the elapsed share of the free chest time, e.g. 900 s
							// left of 3600 gives 1 - 0.25 = 0.75.
							double percent = 1.0 - (float)chest.getFreeChestSecondsLeft() / chest.getFreeChestTotalTime();
							setGiftBottomFillProgress((float)percent);
						}
					}
					topVictoryValue.setText(chest.getVictoryChestCountdownText());
					if (chest.getVictoryChestState() == ChestSchedule.ChestState.READY_TO_OPEN){
						giftTopBackground.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_main_giftcontainer_top_yellow));
						giftTopGiftBox.setAlpha(1f);
						giftTopVictoryWings.setAlpha(1f);
						topVictoryValue.setTextColor(Color.WHITE);
						topVictoryValue.setOutline(1.0f, Color.BLACK);							
						topVictoryValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFacebookActivity.getResources().getDimension(R.dimen.Duel_Main_GiftTopBoxVictoryValueOpen_TextSize) / baseFacebookActivity.getResources().getDisplayMetrics().density);
						setGiftTopFillProgress(0f);
					}
					else{
						giftTopBackground.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_main_giftcontainer_top_default));
						giftTopGiftBox.setAlpha(0.5F);
						giftTopVictoryWings.setAlpha(0.6F);
						topVictoryValue.setTextColor(Color.rgb(161, 112, 62));
						topVictoryValue.setOutline(0.001f, Color.argb(1, 0, 0, 0));
						topVictoryValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFacebookActivity.getResources().getDimension(R.dimen.Duel_Main_GiftTopBoxVictoryValue_TextSize) / baseFacebookActivity.getResources().getDisplayMetrics().density);
						// Victory progress is wins over the maximum, e.g. 3 of 10 fills 30%.
						float percent = (chest.getVictoriesCount()/(float)chest.getVictoriesMax());
						setGiftTopFillProgress(percent);
					}
				}		
			});
		}
	}

	@Override
	public void onChestUpdateFailed() {
		// This dialog has only OK, so the screen stays open after a chest failure.
		baseFacebookActivity.showDialogById(BaseActivity.DialogId.DUEL_FAILED_TO_UPDATE_CHEST.ordinal());		
	}
	
	private void handleGiftClaim(ChestSchedule.ChestType chestType){
		// A null type does nothing. Each chest opens only if it is still ready when the claim
		// runs, which matters for the delayed claim from onCreateView.
		if (chestType == null) return;
		if (chestType == ChestSchedule.ChestType.FREE){
			ChestSchedule chest = duelLobby.player.getListener();
			if(chest != null){
				if (chest.getFreeChestState() == ChestSchedule.ChestState.READY_TO_OPEN){
					pendingTrophyReward = true;
					// The coin count before opening is saved so that onPlayerUpdated can compute
					// what the chest gave.
					pendingRewardAmount = duelLobby.player.getCoinsCount();				
					duelSession.getLobby().openChest(chest.getFreeChestType());
				}
			}
		}
		else if (chestType == ChestSchedule.ChestType.VICTORY){
			ChestSchedule chest = duelLobby.player.getListener();
			if(chest != null){
				if (chest.getVictoryChestState() == ChestSchedule.ChestState.READY_TO_OPEN){
					pendingVictoryReward = true;
					pendingRewardAmount = duelLobby.player.getCoinsCount();				
					duelSession.getLobby().openChest(chest.getVictoryChestType());				
				}
			}
			
		}
	}
	
	// Refreshes the gift boxes every second
	private void startGiftRefreshTimer(){
		// Cancels any earlier timer first, so calling this from both onCreateView and onStart
		// never leaves two timers running.
		TimerUtil.cancelAndPurge(timer);
			
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {			
				// TimerTask runs on the timer's own thread, so work is handed to uiHandler, which
				// was created on the main thread in onCreateView or onStart. onStop cancels the timer before
				// it nulls uiHandler.
				uiHandler.post(new Runnable() {
					public void run() {
						if(baseFacebookActivity != null){
							// uiHandler already runs this on the main thread, where runOnUiThread
							// runs the redraw at once; the null check skips ticks while no
							// activity is set.
							baseFacebookActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {															
									updateGiftViews(duelLobby.player.getListener());
								}
							});
						}									
					}
				});
			}
		};
		// First tick after 1 ms, then at a fixed delay of one second.
		timer.schedule(timerTask,1,1000);			
	}


	private void showLoading(boolean showing) {
		View[] views = new View[]{
			loadingContainer, 
			loadingBike, 
			loadingWheelLeft, 
			loadingWheelRight, 
			loadingText, 
			loadingBackButton };
		
		// Both wheels turn once per 650 ms without end; old wheel animators are cancelled first so
		// repeated shows do not stack them.
		if (showing) {

			for (View view : views) {
				view.setVisibility(View.VISIBLE);
			}

			cancelLoadingWheelAnimators();
			ObjectAnimator animator = ObjectAnimator.ofFloat(loadingWheelLeft, "rotation", 0f, 360f);
			animator.setDuration(650);
			animator.setRepeatMode(ValueAnimator.RESTART);
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.setInterpolator(new EaseInterpolator(EaseType.LINEAR));
			animator.start();
			
			loadingWheelLeftAnimator = animator;
			animator = ObjectAnimator.ofFloat(loadingWheelRight, "rotation", 0f, 360f);
			loadingWheelRightAnimator = animator;
			animator.setDuration(650);
			animator.setRepeatMode(ValueAnimator.RESTART);
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.setInterpolator(new EaseInterpolator(EaseType.LINEAR));
			animator.start();			
		}
		else {
			loadingWheelLeft.clearAnimation();
			loadingWheelRight.clearAnimation();
			cancelLoadingWheelAnimators();
			
			for (final View view : views) {
				// Each view fades out over 200 ms and then becomes GONE with its alpha reset to 1,
				// so the next show is fully opaque.
				view.animate().alpha(0f).setDuration(200).setListener(new Animator.AnimatorListener(){
					@Override
					public void onAnimationStart(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {
						view.setVisibility(View.GONE);
						view.setAlpha(1F);
					}

					@Override
					public void onAnimationCancel(Animator animation) {}

					@Override
					public void onAnimationRepeat(Animator animation) {}
				}).start();
			}
			
		}
	}

	private void cancelLoadingWheelAnimators() {
		if (loadingWheelLeftAnimator != null) {
			loadingWheelLeftAnimator.cancel();
			loadingWheelLeftAnimator = null;
		}
		if (loadingWheelRightAnimator != null) {
			loadingWheelRightAnimator.cancel();
			loadingWheelRightAnimator = null;
		}
	}

    public void showCreatingUser() {
		// The overlay is started only if it is hidden, so the wheels already spinning are not
		// restarted.
		if (loadingContainer.getVisibility() != View.VISIBLE) showLoading(true);
		loadingText.setText(" Creating new user... ");
	}
    
    private void scheduleUpgradeTimer(final UpgradeTimer upgrade){
    	// A negative count ends the chain: the upgrade screen opens through the click listener
    	// with a null view, and no further tick is posted. A count of zero still shows the time
    	// and ticks once more.
    	if ( upgrade.getSecondsLeft() < 0 ) {
			upgradeFinished = true;			
			upgradeClickListener.onClick(null);
    		upgradeTimerValue.setText("");
    	}
    	else {
    		String time = " " + upgrade.getUpgradeTimeTextPlusOne(true);     
			upgradeTimerValue.setText(time);

			// The null check stops re-posting after onStop has dropped the handler.
			if(timerHandler != null){
				timerHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						scheduleUpgradeTimer(upgrade);				
					}
				}, 1000);
			}
	    		
    	}
    }

    public void setButtonsEnabled( boolean enabled ) {
    	// Called with false on a play tap or a connection problem, and with true after a player
    	// update or when the session is active at creation.
    	playButtonBackground.setEnabled(enabled);
		header.setButtonsEnabled(enabled);
		historyBackground.setEnabled(enabled);
		rankingBackground.setEnabled(enabled);
		upgradeBackground.setEnabled(enabled);
		levelBoxBackground.setEnabled(enabled);
		giftTopBackground.setEnabled(enabled);
		giftBottomBackground.setEnabled(enabled);
		topVictoryValue.setEnabled(enabled);
		bottomVictoryValue.setEnabled(enabled);		
	}

	public void showNewUserCreated() {
		if (loadingContainer.getVisibility() != View.VISIBLE) showLoading(true);
		loadingText.setText(" New user created... ");
		// Each call makes a new handler; onStop clears only the latest one.
		delayHandler = new Handler();
		delayHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
				// The text switches only if the fragment is still added when the three seconds
				// end.
				if (baseFacebookActivity != null && isAdded()) {
					loadingText.setText(" LOADING... ");
				}
			}
			
		}, 3000);
	}
	
	@Override
	public void onConnectionProblem(){
		baseFacebookActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Only the buttons are disabled; the loading overlay is left as it is.
				setButtonsEnabled(false);
			}
		});
	}
	
	@Override
	public void onConnectionStabilized(){
		baseFacebookActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Hides the overlay; the buttons come back on in onPlayerUpdated.
				showLoading(false);
			}
		});
	}

	@Override
	public void onAppOutdated(){		
		((DuelActivity)baseFacebookActivity).notifyAppOutdated();
	}

	@Override
	public void onMaintenance() {	}

}
