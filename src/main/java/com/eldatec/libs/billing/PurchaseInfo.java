package com.eldatec.libs.billing;

/**
 * A purchase as the game sees it. The receipt id is null when the store gave none (failed
 * purchases); the item type is "subs" for subscriptions.
 */
public class PurchaseInfo {
    public static final String ITEM_TYPE_SUBS = "subs";

    private final String sku;
    private final String receiptId;
    private final String itemType;
    private long subscriptionExpireTime;

    public PurchaseInfo(String sku, String receiptId, String itemType) {
        this.sku = sku;
        this.receiptId = receiptId;
        this.itemType = itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public boolean isSubscription() {
        return ITEM_TYPE_SUBS.equals(itemType);
    }

    /** Milliseconds since the epoch; 0 when unknown or not a subscription. */
    public long getSubscriptionExpireTime() {
        return subscriptionExpireTime;
    }

    public void setSubscriptionExpireTime(long subscriptionExpireTime) {
        this.subscriptionExpireTime = subscriptionExpireTime;
    }

    @Override
    public String toString() {
        return "PurchaseInfo{sku=" + sku + ", receiptId=" + receiptId + ", itemType=" + itemType + "}";
    }
}
