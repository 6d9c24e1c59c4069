/*
 * Declares the operations each store-specific billing provider implements; BillingManager calls
 * them after its own null check. Results of requests such as purchases and list updates reach
 * callers through the BillingListener given to the provider.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Intent;

import com.eldatec.libs.billing.internal.ConsumeOperation;

import java.util.List;
import java.util.Map;

/**
 * Interface for all billing providers.
 */
public interface IBilling {

    boolean checkIfBillingIsAvailable();

    void requestPurchase(String productId, Activity activity);

    void requestPurchase(String productId, Activity activity, String placement, Map<String, String> customParams);

    void consumeProduct(ConsumeOperation consumeOperation);

    void requestSubscription(String productId, Activity activity);

    /**
     * granted_sks may be null; BillingManager passes null from its four-argument overload.
     */
    void requestSubscription(String productId, Activity activity, String placement, Map<String, String> customParams, String[] granted_sks);

    void updateProductsList();

    void updatePurchasesList();

    List<ProductInfo> getProductsList();

    List<PurchaseInfo> getPurchases();

    void onDestroy();

    void handleActivityResult(int requestCode, int resultCode, Intent data);

    ProductInfo getProduct(String productId);

    PurchaseInfo getPurchase(String productId);
}
