package com.eldatec.libs.ads.interstitial;

import android.app.Activity;

import com.eldatec.libs.ads.AdRequestResult;
import com.eldatec.libs.ads.AdType;
import com.eldatec.libs.ads.AdUtils;
import com.eldatec.libs.ads.AdsConditions;
import com.eldatec.libs.ads.AdsController;
import com.eldatec.libs.ads.network.AdCacheEvent;
import com.eldatec.libs.core.EventListener;
import com.eldatec.libs.core.EventManager;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.List;

public class InterstitialManager implements EventListener {

	public static final String CROSSPROMO_TAG = "xp_interstitial";
	public static final String ONE_TIME_TAG = "one_time_ad";

	private List<Interstitial> providersList;
	/** points to the element that will be offered for display next */
	private Interstitial currentProvider;
	private InterstitialProviderStrategy providerStrategy;
	private InterstitialListeners listener;
	private AdsConditions conditions;
	private boolean hasCalledSetup;
	private boolean hasCalledActivitySetup;
	private boolean waitingForOneTimeAdCache;
	private long timeMillisWhenOneTimeAdCacheWasCalled;// time in millis when the one time ad started waiting for its cache
	
	/**
	 * @param providersList List of providers (priority is set by the providers location in the list)
	 */
	public InterstitialManager(List<Interstitial> providersList, AdsController.SwitchingPolicy policy, int trafficPercentage, InterstitialListeners listener, AdsConditions conditions) {
		if (providersList == null) {
			throw new IllegalArgumentException("List cannot be null!");
		}
		if (conditions == null) {
			throw new IllegalArgumentException("Conditions cannot be null!");
		}
		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null!");
		}
		
		this.conditions = conditions;
		this.providersList = new ArrayList<Interstitial>();
		// Providers get this wrapping listener, not the caller's, so every provider callback goes
		// through it along with the conditions.
		this.listener = new InterstitialManagerListeners(listener, conditions);
		providerStrategy = (policy == AdsController.SwitchingPolicy.PRIORITY) ? new PriorityListProviderStrategy() : new RoundRobinProviderStrategy();
		
		Interstitial provider;
		for (int i = 0; i < providersList.size(); i++) {
			provider = providersList.get(i);
			// Providers disabled at construction are dropped for good. The strategies still
			// recheck enabled state on every pass.
			if (conditions.isProviderEnabled(provider)) {
				provider.setListeners(this.listener);
				this.providersList.add(provider);// only include enabled providers
			}
		}
		if (this.providersList.size() > 0) {
			currentProvider = this.providersList.get(0);// point to the top element in the list
		}
		
		// subscribe to event, only one single instance
		EventManager.get().unregister(InterstitialManager.class);
		EventManager.get().register(this);
		
		// This is always true once the constructor finishes, so checkSetup in practice fails only
		// until onActivityCreate has run.
		hasCalledSetup = true;
	}

	/**
	 * Called when the back button is pressed on the associated activity
	 */
	public boolean onActivityBackPressed() {
		checkSetup();
		// default is they return true
		// can't preemptive returning true, need the expression to be evaluated
		// in every iteration
		boolean ret = true;
		for (int i = 0, n = providersList.size(); i < n; i++) {
			ret &= providersList.get(i).onActivityBackPressed();
		}
		return ret;
	}

	/**
	 * This does not call checkSetup, because it is the call that sets hasCalledActivitySetup.
	 * Every other lifecycle method throws until it has run.
	 */
	public void onActivityCreate(Activity activity) {
		if (activity == null) {
			throw new IllegalArgumentException("activity cannot be null!");
		}
		Interstitial provider;
		for (int i = 0, n = providersList.size(); i < n; i++) {
			provider = providersList.get(i);
			if (conditions.isProviderEnabled(provider)) {
				provider.onActivityCreate(activity);
			}
		}
		hasCalledActivitySetup = true;
	}
	public void onActivityDestroy() {
		checkSetup();
		for (int i = 0, n = providersList.size(); i < n; i++) {
			providersList.get(i).onActivityDestroy();
		}
	}

	public void onActivityStart() {
		checkSetup();
		for (int i = 0, n = providersList.size(); i < n; i++) {
			providersList.get(i).onActivityStart();
		}
		
		// One-time ad errors are only logged, so they cannot break the activity start that has
		// just reached every provider.
		try {
			showOneTimeAd(true);
		} catch (Exception e) {
			Logger.warn(this, e);
		}
	}

	public void onActivityResume() {
		checkSetup();
		for (int i = 0, n = providersList.size(); i < n; i++) {
			providersList.get(i).onActivityResume();
		}
	}

	public void onActivityPause() {
		checkSetup();
		for (int i = 0, n = providersList.size(); i < n; i++) {
			providersList.get(i).onActivityPause();
		}
	}
	
	public void onActivityStop() {
		checkSetup();
		for (int i = 0, n = providersList.size(); i < n; i++) {
			providersList.get(i).onActivityStop();
		}
	}

	protected void checkSetup() {
		if (!hasCalledSetup) {
			throw new IllegalStateException("Call setup() first!");
		}
		if (!hasCalledActivitySetup) {
			throw new IllegalStateException("Call setActivity() first!");
		}
	}

	public void cacheInterstitial(String placement) {
		cacheInterstitial(placement, placement);
	}

	public void cacheInterstitial(String placement, String tag) {
		Logger.log(this, "Caching interstitial; tag=" + placement + ", placement=" + tag);
		
		checkSetup();
		// The fetch goes to currentProvider. The strategies point it at the provider they are
		// inspecting before calling this, so that provider is the one that caches.
		if (providersList.size() >= 1 && currentProvider != null && conditions.areInterstitialsEnabled(placement)) {
			if (!currentProvider.isAvailable(tag)) {
				listener.onInterstitialRequest(currentProvider, placement);
				currentProvider.fetch(placement, tag);
			}
		}
	}
	
	/**
	 * Caches all interstitials
	 * @param placement
	 */
	public void cacheAllInterstitials(String placement) {
		checkSetup();
		if (providersList.size() >= 1 && conditions.areInterstitialsEnabled(placement)) {
			Interstitial provider;
			String tag;
			if (conditions.isCrossPromoModeEnabled(AdType.INTERSTITIAL)) {
				tag = CROSSPROMO_TAG;
			} else {
				tag = placement;				
			}
			for (int i = 0 ; i < providersList.size(); i++) {
				provider = providersList.get(i);
				if (provider != null && !provider.isAvailable(tag)) {
					listener.onInterstitialRequest(provider, placement);
					provider.fetch(placement, tag);
				}
			}
		}
	}
	
	/**
	 * The policy will do the waterfall/roundrobin on showing
	 */
	public AdRequestResult showInterstitial(String placement) {
		checkSetup();
		
		if (!conditions.areInterstitialsEnabled(placement)) {
			Logger.warn(this, "Won't show interstitial: feature disabled");
			return AdRequestResult.DISABLED;
		}
		
		if (providersList.isEmpty()) {
			Logger.warn(this, "Won't show interstitial: no provider available");
			return AdRequestResult.MISSING_PROVIDER;
		}
		
		if (!conditions.shouldShowInterstitial(placement)) {
			Logger.warn(this, "Won't show interstitial: conditions unmet");
			return AdRequestResult.DENIED;
		}
		
		if (conditions.isCrossPromoModeEnabled(AdType.INTERSTITIAL)) {
			if (!providerStrategy.showInterstitial(placement, CROSSPROMO_TAG)) {
				Logger.warn(this, "Won't show interstitial: no data available");
				return AdRequestResult.UNAVAILABLE;
			}
		} else {
			// The placement's own tag is tried first. The cross promo tag is tried only if that
			// fails, because the second call short-circuits.
			if (providerStrategy.showInterstitial(placement, placement) || providerStrategy.showInterstitial(placement, CROSSPROMO_TAG)) {
				// success!
			} else {
				Logger.warn(this, "Won't show interstitial: no data available");
				return AdRequestResult.UNAVAILABLE;
			}
		}
		Logger.log(this, "Interstitial to be displayed");
		return AdRequestResult.SUCCESS;
	}
	
	public boolean isInterstitialReadyToShow(String placement) {
		boolean ret = false;
		// Any exception, including a checkSetup failure, is logged and reported as not ready.
		try {
			checkSetup();
			
			if (conditions.areInterstitialsEnabled(placement)) {
				if (conditions.isCrossPromoModeEnabled(AdType.INTERSTITIAL)) {
					ret = providerStrategy.isReadyToShow(placement, CROSSPROMO_TAG);
				} else {
					ret = providerStrategy.isReadyToShow(placement, placement) || providerStrategy.isReadyToShow(placement, CROSSPROMO_TAG);
				}
			}
		} catch (Exception e) {
			Logger.warn(this, e);
		}
		
		return ret;
	}

	public void showOneTimeAd(boolean activityStartResetLogic) {
		if (activityStartResetLogic) {
			// An activity start lifts any earlier block, so each start may try the one-time ad
			// again.
			conditions.setOneTimeAdBlocked(false);// unblocking on activity start
		}
		
		if (conditions.isOneTimeAdEnabled()) {
			// For example, campaign "spring" gives placement "one_time_ad#spring".
			String oneTimePlacement = ONE_TIME_TAG + "#" + conditions.getOneTimeCampaignName();
			if (providerStrategy.isReadyToShow(oneTimePlacement, CROSSPROMO_TAG)) {
				Logger.log(this, "Displaying one time ad now");
				// The wait is cleared before showing, so a later cache event cannot show the same
				// ad a second time.
				waitingForOneTimeAdCache = false;
				if (providerStrategy.showInterstitial(oneTimePlacement, CROSSPROMO_TAG)) {
					conditions.notifyOneTimeCampaignDisplayed();
				}
			} else if(activityStartResetLogic){//No one time ad available on activity start, waiting for cache to show
				Logger.log(this, "No one time ad available, waiting for cache");
				timeMillisWhenOneTimeAdCacheWasCalled = System.currentTimeMillis();
				waitingForOneTimeAdCache = true;				
			}
		}
	}	
	
	public void blockOneTimeAd() {
		conditions.setOneTimeAdBlocked(true);
	}
	
	@Override
	public boolean onEventReceived(Object event) {
		if (event instanceof AdCacheEvent) {
			AdCacheEvent adCacheEvent = (AdCacheEvent)event;
			if (adCacheEvent.adType == AdType.INTERSTITIAL) {
				if (AdUtils.isOneTimeAdTag(((AdCacheEvent) event).tag)) {
					if (waitingForOneTimeAdCache) {
						// The wait is cleared before the timeout check, so one cache event ends
						// the wait whether or not it is in time.
						waitingForOneTimeAdCache = false;
						// The timeout is given in seconds and the elapsed time in ms. For example,
						// 5 s means the event must arrive within 5000 ms.
						if (System.currentTimeMillis() - timeMillisWhenOneTimeAdCacheWasCalled < (conditions.getCrossPromoOpeningOneTimeAdTimeoutInSec() * 1000.0F)) {
							try {
								showOneTimeAd(false);
							} catch (Exception e) {
								Logger.warn(this, e);
							}
						} else {
							Logger.log(this, "OneTimeAdCacheAndShow timeout");
						}
					}
				}
			}
		}

		// This always returns false, whatever the event.
		return false;
	}

	/**
	 * Each call scans from the top of the list, so a higher-priority provider always gets the
	 * first chance.
	 */
	private class PriorityListProviderStrategy implements InterstitialProviderStrategy {
		/** points to the element that will be offered for display next */
		private int currentProviderIndex = 0;

		private Interstitial firstProvider() {
			return nextProvider_internal(0);
		}
		private Interstitial nextProvider() {
			return nextProvider_internal(currentProviderIndex + 1);
		}
		private Interstitial nextProvider_internal(int startIndex) {
			Interstitial ret = null;
			final int size = providersList.size();
			Interstitial p;
			// The loop variable is the field itself, so the index stays on the provider returned.
			// When none is found, it ends at size.
			for (currentProviderIndex = startIndex; currentProviderIndex < size; currentProviderIndex++) {
				p = providersList.get(currentProviderIndex);
				if (conditions.isProviderEnabled(p)) {
					ret = p;
					break;
				}
			}
			return ret;
		}

		@Override
		public boolean showInterstitial(String placement, String tag) {
			currentProvider = firstProvider();
			while (currentProvider != null) {
				// we need the InterstitialProvider to have the media ready for display
				// this will cache if it's not ready, for the following call
				if (currentProvider.isSupported(tag)) {
					if (currentProvider.isAvailable(tag)) {
						// If conditions deny the show, the scan stops here and lower-priority
						// providers are not tried.
						if (conditions.shouldShowInterstitial(placement)) {
							currentProvider.show(placement, tag);
							cacheInterstitial(placement, tag);// caching again after showing
							return true;
						} else {
							return false;
						}
					} else {
						// not ready, pass to the next one
						if (conditions.shouldShowInterstitial(placement)) {
							// The failure is reported only when a show would have been allowed.
							// The fetch then lets a later call find this provider ready.
							listener.onInterstitialFail(currentProvider, placement);
						}
						cacheInterstitial(placement, tag);
					}
				} // if provider does not support CP, will skip
				currentProvider = nextProvider();

			}

			return false;
		}

		@Override
		public boolean isReadyToShow(String placement, String tag) {
			currentProvider = firstProvider();
			while (currentProvider != null) {
				// we need the InterstitialProvider to have the media ready for display
				// this will cache if it's not ready, for the following call
				if (currentProvider.isSupported(tag)) {
					if (currentProvider.isAvailable(tag)) {						
						if (conditions.shouldShowInterstitial(placement)) {
							return true;
						} else {
							return false;
						}
					} else {
						cacheInterstitial(placement, tag);
					}
				} // if provider does not support CP, will skip
				currentProvider = nextProvider();

			}

			return false;
		}
	}

	/**
	 * currentProvider is kept between calls, so each show starts at the provider after the one
	 * that last showed.
	 */
	private class RoundRobinProviderStrategy implements InterstitialProviderStrategy {
		/** points to the element that will be offered for display next */
		private int currentProviderIndex = 0;

		private Interstitial nextProvider() {
			// This wraps the index; for example, size 3 and index 2 gives 0. It divides by zero if
			// the list is empty.
			currentProviderIndex = (currentProviderIndex + 1) % providersList.size();
			return providersList.get(currentProviderIndex);
		}

		@Override
		public boolean showInterstitial(String placement, String tag) {
			boolean ret = false;
			if (currentProvider == null) {
				currentProvider = nextProvider();
			}

			// round robin - track all providers visited till we return to the first one
			for (int i = 0; i < providersList.size(); i++) {
				if (conditions.isProviderEnabled(currentProvider)) {
					// we need the InterstitialProvider to have the media ready for display
					// this will cache if it's not ready, for the following call
					if (currentProvider.isSupported(tag)) {
						if (currentProvider.isAvailable(tag)) {
							if (conditions.shouldShowInterstitial(placement)) {
								currentProvider.show(placement, tag);
								cacheInterstitial(placement, tag);// caching again after showing
								// After a successful show, this moves on so the next call starts
								// with a different provider. The break skips the step at the end
								// of the loop.
								currentProvider = nextProvider();
								ret = true;
							}
							break;
						} else {
							// not ready, pass to the next one
							if (conditions.shouldShowInterstitial(placement)) {
								listener.onInterstitialFail(currentProvider, placement);
							}
							cacheInterstitial(placement, tag);
						}
					} // if provider does not support CP, will skip
				} // enabled
				currentProvider = nextProvider();
			}
			return ret;
		}

		@Override
		public boolean isReadyToShow(String placement, String tag) {
			boolean ret = false;
			if (currentProvider == null) {
				currentProvider = nextProvider();
			}

			// round robin - track all providers visited till we return to the first one
			for (int i = 0; i < providersList.size(); i++) {
				// we need the InterstitialProvider to have the media ready for display
				// this will cache if it's not ready, for the following call
				if (conditions.isProviderEnabled(currentProvider) && currentProvider.isSupported(tag)) {
					// The loop stops on the ready provider and leaves currentProvider on it, so a
					// following show starts there.
					if (currentProvider.isAvailable(tag)) {
						if (conditions.shouldShowInterstitial(placement)) {
							ret = true;
						}
						break;
					} else {
						cacheInterstitial(placement, tag);
					}
				} // if provider does not support CP, will skip
				currentProvider = nextProvider();
			}
			return ret;
		}
	}
}
