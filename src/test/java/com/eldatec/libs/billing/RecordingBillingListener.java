/*
 * Records each BillingListener callback as a string in events, e.g. consume:gems_100:false or
 * purchase:FAILED, so a test can check for it with contains. It also keeps the last purchase and
 * result, and the latest billing-started and purchases-updated values. Those two are Boolean and
 * stay null until their callback arrives, so a test can tell a missing call from a false one.
 */
package com.eldatec.libs.billing;

import java.util.ArrayList;
import java.util.List;

/** Records what a store backend reports. */
public class RecordingBillingListener implements BillingListener {
    public final List<String> events = new ArrayList<>();
    public PurchaseInfo lastPurchase;
    public PurchaseResult lastResult;
    public Boolean billingStarted;
    public Boolean purchasesUpdated;

    @Override public void onProductsUpdateFinished(boolean success) { events.add("products:" + success); }
    @Override public void onPurchasesUpdateFinished(boolean success) { purchasesUpdated = success; events.add("purchases:" + success); }
    @Override public void onBillingStarted(boolean success) { billingStarted = success; events.add("started:" + success); }
    @Override public void onPurchaseFinished(PurchaseInfo purchase, PurchaseResult result) {
        lastPurchase = purchase;
        lastResult = result;
        events.add("purchase:" + result);
    }
    @Override public void onConsumeFinished(String productId, boolean success) { events.add("consume:" + productId + ":" + success); }
    @Override public void onCancelProduct(String productId) { events.add("cancel:" + productId); }
    @Override public void onRefundProduct(String productId) { events.add("refund:" + productId); }
    @Override public void onException(Exception e) { events.add("exception"); }
    @Override public void onSubscriptionExpirationUpdated(PurchaseInfo subscriptionPurchase) { events.add("expiration"); }
}
