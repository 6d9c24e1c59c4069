package com.dorrevo.bikerace.duel.model;

import com.dorrevo.bikerace.duel.views.ShopCardViewHolder;

/**
 * One card of the duel shop: a gem pack (store product id, name, ruby amount, store price) or the
 * "fill up pot" entry (empty product id, price in rubies, coins it adds). The price changes once
 * the store reports it; the card that shows the item is told through its price listener.
 */
public class ShopItem {
	private final int imageIndex;
	private final String productId;
	private final String name;
	private String price;
	private final int rubyAmount;
	private ShopCardViewHolder.OnPriceTextListener priceListener;

	public ShopItem(int imageIndex, String productId, String name, String price, int rubyAmount) {
		this.imageIndex = imageIndex;
		this.productId = productId;
		this.name = name;
		this.price = price;
		this.rubyAmount = rubyAmount;
	}

	public int getImageIndex() {
		return imageIndex;
	}

	/** The store product id; empty for the fill-pot entry. */
	public String getProductId() {
		return productId;
	}

	public String getName() {
		return name;
	}

	public int getRubyAmount() {
		return rubyAmount;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
		if (priceListener != null) {
			priceListener.onPriceTextChanged(price);
		}
	}

	/** Replaces the listener; the card bound last is the one told. */
	public void setOnPriceTextListener(ShopCardViewHolder.OnPriceTextListener listener) {
		this.priceListener = listener;
	}
}
