/*
 * Decorates a BillingListener: each callback first runs the wrapped listener, then broadcasts the
 * same event. setPackage keeps delivery inside the app's own package. Booleans and results travel
 * as strings, for example "true" or the enum name, and a null result becomes "null". The
 * BillingManager reference is only stored for callers; no callback here reads it.
 */
package com.eldatec.libs.billing.utils;

import android.content.Context;
import android.content.Intent;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.PurchaseInfo;

/**
 * Forwards every backend event to the wrapped listener and also sends it to the app as a
 * broadcast (action {@link #ACTION}, extra "event", plus "sku" and "result" or "success"), so
 * screens that are not listeners can react.
 */
public class BroadcastBillingListener implements BillingListener {
    public static final String ACTION = "com.eldatec.libs.billing.BILLING_EVENT";

    private final Context context;
    private final BillingListener wrapped;
    private BillingManager billingManager;

    public BroadcastBillingListener(Context context, BillingListener wrapped) {
        // The application context is kept so the listener does not hold on to an Activity; the
        // given context is the fallback when none exists.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.wrapped = wrapped;
    }

    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    private void broadcast(String event, String sku, String extraName, String extraValue) {
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("event", event);
        if (sku != null) {
            intent.putExtra("sku", sku);
        }
        if (extraName != null) {
            intent.putExtra(extraName, extraValue);
        }
        try {
            context.sendBroadcast(intent);
        } catch (RuntimeException e) {
            // a broadcast is a courtesy: the listener has been told already
        }
    }

    @Override
    public void onProductsUpdateFinished(boolean success) {
        wrapped.onProductsUpdateFinished(success);
        broadcast("productsUpdateFinished", null, "success", String.valueOf(success));
    }

    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        wrapped.onPurchasesUpdateFinished(success);
        broadcast("purchasesUpdateFinished", null, "success", String.valueOf(success));
    }

    @Override
    public void onBillingStarted(boolean success) {
        wrapped.onBillingStarted(success);
        broadcast("billingStarted", null, "success", String.valueOf(success));
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchase, PurchaseResult result) {
        wrapped.onPurchaseFinished(purchase, result);
        // A null purchase sends no "sku" extra; a null result is sent as the string "null".
        broadcast("purchaseFinished", purchase != null ? purchase.getSku() : null, "result", String.valueOf(result));
    }

    @Override
    public void onConsumeFinished(String productId, boolean success) {
        wrapped.onConsumeFinished(productId, success);
        broadcast("consumeFinished", productId, "success", String.valueOf(success));
    }

    @Override
    public void onCancelProduct(String productId) {
        wrapped.onCancelProduct(productId);
        broadcast("cancelProduct", productId, null, null);
    }

    @Override
    public void onRefundProduct(String productId) {
        wrapped.onRefundProduct(productId);
        broadcast("refundProduct", productId, null, null);
    }

    @Override
    public void onException(Exception e) {
        wrapped.onException(e);
        // String.valueOf gives the exception's class name and message, so an exception with no
        // message still yields its class name.
        broadcast("exception", null, "message", String.valueOf(e));
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo subscriptionPurchase) {
        wrapped.onSubscriptionExpirationUpdated(subscriptionPurchase);
        broadcast("subscriptionExpirationUpdated", subscriptionPurchase != null ? subscriptionPurchase.getSku() : null, null, null);
    }
}
