/*
 * A shop tab with an icon, a name, an optional counter badge and an optional 2x-chance line with a
 * country flag. setup fills the icon and name from the tab type and resets both badges to hidden.
 * The selected field and the enabled state together decide the tab background and which expander
 * is visible, and setEnabled(true) reapplies the stored selection. setCounter and setChanceData
 * post their work to the view's queue and show something only while WorldCupManager reports an
 * active event.
 */
package com.dorrevo.bikerace.worldcup.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.worldcup.CupEvents;
import com.dorrevo.bikerace.worldcup.WorldCupManager;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import java.util.Date;

public class WorldCupShopTabView extends RelativeLayout {

	/**
	 * The kind of tab; in setup, CupEvents maps each value to the tab's image and name.
	 */
	public enum ShopTabType {
		BIKES, SLOT_ORDINARY, SLOT_RARE, GEM_SHOP
	}

	private ImageView tabBackground;
	private ImageView tabImage;
	private TextView nameText;
	private TextView counterText;

	private View chanceData;
	private TextView chanceCountryText;
	private ImageView chanceCountryImage;

	private View topExpander;
	private View bottomExpander;
	
	/**
	 * The last selection applied while the tab was enabled; setEnabled(true) reuses it to replace
	 * the off background.
	 */
	private boolean selected;

	public WorldCupShopTabView(Context context) {
		super(context);
		inflateViews();
	}

	public WorldCupShopTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateViews();
	}

	public WorldCupShopTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateViews();
	}

	private void inflateViews() {
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.worldcup_shop_tab_view, this);
		tabBackground = (ImageView) findViewById(R.id.WorldCupShop_TabBackground);
		tabImage = (ImageView) findViewById(R.id.WorldCupShop_Tab_Image);
		nameText = (TextView) findViewById(R.id.WorldCupShop_Tab_Name);
		chanceCountryImage = (ImageView) findViewById(R.id.WorldCupShop_Tab_ChanceCountryImage);
		counterText = (TextView) findViewById(R.id.WorldCupShop_Tab_Counter);
		chanceData = findViewById(R.id.WorldCupShop_Tab_ChanceData);
		topExpander = findViewById(R.id.WorldCupShop_Tab_TopExpander);
		bottomExpander = findViewById(R.id.WorldCupShop_Tab_BottomExpander);
		chanceCountryText = (TextView) findViewById(R.id.WorldCupShop_Tab_ChanceCountryText);
	}

	public void setup(ShopTabType tabType) {
		tabImage.setImageResource(CupEvents.getTabImageResource(tabType));
		nameText.setText(CupEvents.getTabName(getContext(), tabType));
		setChanceData(null);
		setCounter(0);
	}

	/**
	 * Overrides View.setSelected without calling super; while the tab is disabled the call is
	 * ignored and selected keeps its old value.
	 */
	@Override
	public void setSelected(boolean value) {
		if (super.isEnabled()) {
			selected = value;
			if (selected) {
				tabBackground.setImageResource(R.drawable.wc_bg_aba_selected);
				topExpander.setVisibility(View.GONE);
				bottomExpander.setVisibility(View.VISIBLE);
			} else {
				tabBackground.setImageResource(R.drawable.wc_bg_aba);
				topExpander.setVisibility(View.VISIBLE);
				bottomExpander.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setEnabled(boolean value) {
		super.setEnabled(value);
		if (value) {
			setSelected(selected);
		} else {
			// Disabling swaps only the background; the expanders keep whatever setSelected last
			// set.
			tabBackground.setImageResource(R.drawable.wc_bg_aba_off);
		}
	}
	
	public void setCounter(final int count) {
		// Posted, so the check and the update run later on the view's thread, and the event-active
		// test is made at run time, not at call time. A count of 0 or less hides the badge.
		counterText.post(new Runnable() {
			public void run() {
				if (count > 0 && WorldCupManager.getInstance().isEventActive()) {
					counterText.setVisibility(View.VISIBLE);
					counterText.setText(Integer.toString(count));
				} else {
					counterText.setVisibility(View.GONE);
				}
			}
		});
	}

	public void setChanceData(final Bike.BikeType bikeType) {
		// A null bike type, or no active event, hides the line with INVISIBLE, so its layout space
		// is kept; the counter uses GONE instead.
		chanceData.post(new Runnable() {
			public void run() {
				if (bikeType != null && WorldCupManager.getInstance().isEventActive()) {
					Date date = NtpTime.currentTime();
					long now = date.getTime();

					chanceData.setVisibility(View.VISIBLE);
					chanceCountryImage.setImageResource(CupEvents.getFlagResource(bikeType));
					// The chance time text is built from the NtpTime clock value in milliseconds,
					// followed by the 2x-chance string resource.
					String chanceText = CupEvents.getChanceTimeText(now)
						+ WorldCupShopTabView.this.getContext()
							.getResources()
							.getString(R.string.WorldCupShop_Tab2xChance);
					chanceCountryText.setText(chanceText);
				} else {
					chanceData.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

}
