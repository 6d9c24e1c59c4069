package com.eldatec.libs.billing.internal;

/** A request to consume one product. */
public class ConsumeOperation {
    private final String productId;

    public ConsumeOperation(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
