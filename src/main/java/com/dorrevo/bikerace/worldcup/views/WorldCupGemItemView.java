/*
 * One row of the gem shop, built in code: a gem icon, the number of gems and a price button. Each
 * constructor calls initViews, so the setters can be used once the view exists. The button reads
 * "Buy" until setPrice or setPriceInCoins replaces the label, and it does nothing until
 * setPurchaseListener attaches a listener.
 */
package com.dorrevo.bikerace.worldcup.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xinggang.motofree.R;

/**
 * One offer of the gem shop: the gem icon, how many gems it gives and a button with its price
 * (a store price, a price in coins or a video). The button runs the purchase listener.
 */
public class WorldCupGemItemView extends LinearLayout {

	private TextView gemValueText;
	private Button priceButton;

	public WorldCupGemItemView(Context context) {
		super(context);
		initViews();
	}

	public WorldCupGemItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public WorldCupGemItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * Children are added in order (icon, amount, button), which is their left-to-right order in
	 * the horizontal row.
	 */
	private void initViews() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		ImageView gemImage = new ImageView(getContext());
		gemImage.setImageResource(R.drawable.wc_gem2);
		addView(gemImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		gemValueText = new TextView(getContext());
		gemValueText.setTextColor(0xFF000000);
		gemValueText.setTextSize(16);
		// The padding is given in pixels, and the text size of 16 is in scaled pixels.
		gemValueText.setPadding(8, 0, 8, 0);
		addView(gemValueText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		priceButton = new Button(getContext());
		priceButton.setText(R.string.WorldCupShop_Buy);
		addView(priceButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setPurchaseListener(View.OnClickListener listener) {
		priceButton.setOnClickListener(listener);
	}

	public void setGemValue(int gems) {
		gemValueText.setText(getContext().getString(R.string.WorldCupShop_GemValue, gems));
	}

	/**
	 * This and setPrice write the same button label, so the last call decides what the row shows.
	 */
	public void setPriceInCoins(int coins) {
		priceButton.setText(getContext().getString(R.string.WorldCupShop_Coins, coins));
	}

	public void setPrice(String price) {
		priceButton.setText(price);
	}
}
