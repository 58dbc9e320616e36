package com.zalvitro.androidreader.callback;

/**
 * A callback for actions that return a value. Since an action may return multiple values,
 * {@code #onValues(String identifier, String... values)} takes a {@code String...} parameter,
 * allowing multiple values to be passed in a single call.
 */
public interface ValueCallback {

    /**
     * Called to return the String values of an action.
     *
     * @param identifier the identifier passed with the values
     * @param values     one or more string values
     */
    void onValues(String identifier, String... values);
}
