package com.zalvitro.androidreader.downloads.enums;

import com.google.gson.annotations.SerializedName;

/**
 * This enum contains the possible download states of an Edition.
 */
public enum DownloadState
{
    /**
     * These serialized names are the strings stored in the JSON. Changing one stops saved states
     * from mapping to that constant.
     */
    @SerializedName("available") AVAILABLE,
    @SerializedName("queued") QUEUED,
    @SerializedName("downloading") DOWNLOADING,
    @SerializedName("downloaded") DOWNLOADED,
    @SerializedName("unzipped") UNZIPPED,
    @SerializedName("deleted") DELETED,
    @SerializedName("deleting") DELETING
}
