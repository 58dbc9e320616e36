/*
 * Callback for an operation that finishes with no result.
 */
package com.zalvitro.androidreader.billing.listener;

public interface CompletionListener {
    void onComplete();
}
