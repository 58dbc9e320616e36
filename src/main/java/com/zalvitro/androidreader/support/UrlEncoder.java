/*
 * Percent-encodes a string through Android's Uri.encode.
 */
package com.zalvitro.androidreader.support;

import android.net.Uri;

public final class UrlEncoder {

    public static String encodeUrl(String stringToEncode) {
        return Uri.encode(stringToEncode, "UTF-8");
    }
}
