/*
 * Holds one edition's access record: its edition id, whether a key is needed, and an
 * AccessibilityType. Outside the class, instances come from the static factories, which share one
 * private builder. The accessibility can be rendered as a lower camel-case string.
 */
package com.zalvitro.androidreader.downloads;

import com.zalvitro.androidreader.downloads.enums.AccessibilityType;

/**
 *
 * Represents an Edition Access. It contains the edition id and the related {@link AccessibilityType}
 *
 */
public class Access {

    private long editionId;
    private boolean needsKey;
    /**
     * Starts as RESTRICTED, so an access built without an explicit accessibility grants nothing.
     */
    private AccessibilityType accessibility = AccessibilityType.RESTRICTED;

    private Access() {
    }

    /**
     * Builds the placeholder access for a missing user or edition: edition id -1, no key,
     * RESTRICTED.
     */
    static Access createFalseAccess() {
        return createAccess(-1, false, AccessibilityType.RESTRICTED);
    }

    public static Access create(long editionId, boolean needsKey, AccessibilityType accessibility) {
        return createAccess(editionId, needsKey, accessibility);
    }

    private static Access createAccess(long editionId, boolean needsKey, AccessibilityType accessibility) {
        Access access = new Access();
        access.editionId = editionId;
        access.needsKey = needsKey;
        access.accessibility = accessibility;
        return access;
    }

    /**
     * The primitive field is boxed, so callers can use the result as a Long map key.
     */
    public Long getEditionId() {
        return editionId;
    }

    public boolean getNeedsKey() {
        return needsKey;
    }

    AccessibilityType getAccessibility() {
        return accessibility;
    }

    /**
     * Maps RESTRICTED_WITH_FREE_PAGES to "restrictedWithFreePages" and the other listed constants
     * to their lower-case names.
     */
    public String getAccessibilityString(){
        String accessibilityString ="";
        switch (this.accessibility) {
            case RESTRICTED:
                accessibilityString = "restricted";
                break;

            case RESTRICTED_WITH_FREE_PAGES:
                accessibilityString = "restrictedWithFreePages";
                break;

            case PURCHASED:
                accessibilityString = "purchased";
                break;

            case PURCHASABLE:
                accessibilityString = "purchasable";
                break;

            // Any constant not listed above, ACQUIRABLE among them, becomes "acquirable".
            default:
                accessibilityString = "acquirable";
                break;
        }
        return accessibilityString;
    }

}
