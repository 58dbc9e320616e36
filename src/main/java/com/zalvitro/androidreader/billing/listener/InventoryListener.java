package com.zalvitro.androidreader.billing.listener;

import com.zalvitro.androidreader.billing.BillingResult;
import com.zalvitro.androidreader.billing.PurchaseInventory;

/**
 * Callback that receives the outcome of an inventory query and the collected inventory.
 */
public interface InventoryListener {
    void onInventory(BillingResult result, PurchaseInventory inventory);
}
