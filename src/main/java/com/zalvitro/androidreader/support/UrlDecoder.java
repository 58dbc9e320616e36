/*
 * Decodes URL-encoded strings as UTF-8, either one at a time or element by element over an array.
 */
package com.zalvitro.androidreader.support;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class UrlDecoder {

    public static String decodeUrl(String toDecode) {
        String decodedUrl = "";

        try {
            // Form decoding also turns '+' into a space, so "a%20b+c" becomes "a b c".
            decodedUrl = URLDecoder.decode(toDecode, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            // On failure the result stays "".
            Log.e("UrlDecoder", "Could not decode URL-encoded string: ", e);
        }
        return decodedUrl;
    }

    public static String[] decodeUrls(String[] urlsToDecode) {
        String[] decoded = new String[urlsToDecode.length];
        for(int i = 0; i < urlsToDecode.length; i++) {
            decoded[i] = decodeUrl(urlsToDecode[i]);
        }
        return decoded;
    }

}
