package com.eldatec.libs.ads;

import android.app.Activity;
import android.content.Context;

import com.eldatec.libs.ads.banner.BannerConditions;
import com.eldatec.libs.ads.banner.BannerContainerView;
import com.eldatec.libs.ads.banner.BannerEventListener;
import com.eldatec.libs.ads.banner.BannerManager;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.interstitial.InterstitialConditions;
import com.eldatec.libs.ads.interstitial.InterstitialListeners;
import com.eldatec.libs.ads.interstitial.InterstitialManager;
import com.eldatec.libs.ads.network.AdNetwork;
import com.eldatec.libs.ads.network.AdNetworkManager;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdConditions;
import com.eldatec.libs.ads.videoad.VideoAdListeners;
import com.eldatec.libs.ads.videoad.VideoAdManager;
import com.eldatec.libs.ads.videoad.VideoAdRewardDialogs;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.gdpr.OnConsentResolvedCallback;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AdsController {
	
	public enum SwitchingPolicy {
		
		PRIORITY,
		ROUND_ROBIN;
		
	}
	
	public static final String ADSCONFIG_KEY = "TFGAds";
	
	private final boolean debug;
	private boolean enable;
	/**
	 * These three flags are set on the first matching lifecycle call, even while ads are disabled,
	 * and nothing here resets them. The consent callback uses them to replay the calls it skipped.
	 */
	private boolean createdCalled;
	private boolean startedCalled;
	private boolean resumedCalled;
	
	private Activity activity;
	private Activity previousActivity;
	private AdsConditions adsConditions;
	private InterstitialManager interstitialManager;
	private BannerManager bannerManager;
	private VideoAdManager videoManager;
	private AdNetworkManager adNetworkManager;
	private AdsListener listener;
	
	private RemoteConfig remoteConfig;
	private String remoteConfigKey;
	private UpdateListener remoteConfigListener = new UpdateListener() {
		
		@Override
		public void onUpdateStarted() {
			Logger.log(AdsController.this,"Remote config download started");
		}
		
		@Override
		public void onUpdateFinished() {
			Logger.log(AdsController.this,"Remote config download finished");
			// Each finished download rebuilds all managers from the new config through restart. If
			// no activity has been recorded yet, restart does nothing and the old config stays in
			// use.
			restart();
		}
		
		@Override
		public void onUpdateFailed() {
			Logger.log(AdsController.this,"Remote config download failed");
		}
		
		@Override
		public void onUpdateUnnecessary() {
			Logger.log(AdsController.this,"Remote config download unnecessary");
		}
	};
	private AdsConfig adsConfig;
	
	/**
	 * This is passed only to the interstitial manager. Banners and video ads get no retry count
	 * here.
	 */
	private static final int INTERSTITIAL_MAX_RETRIES = 2;
	
	private AdsController(
			List<AdNetwork> bannerNetworks, SwitchingPolicy bannerPolicy,
			List<AdNetwork> interstitialNetworks, SwitchingPolicy interstitialPolicy, 
			List<AdNetwork> videoAdNetworks,  SwitchingPolicy videoAdPolicy, 
			GDPRHelper gdpr,
			RemoteConfig remoteConfig, String remoteConfigKey,
			AdsConditions conditions,
			AdsListener listener,
			boolean debug) {
		this.remoteConfig = remoteConfig;
		this.remoteConfigKey = remoteConfigKey;
		this.adNetworkManager = new AdNetworkManager();
		this.adsConditions = conditions;
		this.listener = listener;
		this.debug = debug;
		//if we have to ask for consent and don't know yet, do not activate ads
		this.enable = !gdpr.shouldAskForConsent();
		this.createdCalled = false;
		this.startedCalled = false;
		this.resumedCalled = false;
		gdpr.addOnConsentResolvedCallback(new OnConsentResolvedCallback(){

			@Override
			public void onConsentResolved(GDPRHelper.ConsentStatus status) {
				if (AdsController.this.enable == false) {
					//only apply the changes if ads were not enabled yet
					AdsController.this.enable = true;
					//replay the lifecycle calls that were skipped while ads were disabled
					if (activity != null){
						// The replay is posted to the UI thread and reads this.activity when it
						// runs, so it uses whatever activity is current then, not the one seen
						// when consent resolved. Pause and stop are never replayed, because their
						// calls are not recorded.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (createdCalled) {
									onActivityCreate(AdsController.this.activity);
								}
								if (startedCalled) {
									onActivityStart();
								}
								if (resumedCalled) {
									onActivityResume();
								}
							}
						});
					}
				}
				
			}
			
		});
		remoteConfig.registerListener(remoteConfigListener);
		// If a default is already registered under this key, it is used as the config and the
		// builder's network lists and policies are ignored. Otherwise a config is built from those
		// lists and registered as the default, so later remote reads fall back to it.
		if (remoteConfig.hasDefaultValue(remoteConfigKey)) {
			adsConfig  = (AdsConfig) remoteConfig.getData(remoteConfigKey);
		}
		else {
			adsConfig = new AdsConfig(interstitialPolicy,bannerPolicy, videoAdPolicy, 
					getProviderNames(interstitialNetworks), getProviderNames(bannerNetworks), getProviderNames(videoAdNetworks));
			for (AdNetwork adNw : bannerNetworks) {
				adsConfig.setProviderSetup(adNw);
			}
			for (AdNetwork adNw : interstitialNetworks) {
				adsConfig.setProviderSetup(adNw);
			}
			for (AdNetwork adNw : videoAdNetworks) {
				adsConfig.setProviderSetup(adNw);
			}
			this.remoteConfig.defineDefaultValue(remoteConfigKey, adsConfig);
		}
		// This must run after adsConfig is assigned, because init reads the config to build every
		// manager.
		init();
	}
	
	public boolean areVideoAdsEnabled() {
		return this.adsConditions.areVideoAdsEnabled();
	}

	public void cacheAllInterstitials(String extraInfo) {
		if (enable) {
			try {
				this.interstitialManager.cacheAllInterstitials(extraInfo);
			}
			catch (Exception e) {
				// In debug mode the failure is rethrown as a RuntimeException so that it surfaces.
				// Otherwise it is logged and the call is ignored.
				if (debug) {
					throw new RuntimeException(e);
				}
				Logger.warn(this,e);
			}
		}
	}
	
	public void cacheInsterstitial(String extraInfo) {
		if (enable) {
			try {
				this.interstitialManager.cacheInterstitial(extraInfo);
			}
			catch (Exception e) {
				if (debug) {
					throw new RuntimeException(e);
				}
				Logger.warn(this,e);
			}
		}
	}
	
	public void cacheVideoAds(String extraInfo, boolean playCopy) {
		if (enable) {
			try {
				this.videoManager.cacheVideoAd(extraInfo, playCopy);
			}
			catch (Exception e) {
				if (debug) {
					throw new RuntimeException(e);
				}
				Logger.warn(this,e);
			}
		}
	}
	
	public boolean isInterstitialReadyToShow(String extraInfo) {
		return (enable  && this.interstitialManager.isInterstitialReadyToShow(extraInfo));
	}
	
	public boolean isVideoAdReadyToShow(String extraInfo, boolean playCopy){
		return (enable && this.videoManager.isVideoAdReadyToShow(extraInfo, playCopy));
	}
	
	public boolean onActivityBackPressed() {
		return (enable && this.interstitialManager.onActivityBackPressed());
	}
	
	/**
	 * The created flag and the activity are recorded even when ads are disabled or the activity is
	 * null, so a later consent replay has them. The manager calls are posted to the UI thread.
	 */
	public void onActivityCreate(Activity activity) {
		// The outgoing activity is kept so that onActivityDestroy still tears down the managers
		// when a new activity was created before the old one was destroyed.
		this.previousActivity = this.activity;
		this.activity = activity;
		this.createdCalled = true;
		if (activity != null && enable) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AdsController.this.interstitialManager.onActivityCreate(activity);
					AdsController.this.videoManager.onActivityCreate(activity);
				}
			});
		}
	}
	
	public void onActivityDestroy() {
		try {
			// The destroyed activity is cleared here: previousActivity if one is recorded,
			// otherwise the current activity.
			if (enable == true && (previousActivity != null || activity != null)) {
				this.interstitialManager.onActivityDestroy();
				this.videoManager.onActivityDestroy();
			}
			if (previousActivity != null) {
				previousActivity = null;
			}
			else {
				activity = null;
			}
		}
		catch (Exception e) {
			if (debug) {
				throw new RuntimeException(e);
			}
			Logger.warn(this,e);
		}
	}
	
	public void onActivityPause() {
		if (enable) {
			this.interstitialManager.onActivityPause();
			this.videoManager.onActivityPause();
		}
	}
	
	/**
	 * The flag is set before the enable check for the same replay reason as onActivityStart.
	 */
	public void onActivityResume() {
		this.resumedCalled = true;
		if (enable) {
			this.interstitialManager.onActivityResume();
			this.videoManager.onActivityResume();
		}
	}
	
	/**
	 * The flag is set before the enable check so that a start skipped while disabled can be
	 * replayed.
	 */
	public void onActivityStart() {
		this.startedCalled = true;
		if (enable) {
			this.interstitialManager.onActivityStart();
			this.videoManager.onActivityStart();
		}
	}
	
	public void onActivityStop() {
		if (enable) {
			this.interstitialManager.onActivityStop();
			this.videoManager.onActivityStop();
		}
	}
	
	public void onFragmentCreated (Activity activity, BannerContainerView tag) {
		if (enable) {
			this.bannerManager.createAdView(activity, tag);
		}
	}
	
	/**
	 * Destroy and pause are not gated by enable, so banner views created earlier can still be
	 * released after ads are switched off.
	 */
	public void onFragmentDestroy (BannerContainerView tag) {
		this.bannerManager.destroyAdView(tag);
	}
	
	public void onFragmentPause (BannerContainerView tag) {
		this.bannerManager.pauseAdView(tag);
	}
	
	public void onFragmentResume (BannerContainerView tag) {
		if (enable) {
			this.bannerManager.resumeAdView(tag);
		}
	}
	
	public void showBanner(boolean show, BannerContainerView tag) {
		if (enable) {
			Logger.log(this, "Show banner called");
			// A banner is shown only when the caller asks for it and the config enables it. If
			// either is false, show receives false.
			this.bannerManager.show(show && this.adsConfig.isEnabled(), tag);
		}
	}
	
	/**The extraInfo given is to distinguish between different locations with the same ad, example (if the same is used as interad and exit on the same
	 * screen) use "interstitial" and "exit". This will be delegated to the user listeners in {@link InterstitialListeners}
	 * @param extraInfo The extra information for passing along to the user
	 */
	public AdRequestResult showInterstitial(String extraInfo){
		AdRequestResult result;
		if (!enable) {
			result = AdRequestResult.ERROR;
		}
		else {
			// When debug is off, any exception from the manager is logged and reported to the
			// caller as ERROR.
			try {
				Logger.log(this,"Show interstitial called for tag: %s",extraInfo);
				result = this.interstitialManager.showInterstitial(extraInfo);
			}
			catch (Exception e) {
				if (debug) {
					throw new RuntimeException(e);
				}
				Logger.warn(this,e);
				result = AdRequestResult.ERROR;
			}
		}
		return result;
	}
	
	/**The extraInfo given is to distinguish between different locations with the same ad, example (if the same is used as VideoAd and exit on the same
	 * screen) use "VideoAd" and "exit". This will be delegated to the user listeners in {@link VideoAdListeners}
	 * @param extraInfo The extra information for passing along to the user
	 */
	public AdRequestResult showVideoAd(String extraInfo){
		if (!enable) {
			return AdRequestResult.ERROR;
		}
		else {
			// The short form plays the copy and is not rewarded, not mandatory and has no reward
			// dialogs.
			return showVideoAd(extraInfo, true, false, false, null);
		}
	}
	
	/**The extraInfo given is to distinguish between different locations with the same ad, example (if the same is used as VideoAd and exit on the same
	 * screen) use "VideoAd" and "exit". This will be delegated to the user listeners in {@link VideoAdListeners}
	 * @param extraInfo The extra information for passing along to the user
	 * @param videoAdRewardDialogs the reward dialogs to use, may be null
	 */
	public AdRequestResult showVideoAd(String extraInfo, boolean playCopy, boolean rewarded, boolean mandatory, VideoAdRewardDialogs videoAdRewardDialogs){
		AdRequestResult result;
		if (!enable) {
			result = AdRequestResult.ERROR;
		}
		else {
			try {
				Logger.log(this,"Show video called for tag: %s",extraInfo);
				result =  this.videoManager.showVideoAd(extraInfo, playCopy, rewarded, mandatory, videoAdRewardDialogs);
			}
			catch (Exception e) {
				if (debug) {
					throw new RuntimeException(e);
				}
				Logger.warn(this,e);
				result = AdRequestResult.ERROR;
			}
		}
		return result;
	}
	
	public void showOneTimeAd() {
		if (enable) {
			try {
				Logger.log(this,"Show one time ad called");
				this.interstitialManager.showOneTimeAd(true);
			}
			catch (Exception e) {
				if (debug) {
					throw new RuntimeException(e);
				}
				Logger.warn(this,e);
			}
		}
	}
	
	/**
	 * Unlike most calls, this is not gated by enable, so blocking works even while ads are off.
	 */
	public void blockOneTimeAd() {
		Logger.log(this,"Blocking one time ad from now on");
		this.interstitialManager.blockOneTimeAd();
	}
	
	/**
	 * This only sets the flag, and no lifecycle calls are replayed. If enable is false when
	 * consent resolves, the consent callback turns ads on again.
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
	/**
	 * The names keep the order of the list, so the config sees the providers in the same order the
	 * builder sorted them.
	 */
	private List<String> getProviderNames(List<AdNetwork> list){
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			result.add(list.get(i).getProviderName());
		}
		return result;
	}
	
	/**
	 * Each call builds new banner, video and interstitial managers and drops the old ones. It also
	 * points the listener at the new video manager so that callbacks reach the live instance.
	 */
	private void init(){
		AnalyticsManager analyticsManager = this.listener.getAnalytics().getAnalyticsManager();
		this.adNetworkManager.init(this.adsConfig, analyticsManager);
		this.adsConditions.updateAdsConfig(this.adsConfig);
		this.bannerManager = new BannerManager(
				this.adNetworkManager.getBannerExtensions(),
				this.adsConfig.getBannerSwitchingPolicy(), this.listener, this.adsConditions);
		this.videoManager = new VideoAdManager(
				this.adNetworkManager.getVideoExtensions(),
				this.adsConfig.getVideoAdSwitchingPolicy(), this.listener, this.adsConditions);
		this.interstitialManager = new InterstitialManager(
				this.adNetworkManager.getInterstitialExtensions(),
				this.adsConfig.getInterstitialSwitchingPolicy(), INTERSTITIAL_MAX_RETRIES, this.listener, this.adsConditions);
		this.listener.setVideoAdManager(this.videoManager);
	}
	
	/**Returns the actual ads configuration. To access the fields, be sure to read the documentation in {@link AdsConfig}. Usually
	 * this should not be modified directly, but the user can call {@link AdsController#restart()} to reload it from remote config
	 * without the need to restart the app
	 * @return The current ads configuration
	 */
	public AdsConfig getAdsConfig() {
		return this.adsConfig;
	}
	
	/**Reloads the ads configuration from remote config and recreates the ad managers
	 * 
	 */
	public void restart() {
		// The old managers are stopped and destroyed before init replaces them, and the new ones
		// are then created and started. Resume is not replayed, so the new managers get only
		// create and start until the next real onActivityResume. Nothing here runs when no
		// activity is recorded.
		final Activity activityAux = this.activity;
		if (this.activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activityAux != null) { 
						AdsController.this.onActivityStop();
						AdsController.this.onActivityDestroy();
					}
					// The config is reread on every restart, so a value changed remotely takes
					// effect here rather than at app launch.
					AdsController.this.adsConfig = (AdsConfig) AdsController.this.remoteConfig.getData(AdsController.this.remoteConfigKey);
					AdsController.this.adsConditions.updateAdsConfig(AdsController.this.adsConfig);
					AdsController.this.init();
					if (activityAux != null) { 
						AdsController.this.onActivityCreate(activityAux);
						AdsController.this.onActivityStart();
					}
				}
			});
		}
		
	}
	
	public void setEnableCrossPromoOpeningOneTimeAd(boolean value) {
		this.adsConditions.setOneTimeAdEnabledExternalValue(value);
	}
	
	public static class Builder {
		
		private SwitchingPolicy bannerPolicy;
		private SwitchingPolicy interstitialPolicy;
		private SwitchingPolicy videoAdPolicy;
		private InterstitialListeners interstitialListener;
		private BannerEventListener bannerListener;
		private VideoAdListeners videoAdListener;
		private GDPRHelper gdprHelper;
		private AdsAnalytics adsAnalytics;
		private AnalyticsManager analyticsManager;
		private boolean payingUser;
		private boolean debug;
		
		
		private String remoteConfigKey;
		private RemoteConfig remoteConfig;
		
		private Map<AdNetwork, Integer> bannerMap;
		private Map<AdNetwork, Integer> interstitialMap;
		private Map<AdNetwork, Integer> videoAdMap;
		
		private InterstitialConditions defaultInterstitialConditions;
		private VideoAdConditions defaultVideoAdConditions;
		private BannerConditions defaultBannerConditions;
		
		private Context context;
		
		/**
		 * 
		 * @param context
		 * @param analyticsManager
		 * @param remoteConfig
		 * @param gdprHelper
		 * 
		 * @throws IllegalStateException if one of the parameters is null
		 */
		public Builder(Context context, AnalyticsManager analyticsManager, RemoteConfig remoteConfig, GDPRHelper gdprHelper){
			this.remoteConfigKey = ADSCONFIG_KEY;
			this.bannerPolicy = SwitchingPolicy.PRIORITY;
			this.interstitialPolicy = SwitchingPolicy.PRIORITY;
			this.videoAdPolicy = SwitchingPolicy.PRIORITY;
			this.bannerMap = new HashMap<AdNetwork, Integer>();
			this.interstitialMap = new HashMap<AdNetwork, Integer>();
			this.videoAdMap = new HashMap<AdNetwork, Integer>();
			this.defaultInterstitialConditions = new InterstitialConditions(){

				@Override
				public boolean areInterstitialsEnabled(String extraInfo) {
					return true;
				}

				@Override
				public boolean isProviderEnabled(
						Interstitial interstitial) {
					return true;
				}

				@Override
				public boolean shouldShowInterstitial(String extraInfo) {
					return true;
				}
				
			};
			this.defaultVideoAdConditions = new VideoAdConditions() {
				
				@Override
				public boolean shouldShowVideoAd(String extraInfo) {
					return true;
				}
				
				@Override
				public boolean isProviderEnabled(VideoAd videoAd) {
					return true;
				}
				
				@Override
				public boolean areVideoAdsEnabled() {
					return true;
				}
			};
			this.defaultBannerConditions = new BannerConditions() {
				
				@Override
				public boolean shouldShowBanner() {
					return true;
				}
			};
			this.remoteConfig = remoteConfig;
			this.gdprHelper = gdprHelper;
			
			// This throws IllegalStateException rather than NullPointerException, matching the
			// setters. The application context is stored so the builder holds no reference to an
			// activity.
			if (analyticsManager == null || remoteConfig == null || context == null || gdprHelper == null) {
				throw new IllegalStateException("The parameters of this constructor cannot be null");
			}
			else {
				this.analyticsManager = analyticsManager;
				this.adsAnalytics = new AdsAnalytics(this.analyticsManager);
				this.context = context.getApplicationContext();
			}
		}
		
		/**Sets the default banner conditions to be used, if not set, the "true" boolean is used as default condition 
		 * 
		 * @param conditions the conditions to be used
		 * @return this builder for chaining calls
		 * @throws IllegalStateException if the conditions are null
		 */
		public Builder setBannerConditions(BannerConditions conditions){
			if (conditions == null) {
				throw new IllegalStateException("Banner Conditions cannot be null");
			}
			this.defaultBannerConditions = conditions;
			return this;
		}
		
		/**Sets the custom listener for banner events, per default, no listener is used, {@link BannerEventListener}
		 * 
		 * @param listener the listener to be used
		 * @return this builder for chaining calls
		 * @throws IllegalStateException if the listener is null
		 */
		public Builder setBannerListener(BannerEventListener listener){
			if(listener == null)
				throw new IllegalStateException("Banner listener cannot be null");
			this.bannerListener = listener;
			return this;
		}
		
		/**Sets the switching policy for the banners, PRIORITY by default
		 * 
		 * @param policy the policy to be used
		 * @return this builder for chaining calls
		 * @throws IllegalStateException if the policy is null
		 */
		public Builder setBannerSwitchingPolicy(SwitchingPolicy policy){
			if(policy == null)
				throw new IllegalStateException("Banner switching policy cannot be null");
			this.bannerPolicy = policy;
			return this;
		}
		
		/**Sets the default interstitial conditions to be used, if not set, the "true" boolean is used as default condition 
		 * 
		 * @param conditions the conditions to be used
		 * @return this builder for chaining calls
		 * @throws IllegalStateException if the conditions are null
		 */
		public Builder setInterstitialConditions(InterstitialConditions conditions){
			if (conditions == null) {
				throw new IllegalStateException("Interstitial Conditions cannot be null");
			}
			this.defaultInterstitialConditions = conditions;
			return this;
		}
		
		/**Sets the custom listener for interad events, per default, no listener is used, {@link InterstitialListeners}
		 * 
		 * @param listener the listener to be used
		 * @return this builder for chaining calls
		 * @throws IllegalStateException if the listener is null
		 */
		public Builder setInterstitialListener(InterstitialListeners listener){
			if(listener == null)
				throw new IllegalStateException("Interstitial listener cannot be null");
			this.interstitialListener = listener;
			return this;
		}
		
		/**Sets the switching policy for the interstitials, PRIORITY by default
		 * 
		 * @param policy the policy to be used
		 * @return this builder for chaining calls
		 * @throws IllegalStateException if the policy is null
		 */
		public Builder setInterstitialSwitchingPolicy(SwitchingPolicy policy){
			if(policy == null)
				throw new IllegalStateException("Interstitial switching policy cannot be null");
			this.interstitialPolicy = policy;
			return this;
		}
		
		/**Sets the default videoad conditions to be used, if not set, the "true" boolean is used as default condition 
		 * 
		 * @param conditions the conditions to be used
		 * @return this builder for chaining calls
		 * @throws IllegalStateException if the conditions are null
		 */
		public Builder setVideoAdConditions(VideoAdConditions conditions){
			if (conditions == null) {
				throw new IllegalStateException("VideoAd Conditions cannot be null");
			}
			this.defaultVideoAdConditions = conditions;
			return this;
		}
		
		/**Sets the custom listener for videoad events, per default, no listener is used, {@link VideoAdListeners}
		 * 
		 * @param listener the listener to be used
		 * @return this builder for chaining calls
		 * @throws IllegalStateException if the listener is null
		 */
		public Builder setVideoAdListener(VideoAdListeners listener){
			if(listener == null)
				throw new IllegalStateException("VideoAd listener cannot be null");
			this.videoAdListener = listener;
			return this;
		}
		
		/**Sets the switching policy for the videoads, PRIORITY by default
		 * 
		 * @param policy the policy to be used
		 * @return this builder for chaining calls
		 * @throws IllegalStateException if the policy is null
		 */
		public Builder setVideoAdSwitchingPolicy(SwitchingPolicy policy){
			if(policy == null)
				throw new IllegalStateException("VideoAd switching policy cannot be null");
			this.videoAdPolicy = policy;
			return this;
		}
		
		/**Set the network to be used for the banner
		 * 
		 * @param network
		 * @param order if two networks have the same order, the behaviour is undefined
		 * @return this builder for chaining calls
		 * @throws IllegalStateException if the extension does not support banner or the order value is smaller than 1
		 * 
		 */
		public Builder useBannerNetwork(AdNetwork network, int order){
			// A null network fails here with a NullPointerException before the order is checked.
			if(!network.hasBanner())
				throw new IllegalStateException("Your network doesnt support banner");
			if(order < 1)
				throw new IllegalStateException("Order value cannot be smaller than one");
			// The map is keyed by network, so registering the same network again only replaces its
			// order.
			this.bannerMap.put(network, order);
			return this;
		}
		
		/**Set the network to be used for the interstitial
		 * 
		 * @param network
		 * @param order if two networks have the same order, the behaviour is undefined
		 * @return this builder for chaining calls
		 * @throws IllegalStateException if the extension does not support interstitial or the order value is smaller than 1
		 * 
		 */
		public Builder useInterstitialNetwork(AdNetwork network, int order){
			if(!network.hasInterstitial())
				throw new IllegalStateException("Your network doesnt support interstitial");
			if(order < 1)
				throw new IllegalStateException("Order value cannot be smaller than one");
			this.interstitialMap.put(network, order);
			return this;
		}
		
		/**Set the network to be used for the videoad
		 * 
		 * @param network
		 * @param order if two networks have the same order, the behaviour is undefined
		 * @return this builder for chaining calls
		 * @throws IllegalStateException if the extension does not support videoad or the order value is smaller than 1
		 * 
		 */
		public Builder useVideoAdNetwork(AdNetwork network, int order){
			if(!network.hasVideoAd())
				throw new IllegalStateException("Your network doesnt support video ad");
			if(order < 1)
				throw new IllegalStateException("Order value cannot be smaller than one");
			this.videoAdMap.put(network, order);
			return this;
		}
		
		/**
		 * Unlike the other setters, a null key throws NullPointerException.
		 */
		public Builder setCustomRemoteConfigKey(String key) {
			if (key == null) {
				throw new NullPointerException();
			}
			this.remoteConfigKey = key;
			return this;
		}
		
		public Builder setPayingUser(boolean payingUser) {
			this.payingUser = payingUser;
			return this;
		}
		
		public Builder setDebug(boolean debug) {
			this.debug = debug;
			return this;
		}
		
		public AdsController build(){
			List<AdNetwork> finalBanNet = getOrderedList(this.bannerMap);
			List<AdNetwork> finalInterNet = getOrderedList(this.interstitialMap);
			List<AdNetwork> finalVideoNet = getOrderedList(this.videoAdMap);
			// Listeners that were never set are passed as null.
			AdsListener adsListener = new AdsListener(this.adsAnalytics, this.interstitialListener, this.bannerListener, this.videoAdListener);
			AdsConditions conditions = new AdsConditions(
					this.context, this.analyticsManager, 
					this.defaultBannerConditions, this.defaultInterstitialConditions, this.defaultVideoAdConditions,
					adsListener, this.payingUser);
			AdsController controller = new AdsController(
					finalBanNet, this.bannerPolicy, 
					finalInterNet, this.interstitialPolicy, 
					finalVideoNet, this.videoAdPolicy, 
					this.gdprHelper,
					this.remoteConfig,this.remoteConfigKey,
					conditions,
					adsListener,
					this.debug);
			return controller;
		}
		
		// sorts the networks by ascending order value
		private List<AdNetwork> getOrderedList(Map<AdNetwork, Integer> adsNetworks){
			List<AdNetwork> result = new LinkedList<AdNetwork>();
			boolean noGreater;
			for (AdNetwork adn : adsNetworks.keySet()){
				noGreater = true;
				int priorVal = adsNetworks.get(adn);
				for (int j = 0; j < result.size(); j++) {
					if (priorVal <= adsNetworks.get(result.get(j))) {
						noGreater = false;
						result.add(j, adn);
						break;
					}
				}
				if (noGreater) {
					result.add(adn);
				}
			}
			return result;
		}
	}
	
}
