/*
 * Escapes quotes and wraps the text as a quoted string: a"b becomes "a\"b". A URL-encoded quote
 * %22 becomes %5C%22, an encoded backslash and quote.
 */
package com.zalvitro.androidreader.support;

public class Quoter {
    public static String quote(String target) {
        target = target.replace("\"", "\\\"").replace("%22", "%5C%22");
        return '\"' + target + '\"';
    }
}
