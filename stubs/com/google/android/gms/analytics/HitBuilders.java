// Stand-in for com.google.android.gms.analytics.HitBuilders (Google Play services analytics),
// which no registry here serves. The builders collect a hit's parameters
// into the map that Tracker.send takes.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders for the hits AnalyticsHelper sends.
 */
public class HitBuilders {

    @SuppressWarnings("unchecked")
    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<>();

        HitBuilder(String hitType) {
            // Keys here are plain names such as type, category and dimension1. The real builders
            // use Measurement Protocol keys such as &t, &ec and &cd1, so the map's keys differ
            // from theirs.
            params.put("type", hitType);
        }

        T set(String key, String value) {
            params.put(key, value);
            return (T) this;
        }

        public T setNewSession() {
            return set("session", "start");
        }

        public T setCustomDimension(int index, String dimension) {
            return set("dimension" + index, dimension);
        }

        public T setCustomMetric(int index, float metric) {
            return set("metric" + index, String.valueOf(metric));
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        public EventBuilder setValue(long value) {
            return set("value", String.valueOf(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder() {
            super("transaction");
        }

        public TransactionBuilder setTransactionId(String id) {
            return set("transaction", id);
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            return set("affiliation", affiliation);
        }

        public TransactionBuilder setRevenue(double revenue) {
            return set("revenue", String.valueOf(revenue));
        }

        public TransactionBuilder setTax(double tax) {
            return set("tax", String.valueOf(tax));
        }

        public TransactionBuilder setShipping(double shipping) {
            return set("shipping", String.valueOf(shipping));
        }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder() {
            super("item");
        }

        public ItemBuilder setTransactionId(String id) {
            return set("transaction", id);
        }

        public ItemBuilder setName(String name) {
            return set("name", name);
        }

        public ItemBuilder setSku(String sku) {
            return set("sku", sku);
        }

        public ItemBuilder setPrice(double price) {
            return set("price", String.valueOf(price));
        }

        public ItemBuilder setQuantity(long quantity) {
            return set("quantity", String.valueOf(quantity));
        }
    }
}
