/*
 * Drives billing end to end through the activity. The tests send yudu: messages as the side page
 * would, feed purchase results to onActivityResult, and read the scripts the activity then runs in
 * the side and main pages. They cover the case with no store, inventory verification and buying
 * through a FakeStore, and the dialogs shown for failed purchases and failed verifications.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BillingTest extends ReaderTestBase {
    /**
     * Two editions, 42 and 43, URL-encoded in the form the pages send.
     */
    private static final String EDITIONS = Uri.encode("[{\"editionId\":42,\"name\":\"Issue 42\"},{\"editionId\":43,\"name\":\"Issue 43\"}]");

    /**
     * Builds the page's successful verification reply for one edition, with key K followed by the
     * id and the given verification type.
     */
    private static String verified(long id, String type) {
        return "yudu:purchaseVerificationDone:" + Uri.encode("{\"editionId\":" + id + ",\"success\":true,\"key\":\"K" + id
                + "\",\"purchaseVerificationType\":\"" + type + "\"}");
    }

    /**
     * Builds a purchase activity result; with data null it carries only the response code, as
     * cancelled or failed purchases do.
     */
    private static Intent purchase(int response, String data) {
        Intent intent = new Intent().putExtra("RESPONSE_CODE", response);
        if (data != null) {
            intent.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig");
        }
        return intent;
    }

    @Test
    public void withoutAStoreBillingDataLoadsTheListAndStaysUnpaid() {
        start();
        send(side(), "yudu:setBillingData:true:" + EDITIONS);
        // Without an installed store billing is not marked available, yet the edition list still
        // reaches the main page and no verification is requested.
        assertNotEquals(Boolean.TRUE, activity.billingAvailable);
        send(side(), "yudu:editionList:list");
        assertTrue(Uri.decode(script(main())).startsWith("AppApi.editionList(list,[{\"editionId\":4"));
        assertFalse(String.valueOf(loaded(side())).contains("verifyPurchaseReceipt"));
        // A false flag sets billingAvailable to FALSE, not just leaves it unset.
        send(side(), "yudu:setBillingData:false:" + EDITIONS);
        assertEquals(Boolean.FALSE, activity.billingAvailable);
    }

    @Test
    public void purchasesAreVerifiedThroughTheSidePageAndBought() throws Exception {
        FakeStore store = new FakeStore().install(activityApplication());
        store.own("edition42", "reader_edition42");
        store.details.add("{\"productId\":\"edition43\",\"price\":\"1.99\"}");
        start();
        send(side(), "yudu:setBillingData:true:" + EDITIONS);
        // The inventory query runs asynchronously, so the test waits for the verification script;
        // the expected arguments are the purchase data, the URL-encoded signature and
        // postInventoryQuery.
        waitFor(() -> String.valueOf(script(side())).startsWith("AppApi.purchasing.verifyPurchaseReceipt("));
        assertEquals(Boolean.TRUE, activity.billingAvailable);
        assertEquals("AppApi.purchasing.verifyPurchaseReceipt(" + Uri.encode(store.purchases.get(0)) + ",\"sig%2Fedition42\",\"postInventoryQuery\")",
                script(side()));

        // After verification the side page gets the purchase data: 42 owned with key K42, and 43
        // unowned with the price from the store details.
        send(side(), verified(42, "postInventoryQuery"));
        String data = Uri.decode(script(side()));
        assertTrue(data, data.startsWith("AppApi.user.setEditionPurchaseData("));
        assertTrue(data, data.contains("\"editionId\":42,\"key\":\"K42\",\"owned\":true"));
        assertTrue(data, data.contains("\"editionId\":43,\"owned\":false,\"access\":false,\"name\":\"Issue 43\",\"price\":\"1.99\""));

        // Buying 43 sends payload reader_edition43. The result arrives through onActivityResult
        // with request code 1 and is sent for postPurchase verification.
        send(side(), "yudu:tryPurchaseEdition:43");
        assertEquals("reader_edition43", store.payload);
        activity.onActivityResult(1, Activity.RESULT_OK,
                purchase(0, "{\"productId\":\"edition43\",\"purchaseState\":0,\"developerPayload\":\"reader_edition43\"}"));
        assertTrue(script(side()).endsWith(",\"sig\",\"postPurchase\")"));
        send(side(), verified(43, "postPurchase"));
        // The main page then gets the edition list with 43 owned, followed by the id 43.
        assertTrue(Uri.decode(script(main())).endsWith("\"owned\":true,\"access\":false,\"name\":\"Issue 43\",\"price\":\"1.99\"}],43)"));

        // A purchases-updated broadcast makes the activity query the inventory a second time.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        waitFor(() -> store.purchaseQueries == 2);
    }

    @Test
    public void failedPurchasesAndVerificationsTellTheUser() throws Exception {
        FakeStore store = new FakeStore().install(activityApplication());
        start();
        send(side(), "yudu:setBillingData:true:" + EDITIONS);
        waitFor(() -> Boolean.TRUE.equals(activity.billingAvailable));
        // Localised strings sent by the page replace the verification error text checked at the
        // end.
        send(side(), "yudu:localisableStrings:" + Uri.encode("{\"purchasing.errors.verificationFailed.internalServerError\":\"Try later\"}"));

        send(side(), "yudu:tryPurchaseEdition:43");
        // A cancelled purchase shows no dialog, while a store error or a payload that doesn't
        // match shows the generic failure message.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, purchase(1, null));
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        send(side(), "yudu:tryPurchaseEdition:43");
        activity.onActivityResult(1, Activity.RESULT_OK, purchase(6, null));
        idle();
        assertEquals("The purchase was not successful.", dialogText(android.R.id.message));
        ShadowDialog.reset();
        send(side(), "yudu:tryPurchaseEdition:43");
        activity.onActivityResult(1, Activity.RESULT_OK,
                purchase(0, "{\"productId\":\"edition43\",\"purchaseState\":0,\"developerPayload\":\"other\"}"));
        idle();
        assertEquals("The purchase was not successful.", dialogText(android.R.id.message));

        // A failed verification request with status 503 shows the localised text set above.
        send(side(), "yudu:purchaseVerificationDone:" + Uri.encode(
                "{\"editionId\":43,\"requestFailed\":true,\"errorStatus\":503,\"purchaseVerificationType\":\"postPurchase\"}"));
        assertEquals("Try later", dialogText(android.R.id.message));
    }

    /**
     * The Robolectric application, where the fake store is installed.
     */
    private android.app.Application activityApplication() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
