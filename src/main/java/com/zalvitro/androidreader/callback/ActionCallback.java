package com.zalvitro.androidreader.callback;

/**
 * A callback for actions that do not return any value.
 */
public interface ActionCallback {

    /**
     * Signals that the action happened; nothing is passed back to the caller.
     */
    void onAction();
}
