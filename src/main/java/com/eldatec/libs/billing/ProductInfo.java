package com.eldatec.libs.billing;

/** A product as the store describes it: the price as shown and in micros (a string of digits). */
public class ProductInfo {
    private final String sku;
    private final String price;
    private final String microsPrice;
    private final String title;
    private final String description;

    public ProductInfo(String sku, String price, String microsPrice, String title, String description) {
        this.sku = sku;
        this.price = price;
        this.microsPrice = microsPrice;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    /** The price in millionths of the currency unit, or null when the store gives none. */
    public String getMicrosPrice() {
        return microsPrice;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "ProductInfo{sku=" + sku + ", price=" + price + "}";
    }
}
