/*
 * Holds one product's details, keeping the raw JSON alongside the productId, type, price, title
 * and description read from it at construction.
 */
package com.obvivik.fastfiletransfer.engine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a product's SKU details, parsed from JSON
 */
public class SkuDetails {
    String sku;
    String type;
    String price;
    String title;
    String description;
    String json;
    String productId;

    public SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;
        JSONObject o = new JSONObject(this.json);
        // optString yields an empty string for a missing key, so only malformed JSON makes the
        // constructor throw.
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
