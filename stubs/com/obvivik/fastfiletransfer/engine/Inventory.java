// Stand-in for the Inventory of the in-app billing helper (see IabHelper), which cannot be had
// here: what a query found, copied when the query ran.
package com.obvivik.fastfiletransfer.engine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Owned SKUs and SKU details, as IabHelper answered them.
 */
public class Inventory {

    private final Map<String, SkuDetails> skuDetails;
    private final Set<String> purchases;

    Inventory(Map<String, SkuDetails> skuDetails, Set<String> purchases) {
        this.skuDetails = new HashMap<>(skuDetails);
        this.purchases = new HashSet<>(purchases);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.contains(sku);
    }
}
