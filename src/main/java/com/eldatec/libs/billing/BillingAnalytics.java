/*
 * Turns each purchase-flow step into one named analytics event with a string map of its details.
 * Nothing is sent when no AnalyticsManager was given.
 */
package com.eldatec.libs.billing;

import com.eldatec.libs.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

/** Reports each step of the purchase flow as an analytics event. */
public class BillingAnalytics {
    private final AnalyticsManager analyticsManager;

    public BillingAnalytics(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    public void onPurchaseInitiated(String sku, String placement, Map<String, String> customParams) {
        // A copy, so the caller's map is left unchanged; the fixed keys are put after it and
        // override custom entries of the same name.
        Map<String, String> params = customParams != null ? new HashMap<>(customParams) : new HashMap<String, String>();
        params.put("sku", sku);
        // Placement is left out rather than sent as null.
        if (placement != null) {
            params.put("placement", placement);
        }
        send("billing_purchase_initiated", params);
    }

    public void onPurchaseFailed_AlreadyProcessing(String sku, String placement) {
        Map<String, String> params = new HashMap<>();
        params.put("sku", sku);
        if (placement != null) {
            params.put("placement", placement);
        }
        send("billing_purchase_failed_processing", params);
    }

    public void onPurchaseFailed_GeneralIssue(String sku, int errorCode, String errorMessage) {
        Map<String, String> params = new HashMap<>();
        params.put("sku", sku);
        params.put("error_code", Integer.toString(errorCode));
        // String.valueOf turns a null message into the text "null" instead of failing; receipt and
        // order ids below are handled the same way.
        params.put("error_message", String.valueOf(errorMessage));
        send("billing_purchase_failed", params);
    }

    public void onPurchaseSucceeded(String sku, String receiptId, long purchaseTime, String orderId) {
        Map<String, String> params = new HashMap<>();
        params.put("sku", sku);
        params.put("receipt_id", String.valueOf(receiptId));
        // The time goes as the decimal number exactly as given, with no unit conversion.
        params.put("purchase_time", Long.toString(purchaseTime));
        params.put("order_id", String.valueOf(orderId));
        send("billing_purchase_succeeded", params);
    }

    public void onPurchaseFlowCompleted(String sku, String receiptId, Map<String, String> customParams) {
        // Same copying and override as in onPurchaseInitiated.
        Map<String, String> params = customParams != null ? new HashMap<>(customParams) : new HashMap<String, String>();
        params.put("sku", sku);
        params.put("receipt_id", String.valueOf(receiptId));
        send("billing_purchase_completed", params);
    }

    public void onRestorePurchasesSucceeded() {
        // Sent with an empty map rather than null, so the manager gets a parameter map here as for
        // every other event.
        send("billing_restore_succeeded", new HashMap<String, String>());
    }

    public void onRestorePurchasesFailed(int errorCode, String errorMessage) {
        Map<String, String> params = new HashMap<>();
        params.put("error_code", Integer.toString(errorCode));
        params.put("error_message", String.valueOf(errorMessage));
        send("billing_restore_failed", params);
    }

    private void send(String event, Map<String, String> params) {
        // With no manager every event is silently dropped.
        if (analyticsManager != null) {
            analyticsManager.sendEvent(event, params);
        }
    }
}
