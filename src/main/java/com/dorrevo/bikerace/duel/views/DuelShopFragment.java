/*
 * Runs the duel shop: a horizontal list of five gem packs bought through the billing library, plus
 * a "Fill up pot" entry paid in rubies, with a loading overlay shown while the player record
 * refreshes. onCreateView builds the SKU list, the shop items and the adapter, then starts
 * billing. onResume registers listeners and asks the lobby for a player update, and
 * onPlayerUpdated redraws the header and hides the overlay. Billing runs from onBillingStarted to
 * prices, then purchase, purchase list and consumption. After a consume, a handler polls the duel
 * manager until it is active and then refreshes the player. The purchasePending, retryPending and
 * destroyAfterConsume flags tie billing shutdown to the fragment lifecycle.
 */
package com.dorrevo.bikerace.duel.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.activities.BaseFacebookFragment;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.activities.BitmapCache;
import com.dorrevo.bikerace.security.keys.PublicKeyProvider;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.DuelLobby;
import com.dorrevo.bikerace.duel.DuelScreenListener;
import com.dorrevo.bikerace.duel.model.DuelPlayer;
import com.dorrevo.bikerace.duel.model.ShopItem;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.vip.VipManager;
import com.dorrevo.facebook.FacebookUser;
import com.xinggang.motofree.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DuelShopFragment extends BaseFacebookFragment implements BillingListener, DuelScreenListener, DuelLobby.PlayerListener, DuelLobby.DuelEventListener
{

	private DuelHeaderView headerView = null;
	private ShopAdapter adapter = null;
	private RecyclerView recyclerView = null;
	private DuelManager duelController = null;
	private DuelLobby duelLobby = null;

	private View loadingContainer = null;
	private View loadingBike = null;
	private View loadingWheelLeft = null;
	private View loadingWheelRight = null;
	private View loadingText = null;
	private View loadingBackButton = null;
	/**
	 * Built by buildItems: indices 0 to 4 are the gem packs in skuList order, and index 5 is the
	 * fill-pot entry with an empty product id.
	 */
	ArrayList<ShopItem> items = null;
	private BillingManager billingManager = null;
	/**
	 * Set from onBillingStarted and read by onPurchase together with the manager's own
	 * availability check.
	 */
	private boolean billingAvailable = false;
	/**
	 * True from the moment a consume is requested until onConsumeFinished. While it is set,
	 * onDestroy leaves the billing manager alive.
	 */
	private boolean purchasePending = false;
	/**
	 * Set by every onConsumeFinished. The next onPurchasesUpdateFinished that finds nothing left
	 * to consume clears it and starts the poll.
	 */
	private boolean retryPending = false;
	/**
	 * Exists only while a post-consume poll is running. It is nulled when the poll stops and in
	 * onStop.
	 */
	private Handler handler;
	/**
	 * Five product ids from resources. Both buildItems (index k - 1 for pack k) and initBilling
	 * read it, so it must be filled before either runs.
	 */
	private List<String> skuList = null;
	/**
	 * Set by onDestroy when a consume is still in flight, so that onConsumeFinished destroys the
	 * billing manager instead of refreshing purchases.
	 */
	private boolean destroyAfterConsume = false;

	private int pollIntervalMs = 300; // interval between duelController.isActive() checks
	private int maxPolls = 10;                // ~3 seconds total (10 * 300ms)
	/**
	 * Countdown reset to maxPolls when each poll starts. Once it reaches 0, the poll ends at its
	 * next check.
	 */
	private int pollsLeft = maxPolls;
	/**
	 * Set when onCreateView throws. The lifecycle methods then skip listener work, because
	 * duelLobby or duelController may never have been assigned.
	 */
	private boolean initFailed = false;
	/**
	 * Kept so cancelWheelRotation can stop the infinite spins before new ones start or the overlay
	 * hides.
	 */
	private ObjectAnimator leftWheelRotation = null;
	private ObjectAnimator rightWheelRotation = null;


	/**
	 * Handed to every card through bindCard. A non-empty sku is a gem pack sent to billing. An
	 * empty sku is the fill-pot entry, whose product id buildItems sets to "". The overlay is
	 * shown first in both cases and stays up until a player update or connection callback hides
	 * it.
	 */
	private ShopCardViewHolder.OnPurchaseListener purchaseListener = new ShopCardViewHolder.OnPurchaseListener()
	{
		@Override
		public void onPurchase(String sku)
		{
			setLoadingVisible(true);
			if (sku != null && !sku.isEmpty())
			{
				if (billingManager != null)
				{
					if (!billingManager.checkIfBillingIsAvailable() && billingAvailable)
					{
						baseFacebookActivity.showDialogById(BaseActivity.DialogId.BILLING_UNAVAILABLE.ordinal());
					}
					else
					{
						// The outcome arrives later in onPurchaseFinished. The "DuelShop" tag and
						// the empty map are passed through unchanged.
						billingManager.requestPurchase(sku, baseFacebookActivity, "DuelShop", new HashMap<String, String>());
					}
				}
				else
				{
					baseFacebookActivity.showDialogById(BaseActivity.DialogId.BILLING_UNAVAILABLE.ordinal());
				}

			}
			else
			{
				// "Fill up pot" entry: fill directly when affordable, otherwise show the missing amount
				int remaining = duelLobby.getPotRubyCost() - duelLobby.getRubies();
				// The pot is filled directly when gems reach the cost. For example, cost 50
				// and 80 gems gives -30, so it fills. With 30 gems it gives 20, which is passed on
				// as the amount still missing. Exactly equal gives 0 and also fills.
				if (remaining <= 0)
				{
					// Clears the lobby cache before filling, the same order the post-consume poll
					// uses before updatePlayer.
					duelLobby.invalidateCache();
					duelLobby.fillPot(null);
				}
				else
				{
					// Opened with the missing amount and tagged with the SHOP screen type. The
					// overlay shown above is not hidden on this path.
					NotEnoughRubiesFragment fillPotFragment = new NotEnoughRubiesFragment();
					fillPotFragment.setArguments(new ActivityIntents.ExtrasBuilder()
							.withDuelFragment(DuelActivity.ScreenType.SHOP)
							.withDuelMissingRubies(remaining)
							.getBundle());
					baseFacebookActivity.showFragment(R.id.Duel_Root, fillPotFragment);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// rootView is assigned before the super call, so the field is already set while the
		// superclass method runs.
		rootView = inflater.inflate(R.layout.duel_shop_fragment, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		// Any Exception in setup marks initFailed and backs out of the screen. Errors are logged
		// and rethrown.
		try
		{
			duelController = DuelManager.getInstance();
			duelLobby = duelController.getLobby();
			baseFacebookActivity.setDefaultLayoutFont(rootView.findViewById(R.id.Duel_Shop_Root));

			skuList = new ArrayList<String>();
			skuList.add(getResources().getString(R.string.Shop_Item_Fest_0GemID));
			skuList.add(getResources().getString(R.string.Shop_Item_Fest_1GemID));
			skuList.add(getResources().getString(R.string.Shop_Item_Fest_2GemID));
			skuList.add(getResources().getString(R.string.Shop_Item_Fest_3GemID));
			skuList.add(getResources().getString(R.string.Shop_Item_Fest_4GemID));

			headerView = (DuelHeaderView) rootView.findViewById(R.id.Duel_Shop_HeaderView);
			headerView.setDuelHeaderInteractor(this);
			headerView.setActivity(new WeakReference<BaseActivity>(baseFacebookActivity));
			headerView.setButtonsEnabled(duelLobby.headerButtonsEnabled);


			recyclerView = (RecyclerView) rootView.findViewById(R.id.Duel_Shop_RecyclerView);
			loadingContainer = rootView.findViewById(R.id.Duel_Shop_LoadingContainer);
			loadingBike = rootView.findViewById(R.id.Duel_Shop_Loading_Bike);
			loadingWheelLeft = rootView.findViewById(R.id.Duel_Shop_Loading_WheelLeft);
			loadingWheelRight = rootView.findViewById(R.id.Duel_Shop_Loading_WheelRight);
			loadingText = rootView.findViewById(R.id.Duel_Shop_Loading_Text);
			loadingBackButton = rootView.findViewById(R.id.Duel_Shop_Loading_BackButton);

			loadingBackButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					closeScreen();
				}
			});

			// buildItems needs duelLobby, skuList and recyclerView from above. initBilling runs
			// last because it can throw IllegalStateException, which the catch below turns into
			// initFailed.
			buildItems();
			initBilling();

		}
		catch (Exception e)
		{
			AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onCreate", e);
			initFailed = true;
			if (baseFacebookActivity != null)
				baseFacebookActivity.onBackPressed();
		}
		catch (Error e)
		{
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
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
			// Reattaches the adapter that onStop detaches. On the first start it is already
			// attached by setupRecycler, so this does nothing.
			if (recyclerView != null && adapter != null && recyclerView.getAdapter() == null) recyclerView.setAdapter(adapter);
		}
		catch (Exception e)
		{
			AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onStart", e);
		}
		catch (Error e)
		{
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onStart", e);
			throw e;
		}
	}

	@Override
	public void onResume()
	{
		try
		{
			super.onResume();
			if (!initFailed)
			{
				duelController = DuelManager.getInstance();
				// Listener registration is paired with removal: the lobby listener in onPause, the
				// match store listener in onStop.
				DuelManager.matchStore.addListener(this);
				duelLobby.addListener(this);

				// The overlay stays up until onPlayerUpdated or onConnectionStabilized hides it.
				// If the manager is not active, no update is requested here.
				setLoadingVisible(true);
				if (duelController.isActive()) duelLobby.updatePlayer(true);

				BikeRaceApplication application = (BikeRaceApplication) baseFacebookActivity.getApplication();
				// Music resumes here only with window focus. Otherwise onWindowFocusChanged
				// resumes it when focus arrives.
				if (baseFacebookActivity.hasWindowFocus())
				{
					application.getMusicManager().resumeMusic();
				}
			}

		}
		catch (Exception e)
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
	public void onPause()
	{
		try
		{
			super.onPause();
			if (!initFailed)
			{
				// Listener removal is split between lifecycle methods: the lobby listener is
				// removed on pause, the match store listener on stop.
				duelController.getLobby().removeListener(this);
			}
		}
		catch (Exception e)
		{
			AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onPause", e);
		}
		catch (Error e)
		{
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onPause", e);
			throw e;
		}
	}

	@Override
	public void onStop()
	{
		try
		{
			super.onStop();
			if (!initFailed)
			{
				if (DuelManager.matchStore != null) DuelManager.matchStore.removeListener(this);
			}
			// Detaching the adapter drops the card views while stopped. onStart restores it.
			if (this.recyclerView != null) recyclerView.setAdapter(null);

			if (handler != null)
			{
				// Cancels any pending poll runnable, so it cannot fire after the screen stops.
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
		}
		catch (Exception e)
		{
			AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onStop", e);
		}
		catch (Error e)
		{
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onStop", e);
			throw e;
		}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			super.onDestroy();
			// With a consume in flight, the manager must survive until onConsumeFinished. That
			// callback then destroys it because destroyAfterConsume is set.
			if (!purchasePending)
			{
				if (billingManager != null)
				{
					billingManager.onDestroy();
					billingManager = null;
				}
			}
			else
			{
				destroyAfterConsume = true;
			}
		}
		catch (Exception e)
		{
			AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onDestroy", e);
		}
		catch (Error e)
		{
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onDestroy", e);
			throw e;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Covers the case where onResume ran without focus. Music resumes only when the activity
		// is resumed and focus is gained.
		if (baseFacebookActivity != null && baseFacebookActivity.isActivityResumed() && hasFocus)
		{
			BikeRaceApplication application = (BikeRaceApplication) baseFacebookActivity.getApplication();
			application.getMusicManager().resumeMusic();
		}
	}

	@Override
	public View getRootView()
	{
		return rootView.findViewById(R.id.Duel_Shop_Root);
	}

	@Override
	public boolean handlesOpenApp()
	{
		return false;
	}

	@Override
	public boolean handlesCloseApp()
	{
		return false;
	}

	@Override
	public void onOpenApp()
	{
	}

	@Override
	public void onCloseApp()
	{
	}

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
	public void closeScreen()
	{
		// Replaces this screen with the duel main fragment. Used by the loading back button, the
		// header back button and onBackClick.
		DuelMainFragment mainFragment = new DuelMainFragment();
		baseFacebookActivity.showFragment(R.id.Duel_Root, mainFragment);
	}

	private void performFacebookLogin()
	{
		// Only opens the leagues fragment, tagged with the SHOP screen type. It does not start a
		// login itself.
		DuelLeaguesFragment leagueFragment = new DuelLeaguesFragment();
		leagueFragment.setArguments(new ActivityIntents.ExtrasBuilder()
				.withDuelFragment(DuelActivity.ScreenType.SHOP)
				.getBundle());
		baseFacebookActivity.showFragment(R.id.Duel_Root, leagueFragment);
	}

	@Override
	public Dialog createDialog(final int dialogId)
	{
		GenericDialog.ActionListener actionListener = new GenericDialog.ActionListener()
		{
			@Override
			public void onAction()
			{
				closeScreen();
			}
		};

		Dialog dialog = null;
		// The base class builds the dialog only while this fragment is attached. Otherwise null is
		// returned and no dismiss listener is set.
		if (this.baseFacebookActivity != null && isAdded())
		{
			dialog = super.createDialog(dialogId);

		}

		if (dialog != null)
		{
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// Removes the dialog from the activity on dismiss, so a later request for the
					// same id goes through createDialog again.
					baseFacebookActivity.removeDialog(dialogId);
				}
			});
		}
		return dialog;
	}

	@Override
	public boolean shouldOverrideUrl(final String productId)
	{
		return false;
	}

	@Override
	public void onSessionLoaded(FacebookUser user)
	{
		if (user != null)
		{
			DuelManager.getInstance().setResult(user);
		}
	}

	@Override
	public void onMoreRubiesClick()
	{
	}

	@Override
	public void onMoreCoinsClick()
	{
	}

	@Override
	public void onLeagueClick()
	{
		performFacebookLogin();
	}

	@Override
	public void onBackClick()
	{

		closeScreen();
	}

	private void setLoadingVisible(boolean isVisible)
	{
		// All six overlay views are shown or hidden together. The wheels also get a rotation while
		// shown.
		final View[] variables = {loadingContainer, loadingBike, loadingWheelLeft, loadingWheelRight, loadingText, loadingBackButton};
		if (isVisible)
		{
			for (final View c : variables)
			{
				c.setVisibility(View.VISIBLE);
			}
			// Cancelling first keeps repeated show calls, such as onPurchase followed by onResume,
			// from stacking extra animators.
			cancelWheelRotation();
			// Each wheel turns 0 to 360 degrees every 650 ms with a linear ease, repeating until
			// cancelled.
			ObjectAnimator rotation = ObjectAnimator.ofFloat(loadingWheelLeft, "rotation", 0, 360);
			rotation.setDuration(650);
			rotation.setRepeatMode(ObjectAnimator.RESTART);
			rotation.setRepeatCount(ObjectAnimator.INFINITE);
			rotation.setInterpolator(new com.easing.interpolators.EaseInterpolator(com.easing.interpolators.EaseType.LINEAR));
			rotation.start();
			leftWheelRotation = rotation;

			rotation = ObjectAnimator.ofFloat(loadingWheelRight, "rotation", 0, 360);
			rotation.setDuration(650);
			rotation.setRepeatMode(ObjectAnimator.RESTART);
			rotation.setRepeatCount(ObjectAnimator.INFINITE);
			rotation.setInterpolator(new com.easing.interpolators.EaseInterpolator(com.easing.interpolators.EaseType.LINEAR));
			rotation.start();
			rightWheelRotation = rotation;

		}
		else
		{
			cancelWheelRotation();
			loadingWheelLeft.clearAnimation();
			loadingWheelRight.clearAnimation();
			for (final View c : variables)
			{
				// Each view fades out over 200 ms, then becomes GONE with alpha reset to 1. The
				// show path only sets VISIBLE, so without the reset a shown view would stay
				// transparent.
				c.animate().alpha(0).setDuration(200).setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						c.setVisibility(View.GONE);
						c.setAlpha(1);
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}
				}).start();
			}
		}
	}

	private void cancelWheelRotation()
	{
		if (leftWheelRotation != null) leftWheelRotation.cancel();
		if (rightWheelRotation != null) rightWheelRotation.cancel();
		leftWheelRotation = null;
		rightWheelRotation = null;
	}

	@Override
	public void onPlayerUpdated(final DuelPlayer player)
	{
		// Lobby callbacks are posted to the UI thread before any view work.
		baseFacebookActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				headerView.setPlayer(player);

				// The fill-pot card is listed only while coins are below the pot. For example, 40
				// coins of a 100 pot shows six cards, and 100 of 100 shows five.
				adapter.setShowAll(player.getCoinsCount() < player.getCoinsPot());
				//Explicitly tell the adapter that anything may have changed;
				adapter.notifyDataSetChanged();
				setLoadingVisible(false);
			}
		});

	}

	@Override
	public void showNotice(String message)
	{
	}

	@Override
	public void onPlayerUpdateFailed()
	{
		// Shows a failure dialog only. The overlay is not hidden here.
		baseFacebookActivity.showDialogById(BaseActivity.DialogId.DUEL_FAILED_TO_UPDATE_PLAYER.ordinal());
	}

	/**
	 * Pack k (1 to 5) reads descriptor "gempack" + k and product id skuList[k - 1], so both lists
	 * must hold at least five entries.
	 */
	private void buildItems()
	{
		items = new ArrayList<ShopItem>();

		for (int k = 1; k <= 5; k++)
		{
			String gempackKey = "gempack" + Integer.toString(k);
			PlayerProfile.RubyDescriptor rubyDescriptor = duelLobby.getRubyDescriptor(gempackKey);

			items.add(new ShopItem(k - 1, skuList.get(k - 1), rubyDescriptor.getName(), " BUY ", rubyDescriptor.getGemsCount()));
		}
		// Computed once at build time. For example, pot 100 with 40 coins gives 60 coins left,
		// stored with the ruby cost in the text slot where packs show " BUY ". Later coin changes
		// do not update this entry.
		final int coinsLeft = duelLobby.getCoinsPot() - duelLobby.getCoins();
		final int coinsToFillPot = duelLobby.getPotRubyCost();

		items.add(new ShopItem(5, "", "Fill up pot", Integer.toString(coinsToFillPot), coinsLeft));

		adapter = new ShopAdapter(items);
		setupRecycler(adapter);
	}


	private void setupRecycler(ShopAdapter shopAdapter)
	{
		LinearLayoutManager manager = new LinearLayoutManager(this.baseFacebookActivity, LinearLayoutManager.HORIZONTAL, false);

		recyclerView.setLayoutManager(manager);
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(shopAdapter);
		// A cache of 20 exceeds the six cards, so scrolled-off cards are kept rather than rebound.
		recyclerView.setItemViewCacheSize(20);
		recyclerView.setDrawingCacheEnabled(true);
		recyclerView.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);
	}

	/**
	 * Holds two lists over the same data: allItems, and trimmedItems without the last (fill-pot)
	 * entry. items points at one of them and starts as allItems. setShowAll only swaps the
	 * pointer, so callers must notify afterwards, as onPlayerUpdated does.
	 */
	public class ShopAdapter extends RecyclerView.Adapter
	{

		private List<ShopItem> items;
		private List<ShopItem> allItems;
		private List<ShopItem> trimmedItems;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return this.createCardHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			this.bindCard((ShopCardViewHolder) holder, position);
		}

		public ShopAdapter(List<ShopItem> items)
		{
			// same list without its last entry
			final ArrayList<ShopItem> trimmed = new ArrayList<>(items);
			// Guards the removal so an empty list gives an empty trimmed list.
			if (trimmed.size() > 0)
			{
				trimmed.remove(trimmed.size() - 1);
			}
			this.trimmedItems = trimmed;
			this.allItems = items;
			this.items = items;
		}

		public ShopCardViewHolder createCardHolder(ViewGroup parent, int viewType)
		{
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.duel_shop_card_entry, parent, false);
			baseFacebookActivity.setDefaultLayoutFont(itemView);
			return new ShopCardViewHolder(itemView);
		}

		public void bindCard(ShopCardViewHolder holder, int position)
		{
			ShopItem shopEntry = this.items.get(position);
			holder.bind(baseFacebookActivity, shopEntry, purchaseListener);
		}

		@Override
		public int getItemCount()
		{
			return items != null ? items.size() : 0;
		}

		public void setShowAll(boolean showAll)
		{
			if (showAll) items = allItems;
			else items = trimmedItems;
		}

	}

	@Override
	public void onConnectionProblem()
	{
		// Covers the shop until onConnectionStabilized hides it again.
		setLoadingVisible(true);
	}

	@Override
	public void onConnectionStabilized()
	{
		baseFacebookActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setLoadingVisible(false);
			}
		});
	}

	@Override
	public void onAppOutdated()
	{
		((DuelActivity) baseFacebookActivity).notifyAppOutdated();
	}

	private void initBilling()
	{
		// Builds the billing manager only once per fragment. The payload builder reads the player
		// id when a payload is requested, not when it is built.
		if (billingManager == null)
		{
			PayloadBuilder payloadBuilder = new PayloadBuilder()
			{
				@Override
				public Map<String, String> onPayloadRequested()
				{
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("player_id", duelLobby.getPlayerId());
					return params;
				}
			};

			if (BuildFlags.isProfileConfigValid())
			{
				// A user counts as paying whenever the trial is not active.
				final boolean isUserPaying = !GameProgress.getInstance().isTrialActive();
				billingManager = BillingManager.init(baseFacebookActivity)
						.withGoogle(PublicKeyProvider.getPublicKey(), skuList)
						.withProducts(skuList)
						.withAnalytics(AnalyticsTracker.getInstance().getAnalytics())
						.withListener(this)
						.withPayingUser(isUserPaying)
						.withPayloadBuilder(payloadBuilder)
						.withCustomPlayerId(baseFacebookActivity.getDialogHelper())
						.withDebug(BuildFlags.isDebug())
						.build();
			}
			else
			{
				// Caught in onCreateView, which marks initFailed and leaves the screen.
				throw new IllegalStateException("Check the profile config");
			}
		}

	}



	@Override
	public void onProductsUpdateFinished(boolean productListChanged)
	{
		// Requests the purchase list, whose result arrives in onPurchasesUpdateFinished. Then it
		// copies store prices onto items with a matching product. Others keep their text. The
		// adapter is not notified here, so new prices appear on the next rebind.
		if (productListChanged && billingManager != null)
		{
			billingManager.updatePurchasesList();

			for (ShopItem item : items)
			{
				final ProductInfo product = billingManager.getProduct(item.getProductId());
				if (product != null)
				{
					String price = product.getPrice();
					item.setPrice(price);
				}
			}

		}
	}

	@Override
	public void onPurchasesUpdateFinished(boolean purchaseListChanged)
	{
		if (purchaseListChanged && billingManager != null)
		{
			List<PurchaseInfo> list = billingManager.getPurchases();

			if (list != null)
			{
				// Consumes only the first owned shop SKU and stops. onConsumeFinished requests the
				// list again, which picks up the next one, so multiple purchases are consumed one
				// at a time.
				for (int i = 0; i < list.size(); i++)
				{
					final PurchaseInfo purchase = list.get(i);
					final String sku = purchase.getSku();
					if (skuList.contains(sku))
					{
						purchasePending = true;
						billingManager.consumeProduct(sku);
						break;
					}
				}
			}

		}

		// Polling starts only after the last consume, when the list shows nothing pending.
		if (!purchasePending && retryPending)
		{
			if (duelLobby != null)
			{
				retryPending = false;
				handler = new Handler();

				pollsLeft = maxPolls;

				// The first check runs after 300 ms. An inactive check decrements and reposts.
				// Starting from 10, the poll ends at the eleventh check, about 3.3 s in. An active
				// check with polls left refreshes the player. A check that finds the manager
				// active with pollsLeft already at 0 ends without a refresh.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						boolean stop = false;

						if (duelController.isActive() || pollsLeft <= 0)
						{
							if (duelController.isActive() && pollsLeft > 0)
							{
								pollsLeft = 0;
								duelLobby.invalidateCache();
								duelLobby.updatePlayer(true);
							}
							stop = true;
						}
						else
						{
							pollsLeft--;
							handler.postDelayed(this, pollIntervalMs);
						}


						if (stop)
						{
							// final action, cleanup if needed
							if (handler != null)
							{
								handler.removeCallbacksAndMessages(null);
								handler = null;
							}
							pollsLeft = 0;
						}
					}
				}, pollIntervalMs);
			}
		}
	}

	@Override
	public void onBillingStarted(boolean successful)
	{
		// Product prices are requested only when billing started successfully.
		this.billingAvailable = successful;
		if (successful && billingManager != null)
		{
			billingManager.updateProductsList();
		}
	}

	@Override
	public void onPurchaseFinished(PurchaseInfo purchase, PurchaseResult result)
	{
		// Results not listed here are ignored. On the failure cases the overlay from onPurchase
		// stays until a player update hides it.
		if (result != null)
			switch (result)
			{
				case SKU_INVALID:
				case RECEIPT_INVALID:
				case FAILED:

					Bundle parcelBundle = null;
					// Without a SKU the failure dialog is shown with null arguments.
					if (purchase.getSku() != null)
					{
						parcelBundle = new Bundle();
						parcelBundle.putString("productId", purchase.getSku());
					}
					baseFacebookActivity.showDialogWithArgs(BaseActivity.DialogId.PURCHASE_FAILED.ordinal(), parcelBundle);
					break;

				case PRODUCT_ALREADY_OWNED:
					baseFacebookActivity.showDialogById(BaseActivity.DialogId.PURCHASE_CANCELED_BY_USER.ordinal());
					break;

				case SUCCESS:
					if (billingManager != null)
					{
						// Refreshing the purchase list is what leads onPurchasesUpdateFinished to
						// consume the new pack.
						billingManager.updatePurchasesList();
					}
					break;
			}


	}

	@Override
	public void onConsumeFinished(String sku, boolean successful)
	{
		// Both flags change even when the consume fails. A failure requests no new purchase list,
		// though, so the poll waits for some later purchase list update.
		purchasePending = false;
		retryPending = true;
		if (successful)
		{
			final GameProgress gameProgress = GameProgress.getInstance();
			// During a trial, a successful consume resets the bike flags.
			if (gameProgress.isTrialActive())
			{
				gameProgress.resetBikeFlags();
			}

			if (billingManager != null)
			{
				if (destroyAfterConsume)
				{
					billingManager.onDestroy();
					billingManager = null;
				}
				else
				{
					billingManager.updatePurchasesList();
				}
			}
		}
	}

	@Override
	public void onCancelProduct(String productId)
	{

	}

	@Override
	public void onRefundProduct(String productId)
	{

	}

	@Override
	public void onException(Exception exception)
	{
		AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "Billing Exception", exception);
	}

	public void onDataRefreshed()
	{

	}

	@Override
	public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo)
	{
		VipManager.getInstance().setExpirationTime(purchaseInfo.getSubscriptionExpireTime());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (billingManager != null)
		{
			// Passes activity results to the billing manager, which handles the result of the
			// purchase flow started in onPurchase.
			billingManager.handleActivityResult(requestCode, resultCode, data);
		}
	}

}
