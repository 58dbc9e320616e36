/*
 * Turns any received broadcast into a call on a completion listener, ignoring the intent's action
 * and extras; with a null listener each broadcast does nothing.
 */
package com.zalvitro.androidreader.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvitro.androidreader.billing.listener.CompletionListener;

/**
 * A BroadcastReceiver that notifies a {@link CompletionListener} whenever it receives a broadcast.
 */
public class BillingReceiver extends BroadcastReceiver {

    private final CompletionListener listener;

    public BillingReceiver(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constructor accepts null, so this check keeps onReceive from throwing on every
        // broadcast.
        if (listener != null) {
            listener.onComplete();
        }
    }
}
