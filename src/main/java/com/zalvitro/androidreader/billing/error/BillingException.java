/*
 * Checked billing exception that carries only a message.
 */
package com.zalvitro.androidreader.billing.error;

public class BillingException extends Exception {

    public BillingException(String message) {
        super(message);
    }
}
