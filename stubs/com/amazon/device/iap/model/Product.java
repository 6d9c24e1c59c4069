// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap, proprietary, not used here):
// only the members that billing.amazon.AmazonBilling calls. The stand-in store answers unpaid.
package com.amazon.device.iap.model;

public class Product {
    private final String sku;
    private final String price;
    private final String title;

    public Product(String sku, String price, String title) {
        this.sku = sku;
        this.price = price;
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
