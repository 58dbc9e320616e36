/*
 * Logging helpers. Debug output is dropped, while warnings and errors go to Android's Log in
 * pieces of at most 4000 characters.
 */
package com.zalvitro.androidreader.support;

import android.util.Log;

public final class AppLog {
    public static void debug(String tag, String message) {
        // Debug logging is disabled.
    }

    public static void warn(String tag, String message) {
        // Longer messages are split recursively, so a 9000-character message is written as 4000,
        // 4000 and 1000 characters under the same tag.
        if (message.length() > 4000) {
            Log.w(tag, message.substring(0, 4000));
            // recurse
            warn(tag, message.substring(4000));
        } else {
            Log.w(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (message.length() > 4000) {
            Log.e(tag, message.substring(0, 4000));
            // recurse
            error(tag, message.substring(4000));
        } else {
            Log.e(tag, message);
        }
    }
}
