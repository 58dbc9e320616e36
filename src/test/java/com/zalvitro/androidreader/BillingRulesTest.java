/*
 * Exercises the billing helper against a FakeStore installed on the Robolectric application, and
 * checks the inventory verification and edition list rules directly. The helper's callbacks write
 * into the shared result and inventory arrays. setUp starts setup and idles, so result[0] holds
 * the setup outcome. query clears result[0] first and then waits until a callback sets it again,
 * so each assertion reads the reply to the latest call. The tests cover setup failures, paged and
 * batched inventory queries, sorting of purchase activity results, pending verifications and
 * edition list updates.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalvitro.androidreader.billing.BillingHelper;
import com.zalvitro.androidreader.billing.BillingResult;
import com.zalvitro.androidreader.billing.EditionList;
import com.zalvitro.androidreader.billing.Purchase;
import com.zalvitro.androidreader.billing.PurchaseInventory;
import com.zalvitro.androidreader.billing.error.BillingException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The billing helper's branches against a test-only store, and the billing data rules. */
public class BillingRulesTest extends ReaderTestBase {
    /**
     * One-element arrays let the lambdas write values that the test methods read afterwards; each
     * holds only the latest callback's value.
     */
    private final BillingResult[] result = new BillingResult[1];
    private final PurchaseInventory[] inventory = new PurchaseInventory[1];

    /**
     * The store is installed before the helper is created so that setup finds it; once idle()
     * returns, result[0] holds the setup outcome.
     */
    private BillingHelper setUp(FakeStore store) {
        store.install(RuntimeEnvironment.getApplication());
        BillingHelper helper = new BillingHelper(RuntimeEnvironment.getApplication());
        helper.startSetup(r -> result[0] = r);
        idle();
        return helper;
    }

    private void query(BillingHelper helper, List<String> skus) throws Exception {
        // Cleared so that the waitFor below sees this query's reply and not an earlier one left in
        // the array.
        result[0] = null;
        helper.queryInventoryAsync(true, skus, (r, inv) -> {
            result[0] = r;
            inventory[0] = inv;
        });
        waitFor(() -> result[0] != null);
    }

    @Test
    public void setupReportsUnsupportedBillingAndRemoteFailures() throws Exception {
        FakeStore store = new FakeStore();
        // A support reply of 3 makes setup fail with the message checked below, and the helper
        // then refuses queries with IllegalStateException.
        store.supported = 3;
        BillingHelper helper = setUp(store);
        assertEquals("Error checking for billing v3 support. (response: 3: Billing Unavailable)", result[0].getMessage());
        try {
            helper.queryInventoryAsync(true, null, (r, inv) -> { });
            fail();
        } catch (IllegalStateException expected) {
        }
        store = new FakeStore();
        // A failing remote call makes setup report response code -1000 rather than a store
        // response.
        store.failRemote = true;
        setUp(store);
        assertEquals(-1000, result[0].getResponseCode());
    }

    @Test
    public void inventoryQueriesFollowPagesBatchSkusAndRefuseBadReplies() throws Exception {
        FakeStore store = new FakeStore();
        store.own("edition1", "reader_edition1");
        store.own("edition2", "reader_edition2");
        // With a continuation token the purchases come in two pages, which is why purchaseQueries
        // reaches 2 below.
        store.continuation = "page2";
        store.details.add("{\"productId\":\"edition1\",\"price\":\"1.00\"}");
        BillingHelper helper = setUp(store);
        List<String> skus = new ArrayList<>();
        // 45 SKUs are split into detail requests of at most 20: here 20, 20 and 5, giving the
        // three requests checked below.
        for (int i = 1; i <= 45; i++) {
            skus.add("edition" + i);
        }
        query(helper, skus);
        assertTrue(result[0].isSuccess());
        assertEquals(2, store.purchaseQueries);
        // Both owned editions are pending, so verifyAll sends two verification requests.
        assertEquals(2, countPending(inventory[0]));
        assertEquals(3, store.detailQueries.size());
        assertEquals(20, store.detailQueries.get(0).size());
        assertEquals(5, store.detailQueries.get(2).size());
        assertTrue(inventory[0].getSkuDetails().containsKey("edition1"));

        // An empty purchases bundle has no response code and is reported as -1001 with a null
        // inventory; once RESPONSE_CODE 6 is added, that code is passed through.
        store.purchasesReply = new Bundle();
        query(helper, null);
        assertEquals(-1001, result[0].getResponseCode());
        assertNull(inventory[0]);
        store.purchasesReply.putInt("RESPONSE_CODE", 6);
        query(helper, null);
        assertEquals(6, result[0].getResponseCode());
    }

    /** The purchases a verification request is sent for. */
    private static int countPending(PurchaseInventory inventory) {
        final int[] pending = {0};
        inventory.verifyAll((name, values) -> pending[0]++);
        return pending[0];
    }

    @Test
    public void purchaseResultsAreSortedIntoTheirOutcomes() throws Exception {
        FakeStore store = new FakeStore();
        BillingHelper helper = setUp(store);
        final BillingResult[] outcome = new BillingResult[1];
        final Purchase[] bought = new Purchase[1];
        // A real activity is needed to start the purchase flow; request code 5 is the code the
        // results below must match.
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        helper.launchPurchaseFlow(activity, "edition7", 5, (r, p) -> {
            outcome[0] = r;
            bought[0] = p;
        }, "reader_edition7");
        // While the first flow is still open, a second launch throws BillingException.
        try {
            helper.launchPurchaseFlow(activity, "edition8", 5, (r, p) -> { }, "reader_edition8");
            fail();
        } catch (BillingException expected) {
        }
        // Request code 4 is not the flow's 5, so the result is not handled; with code 5 a null
        // intent gives -1001, and code 0 without purchase data gives -1004.
        assertFalse(helper.handleActivityResult(4, Activity.RESULT_OK, new Intent()));
        assertTrue(helper.handleActivityResult(5, Activity.RESULT_OK, null));
        assertEquals(-1001, outcome[0].getResponseCode());
        assertTrue(helper.handleActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)));
        assertEquals(-1004, outcome[0].getResponseCode());
        // A Long response code is accepted as well: 7 maps to "Item already owned". A cancelled
        // result passes its code 1 through.
        helper.handleActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7L));
        assertEquals("7: Item already owned", outcome[0].getMessage());
        helper.handleActivityResult(5, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(1, outcome[0].getResponseCode());
        // Purchase data plus a signature makes a success, and the parsed purchase carries the SKU
        // edition7.
        helper.handleActivityResult(5, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"edition7\"}").putExtra("INAPP_DATA_SIGNATURE", "s"));
        assertTrue(outcome[0].isSuccess());
        assertEquals("edition7", bought[0].getSku());

        // After dispose, setup cannot be started again.
        helper.dispose();
        try {
            helper.startSetup(r -> { });
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void verificationFinishesOnlyWhenNoPurchaseIsPending() {
        // An empty inventory has nothing pending, so finishing any verification runs the callback
        // at once.
        PurchaseInventory inventory = PurchaseInventory.create();
        final int[] finished = {0};
        inventory.finishVerification("edition1", Purchase.VerificationState.VERIFIED, () -> finished[0]++);
        assertEquals(1, finished[0]);

        FakeStore store = new FakeStore();
        store.own("edition1", "p");
        store.own("edition2", "p");
        // Two real purchases are built from the store's own purchase page; values[2] of each
        // request is the verification type, postInventoryQuery.
        Bundle page = store.getPurchases(3, "", "inapp", null);
        PurchaseInventory two = PurchaseInventory.create();
        for (int i = 0; i < 2; i++) {
            two.addPurchase(purchase(page, i));
        }
        final List<String> sent = new ArrayList<>();
        two.verifyAll((name, values) -> sent.add(name + values[2]));
        assertEquals(2, sent.size());
        assertEquals("AppApi.purchasing.verifyPurchaseReceipt\"postInventoryQuery\"", sent.get(0));
        // A FAILED verification of edition1 leaves edition2 pending, so finished stays at 1. The
        // callback runs only when the last pending purchase completes, and only the verified
        // purchase is kept.
        two.finishVerification("edition1", Purchase.VerificationState.FAILED, () -> finished[0]++);
        assertEquals(1, finished[0]);
        two.finishVerification("edition2", Purchase.VerificationState.VERIFIED, () -> finished[0]++);
        assertEquals(2, finished[0]);
        assertEquals(1, two.getVerifiedPurchases().size());
    }

    /**
     * createInstance is reached through reflection with setAccessible; any failure becomes an
     * AssertionError that fails the test.
     */
    private static Purchase purchase(Bundle page, int i) {
        try {
            java.lang.reflect.Method create = Purchase.class.getDeclaredMethod("createInstance", String.class, String.class);
            create.setAccessible(true);
            return (Purchase) create.invoke(null, page.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(i),
                    page.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(i));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theEditionListKeepsKeysAndOwnershipAcrossUpdates() {
        // The list is parsed from URL-encoded JSON. Editions without access are purchasable,
        // edition 2 with access:true is not, and unknown id 9 is not.
        EditionList list = EditionList.parse(Uri.encode("[{\"editionId\":1},{\"editionId\":2,\"access\":true},{\"editionId\":3}]"));
        assertTrue(list.isPurchasable(1L));
        assertFalse(list.isPurchasable(2L));
        assertFalse(list.isPurchasable(9L));
        list.addKey(1L, "K1");
        assertTrue(list.hasKey(1L));
        assertFalse(list.hasKey(9L));
        // The update keeps the key added for edition 1 and leaves two SKUs, edition1 and edition3;
        // parsing null gives null.
        list.updateFromJson(Uri.encode("[{\"editionId\":1},{\"editionId\":3}]"));
        assertTrue(list.hasKey(1L));
        assertEquals(2, list.getSkus().size());
        assertTrue(list.getSkus().contains("edition3"));
        assertNull(EditionList.parse(null));
    }
}
