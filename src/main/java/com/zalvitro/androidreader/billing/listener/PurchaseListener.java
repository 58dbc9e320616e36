package com.zalvitro.androidreader.billing.listener;

import com.zalvitro.androidreader.billing.BillingResult;
import com.zalvitro.androidreader.billing.Purchase;

/**
 * Callback that receives the outcome of a purchase and the purchase.
 */
public interface PurchaseListener {
    void onPurchase(BillingResult result, Purchase purchase);
}
