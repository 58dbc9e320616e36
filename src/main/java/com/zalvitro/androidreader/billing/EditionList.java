/*
 * Holds the edition catalogue, decoded from URL-encoded JSON and keyed by edition ID, and lays
 * billing state over it: ownership from purchases, prices from SKU details and per-edition keys.
 * The last purchase, price and key maps it receives are kept, so each reparse through
 * updateFromJson builds fresh Edition objects and then reapplies that state to them. Map keys are
 * either Long edition IDs or SKU strings that PurchaseUtils.parseEditionId turns into IDs. Entries
 * with no matching edition are skipped. getEncodedJson turns the current editions back into
 * URL-encoded JSON.
 */
package com.zalvitro.androidreader.billing;

import com.google.gson.Gson;
import com.zalvitro.androidreader.support.AppLog;
import com.zalvitro.androidreader.support.UrlDecoder;
import com.zalvitro.androidreader.support.UrlEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditionList {
    private static final Gson gson = new Gson();

    private Map<Long, Edition> editions;
    private Map<String, SkuDetails> skuDetails;
    private Map<String, Purchase> purchases;
    private Map<Long, String> keys;

    /**
     * During construction the stored purchase, price and key maps are still null, so parseEditions
     * only logs for each of them.
     */
    private EditionList(String json) {
        parseEditions(json);
    }

    /**
     * A null input gives a null list rather than an empty one.
     */
    public static EditionList parse(String b64json) {
        return b64json == null ? null : new EditionList(UrlDecoder.decodeUrl(b64json));
    }

    private synchronized void parseEditions(String json) {
        editions = new HashMap<>();
        for (Edition edition : gson.fromJson(json, Edition[].class)) {
            editions.put(edition.getEditionId(), edition);
        }
        // This runs after the editions map is replaced. Without it, a refreshed list would lose
        // the owned flags, prices and keys already received, because the new Edition objects carry
        // only what the JSON holds.
        updatePurchases(purchases);
        updatePrices(skuDetails);
        updateKeys(keys);
    }

    public void updateFromJson(String json) {
        parseEditions(UrlDecoder.decodeUrl(json));
    }

    /**
     * The output is an array of the edition values in HashMap iteration order, so the order of the
     * input JSON is not kept.
     */
    private synchronized String toJson() {
        return gson.toJson(editions.values().toArray());
    }

    public synchronized String getEncodedJson() {
        return UrlEncoder.encodeUrl(toJson());
    }

    public synchronized List<Long> getEditionIds() {
        List<Long> ids = new ArrayList<>();
        ids.addAll(editions.keySet());
        return ids;
    }

    public synchronized List<String> getSkus() {
        List<String> skus = new ArrayList<>();
        for (Edition e : editions.values()) {
            skus.add(e.getSku());
        }
        return skus;
    }

    /**
     * The map is stored even when it is empty, so later reparses apply it too. A null map leaves
     * the previously stored purchases in place.
     */
    public synchronized void updatePurchases(Map<String, Purchase> purchases) {
        if (purchases == null) {
            AppLog.debug("EditionList", "No owned items to update editions list with");
        } else {
            this.purchases = purchases;

            forEachEdition(purchases, new ItemUpdater() {
                @Override
                public void apply(Object item, Edition edition) {
                    Purchase p = (Purchase) item;

                    // Only purchase state 0 marks an edition as owned. Other states leave the flag
                    // as it was parsed.
                    if (p.getPurchaseState() == 0) {
                        edition.setIsOwned(true);
                    }
                }
            });

            AppLog.debug("EditionList", "Updated stored edition list with owned items (" + purchases.size() + " owned items).");
        }
    }

    /**
     * Keys are SKU strings, resolved to edition IDs in forEachEdition. Each matching edition gets
     * the price string from its SkuDetails.
     */
    public void updatePrices(Map<String, SkuDetails> skuPrices) {
        if (skuPrices == null) {
            AppLog.debug("EditionList", "No available items to update editions list with");
        } else {
            this.skuDetails = skuPrices;

            forEachEdition(skuPrices, new ItemUpdater() {
                @Override
                public void apply(Object item, Edition edition) {
                    SkuDetails price = (SkuDetails) item;
                    edition.setPrice(price.getPrice());
                }
            });

            AppLog.debug("EditionList", "Updated stored edition list with prices (" + skuPrices.size() + " purchasable items).");
        }
    }

    private void updateKeys(Map<Long, String> keys) {
        if (keys == null) {
            AppLog.debug("EditionList", "No keys to update editions list with");
        } else {
            this.keys = keys;

            forEachEdition(keys, new ItemUpdater() {
                @Override
                public void apply(Object item, Edition edition) {
                    edition.setKey((String) item);
                }
            });

            AppLog.debug("EditionList", "Updated stored editions list with keys (" + keys.size() + " keys).");
        }
    }

    /**
     * Creates the key map on first use. It then reapplies every stored key, not just the new one,
     * to the current editions.
     */
    public void addKey(Long editionId, String key) {
        if (keys == null) {
            keys = new HashMap<>();
        }

        keys.put(editionId, key);
        updateKeys(keys);
    }

    /**
     * An unknown edition ID gives false.
     */
    public boolean hasKey(Long editionId) {
        return editions.containsKey(editionId) && editions.get(editionId).getHasKey();
    }

    /**
     * An unknown edition ID counts as not purchasable. A known one is purchasable only if it is
     * neither owned nor already accessible.
     */
    public boolean isPurchasable(Long editionId) {
        if (!editions.containsKey(editionId)) {
            return false;
        }

        Edition edition = editions.get(editionId);

        return !edition.getIsOwned() && !edition.getAccess();
    }

    private interface ItemUpdater {
        void apply(Object item, Edition edition);
    }

    /**
     * Shared walker for the three update kinds. It resolves each map key to an edition ID and
     * calls the updater with the entry value and the matching edition.
     */
    private synchronized void forEachEdition(Map<?, ?> map, ItemUpdater updater) {
        if (map == null || map.isEmpty()) {
            return;
        }

        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object key = entry.getKey();

            // Stays 0 for keys that are neither Long nor String. Such entries are skipped by the
            // check below.
            Long editionId = (long) 0;

            if (key instanceof Long) {
                editionId = (Long) key;
            } else if (key instanceof String) {
                // For example, "edition42" gives 42. An unparsable SKU gives 0 and is skipped.
                editionId = PurchaseUtils.parseEditionId((String) key);
            }

            if (editionId > 0 && editions.containsKey(editionId)) {
                updater.apply(entry.getValue(), editions.get(editionId));
            }
        }
    }
}
