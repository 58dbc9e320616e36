package com.zalvitro.androidreader.billing;

import com.google.gson.Gson;

/**
 * Represents an in-app product's listing details.
 */
@SuppressWarnings("unused")
class SkuDetails {

    private static final Gson gson = new Gson();

    /**
     * The type of product being put up for sale. Always "inapp".
     */
    private final String itemType = "inapp";

    private String productId;
    private String type;
    private String price;

    /**
     * These snake_case names are the JSON keys; Gson maps by field name, so renaming them leaves
     * the values at their defaults.
     */
    private long price_amount_micros;
    private String price_currency_code;
    private String title;
    private String description;

    /**
     * Creates a new SkuDetails instance from a {@code v3} JSON response.
     */
    static SkuDetails createInstance(String json) {
        // Gson returns null for empty input, so callers may get null.
        return gson.fromJson(json, SkuDetails.class);
    }

    /**
     * Returns the Product ID of the SKU.
     */
    public String getSku() {
        return productId;
    }

    /**
     * Returns the type of product being put up for sale.
     */
    public String getType() {
        return type;
    }

    /**
     * The formatted price of the item, including its currency sign.
     */
    String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
