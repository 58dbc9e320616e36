package com.zalvitro.androidreader.billing;

import com.google.gson.Gson;
import com.zalvitro.androidreader.support.StringValues;
import com.zalvitro.androidreader.support.UrlDecoder;

/**
 * The result of a purchase verification request, containing an access key, a message, and an Edition ID.
 */
@SuppressWarnings("unused")
public class PurchaseVerificationResult {

    private static final Gson gson = new Gson();

    private long editionId;

    private String key;

    private boolean success;

    private boolean requestFailed;

    private int errorStatus;

    private String errorThrown;

    private String purchaseVerificationType;

    private int errorCode;

    /**
     * Instances come only from createFromEncodedJson; Gson fills fields by name and leaves absent
     * ones at 0, false or null.
     */
    private PurchaseVerificationResult() {
    }

    /**
     * Creates a PurchaseVerificationResult object from an encoded JSON string.
     */
    public static PurchaseVerificationResult createFromEncodedJson(String encodedJson) {
        // The input is URL-encoded JSON and must be decoded before parsing.
        String json = UrlDecoder.decodeUrl(encodedJson);
        return gson.fromJson(json, PurchaseVerificationResult.class);
    }

    public long getEditionId() {
        return editionId;
    }

    public boolean verificationSucceeded() {
        return success;
    }

    /**
     * Returns {@code true} if the verification request failed without receiving any status
     * information from the backend.
     */
    public boolean requestFailedToSend() {
        return requestFailed;
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    public String getMessageForErrorStatus() {
        int status = getErrorStatus();
        // Any 5xx status gets the server-error text; everything else, including 0, gets the
        // generic text.
        if (status >= 500 && status < 600) {
            return StringValues.getString("purchasing.errors.verificationFailed.internalServerError");
        } else {
            return StringValues.getString("purchasing.errors.verificationFailed.genericError");
        }
    }

    public String getErrorThrown() {
        return errorThrown;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasAccessKey() {
        // Null and empty keys both count as no key.
        return getAccessKey() != null && !getAccessKey().equals("");
    }

    /**
     * Return the access key to be used for opening editions.
     */
    public String getAccessKey() {
        return this.key;
    }

    public String getPurchaseVerificationType() {
        return this.purchaseVerificationType;
    }
}
