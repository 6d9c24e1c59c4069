/*
 * Builds the gem shop screen. Five fixed card views are bound to gem-pack descriptors from the
 * player profile. When remote config enables it, a special-offer card is also shown, and its
 * descriptor is re-read on each external tick. Three static maps link each card's view id to a
 * store product string resource and to a pack id, and link an offer id to its product string
 * resource. updatePrices writes billing prices into the descriptors and rebinds any cards already
 * created, and clicks turn a card's product string into a purchase request.
 */
package com.dorrevo.bikerace.fest.mode;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.ProductInfo;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.fest.PlayerProfile.RubyDescriptor;
import com.dorrevo.bikerace.fest.PlayerProfile.SpecialOffer;
import com.dorrevo.bikerace.fest.mode.FestModeManager.Mode;
import com.dorrevo.bikerace.fest.views.FestShopGemItemView;
import com.dorrevo.bikerace.fest.views.FestShopGemOfferItemView;
import com.xinggang.motofree.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ShopMode extends FestScreen {

    /**
     * Card order here is the order itemViews uses; each id must have an entry in both itemNameIds
     * and gemPackIds.
     */
    private static int[] shopItemIds = { R.id.Fest_Mode_Shop_Container_item2,
            R.id.Fest_Mode_Shop_Container_item3, R.id.Fest_Mode_Shop_Container_item4,
            R.id.Fest_Mode_Shop_Container_item5, R.id.Fest_Mode_Shop_Container_item6 };
    /**
     * View id to the string resource holding that card's store product id.
     */
    private static final Map<Integer, Integer> itemNameIds;
    /**
     * Offer id to the string resource of its product. For an unlisted id, get returns null and
     * unboxing it throws; both users catch that and log it.
     */
    private static final Map<String, Integer> offerNameIds;
    /**
     * View id to the pack id used to look up the ruby descriptor in the profile.
     */
    private static final Map<Integer, String> gemPackIds;
    static {
        Map<Integer, Integer> aMap = new HashMap<Integer, Integer>();
        aMap.put(R.id.Fest_Mode_Shop_Container_item2, R.string.Shop_Item_Fest_0GemID);
        aMap.put(R.id.Fest_Mode_Shop_Container_item3, R.string.Shop_Item_Fest_1GemID);
        aMap.put(R.id.Fest_Mode_Shop_Container_item4, R.string.Shop_Item_Fest_2GemID);
        aMap.put(R.id.Fest_Mode_Shop_Container_item5, R.string.Shop_Item_Fest_3GemID);
        aMap.put(R.id.Fest_Mode_Shop_Container_item6, R.string.Shop_Item_Fest_4GemID);
        itemNameIds = Collections.unmodifiableMap(aMap);
    }
    static {
        Map<String, Integer> aMap = new HashMap<String, Integer>();
        aMap.put("special_offer1", R.string.Shop_Item_Fest_SpecialOffer1);
        aMap.put("special_offer2", R.string.Shop_Item_Fest_SpecialOffer2);

        offerNameIds = Collections.unmodifiableMap(aMap);
    }
    static {
        Map<Integer, String> aMap = new HashMap<Integer, String>();
        aMap.put(R.id.Fest_Mode_Shop_Container_item2, "gempack1");
        aMap.put(R.id.Fest_Mode_Shop_Container_item3, "gempack2");
        aMap.put(R.id.Fest_Mode_Shop_Container_item4, "gempack3");
        aMap.put(R.id.Fest_Mode_Shop_Container_item5, "gempack4");
        aMap.put(R.id.Fest_Mode_Shop_Container_item6, "gempack5");

        gemPackIds = Collections.unmodifiableMap(aMap);
    }

    /**
     * Filled by setupItems; updatePrices checks the entries for null because it can run before the
     * views exist.
     */
    private FestShopGemItemView[] itemViews = new FestShopGemItemView[shopItemIds.length];
    private FestShopGemOfferItemView offerView = null;

    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // The clicked view's id selects the product; this listener is attached only to the
            // cards listed in shopItemIds.
            String itemId = activity.getString(itemNameIds.get(view.getId()));
            activity.requestPurchase(itemId, "TournametsShopCard");
        }

    };
    private OnClickListener offerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SpecialOffer offer = FestManager.getInstance().getPlayerProfile().getSpecialOffer();
            try {
                String itemId = activity.getString(offerNameIds.get(offer.offerId));
                activity.requestPurchase(itemId, "TournametsShopCard");
            } catch (Exception e) {
                AnalyticsTracker analytics = AnalyticsTracker.getInstance();
                String classname = getClass().getName();
                analytics.logErrorWithMessage(classname, "shopCardOfferListener", e);
            }
        }
    };

    public ShopMode(FestActivity activity, FestModeManager fmm) {
        super(activity, fmm);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fest_mode_shop;
    }

    @Override
    protected void initViews() {
        setupItems();
        setupOffer();
    }

    private void setupItems() {
        PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
        // Every call rebinds all cards, so running this again from onViewLoad refreshes them from
        // the current descriptors.
        for (int i = 0; i < shopItemIds.length; i++) {
            itemViews[i] = (FestShopGemItemView) rootView.findViewById(shopItemIds[i]);
            itemViews[i].setOnClickListener(itemClickListener);
            String packId = gemPackIds.get(shopItemIds[i]);
            RubyDescriptor rd = profile.getRubyDescriptor(packId);
            itemViews[i].bind(rd);
        }
    }

    /**
     * Copies each product's price string into the matching descriptor as its label, then rebinds
     * the card; packs with no descriptor are skipped.
     */
    public void updatePrices(BillingManager billingManager) {
        PlayerProfile profile = FestManager.getInstance().getPlayerProfile();
        for (int i = 0; i < shopItemIds.length; i++) {
            int itemId = shopItemIds[i];
            String nameId = activity.getString(itemNameIds.get(itemId));
            ProductInfo product = billingManager.getProduct(nameId);
            RubyDescriptor rd = profile.getRubyDescriptor(gemPackIds.get(itemId));
            if (rd != null) {
                rd.setLabel(product.getPrice());

                if (itemViews[i] != null) {
                    itemViews[i].bind(rd);
                }
            }
        }
        // Offer pricing is wrapped so that a missing mapping or a lookup error is logged instead
        // of thrown; the gem cards above are already updated by then.
        try {
            SpecialOffer offer = profile.getSpecialOffer();
            if (offer != null) {
                int specialOfferId = offerNameIds.get(offer.offerId);
                String nameId = activity.getString(specialOfferId);
                ProductInfo product = billingManager.getProduct(nameId);
                if (product != null) {
                    // The price is padded with one space on each side.
                    offer.setDisplayName(" " + product.getPrice() + " ");
                    if (offerView != null) {
                        offerView.bind(offer);
                    }
                }
            }
        } catch (Exception e) {
            AnalyticsTracker analytics = AnalyticsTracker.getInstance();
            String classname = getClass().getName();
            analytics.logErrorWithMessage(classname, "updatePrices", e);
        }
    }

    private void setupOffer() {
        AppRemoteConfig config = AppRemoteConfig.getInstance();
        // When the flag is off, the offer card is not looked up or changed here.
        if (config.isFestSpecialOfferEnabled()) {
            offerView = (FestShopGemOfferItemView) rootView
                    .findViewById(R.id.Fest_Mode_Shop_Container_offer);
            FestManager fm = FestManager.getInstance();
            PlayerProfile wallet = fm.getPlayerProfile();
            SpecialOffer offer = wallet.getSpecialOffer();
            if (offerView != null) {
                // An absent or inactive offer hides the card and attaches no listener.
                if (offer == null || !offer.isActive()) {
                    offerView.hide();
                } else {
                    offerView.setOnClickListener(offerClickListener);
                    offerView.setOfferDescriptor(offer);
                    // Each tick re-reads the offer from the profile, so a replaced or updated
                    // offer is picked up.
                    offerView.setExternalTicker(new Runnable() {
                        @Override
                        public void run() {
                            FestManager fm = FestManager.getInstance();
                            PlayerProfile wallet = fm.getPlayerProfile();
                            SpecialOffer offer = wallet.getSpecialOffer();
                            offerView.setOfferDescriptor(offer);
                        }
                    });
                    offerView.show();
                }
            }
        }
    }

    @Override
    protected boolean isDelayedLoad() {
        return false;
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onViewLoad(Bundle args) {
        // Failures while rebuilding the cards are logged rather than thrown.
        try {
            setupItems();
            setupOffer();
        } catch (Exception e) {
            AnalyticsTracker analytics = AnalyticsTracker.getInstance();
            String classname = getClass().getName();
            analytics.logErrorWithMessage(classname, "updateView", e);
        }
    }

    @Override
    public void onShow() {
        if (offerView != null) {
            // Showing the screen stops the offer card's ticker.
            offerView.stopTicking();
        }
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.Fest_Mode_Shop);
    }

    @Override
    public final Mode getScreenType() {
        return Mode.SHOP;
    }
}
