package com.zalvitro.androidreader.billing.error;

import com.zalvitro.androidreader.billing.BillingResult;

/**
 * Checked exception that carries a BillingResult, whose message becomes the exception message, and
 * an optional cause.
 */
public class BillingResponseException extends Exception {
    private BillingResponseException(BillingResult response) {
        this(response, null);
    }

    public BillingResponseException(int responseCode, String message) {
        this(new BillingResult(responseCode, message));
    }

    public BillingResponseException(BillingResult response, Exception cause) {
        super(response.getMessage(), cause);
        this.response = response;
    }

    public BillingResponseException(int responseCode, String message, Exception cause) {
        this(new BillingResult(responseCode, message), cause);
    }

    private BillingResult response;

    public BillingResult getResponse() {
        return this.response;
    }
}
