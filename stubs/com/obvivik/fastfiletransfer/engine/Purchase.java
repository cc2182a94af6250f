// Stand-in for the Purchase of the in-app billing helper (see IabHelper), which cannot be had
// here.
package com.obvivik.fastfiletransfer.engine;

/**
 * A purchase of one SKU.
 */
public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
