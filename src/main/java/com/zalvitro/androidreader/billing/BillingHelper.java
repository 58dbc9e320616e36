package com.zalvitro.androidreader.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.zalvitro.androidreader.billing.error.BillingException;
import com.zalvitro.androidreader.billing.error.BillingResponseException;
import com.zalvitro.androidreader.billing.listener.ErrorListener;
import com.zalvitro.androidreader.billing.listener.InventoryListener;
import com.zalvitro.androidreader.billing.listener.PurchaseListener;
import com.zalvitro.androidreader.support.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper for Google Play in-app billing (API version 3), supporting in-app items only.
 */
public class BillingHelper {

    // Is setup done?
    private boolean setupDone = false;

    // Has this object been disposed of? (If so, we should ignore callbacks, etc)
    private boolean disposed = false;

    // Is an asynchronous operation in progress?
    // (only one at a time can be in progress)
    private volatile boolean asyncInProgress = false;

    // Is the current asynchronous operation requesting
    // to be disposed of?
    private volatile boolean disposeRequested = false;

    // (for logging/debugging)
    // if async operation in progress, what's it doing?
    private volatile String asyncOperation = "";

    // Service Connection Fields
    private ServiceConnection serviceConnection;
    /**
     * Assigned in onServiceConnected and cleared on disconnect or dispose.
     */
    private IInAppBillingService service;
    /**
     * Nulled by dispose; methods that use it first check that the helper is not disposed.
     */
    private Context context;

    // The request code of the current purchase flow.
    private int requestCode;

    // Listener of the current purchase flow. See launchPurchaseFlow(), handleActivityResult()
    private PurchaseListener purchaseListener;

    // Debug tag, for logging
    static final String TAG = "BillingHelper";

    /**
     * Guards asyncInProgress, asyncOperation and disposeRequested together, so the check-then-set
     * in beginAsync is atomic.
     */
    private final Object asyncLock = new Object();

    public BillingHelper(Context context) {
        // The application context lets the binding outlive any one Activity without holding a
        // reference to it.
        this.context = context.getApplicationContext();
    }

    private static void logDebug(String message) {
        AppLog.debug(TAG, message);
    }

    private static void logError(String message) {
        AppLog.error(TAG, message);
    }

    /**
     * Closes the IInAppBillingService connection.
     */
    public void dispose() {
        // With an operation running, disposal is deferred until endAsync sees disposeRequested;
        // otherwise it happens now and the re-check in disposeInternal cannot fail.
        synchronized (asyncLock) {
            if (asyncInProgress) {
                logDebug("Will dispose after async operation finishes.");
                disposeRequested = true;
            } else {
                try {
                    disposeInternal();
                } catch (BillingException ignored) { }
            }
        }
    }

    /**
     * Also entered from endAsync, which already holds asyncLock; Java monitors are re-entrant, so
     * this does not block.
     */
    private void disposeInternal() throws BillingException {
        synchronized (asyncLock) {
            if (asyncInProgress) {
                // Both callers catch and drop this exception, so a refused dispose leaves no trace
                // beyond the helper staying usable.
                throw new BillingException("Can't dispose because an async operation ("
                        + asyncOperation + ") is in progress.");
            }
        }
        logDebug("Disposing of BillingHelper.");
        setupDone = false;
        // Unbinds only when startSetup created a connection.
        if (serviceConnection != null) {
            logDebug("Unbinding from service.");
            if (context != null) {
                context.unbindService(serviceConnection);
            }
        }
        // From here on, every entry point that calls ensureNotDisposed throws
        // IllegalStateException.
        disposed = true;
        context = null;
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    private void ensureNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }


    /**
     * Starts the setup process. This will start up asynchronous app-to-Google-Play communication.
     * When it's done, the listener will be called to indicate operation has
     * completed.
     *
     * @param listener The listener to notify when the setup process is complete.
     */
    public void startSetup(ErrorListener listener) {
        ensureNotDisposed();

        // A repeat call after successful setup is ignored and its listener is never notified.
        if (setupDone) {
            logDebug("Cannot start in-app billing set-up - the setup has already been done.");
            return;
        }

        logDebug("Starting in-app billing setup.");

        // Connection to IAB service
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                logDebug("Billing service disconnected.");
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                // A connection arriving after dispose is ignored so no listener fires on a
                // torn-down helper.
                if (disposed)
                    return;
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = context.getPackageName();
                int response;
                try {
                    // check for in-app billing v3 support
                    response = service.isBillingSupported(3, packageName, "inapp");
                    // A nonzero code leaves setupDone false, so later operations throw
                    // IllegalStateException from ensureSetup.
                    if (response != 0) {
                        if (listener != null)
                            listener.onError(new BillingResult(response, "Error checking for billing v3 support."));
                        return;
                    }

                    // setupDone is set only after the support check succeeds.
                    setupDone = true;
                }
                catch (RemoteException e) {
                    if (listener != null)
                        listener.onError(new BillingResult(-1000, "RemoteException while setting up in-app billing." + e));
                    return;
                }

                // Success is reported through onError too, with code 0; listeners must check
                // isSuccess.
                if (listener != null)
                    listener.onError(new BillingResult(0));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit to the Play Store package; Android rejects implicit
        // intents for binding services.
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        // With no handler installed, the listener gets code 3 synchronously instead of waiting for
        // a connection that would never come.
        if (intentServices != null && !intentServices.isEmpty()) {
            // service available to handle that Intent
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // no service available to handle that Intent
            if (listener != null) {
                listener.onError(new BillingResult(3, "Billing service unavailable on device."));
            }

        }
    }

    /**
     * Initiate a purchase request. This will begin a Google Play purchase flow
     * which communicates with the Android In-App Billing service, using the BUY_INTENT
     * found in the Bundle response from {@link IInAppBillingService#getBuyIntent}.
     * <p>
     * The result of the flow will be returned to the listener.
     *
     * @param activity the Activity to use when issuing Google Play request
     * @param sku      the Product ID of the purchase
     * @param requestCode
     *                 A request code (to differentiate from other responses --
     *                 see {@link Activity#onActivityResult}).
     * @param listener
     *                 The listener to notify when the purchase process finishes
     * @throws BillingException if another async operation is in progress
     * @throws IllegalStateException if setup hasn't been performed
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String extraData)
            throws BillingException
    {
        // Checks run before beginAsync, so a throw from them leaves no operation marked in
        // progress.
        ensureNotDisposed();
        ensureSetup("launchPurchaseFlow");
        beginAsync("launchPurchaseFlow");

        String itemType = "inapp";

        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // extraData is the developer-payload argument of getBuyIntent.
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, itemType, extraData);
            int response = PurchaseUtils.getResponseCode(buyIntentBundle);
            if (response != 0) {
                logError("Unable to buy item; " + BillingResult.describeResponse(response));
                // Each failure path ends the operation before notifying, so the listener may start
                // another operation from its callback.
                endAsync();
                if (listener != null)
                    listener.onPurchase(new BillingResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Stored for handleActivityResult, which matches the request code and ends the
            // operation; until then it stays in progress.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            // The purchase result arrives in the Activity's onActivityResult under this request
            // code.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    requestCode, new Intent(),
                    0, 0, 0);
        }
        catch (IntentSender.SendIntentException e) {
            logError("SendIntentException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            endAsync();
            if (listener != null)
                listener.onPurchase(new BillingResult(-1002, "Failed to send intent."), null);
        }
        catch (RemoteException e) {
            logError("RemoteException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            endAsync();
            if (listener != null)
                listener.onPurchase(new BillingResult(-1000, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Handles an activity result that's part of the purchase flow in in-app billing. If you
     * are calling {@link #launchPurchaseFlow}, then you must call this method
     * from your Activity's {@link Activity#onActivityResult} method. This method
     * MUST be called from the UI thread of the Activity.
     *
     * @param requestCode The requestCode as you received it.
     * @param resultCode The resultCode as you received it.
     * @param data The data (Intent) as you received it.
     * @return Returns true if the result was related to a purchase flow and was handled;
     *     false if the result was not related to a purchase, in which case you should
     *     handle it normally.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before ensureNotDisposed, so unrelated results are handed back even after
        // dispose.
        if (requestCode != this.requestCode) {
            return false;
        }

        ensureNotDisposed();
        ensureSetup("handleActivityResult");

        // The operation ends before any listener call, whatever the outcome.
        endAsync();
        // Missing data is reported as -1001, Bad response.
        if (data == null) {
            logError("Null data in BillingHelper activity result.");
            if (purchaseListener != null) {
                purchaseListener.onPurchase(new BillingResult(-1001, "Null data in BillingHelper result"), null);
            }
            return true;
        }

        int responseCode = PurchaseUtils.getResponseCode(data);
        // Success needs both the Activity result and the billing response to be OK; every other
        // combination goes to the branches below.
        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Missing purchase data or signature is reported as -1004, Unknown error.
            if (purchaseData == null || dataSignature == null) {
                logError("Activity result returned null purchaseData or dataSignature");
                logDebug("Extras: " + data.getExtras().toString());
                if (purchaseListener != null)
                    purchaseListener.onPurchase(new BillingResult(-1004), null);
                return true;
            }

            // The Purchase starts PENDING; nothing here checks the signature.
            Purchase purchase = Purchase.createInstance(purchaseData, dataSignature);

            if (purchaseListener != null)
                purchaseListener.onPurchase(new BillingResult(0, "Success"), purchase);
        }
        else if (resultCode == Activity.RESULT_OK) {
            // result code was OK, but in-apps result code was not OK.
            logDebug("Result code was OK but in-app billing response was not OK: " + BillingResult.describeResponse(responseCode));
            if (purchaseListener != null)
                purchaseListener.onPurchase(new BillingResult(responseCode), null);
        }
        else {
            // Any non-OK Activity result, such as a cancellation, reports the response code found
            // in the data.
            logDebug(BillingResult.describeResponse(responseCode));
            if (purchaseListener != null)
                purchaseListener.onPurchase(new BillingResult(responseCode), null);
        }
        return true;
    }

    /**
     * Queries the inventory. This will query all owned items from the server, as well as
     * information on additional skus, if specified. This method may block or take long to execute.
     * Do not call from a UI thread. For that, use the non-blocking version {@link #queryInventoryAsync}.
     *
     * @param querySkuDetails if true, SKU details (price, description, etc) will be queried as well
     *     as purchase information.
     * @param moreSkus if null, only return purchase information. Otherwise, SKU details will be
     *     queried for the skus in this List in addition to owned skus.
     * @return  Inventory containing all information about owned items, and (if applicable) details on additional SKUs.
     * @throws BillingResponseException if a problem is encountered while trying to refresh the inventory.
     */
    private PurchaseInventory queryInventoryInternal(boolean querySkuDetails, List<String> moreSkus)
    throws BillingResponseException {
        ensureNotDisposed();
        ensureSetup("queryInventory");

        try {
            // Owned items are fetched first because querySkuDetails adds their SKUs to the detail
            // query.
            PurchaseInventory inv = PurchaseInventory.create();
            String itemType = "inapp";
            // Fetch owned inventory
            int response = queryPurchases(inv, itemType);
            // Any nonzero code aborts, so no partial inventory reaches the caller.
            if (response != 0) {
                throw new BillingResponseException(response, "Error querying owned items");
            }

            // Fetch SKU details
            if (querySkuDetails) {
                response = querySkuDetails(inv, itemType, moreSkus);
                if (response != 0) {
                    throw new BillingResponseException(response, "Error querying available items");
                }
            }

            return inv;
        }
        catch (RemoteException e) {
            // A RemoteException becomes code -1000, so callers handle one exception type.
            throw new BillingResponseException(-1000, "Remote exception while querying items", e);
        }
    }

    /**
     * Asynchronous wrapper for inventory query. This will perform an inventory
     * query as described in {@link #queryInventoryInternal}, but will do so asynchronously
     * and call back the specified listener upon completion. This method is safe to
     * call from a UI thread.
     *
     * @param querySkuDetails as in {@link #queryInventoryInternal}
     * @param moreSkus as in {@link #queryInventoryInternal}
     * @param listener The listener to notify when the refresh operation completes.
     * @throws BillingException if another async operation is in progress
     * @throws IllegalStateException if setup hasn't been performed
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final InventoryListener listener)
            throws BillingException {
        // Created on the calling thread, so the listener runs there; that thread must have a
        // Looper or the Handler constructor throws.
        final Handler handler = new Handler();
        ensureNotDisposed();
        ensureSetup("queryInventory");
        // Called last so a failed check leaves nothing in progress; from here the worker must
        // reach endAsync.
        beginAsync("refresh inventory");

        (new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                PurchaseInventory purchaseInventory = null;
                try {
                    purchaseInventory = queryInventoryInternal(querySkuDetails, moreSkus);
                    result = new BillingResult(0, "Inventory refresh successful.");
                }
                catch (BillingResponseException ex) {
                    // The exception's result carries the failing response code; the inventory
                    // stays null.
                    result = ex.getResponse();
                }

                // Ended on the worker thread before posting, so a deferred dispose happens here
                // and the disposed check below then suppresses the callback.
                endAsync();

                // After dispose the listener is never called, not even with an error.
                if (!disposed && listener != null) {
                    final PurchaseInventory finalPurchaseInventory = purchaseInventory;
                    final BillingResult finalResult = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInventory(finalResult, finalPurchaseInventory);
                        }
                    });
                }
            }
        })).start();
    }

    private int queryPurchases(PurchaseInventory inventory, String itemType) throws RemoteException {
        // Query purchases
        int result = 0;
        logDebug("Querying owned in-app items for package: " + context.getPackageName());
        // A null token requests the first page.
        String continueToken = null;

        // Pages are fetched until no continuation token comes back; all pages go into the same
        // inventory.
        do {
            logDebug("Calling getPurchases with continuation token: " + continueToken);
            Bundle ownedItems = service.getPurchases(3, context.getPackageName(), itemType, continueToken);

            int response = PurchaseUtils.getResponseCode(ownedItems);
            if (response != 0) {
                AppLog.warn(TAG, "Billing Service getPurchases() failed: " + BillingResult.describeResponse(response));
                // Purchases added from earlier pages stay in the inventory when a later page
                // fails.
                result = response;
                return result;
            }

            // Verify all required parameters are present.
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                logError("Bundle returned from Billing Service getPurchases() doesn't contain required fields.");
                // Reported as -1001 when any of the three lists is absent.
                result = -1001;
                return result;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            // The data and signature lists are parallel: entry i of one belongs to entry i of the
            // other.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                Purchase purchase = Purchase.createInstance(purchaseDataList.get(i), signatureList.get(i));
                inventory.addPurchase(purchase);
            }

            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            logDebug("Continuation token: " + continueToken);
        } while (!TextUtils.isEmpty(continueToken));

        return result;
    }


    private int querySkuDetails(PurchaseInventory inventory, String itemType, List<String> moreSkus)
    throws RemoteException {
        int result;

        // Query SKU details
        logDebug("Querying items available for purchase for package: " + context.getPackageName());
        List<String> skuList = new ArrayList<>();
        // Owned SKUs come first; extras are added only if absent, which also drops duplicates
        // within moreSkus, so each SKU is requested once.
        skuList.addAll(inventory.getPurchaseKeys());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }

        // Partition SKU list into subsets of max size 20
        ArrayList<ArrayList<String>> partitionedSkuList = partition(skuList);

        // No owned items and no extras means nothing to query, which counts as success.
        if (partitionedSkuList.size() == 0) {
            logDebug("Won't query items for details: there are no SKUs.");
            result = 0;
            return result;
        }
        for (ArrayList<String> skus : partitionedSkuList) {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skus);
            // One service call per batch of at most 20 SKUs.
            Bundle skuDetails = service.getSkuDetails(3, context.getPackageName(), itemType, querySkus);

            // A missing DETAILS_LIST is a failure; a zero response code without the list becomes
            // -1001. Details from earlier batches stay in the inventory.
            if (!skuDetails.containsKey("DETAILS_LIST")) {
                int response = PurchaseUtils.getResponseCode(skuDetails);
                if (response != 0) {
                    logDebug("Failed to get SKU details: " + BillingResult.describeResponse(response));
                    result = response;
                }
                else {
                    logError("Getting SKU details returned a bundle with neither an error nor a detail list.");
                    result = -1001;
                }
                return result;
            }

            ArrayList<String> thisResponse = skuDetails.getStringArrayList("DETAILS_LIST");

            for (String thisResponseString : thisResponse) {
                SkuDetails mSkuDetails = SkuDetails.createInstance(thisResponseString);
                inventory.addSkuDetails(mSkuDetails);
            }
        }

        return 0;
    }

    /**
     * Partitions a list of Product IDs into sub-lists of a specific maximum size (20 currently)
     *
     * @param skuList The list of SKUs needed
     * @return an ArrayList of ArrayLists of Product IDs, each of which has a limit of 20
     */
    private ArrayList<ArrayList<String>> partition(List<String> skuList) {
        ArrayList<ArrayList<String>> partitionedList = new ArrayList<>();
        // Batch size per getSkuDetails call. Example: 45 SKUs give two batches of 20 and one of 5;
        // 40 give exactly two; 0 give none.
        int maxInSubList = 20;
        int subListCount = skuList.size() / maxInSubList;
        int remainderCount = skuList.size() % maxInSubList;
        ArrayList<String> newSublist;

        for (int i = 0; i < subListCount; i++) {
            newSublist = new ArrayList<>();

            // subList's end is exclusive, so batch i covers indices i*20 to i*20+19; each batch is
            // copied because putStringArrayList takes an ArrayList, not a subList view.
            for (String sku : skuList.subList(i * maxInSubList, i * maxInSubList + maxInSubList)) {
                newSublist.add(sku);
            }

            partitionedList.add(newSublist);
        }

        if (remainderCount != 0) {
            newSublist = new ArrayList<>();

            for (String sku : skuList.subList(subListCount * maxInSubList, subListCount * maxInSubList + remainderCount)) {
                newSublist.add(sku);
            }

            partitionedList.add(newSublist);
        }

        return partitionedList;
    }

    private void ensureSetup(String operation) {
        // setupDone becomes true only after a successful support check in startSetup.
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void beginAsync(String operation)
    throws BillingException {
        // Check and set under one lock so two threads cannot both start; the second caller gets
        // BillingException.
        synchronized (asyncLock) {
            if (asyncInProgress) {
                throw new BillingException("Can't start async operation ("
                        + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
            }

            asyncOperation = operation;
            asyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    /**
     * Calling this with nothing in progress just resets the fields.
     */
    private void endAsync() {
        synchronized (asyncLock) {
            logDebug("Ending async operation: " + asyncOperation);
            asyncOperation = "";
            asyncInProgress = false;

            // Runs a dispose deferred by dispose(); asyncInProgress is already false, so
            // disposeInternal cannot throw here.
            if (disposeRequested) {
                try {
                    disposeInternal();
                }
                catch (BillingException ignored) {
                }
            }
        }
    }
}
