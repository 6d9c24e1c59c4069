/*
 * A shop page for one slot machine, whose currency is fixed when the page is built. onEnter labels
 * the spin button with that machine's price and enables it only while the manager reports the
 * machine available; otherwise the message tells whether nothing is left to win or the machine is
 * closed. spin checks the balance first and, when it is short, opens the currency helper instead
 * of spinning. A successful spin shows the won part, refreshes the currency views and reruns
 * onEnter, so the button and message follow the new state.
 */
package com.dorrevo.bikerace.worldcup.shop;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.activities.WorldCupShopActivity;
import com.dorrevo.bikerace.dialogs.WorldCupHelperDialog;
import com.dorrevo.bikerace.worldcup.CupCatalog;
import com.dorrevo.bikerace.worldcup.CupEvents;
import com.dorrevo.bikerace.worldcup.CupItemKey;
import com.dorrevo.bikerace.worldcup.SlotType;
import com.dorrevo.bikerace.worldcup.WorldCupManager;
import com.dorrevo.bikerace.worldcup.views.WorldCupBikeUnlockDialog;
import com.dorrevo.bikerace.worldcup.views.WorldCupSlotItemView;
import com.xinggang.motofree.R;

/**
 * A slot machine page: the coin machine (ORDINARY) or the gem machine (RARE). A spin that the
 * player cannot pay opens the currency helper, whose button leads to the gem shop; a won part is
 * shown, and a part that completes its bike plays the unlock animation.
 */
public class SlotMachinePage extends ShopPage {

	private final WorldCupManager.CurrencyType currency;
	private Button spinButton;
	private TextView messageText;
	private WorldCupSlotItemView resultView;

	public SlotMachinePage(WorldCupShopActivity activity, WorldCupManager.CurrencyType currency) {
		super(activity);
		this.currency = currency;
	}

	@Override
	protected boolean isDelayed() {
		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.wc_slot_page;
	}

	@Override
	protected void createViews() {
		spinButton = (Button) rootView.findViewById(R.id.WorldCupSlot_SpinButton);
		messageText = (TextView) rootView.findViewById(R.id.WorldCupSlot_Message);
		resultView = (WorldCupSlotItemView) rootView.findViewById(R.id.WorldCupSlot_Result);
		spinButton.setOnClickListener(spinListener);
	}

	@Override
	public void onEnter(Bundle bundle) {
		// The price comes from the manager's fixed table: RARE gives 5, formatted with the gems
		// string, and ORDINARY gives 500, formatted with the coins string.
		int price = WorldCupManager.getSpinPrice(currency);
		String priceText = currency == WorldCupManager.CurrencyType.RARE
				? activity.getString(R.string.WorldCupShop_Gems, price)
				: activity.getString(R.string.WorldCupShop_Coins, price);
		spinButton.setText(activity.getString(R.string.WorldCupShop_Spin, priceText));
		WorldCupManager manager = WorldCupManager.getInstance();
		boolean available = currency == WorldCupManager.CurrencyType.RARE
				? manager.isRareSlotAvailable() : manager.isOrdinarySlotAvailable();
		spinButton.setEnabled(available);
		// An empty message means the machine can be used. The slot checks already require the
		// event, so a disabled button outside the event reads "closed", and during the event it
		// reads "nothing left".
		messageText.setText(available ? "" : activity.getString(manager.isEventActive()
				? R.string.WorldCupShop_SpinNothingLeft : R.string.WorldCupShop_SpinClosed));
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onPreShow() {
	}

	/** Spins once; returns the part won, or null when nothing was drawn. */
	public CupItemKey spin() {
		WorldCupManager manager = WorldCupManager.getInstance();
		// This check runs before manager.spin because manager.spin returns null silently when the
		// player cannot pay, and the helper dialog would then never open.
		if (!manager.canAffordSpin(currency)) {
			new WorldCupHelperDialog(activity, currency, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showPage(SlotType.Page.GEM_SHOP);
				}
			}).show();
			return null;
		}

		// Even when the player can pay, this can be null if the event has just ended or the
		// machine has no part left to give; the manager charges nothing in those cases.
		CupItemKey won = manager.spin(currency, new CupCatalog.BikeUnlockListener() {
			@Override
			public void onBikeUnlocked(final Bike.BikeType bikeType) {
				// Posting to the UI thread means the unlock dialog is built on that thread,
				// whatever thread delivers the callback.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new WorldCupBikeUnlockDialog(activity, bikeType, null).show();
					}
				});
			}
		});

		if (won != null) {
			resultView.setup(won);
			resultView.setVisibility(View.VISIBLE);
			messageText.setText(activity.getString(R.string.WorldCupShop_SpinWon,
					CupEvents.getBikeName(activity, won.getCup()) + " " + CupEvents.getPartName(activity, won)));
		}
		activity.updateCurrencyViews();
		// Rerunning onEnter rechecks availability: a spin that claims the machine's last part
		// disables the button and shows the nothing-left message. The bundle is not read, so null
		// is passed.
		onEnter(null);
		return won;
	}

	private final View.OnClickListener spinListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			spin();
		}
	};
}
