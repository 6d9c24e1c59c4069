/*
 * Implements the billing provider on the Amazon in-app purchasing service, whose results arrive in
 * the inner AmazonPurchasingListener registered by the constructor. Product-data, purchase and
 * purchase-update requests share one operationInProgress flag, so only one runs at a time, and
 * each response handler clears it. Purchase responses are reported for currentProductId to the
 * BillingListener and BillingAnalytics. Purchase-update responses rebuild the purchased list and
 * raise onCancelProduct for revoked products. A per-SKU boolean in shared preferences records
 * whether a product was last seen as owned (false) or canceled (true).
 */
package com.eldatec.libs.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.IBilling;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.internal.ConsumeOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AmazonBilling implements IBilling {

    private static final String BILLING_PREFERENCES = "com.dorrevo.billing";
    /**
     * Set when a store request is sent and cleared by the matching response callback; while it is
     * true, new requests are refused.
     */
    private boolean operationInProgress = false;
    /**
     * SKU of the last purchase started; onPurchaseResponse builds its PurchaseInfo and analytics
     * calls from this field, not from the response.
     */
    private String currentProductId = "";
    /**
     * Null until a product-data response carries data, so getProductsList and getProduct return
     * null before then.
     */
    private List<ProductInfo> productsInfoList;
    /**
     * Replaced as a whole by each successful purchase-updates response.
     */
    private List<PurchaseInfo> productsPurchased = new ArrayList<>();

    private final BillingAnalytics billingAnalytics;
    private BillingListener billingListener;
    private List<String> productIds;
    private AmazonPurchasingListener purchasingListener;
    private SharedPreferences sharedPreferences;
    /**
     * Holds the custom params from requestPurchase until a successful purchase response removes
     * them and hands them to analytics.
     */
    private Map<String, Map<String, String>> customParamsByProductId;

    /**
     * Rejects a null context, product list or listener; billingAnalytics is not checked.
     * onBillingStarted(true) is reported right after registration, without waiting for any store
     * response.
     */
    public AmazonBilling(Context context, List<String> productIds, BillingAnalytics billingAnalytics, BillingListener billingListener) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null!");
        }

        if (productIds == null) {
            throw new IllegalArgumentException("Products cannot be null!");
        }

        if (billingListener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }

        this.billingAnalytics = billingAnalytics;
        this.billingListener = billingListener;
        this.productIds = productIds;

        purchasingListener = new AmazonPurchasingListener();
        sharedPreferences = context.getSharedPreferences(BILLING_PREFERENCES, Context.MODE_PRIVATE);
        customParamsByProductId = new HashMap<>();

        PurchasingService.registerListener(context, purchasingListener);
        billingListener.onBillingStarted(true);
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Asks the store for the full purchase history (the true argument). If another request is
     * running, failure is reported at once instead of queueing the request.
     */
    public void updatePurchasesList() {
        if (!operationInProgress) {
            operationInProgress = true;
            PurchasingService.getPurchaseUpdates(true);
        } else if (billingListener != null) {
            billingListener.onPurchasesUpdateFinished(false);
        }
    }

    /**
     * True means no store request is pending; it says nothing about whether the store is
     * reachable.
     */
    @Override
    public boolean checkIfBillingIsAvailable() {
        return !operationInProgress;
    }

    public void requestPurchase(final String productId, final Activity activity) {
        this.requestPurchase(productId, activity, null, null);
    }

    /**
     * When busy, analytics records an already-processing failure and the listener receives FAILED
     * for a PurchaseInfo built from currentProductId, the product still in progress, not
     * productId. Otherwise the flag is set and the store call is made. The params are copied, so
     * later changes by the caller do not reach analytics.
     */
    public void requestPurchase(final String productId, final Activity activity, final String placement, final Map<String, String> customParams) {
        boolean canBuy = true;
        if (operationInProgress) {
            canBuy = false;
            billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, placement);
        }

        if (canBuy) {
            operationInProgress = true;
            this.currentProductId = productId;
            PurchasingService.purchase(productId);

            customParamsByProductId.put(productId, customParams != null ? new HashMap<>(customParams) : null);
            billingAnalytics.onPurchaseInitiated(productId, placement, customParams);
        } else {
            final PurchaseInfo purchaseInfo = new PurchaseInfo(currentProductId, null, null);
            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
        }
    }

    @Override
    public void requestSubscription(String sku, Activity activity) {
        requestPurchase(sku, activity, null, null);
    }

    /**
     * Both subscription overloads start a normal purchase; granted_skus is not used.
     */
    @Override
    public void requestSubscription(String sku, Activity activity, String placement, Map<String, String> customParams, String[] granted_skus) {
        requestPurchase(sku, activity, placement, customParams);
    }

    /**
     * Requests data for every configured SKU in one call; the HashSet drops duplicate ids.
     */
    public void updateProductsList() {
        if (!operationInProgress) {
            operationInProgress = true;
            PurchasingService.getProductData(new HashSet<>(productIds));
        } else if (billingListener != null) {
            billingListener.onProductsUpdateFinished(false);
        }
    }

    /**
     * Linear search by SKU. productId must not be null, because equals is called on it. Returns
     * null when the list is not loaded yet or no entry matches.
     */
    public ProductInfo getProduct(String productId) {
        ProductInfo productInfo = null;
        if (productsInfoList != null) {
            boolean found = false;
            for (int i = 0; i < productsInfoList.size(); i++) {
                if (productId.equals(productsInfoList.get(i).getSku())) {
                    productInfo = productsInfoList.get(i);
                    found = true;
                    break;
                }
            }

            if (!found) {
                productInfo = null;
            }
        }
        return productInfo;
    }

    public List<ProductInfo> getProductsList() {
        return productsInfoList;
    }

    public List<PurchaseInfo> getPurchases() {
        return productsPurchased;
    }

    @Override
    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        //Not needed for Amazon.
    }

    /**
     * No store call is made; the listener is told at once that the consume succeeded, for any
     * product.
     */
    @Override
    public void consumeProduct(final ConsumeOperation consumeOperation) {
        billingListener.onConsumeFinished(consumeOperation.getProductId(), true);
    }

    private class AmazonPurchasingListener implements PurchasingListener {

        /**
         * Scratch lists for one purchase-updates response. Both are recreated for the next
         * response, because productsPurchasedAux is reset to null when a response finishes.
         */
        private ArrayList<PurchaseInfo> productsPurchasedAux = null;
        private ArrayList<String> productsRevoked = null;

        @Override
        public void onUserDataResponse(UserDataResponse userDataResponse) {
        }

        /**
         * The busy flag is cleared first, so a new request can be started from inside the listener
         * callback. Analytics counts only SUCCESSFUL as success, while the listener is told of
         * failure only for FAILED.
         */
        @Override
        public void onProductDataResponse(ProductDataResponse productDataResponse) {
            operationInProgress = false;

            ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
            if (status == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                billingAnalytics.onRestorePurchasesSucceeded();
            } else {
                billingAnalytics.onRestorePurchasesFailed(status.ordinal(), status.name());
            }

            Map<String, Product> items = productDataResponse.getProductData();
            if (items != null) {
                productsInfoList = new ArrayList<>();
                // The list keeps the configured SKU order and skips SKUs the store did not return:
                // configured [a, b] with only b returned gives a one-element list holding b.
                for (int i = 0; i < productIds.size(); i++) {
                    String sku = productIds.get(i);
                    Product product = items.get(sku);
                    if (product != null) {
                        ProductInfo productInfo = new ProductInfo(sku, product.getPrice(), null, product.getTitle(), "");
                        productsInfoList.add(productInfo);
                    }
                }
            }

            billingListener.onProductsUpdateFinished(!status.equals(ProductDataResponse.RequestStatus.FAILED));
        }

        /**
         * Each status goes to the listener as a PurchaseResult and to analytics with its own
         * numeric code; a null response or status counts as FAILED with code 0. With no listener
         * nothing is reported, but the busy flag is still cleared.
         */
        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            final PurchaseInfo purchaseInfo = new PurchaseInfo(currentProductId, null, null);
            operationInProgress = false;
            if (billingListener != null) {
                if (purchaseResponse != null && purchaseResponse.getRequestStatus() != null) {
                    Receipt receipt = purchaseResponse.getReceipt();
                    switch (purchaseResponse.getRequestStatus()) {
                        case ALREADY_PURCHASED:
                            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED);
                            billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 1, "Already purchased");
                            break;
                        case FAILED:
                            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
                            billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 2, "Failed");
                            break;
                        case INVALID_SKU:
                            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SKU_INVALID);
                            billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 4, "Invalid SKU");
                            break;
                        case NOT_SUPPORTED:
                            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
                            billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 3, "Not supported");
                            break;
                        case SUCCESSFUL:
                            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS);
                            billingAnalytics.onPurchaseSucceeded(currentProductId, receipt.getReceiptId(), receipt.getPurchaseDate().getTime(), "?");
                            billingAnalytics.onPurchaseFlowCompleted(currentProductId, receipt.getReceiptId(), customParamsByProductId.remove(currentProductId));
                            // Records the SKU as owned, so a later revocation in purchase updates
                            // is reported.
                            cancel(currentProductId, false);
                            break;
                    }
                } else {
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 0, "?");
                }
            }

        }

        /**
         * Receipts are split into revoked SKUs and active purchases. Each active receipt is
         * recorded as owned in preferences and acknowledged to the store as fulfilled.
         */
        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            operationInProgress = false;
            if (billingListener != null) {
                if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {

                    if (productsPurchasedAux == null) {
                        productsPurchasedAux = new ArrayList<>();
                        productsRevoked = new ArrayList<>();
                    }

                    List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
                    for (Receipt receipt : receipts) {
                        String sku = receipt.getSku();
                        if (receipt.isCanceled()) {
                            productsRevoked.add(sku);
                        } else {
                            productsPurchasedAux.add(new PurchaseInfo(sku, receipt.getReceiptId(), null));
                            cancel(sku, false);
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        }
                    }

                    // Besides the contains test, a revoked SKU is reported only when its stored
                    // flag is false, meaning it was recorded as owned. The flag is then set to
                    // true, so the same revocation is not reported again. A SKU never recorded
                    // defaults to canceled and produces no callback.
                    for (String sku : productsRevoked) {
                        if (!productsPurchasedAux.contains(sku) && !isCanceled(sku)) {
                            billingListener.onCancelProduct(sku);
                            cancel(sku, true);
                        }
                    }
                    // The previous list is replaced only on success; a failed response keeps the
                    // earlier purchases.
                    productsPurchased = productsPurchasedAux;
                    billingListener.onPurchasesUpdateFinished(true);

                    productsPurchasedAux = null;
                } else {
                    productsPurchasedAux = null;
                    billingListener.onPurchasesUpdateFinished(false);
                }
            }
        }
    }

    /**
     * Returns null for every product; owned purchases are available through getPurchases.
     */
    @Override
    public PurchaseInfo getPurchase(String productId) {
        return null;
    }

    /**
     * A missing key reads as true, so a SKU never recorded counts as canceled.
     */
    private boolean isCanceled(String sku) {
        return sharedPreferences.getBoolean(sku + "Cancel", true);
    }

    /**
     * Stores the flag under the key sku + "Cancel"; apply writes it asynchronously.
     */
    private void cancel(String sku, boolean cancel) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(sku + "Cancel", cancel);
        editor.apply();
    }
}
