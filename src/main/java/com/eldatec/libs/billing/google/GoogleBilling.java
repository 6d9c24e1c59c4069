/*
 * Runs in-app purchases, subscriptions, restores and consumption against the Play billing service
 * bound in the constructor, and keeps owned purchases and store products in memory for the
 * getters. A purchase starts in startPurchase, which records the pending SKU and opens the store
 * screen; the host must then pass the activity result to handleActivityResult, which checks the
 * store signature and hands the purchase to verify. verify either accepts it at once, for SKUs
 * outside a non-null white list, or asks the receipt verifier, whose VerificationListener calls
 * back into accept or reports failure. The purchases map and products list are read by the getters
 * and replaced by updates, all under this object's lock.
 */
package com.eldatec.libs.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.IBilling;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.core.Logger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * IBilling over the Google Play billing service (API 3). A purchase counts only when the store's
 * signature checks out against the app's public key and, for SKUs the verifier covers (all when the
 * white list is null), when the receipt server has verified it. Listener calls arrive on the main
 * thread.
 */
public class GoogleBilling implements IBilling {
    /**
     * Passed as the API version to every service call below.
     */
    static final int API_VERSION = 3;
    /**
     * Given to startIntentSenderForResult; handleActivityResult ignores any result that carries
     * another request code.
     */
    static final int PURCHASE_REQUEST_CODE = 10001;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";
    private static final int RESULT_OK = 0;
    /**
     * A buy-intent refusal with this code is reported as PRODUCT_ALREADY_OWNED instead of FAILED.
     */
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context context;
    private final List<String> products;
    private final String publicKey;
    private final BillingAnalytics analytics;
    private final BillingListener listener;
    private final List<String> skuWhiteList;
    private final ReceiptVerifier verifier;
    private final IInAppBillingService service;
    /**
     * Set once from a single support check in the constructor and never rechecked, so every
     * operation below fails at once while it is false.
     */
    private final boolean billingAvailable;

    /**
     * Owned purchases keyed by SKU in insertion order; a second purchase of the same SKU replaces
     * the first.
     */
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private final List<ProductInfo> productsList = new ArrayList<>();
    /**
     * Custom params of a started purchase, kept as a copy so later changes by the caller do not
     * show; read and removed only when accept reports the purchase.
     */
    private final Map<String, Map<String, String>> customParamsBySku = new HashMap<>();
    /**
     * Non-null while a store screen is open; it blocks a second purchase and is what
     * handleActivityResult matches a result against.
     */
    private String pendingSku;
    private String pendingType;

    public GoogleBilling(Context context, List<String> products, String publicKey, BillingAnalytics analytics,
                         BillingListener listener, ReceiptVerifierServer server, List<String> skuWhiteList,
                         String firstInstallId, CustomPlayerIdProvider customPlayerIdProvider, boolean debug) {
        this.context = context;
        // A null product list becomes empty so updateProductsList can still copy it into its
        // queries.
        this.products = products != null ? products : new ArrayList<String>();
        this.publicKey = publicKey;
        this.analytics = analytics;
        // Every event below goes through this wrapper rather than the caller's listener directly.
        this.listener = new InternalGoogleBillingListener(listener);
        this.skuWhiteList = skuWhiteList;
        this.verifier = new ReceiptVerifier(context, server, firstInstallId, customPlayerIdProvider, debug);
        this.service = InAppBillingService.bind(context);

        boolean supported;
        try {
            // Only in-app support is asked for; any exception from the call counts as unsupported
            // instead of failing construction.
            supported = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP) == RESULT_OK;
        } catch (Exception e) {
            Logger.warn(this, "Billing service failed", e);
            supported = false;
        }
        billingAvailable = supported;
        // Sent before any retry starts, so the listener learns availability first.
        this.listener.onBillingStarted(billingAvailable);
        if (billingAvailable) {
            // report is false, so purchases found by the retry update the map without firing
            // onPurchaseFinished or success analytics.
            verifier.retryUnverifiedPurchases(new VerificationListener(false));
        }
    }

    public void setPayloadBuilder(PayloadBuilder payloadBuilder) {
        verifier.setPayloadBuilder(payloadBuilder);
    }

    public void setCustomPlayerIdProvider(CustomPlayerIdProvider provider) {
        verifier.setCustomPlayerIdProvider(provider);
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        return billingAvailable;
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        requestPurchase(productId, activity, null, null);
    }

    @Override
    public void requestPurchase(String productId, Activity activity, String placement, Map<String, String> customParams) {
        startPurchase(productId, ITEM_TYPE_INAPP, activity, placement, customParams);
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        requestSubscription(productId, activity, null, null, null);
    }

    @Override
    public void requestSubscription(String productId, Activity activity, String placement, Map<String, String> customParams, String[] grantedSkus) {
        startPurchase(productId, ITEM_TYPE_SUBS, activity, placement, customParams);
    }

    private void startPurchase(String sku, String type, Activity activity, String placement, Map<String, String> customParams) {
        // One flow at a time: a second request while a store screen is open fails at once, leaves
        // the pending flow untouched and is logged before onPurchaseInitiated.
        if (pendingSku != null) {
            analytics.onPurchaseFailed_AlreadyProcessing(sku, placement);
            listener.onPurchaseFinished(new PurchaseInfo(sku, null, type), BillingListener.PurchaseResult.FAILED);
            return;
        }
        analytics.onPurchaseInitiated(sku, placement, customParams);
        if (!billingAvailable) {
            failPurchase(sku, type, 3, "Billing unavailable", BillingListener.PurchaseResult.FAILED);
            return;
        }
        try {
            // Requests a buy intent with an empty developer payload.
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, type, "");
            int code = buy.getInt("RESPONSE_CODE");
            if (code != RESULT_OK) {
                // For example, code 7 becomes PRODUCT_ALREADY_OWNED, while any other non-zero code
                // becomes FAILED.
                failPurchase(sku, type, code, "Buy intent refused",
                        code == RESULT_ITEM_ALREADY_OWNED ? BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED
                                : BillingListener.PurchaseResult.FAILED);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Pending state is set before the screen opens so the result can be matched; if the
            // launch throws, the catch clears pendingSku again.
            pendingSku = sku;
            pendingType = type;
            customParamsBySku.put(sku, customParams != null ? new HashMap<>(customParams) : null);
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Cleared so a failed launch does not block later purchases.
            pendingSku = null;
            Logger.warn(this, "Purchase flow failed", e);
            failPurchase(sku, type, 6, String.valueOf(e.getMessage()), BillingListener.PurchaseResult.FAILED);
        }
    }

    /**
     * Every failure path ends here: one analytics call and one onPurchaseFinished with a
     * PurchaseInfo whose receipt id is null.
     */
    private void failPurchase(String sku, String type, int code, String message, BillingListener.PurchaseResult result) {
        analytics.onPurchaseFailed_GeneralIssue(sku, code, message);
        listener.onPurchaseFinished(new PurchaseInfo(sku, null, type), result);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving when no flow is pending, are dropped.
        if (requestCode != PURCHASE_REQUEST_CODE || pendingSku == null) {
            return;
        }
        // pendingSku is copied and cleared before any check, so whatever the outcome a new
        // purchase can start; pendingType is only read together with it.
        String sku = pendingSku;
        String type = pendingType;
        pendingSku = null;
        // A missing intent, a non-OK activity result or a non-zero RESPONSE_CODE extra all fail
        // the purchase; an absent extra counts as OK, and the activity result code is what
        // analytics receives.
        if (data == null || resultCode != Activity.RESULT_OK || data.getIntExtra("RESPONSE_CODE", RESULT_OK) != RESULT_OK) {
            failPurchase(sku, type, resultCode, "Purchase cancelled or failed", BillingListener.PurchaseResult.FAILED);
            return;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // verifyPurchase also returns false for missing key, data or signature, so a result
        // without purchase data ends here as RECEIPT_INVALID.
        if (!Security.verifyPurchase(publicKey, purchaseData, signature)) {
            failPurchase(sku, type, 5, "Signature check failed", BillingListener.PurchaseResult.RECEIPT_INVALID);
            return;
        }
        try {
            // report is true so success is announced; any exception while building the Purchase or
            // verifying it is treated as an unreadable receipt.
            verify(new Purchase(type, purchaseData, signature), true);
        } catch (Exception e) {
            failPurchase(sku, type, 5, "Unreadable purchase", BillingListener.PurchaseResult.RECEIPT_INVALID);
        }
    }

    /**
     * With white list ["gold"], a "gems" purchase is accepted with no server call while "gold"
     * goes to the verifier; with a null list every SKU goes to the verifier.
     */
    private void verify(Purchase purchase, boolean report) {
        if (skuWhiteList != null && !skuWhiteList.contains(purchase.getSku())) {
            accept(purchase, report);
        } else {
            verifier.verifyReceipt(purchase, new VerificationListener(report));
        }
    }

    /**
     * Stores the purchase, and only when report is set logs success, completes the flow and
     * announces SUCCESS; the expiry update goes out either way once a subscription has an expire
     * time above zero.
     */
    private synchronized void accept(Purchase purchase, boolean report) {
        purchases.put(purchase.getSku(), purchase);
        if (report) {
            analytics.onPurchaseSucceeded(purchase.getSku(), purchase.getToken(), purchase.getPurchaseTime(), purchase.getOrderId());
            // Removing the params means each purchase flow reports them once.
            analytics.onPurchaseFlowCompleted(purchase.getSku(), purchase.getToken(), customParamsBySku.remove(purchase.getSku()));
            listener.onPurchaseFinished(toInfo(purchase), BillingListener.PurchaseResult.SUCCESS);
        }
        if (purchase.isSubscription() && purchase.getSubscriptionExpireTime() > 0) {
            listener.onSubscriptionExpirationUpdated(toInfo(purchase));
        }
    }

    /**
     * Carries the report flag so the same callbacks serve live purchases (true) and restores or
     * retries (false); a refused receipt is silent when report is false, while exceptions are
     * always forwarded.
     */
    private class VerificationListener implements ReceiptVerifier.ReceiptValidatorListener {
        private final boolean report;

        VerificationListener(boolean report) {
            this.report = report;
        }

        @Override
        public void onValidReceipt(Purchase purchase) {
            accept(purchase, report);
        }

        @Override
        public void onInvalidReceipt(Purchase purchase) {
            if (report) {
                failPurchase(purchase.getSku(), purchase.getItemType(), 5, "Receipt refused by server",
                        BillingListener.PurchaseResult.RECEIPT_INVALID);
            }
        }

        @Override
        public void onException(Exception e) {
            listener.onException(e);
        }
    }

    /**
     * Builds a fresh PurchaseInfo on each call with the token as receipt id, so callers changing
     * it do not touch the stored Purchase.
     */
    private static PurchaseInfo toInfo(Purchase purchase) {
        PurchaseInfo info = new PurchaseInfo(purchase.getSku(), purchase.getToken(), purchase.getItemType());
        info.setSubscriptionExpireTime(purchase.getSubscriptionExpireTime());
        return info;
    }

    /**
     * Queries owned items of both types; a signed entry whose token the verifier already holds, or
     * whose SKU is outside a non-null white list, goes straight into owned, and the rest are
     * verified silently after the map is swapped, so they show up only once accepted. A refused
     * query, or an exception before the swap, ends in failure and leaves the map as it was.
     */
    @Override
    public void updatePurchasesList() {
        if (!billingAvailable) {
            analytics.onRestorePurchasesFailed(3, "Billing unavailable");
            listener.onPurchasesUpdateFinished(false);
            return;
        }
        try {
            List<String> verifiedTokens = new ArrayList<>();
            for (Purchase p : verifier.getVerifiedPurchases()) {
                // Null entries from the verifier are skipped.
                if (p != null) {
                    verifiedTokens.add(p.getToken());
                }
            }
            Map<String, Purchase> owned = new LinkedHashMap<>();
            List<Purchase> toVerify = new ArrayList<>();
            for (String type : new String[]{ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                Bundle bundle = service.getPurchases(API_VERSION, context.getPackageName(), type, null);
                int code = bundle.getInt("RESPONSE_CODE");
                if (code != RESULT_OK) {
                    analytics.onRestorePurchasesFailed(code, "Purchase list refused");
                    listener.onPurchasesUpdateFinished(false);
                    return;
                }
                List<String> data = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Runs only when both lists are present; data and signature entries pair by index.
                for (int i = 0; data != null && signatures != null && i < data.size(); i++) {
                    // Entries with a bad signature are dropped without any report.
                    if (!Security.verifyPurchase(publicKey, data.get(i), signatures.get(i))) {
                        continue;
                    }
                    Purchase purchase = new Purchase(type, data.get(i), signatures.get(i));
                    // For example, a purchase with token "t1" already in verifiedTokens is owned
                    // at once without another server call.
                    if (verifiedTokens.contains(purchase.getToken())
                            || (skuWhiteList != null && !skuWhiteList.contains(purchase.getSku()))) {
                        owned.put(purchase.getSku(), purchase);
                    } else {
                        toVerify.add(purchase);
                    }
                }
            }
            // Replaced in one locked step so the getters never see a half-filled map.
            synchronized (this) {
                purchases.clear();
                purchases.putAll(owned);
            }
            // Verified after the swap, so purchases accepted here are added through accept and not
            // wiped by the clear.
            for (Purchase purchase : toVerify) {
                verify(purchase, false);
            }
            // Success here means the store queries worked; it says nothing of how the
            // verifications in toVerify end.
            analytics.onRestorePurchasesSucceeded();
            listener.onPurchasesUpdateFinished(true);
        } catch (Exception e) {
            analytics.onRestorePurchasesFailed(6, String.valueOf(e.getMessage()));
            listener.onPurchasesUpdateFinished(false);
        }
    }

    /**
     * Sends the full product id list once as in-app and once as subscriptions and merges the
     * details; one refused query aborts the whole update and keeps the old list.
     */
    @Override
    public void updateProductsList() {
        if (!billingAvailable) {
            listener.onProductsUpdateFinished(false);
            return;
        }
        try {
            List<ProductInfo> found = new ArrayList<>();
            for (String type : new String[]{ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(products));
                Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), type, query);
                if (details.getInt("RESPONSE_CODE") != RESULT_OK) {
                    listener.onProductsUpdateFinished(false);
                    return;
                }
                List<String> list = details.getStringArrayList("DETAILS_LIST");
                for (int i = 0; list != null && i < list.size(); i++) {
                    JSONObject o = new JSONObject(list.get(i));
                    // A missing price_amount_micros gives a null micros price, while other missing
                    // fields come back from optString as empty strings.
                    found.add(new ProductInfo(o.optString("productId"), o.optString("price"),
                            o.has("price_amount_micros") ? o.optString("price_amount_micros") : null,
                            o.optString("title"), o.optString("description")));
                }
            }
            synchronized (this) {
                productsList.clear();
                productsList.addAll(found);
            }
            listener.onProductsUpdateFinished(true);
        } catch (Exception e) {
            listener.onProductsUpdateFinished(false);
        }
    }

    @Override
    public synchronized List<ProductInfo> getProductsList() {
        // Returns a copy so callers cannot change the stored list; the ProductInfo objects
        // themselves are shared.
        return new ArrayList<>(productsList);
    }

    @Override
    public synchronized List<PurchaseInfo> getPurchases() {
        List<PurchaseInfo> result = new ArrayList<>();
        for (Purchase p : purchases.values()) {
            result.add(toInfo(p));
        }
        return result;
    }

    @Override
    public synchronized ProductInfo getProduct(String productId) {
        // Linear search where the first match wins; a null productId matches nothing and yields
        // null.
        for (ProductInfo p : productsList) {
            if (p.getSku().equals(productId)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public synchronized PurchaseInfo getPurchase(String productId) {
        // Null when the SKU is not owned, or not yet accepted by verification.
        Purchase p = purchases.get(productId);
        return p != null ? toInfo(p) : null;
    }

    /**
     * The purchase is read under the lock but the store is called outside it; only a store OK
     * removes it from the map and from the verifier, and the listener hears the outcome in every
     * case.
     */
    @Override
    public void consumeProduct(ConsumeOperation consumeOperation) {
        String sku = consumeOperation.getProductId();
        Purchase purchase;
        synchronized (this) {
            purchase = purchases.get(sku);
        }
        // An unknown SKU or unavailable billing fails without contacting the store.
        if (!billingAvailable || purchase == null) {
            listener.onConsumeFinished(sku, false);
            return;
        }
        boolean consumed;
        try {
            consumed = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken()) == RESULT_OK;
        } catch (Exception e) {
            consumed = false;
        }
        if (consumed) {
            synchronized (this) {
                purchases.remove(sku);
            }
            verifier.removeVerifiedPurchase(purchase);
        }
        listener.onConsumeFinished(sku, consumed);
    }

    @Override
    public void onDestroy() {
        verifier.stopVerifier();
    }
}
