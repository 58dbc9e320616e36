/*
 * Stands in for the in-app billing service in Robolectric tests, answering each billing call from
 * public fields a test sets beforehand. install must run first: it makes a bind intent aimed at
 * the store package resolve to this stub. Tests seed owned items with own, pick the supported
 * response, make isBillingSupported throw, or replace the purchases reply outright. Afterwards
 * they read back the developer payload sent, the number of purchase queries and every SKU list
 * queried.
 */
package com.zalvitro.androidreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/** A test-only billing service, bound through Robolectric as the store would be. */
class FakeStore extends IInAppBillingService.Stub {
    /**
     * Returned unchanged by isBillingSupported, so the default of 0 is what every check gets
     * unless a test changes it.
     */
    int supported = 0;
    boolean failRemote;
    /**
     * purchases and signatures are parallel lists: own appends to both, and getPurchases slices
     * both with the same range, so index i of one always matches index i of the other.
     */
    final ArrayList<String> purchases = new ArrayList<>();
    final ArrayList<String> signatures = new ArrayList<>();
    final ArrayList<String> details = new ArrayList<>();
    final List<ArrayList<String>> detailQueries = new ArrayList<>();
    int purchaseQueries;
    /**
     * When non-null, getPurchases splits the owned items into a first page of one item plus this
     * token, and a second page with the rest.
     */
    String continuation;
    String payload;
    /**
     * When set, every getPurchases call returns this bundle as is, skipping the paging and the
     * owned lists entirely.
     */
    Bundle purchasesReply;

    /**
     * Registers a resolve entry so the package manager finds a service for the bind intent, and
     * tells the shadow application to hand this stub to bindService for that intent; returns this
     * so it can be chained after construction.
     */
    FakeStore install(Application application) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "BillingService";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), this);
        return this;
    }

    /**
     * Purchase data is JSON with purchaseState 0 and the given payload, and its signature is
     * "sig/" followed by the SKU.
     */
    void own(String sku, String payload) {
        purchases.add("{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"developerPayload\":\"" + payload + "\"}");
        signatures.add("sig/" + sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        if (failRemote) {
            throw new RemoteException();
        }
        return supported;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        payload = developerPayload;
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(org.robolectric.RuntimeEnvironment.getApplication(),
                0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        purchaseQueries++;
        if (purchasesReply != null) {
            return purchasesReply;
        }
        Bundle reply = new Bundle();
        // Trace with continuation set and two items: the first call, with a null token, returns
        // index 0 to 1 plus the token; a later call with any token returns index 1 to 2. Without
        // continuation, a null token returns the whole list. A first page needs at least one owned
        // item, because subList(0, 1) on an empty list throws.
        boolean firstPage = continuationToken == null && continuation != null;
        int from = firstPage ? 0 : (continuationToken == null ? 0 : 1);
        int to = firstPage ? 1 : purchases.size();
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases.subList(from, to)));
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures.subList(from, to)));
        if (firstPage) {
            reply.putString("INAPP_CONTINUATION_TOKEN", continuation);
        }
        return reply;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        // Records each requested SKU list in call order; the reply holds the shared details list
        // itself rather than a copy.
        detailQueries.add(skus.getStringArrayList("ITEM_ID_LIST"));
        Bundle reply = new Bundle();
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }
}
