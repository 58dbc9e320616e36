/*
 * Maps edition IDs to SKUs of the form "edition" + ID and back. It also builds and checks the
 * "reader_" + SKU developer payload and reads the billing response code from a Bundle or an
 * Intent.
 */
package com.zalvitro.androidreader.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.zalvitro.androidreader.support.AppLog;

public final class PurchaseUtils {
    public static String editionSku(Long editionId) {
        return "edition" + editionId;
    }

    /**
     * Strips every "edition" substring and parses the rest, so "edition42" gives 42. Any text that
     * does not parse logs an error and gives 0.
     */
    static long parseEditionId(String sku) {
        try {
            String id = sku.replace("edition", "");
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            AppLog.error("PurchaseUtils", "Cannot retrieve edition ID from sku '" + sku + "'");
            return 0;
        }
    }

    public static String toPayload(String sku) {
        return "reader_" + sku;
    }

    /**
     * For example, SKU "edition42" must carry the payload "reader_edition42".
     */
    public static boolean isPayloadValid(Purchase purchase) {
        return purchase.getDeveloperPayload().equals(toPayload(purchase.getSku()));
    }

    /**
     * Any Parcelable that is not a Bundle is cast to Intent and read from its extras.
     */
    static int getResponseCode(Parcelable bundle) {
        Object result;
        String bundleType;

        if (bundle instanceof Bundle) {
            result = ((Bundle) bundle).get("RESPONSE_CODE");
            bundleType = "bundle";
        } else {
            result = ((Intent) bundle).getExtras().get("RESPONSE_CODE");
            bundleType = "intent";
        }

        // A missing code is treated as 0.
        if (result == null) {
            AppLog.debug("PurchaseUtils", bundleType + " has null response code. Assuming OK (known issue)");
            return 0;
        } else if (result instanceof Integer) {
            return (Integer) result;
        } else if (result instanceof Long) {
            // A Long code is narrowed to int.
            return (int) (long) (Long) result;
        } else {
            String bundleClass = result.getClass().getName();
            AppLog.error("PurchaseUtils", "Unexpected type for " + bundleType + " response: " + bundleClass);
            throw new RuntimeException("Unexpected type for bundle response code: " + bundleClass);
        }
    }
}
