// Stand-in for the Google Play In-app Billing service (com.android.vending.billing.IInAppBillingService,
// version 3), which no registry serves. Only the calls that billing.google.GoogleBilling makes.
// The stand-in store answers unpaid: see InAppBillingService.
package com.android.vending.billing;

import android.os.Bundle;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
