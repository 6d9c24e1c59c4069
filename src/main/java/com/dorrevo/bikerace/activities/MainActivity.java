/*
 * MainActivity hosts the start screen, placing one BaseFragment into R.id.MainMenu_Root, chosen
 * from the launch extras. It forwards most activity callbacks (dialogs, focus, open and close app,
 * links, background, Facebook session) to whichever fragment getFragment returns. onCreate and
 * onNewIntent both record retention-offer analytics, store redirect flags and clear reminders and
 * notifications. Both also finish a non-root instance that was reached by a launcher intent.
 * onResume resumes music and ads and starts a background preload, which a static flag limits to
 * one per process. As a LobbyView it reacts only to setEmptyVisible, which refreshes the
 * multiplayer notification badge.
 */
package com.dorrevo.bikerace.activities;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.achievements.AchievementTracker;
import com.dorrevo.bikerace.activities.BitmapCache.BackgroundId;
import com.dorrevo.bikerace.activities.BaseActivity.DialogId;
import com.dorrevo.bikerace.activities.ActivityIntents.ExtrasReader;
import com.dorrevo.bikerace.ads.AdManager;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.multiplayer.LobbyView;
import com.dorrevo.bikerace.multiplayer.Match;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.reminders.ReminderScheduler;
import com.dorrevo.bikerace.views.NotificationBadge;
import com.dorrevo.facebook.FacebookUser;
import com.xinggang.motofree.R;

import java.util.List;

public class MainActivity
	extends BaseFacebookActivity
	implements LobbyView
{
	/**
	 * Static, so the preload in startPreload runs once per process, not once per MainActivity
	 * instance.
	 */
	private static boolean preloadPending = true;
	
	/**
	 * Names the screens that can open in MainMenu_Root; createScreen builds a new fragment for the
	 * chosen constant on each call.
	 */
	public enum ScreenType
	{
		MAIN,
		MULTIPLAYER_MAIN,
		WORLD_SELECTION,
		OPTIONS;
		
		public BaseFragment createScreen()
		{
			BaseFragment result = null;
			
			switch(this)
			{
				case MULTIPLAYER_MAIN:
					result = new MultiplayerMainFragment();
					break;
				case WORLD_SELECTION:
					result = new WorldSelectionFragment();
					break;
				case OPTIONS:
					result = new OptionsFragment();
					break;
				// MAIN has no case of its own, so it reaches this branch and yields
				// MainMenuFragment, as would any constant added later without a case.
				default:
					result = new MainMenuFragment();
					break;
			}
			
			return result;
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
        	// The root check is taken before super.onCreate, so a non-root instance calls
        	// disableServices before the base class sets anything up.
        	final boolean isRoot = isTaskRoot();
        	if(!isRoot)
        	{
        		disableServices();
        	}
        	
	        super.onCreate(savedInstanceState);
	        
	        // Crash reporting is started after super.onCreate, so failures in the base setup
	        // happen before Crashlytics is attached.
	        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
	        
	        Intent intent = getIntent();
	        ExtrasReader reader = new ExtrasReader(intent.getExtras());
	        
	        // Offer analytics are sent only when the launch intent carries a retention
	        // notification extra.
	        if (reader.getRetentionNotification() != null) {
	        	AnalyticsTracker.getInstance().trackOfferTriggered(reader.getRetentionType(), reader.getRetentionNotification());
	        }
	        
	        RedirectHelper.storeRedirectFlags(this, reader);
	
	        cancelNotifications();
	        
	        // A launcher intent that reaches a non-root instance only finishes it
	        if (!isRoot) {
	            String action = intent.getAction();
	            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null
	                    && action.equals(Intent.ACTION_MAIN)) {
	                if (BuildFlags.isDebug()) {
	                    System.out.println("Main Activity is not the root.  Finishing Main Activity instead of launching.");
	                }
	                finish();
	                return;
	            }
	        }
	        
	        // The layout and fragmentManager are set before showFragment, which places the
	        // fragment chosen by the extras into the root container.
	        setContentView(R.layout.start);  
	        fragmentManager = getFragmentManager();
			showFragment(R.id.MainMenu_Root, reader.getMainFragment().createScreen());
	        
	        // Leftover duel state from an earlier match is cleared and the DuelManager reset
	        // whenever a match client still exists.
	        if (DuelManager.getInstance().matchClient != null)
	        {
	        	DuelManager.getInstance().matchClient.clearState();
	        	DuelManager.getInstance().reset();
	        }
        }
        catch(Exception e)
        {
        	// Exceptions are logged and swallowed, so a failure midway leaves the activity only
        	// partly set up; Errors are logged and then rethrown.
        	AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onCreate", e);
        }
        catch (Error e)
        {
        	AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
            throw e;
        }
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	
    	// Stores the new intent so that later getIntent calls see it instead of the one that
    	// created the activity.
    	setIntent(intent);
        ExtrasReader reader = new ExtrasReader(intent.getExtras());
        
        if (reader.getRetentionNotification() != null) {
        	AnalyticsTracker.getInstance().trackOfferTriggered(reader.getRetentionType(), reader.getRetentionNotification());
        }
        
        RedirectHelper.storeRedirectFlags(this, reader);
    	
        cancelNotifications();
        
        // A launcher intent that reaches a non-root instance only finishes it
        if (!isTaskRoot()) {
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null
                    && action.equals(Intent.ACTION_MAIN)) {
                if (BuildFlags.isDebug()) {
                    System.out.println("Main Activity is not the root.  Finishing Main Activity instead of launching.");
                }
                finish();
                return;
            }
        }
        
        try
        {
        	// A missing data Uri or host throws here, and the empty catch ignores it. Only the
        	// host "newgame", as in a Uri whose host is newgame, opens MultiplayerMainFragment;
        	// any other host leaves the current screen unchanged.
        	String deepLink = intent.getData().getHost();
    		if(deepLink.equals("newgame"))
    		{
    			MultiplayerMainFragment fragment = new MultiplayerMainFragment();
    			showFragment(R.id.MainMenu_Root, fragment);
    		}
        }
        catch(Exception ex) {}
    }
    
    @Override
    public void onResume()
    {
    	try
    	{
	    	super.onResume();
	    
	    	// Music is resumed here only when the window already has focus.
	    	if(this.hasWindowFocus())
	    	{
	    		((BikeRaceApplication) getApplication()).getMusicManager().resumeMusic();
	    	}
	    	// The preload is requested on every resume, but startPreload acts only on the first
	    	// call in the process.
	    	startPreload();
	    	
	    	AdManager.getInstance().resume();
    	}
        catch(Exception e)
        {
        	AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onResume", e);
        }
        catch (Error e)
        {
        	AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onResume", e);
            throw e;
        }
    }
	
    @Override
	protected void resetTestDrive()
    {
		super.resetTestDrive();
		
		BaseFragment fragment = getFragment();
		
		if(fragment != null)
		{
			fragment.onFragmentReady();
		}
	}
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		
		BaseFragment fragment = getFragment();
		
		if(fragment != null)
		{
			fragment.onWindowFocusChanged(hasFocus);
		}
	}
	
	@Override
	protected void openUrl(String url)
	{
		BaseFragment fragment = getFragment();
		
		if(fragment != null)
		{
			fragment.onLinkSelected(url);
		}
	}
	
	@Override
	protected void openApp() 
	{
		BaseFragment fragment = getFragment();
		
		// The base openApp is skipped only when a fragment exists and claims the action; the
		// fragment is still notified in every case where it exists.
		if(!(fragment != null && fragment.handlesOpenApp()))
		{
			super.openApp();
		}
		
		if(fragment != null)
		{
			fragment.onOpenApp();
		}
	}
	
	@Override
	protected void closeApp() 
	{
		BaseFragment fragment = getFragment();
		
		// Same rule as openApp: the base closeApp runs unless the current fragment handles closing
		// itself.
		if(!(fragment != null && fragment.handlesCloseApp()))
		{
			super.closeApp();
		}
		
		if(fragment != null)
		{
			fragment.onCloseApp();
		}
	}
	
	@Override
	protected View getRootView()
	{
		BaseFragment fragment = getFragment();
		
		return fragment != null ? fragment.getRootView() : null;
	}
	
	@Override
	protected BackgroundId createBackground()
	{
		// START is the fallback background when no fragment is shown.
		BackgroundId background = BackgroundId.START;
		BaseFragment fragment = getFragment();
		
		if(fragment != null)
		{
			background = fragment.getBackgroundType();
		}
		
		return background;
	}
	
    @Override
    public void closeCurrentScreen()
    {
		BaseFragment fragment = getFragment();
		
		if(fragment != null)
		{
			fragment.closeScreen();
		}
		else
		{
			// With no fragment to close, the quit dialog is offered instead.
			showDialogById(DialogId.QUIT.ordinal());
		}	
    }
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog result = null;
		BaseFragment fragment = getFragment();
		
		if(fragment != null)
		{
			result = fragment.createDialog(id);
		}
		
		// The fragment gets the first chance to build the dialog; a null result falls back to the
		// base activity.
		return result != null ? result : super.onCreateDialog(id); 
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) 
	{	
		Dialog result = null;
		BaseFragment fragment = getFragment();
		
		if(fragment != null)
		{
			result = fragment.createDialogWithArgs(id, args);
		}
		
		return result != null ? result : super.onCreateDialog(id, args);
	}
	
	private void startPreload()
	{
		if(preloadPending)
    	{
			// Session and achievement data are loaded off the UI thread, and the thread runs one
			// step below normal priority.
			Thread preloadThread = new Thread(new Runnable() 
			{
				@Override
		        public void run()
		        {
					try
					{
						BikeRaceApplication application = (BikeRaceApplication) getApplication();
						// Inside the Runnable, this.hashCode() is the Runnable's hash, not the
						// activity's.
						application.initServices(getApplicationContext(), null, this.hashCode());
				
						application.getSession().preload(getApplicationContext());
						AchievementTracker.preload(getApplicationContext());
					}
					catch(Exception e)
					{
						// Failures are only logged; because preloadPending is already false, the
						// preload is not tried again in this process.
						AnalyticsTracker.getInstance().logExceptionWithMessage(MainActivity.this.getClass().getName(), "preload", e);
					}
					catch (Error e)
					{
						AnalyticsTracker.getInstance().logErrorWithMessage(MainActivity.this.getClass().getName(), "preload", e);
					}
				}
			});
			
			preloadThread.setPriority(Thread.NORM_PRIORITY - 1);
			preloadThread.start();
		
    		// The flag is cleared right after the thread starts, not when it finishes, so a quick
    		// second resume does not start a second preload.
    		preloadPending = false;
    	}
	}
	
	@Override
	protected boolean onLinkSelected(String link)
	{
		boolean result = false;
		BaseFragment fragment = getFragment();
		
		if(fragment != null)
		{
			result = fragment.shouldOverrideUrl(link);
		}
		
		// Returns false when no fragment is shown, so the link is not overridden.
		return result;
	}
	
	private void cancelNotifications() {
		BikeRaceApplication app = (BikeRaceApplication) getApplication();
		// Pending reminders are cancelled because the user has opened the app.
		ReminderScheduler.cancelReminders(app);
		//cancel any notifications on the android notification area
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, not only reminder ones.
		mNotificationManager.cancelAll();
	}
	
	@Override
	protected void onSessionLoaded(FacebookUser user)
	{
		BaseFacebookFragment fragment = getFacebookFragment();
		
		if(fragment != null)
		{
			// The session is passed only to a Facebook-aware fragment; otherwise it is dropped.
			fragment.onSessionLoaded(user);
		}
	}

    @Override
    protected void applyRemoteBike(Bike.BikeType bikeType)
    {
    }
    
    //////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////Challenges//////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////
        
    private void updateMultiplayerBadge()
    {    	
    	final NotificationBadge badge = (NotificationBadge) findViewById(R.id.Multiplayer_Button_Notification_Containner);
    	// The update is posted to the badge's view queue, so it runs on the UI thread even when a
    	// lobby callback arrives from another thread.
    	badge.post(new Runnable()
    	{			
			@Override
			public void run()
			{
				MultiplayerManager manager = MultiplayerManager.getInstance();
		    	int count = manager.getNotificationCount();
		           	
		    	badge.setNumber(count);
		
		    	// Only a positive count marks notifications as not yet seen; a count of zero
		    	// leaves the flag alone.
		    	if(manager.getNotificationCount() > 0)
		    	{
		    		manager.setNotificationsSeen(false);
		    	}
			}
		});    	
    }
    
	@Override
	public void setRefreshing(boolean value)
	{
		// Do nothing
	}

	@Override
	public void setEmptyVisible(boolean value)
	{
		// The lobby calls this when its list's emptiness changes, and MainActivity uses that as
		// its signal to refresh the badge count.
		updateMultiplayerBadge();
	}

	@Override
	public void showGames(List<Match> games, int cachedDataSize, int totalSize, boolean showPartial, boolean fromServer) 
	{
		// Do nothing
	}

	@Override
	public void setLoading(boolean visible, boolean showListDisabler)
	{
		// Do nothing		
	}

    @Override
    public void showMessage(String text)
    {   
    	try
    	{
        	// The application context is used so the toast does not reference the activity; any
        	// exception is printed and ignored.
        	Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
}
