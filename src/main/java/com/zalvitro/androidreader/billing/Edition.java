/*
 * Holds an edition's id, access key, ownership, access flag and price; the SKU is not stored but
 * derived from the id through PurchaseUtils.editionSku.
 */
package com.zalvitro.androidreader.billing;

public class Edition {
    private long editionId;

    private String key;

    private boolean owned;

    private boolean access;

    private String name;

    private String price;

    /**
     * The primitive field is boxed on return, so this never yields null.
     */
    public Long getEditionId() {
        return this.editionId;
    }

    public String getSku() {
        return PurchaseUtils.editionSku(this.editionId);
    }

    /**
     * A null key and an empty key both count as having no key.
     */
    boolean getHasKey() {
        return this.key != null && !this.key.equals("");
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean getAccess() {
        return this.access;
    }

    boolean getIsOwned() {
        return this.owned;
    }

    void setIsOwned(boolean owned) {
        this.owned = owned;
    }

    void setPrice(String price) {
        this.price = price;
    }
}
