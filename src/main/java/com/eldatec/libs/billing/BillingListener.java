package com.eldatec.libs.billing;

/**
 * What a store backend reports to the game. The backends call it on the main thread.
 */
public interface BillingListener {

    /** How a purchase ended. */
    enum PurchaseResult {
        SUCCESS, FAILED, SKU_INVALID, PRODUCT_ALREADY_OWNED, RECEIPT_INVALID
    }

    void onProductsUpdateFinished(boolean success);

    void onPurchasesUpdateFinished(boolean success);

    void onBillingStarted(boolean success);

    void onPurchaseFinished(PurchaseInfo purchase, PurchaseResult result);

    void onConsumeFinished(String productId, boolean success);

    void onCancelProduct(String productId);

    void onRefundProduct(String productId);

    void onException(Exception e);

    void onSubscriptionExpirationUpdated(PurchaseInfo subscriptionPurchase);
}
