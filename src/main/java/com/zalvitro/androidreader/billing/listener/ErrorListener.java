package com.zalvitro.androidreader.billing.listener;

import com.zalvitro.androidreader.billing.BillingResult;

/**
 * Callback that receives the BillingResult of a failed operation.
 */
public interface ErrorListener {
    void onError(BillingResult result);
}
