/*
 * Collects SKU details and purchases, each keyed by SKU, and drives receipt verification.
 * verifyAll marks every purchase PENDING and sends each one out through a callback as a script
 * call. As results come back, finishVerification records each state and runs the completion
 * callback once no purchase is still pending. Adding a purchase or SKU detail whose SKU is already
 * present replaces the earlier entry.
 */
package com.zalvitro.androidreader.billing;

import com.zalvitro.androidreader.callback.ActionCallback;
import com.zalvitro.androidreader.callback.ValueCallback;
import com.zalvitro.androidreader.support.AppLog;
import com.zalvitro.androidreader.support.UrlEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PurchaseInventory {

    private Map<String, SkuDetails> skuDetails = new HashMap<>();
    private Map<String, Purchase> purchases = new HashMap<>();

    private PurchaseInventory() {
    }

    public static PurchaseInventory create() {
        return new PurchaseInventory();
    }

    public Map<String, SkuDetails> getSkuDetails() {
        return skuDetails;
    }

    /**
     * Builds a new map, keyed by SKU, that holds only the purchases in the VERIFIED state.
     */
    public Map<String, Purchase> getVerifiedPurchases() {
        Map<String, Purchase> verifiedPurchases = new HashMap<>();

        for (Map.Entry<String, Purchase> pe : purchases.entrySet()) {
            Purchase p = pe.getValue();
            if (p.getVerificationState().equals(Purchase.VerificationState.VERIFIED)) {
                verifiedPurchases.put(p.getSku(), p);
            }
        }

        return verifiedPurchases;
    }

    /**
     * Returns the live key set of the purchase map, not a copy.
     */
    Set<String> getPurchaseKeys() {
        return purchases.keySet();
    }


    public void markAllFailed() {
        for (Purchase p : purchases.values()) {
            p.setVerificationState(Purchase.VerificationState.FAILED);
        }
    }

    /**
     * The callback runs on every call that finds no PENDING purchase, even when the SKU is unknown
     * or the state was already recorded. Purchases that FAILED still count as finished and are
     * only logged.
     */
    public void finishVerification(String sku, Purchase.VerificationState verificationState, ActionCallback cb) {
        setVerificationState(sku, verificationState);

        boolean allVerified = true;
        int failedCount = 0;

        for (Purchase p : purchases.values()) {
            if (p.getVerificationState() == Purchase.VerificationState.PENDING) {
                allVerified = false;
            } else if (p.getVerificationState() == Purchase.VerificationState.FAILED) {
                failedCount++;
            }
        }

        if (allVerified) {
            AppLog.debug("PurchaseInventory", "Finished verifying all purchases.");

            if (failedCount > 0) {
                AppLog.error("PurchaseInventory", "Number of purchases failed to verify: " + failedCount);
            }

            cb.onAction();
        }
    }

    /**
     * An unknown SKU is ignored.
     */
    public void setVerificationState(String sku, Purchase.VerificationState verificationState) {
        if (purchases.containsKey(sku)) {
            purchases.get(sku).setVerificationState(verificationState);
        }
    }

    public void verifyAll(ValueCallback cb) {
        for (Purchase p : purchases.values()) {
            // Every purchase is marked PENDING as it is sent. A purchase whose response arrives
            // before the loop reaches the others can therefore not finish the batch early.
            p.setVerificationState(Purchase.VerificationState.PENDING);
            verifyPurchase(p, "postInventoryQuery", cb);
        }
    }

    public void verifyPurchase(Purchase p, String type, ValueCallback cb) {
        String data = p.getOriginalJson();
        String signature = p.getSignature();

        // The script call gets the purchase data URL-encoded without quotes, and the signature and
        // the type as quoted string literals.
        cb.onValues("AppApi.purchasing.verifyPurchaseReceipt",
                UrlEncoder.encodeUrl(data),
                "\"" + UrlEncoder.encodeUrl(signature) + "\"",
                "\"" + type + "\"");

        AppLog.debug("PurchaseInventory", "Sent verification request for purchase with details: type=" + type + "; sku=" + p.getSku() + "; purchaseData=" + p.getOriginalJson() + "; signature=" + p.getSignature());
    }

    void addSkuDetails(SkuDetails sd) {
        skuDetails.put(sd.getSku(), sd);
    }

    public void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}
