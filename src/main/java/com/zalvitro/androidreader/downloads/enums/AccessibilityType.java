package com.zalvitro.androidreader.downloads.enums;

import com.google.gson.annotations.SerializedName;

/**
 * This enum contains the posible accessibility types of an Edition.
 */
public enum AccessibilityType
{
    /**
     * These serialized names are the strings stored in the JSON. Changing one stops existing data
     * from mapping to that constant.
     */
    @SerializedName("acquirable") ACQUIRABLE,
    @SerializedName("restricted") RESTRICTED,
    @SerializedName("restrictedWithFreePages") RESTRICTED_WITH_FREE_PAGES,
    @SerializedName("purchased") PURCHASED,
    @SerializedName("purchasable") PURCHASABLE
}
