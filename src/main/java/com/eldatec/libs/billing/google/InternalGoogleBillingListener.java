/*
 * Wraps another BillingListener so that each callback is logged on the thread that called it and
 * then reposted to the main looper. The wrapped listener then receives the call there with the
 * same arguments. Because posting is asynchronous, the caller returns before the wrapped listener
 * runs. All callbacks share one Handler, so they reach the wrapped listener in the order they were
 * posted.
 */
package com.eldatec.libs.billing.google;

import android.os.Handler;
import android.os.Looper;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.core.Logger;

/**
 * A decorator for the listener of the client. It forwards all the calls it receives,
 * forcing all calls to be executed on the main thread.
 *
 */
class InternalGoogleBillingListener implements BillingListener {

    /**
     * Bound to the main looper, so every posted Runnable runs on the main thread whichever thread
     * invoked the callback.
     */
    private Handler mainHandler;
    private BillingListener wrappedListener;
    
    /**
     * Can be built on any thread, since the handler uses Looper.getMainLooper() rather than the
     * current thread's looper. wrappedListener is first used inside the posted Runnables, so a
     * null would only surface later on the main thread.
     */
    public InternalGoogleBillingListener(BillingListener wrappedListener){
        this.wrappedListener = wrappedListener;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onProductsUpdateFinished(final boolean success) {
        // Logging happens before posting, on the caller's thread, so the log shows when events
        // arrived, not when they are delivered.
        Logger.log(this, "onProductsUpdateFinished; success=" + success);
        // Parameters are final so the anonymous Runnable can capture them; post only queues the
        // Runnable and returns at once.
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                wrappedListener.onProductsUpdateFinished(success);
            }
        });
    }

    @Override
    public void onPurchasesUpdateFinished(final boolean success) {
        Logger.log(this, "onPurchasesUpdateFinished; success=" + success);
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                wrappedListener.onPurchasesUpdateFinished(success);
            }
        });
    }

    @Override
    public void onBillingStarted(final boolean success) {
        Logger.log(this, "onBillingStarted; success=" + success);
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                wrappedListener.onBillingStarted(success);
            }
        });
    }

    @Override
    public void onPurchaseFinished(final PurchaseInfo info, final PurchaseResult result) {
        Logger.log(this, "onPurchaseFinished; result=" + result);
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                wrappedListener.onPurchaseFinished(info, result);
            }
        });
    }

    @Override
    public void onConsumeFinished(final String sku, final boolean success) {
        Logger.log(this, "onConsumeFinished; success=" + success);
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                wrappedListener.onConsumeFinished(sku, success);
            }
        });
    }

    @Override
    public void onCancelProduct(final String sku) {
        Logger.log(this, "onCancelProduct; success=" + sku);
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                wrappedListener.onCancelProduct(sku);
            }
        });
    }

    @Override
    public void onRefundProduct(final String sku) {
        Logger.log(this, "onRefundProduct; success=" + sku);
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                wrappedListener.onRefundProduct(sku);
            }
        });
    }

    @Override
    public void onException(final Exception e) {
        // Logged as a warning with the exception before it is forwarded unchanged to the main
        // thread.
        Logger.warn(this, "onException", e);
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                wrappedListener.onException(e);
            }
        });
    }

    @Override
    public void onSubscriptionExpirationUpdated(final PurchaseInfo purchaseInfo){
        Logger.log(this, "onSubscriptionExpirationUpdated");
        // The same object reference reaches the wrapped listener once the main thread processes
        // the queued Runnable.
        mainHandler.post(new Runnable() {

            @Override
            public void run(){
                wrappedListener.onSubscriptionExpirationUpdated(purchaseInfo);
            }
        });
    }
}
