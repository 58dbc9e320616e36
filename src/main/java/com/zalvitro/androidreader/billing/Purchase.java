package com.zalvitro.androidreader.billing;

import com.google.gson.Gson;

/**
 * Represents an in-app billing Purchase.
 */
@SuppressWarnings("unused")
public class Purchase {

    private static final Gson gson = new Gson();
    /**
     * The item type of the purchase, "inapp" unless set from the JSON.
     */
    private String itemType = "inapp";
    /**
     * The raw string is kept with the signature because re-serialising the parsed object would not
     * reproduce the same text.
     */
    private String originalJson;
    private String orderId;
    private String packageName;
    private String productId;
    private long purchaseTime;
    private int purchaseState;
    private String developerPayload;
    private String token;

    private String purchaseToken;

    private boolean autoRenewing;

    private String signature;

    private VerificationState verificationState;

    /**
     * Creates a new {@link Purchase} instance from a {@code v3} JSON response.
     */
    static Purchase createInstance(String json, String signature) {
        // json must be non-empty: Gson returns null for empty input and the assignments below
        // would then throw.
        Purchase purchase = gson.fromJson(json, Purchase.class);

        purchase.originalJson = json;
        purchase.signature = signature;
        // Overwrites any verificationState present in the JSON, so every new instance starts
        // PENDING.
        purchase.verificationState = VerificationState.PENDING;

        return purchase;
    }

    public String getSku() {
        return productId;
    }

    int getPurchaseState() {
        return purchaseState;
    }

    String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * Returns the original JSON String this Purchase was constructed from.
     */
    String getOriginalJson() {
        return originalJson;
    }

    /**
     * Returns the signature.
     */
    String getSignature() {
        return signature;
    }

    VerificationState getVerificationState() {
        return verificationState;
    }

    void setVerificationState(VerificationState state) {
        verificationState = state;
    }

    public enum VerificationState {
        PENDING, VERIFIED, FAILED
    }
}
