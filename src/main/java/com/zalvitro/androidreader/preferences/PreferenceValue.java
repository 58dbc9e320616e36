package com.zalvitro.androidreader.preferences;

/**
 * The String form of a setting, as stored and as passed to API methods, with its fallback.
 */
public interface PreferenceValue {

    /**
     * Returns the String {@code preferences} value to store or pass to an API method.
     *
     * @return the String {@code preferences} value to store or pass to an API method.
     */
    String getValue();

    /**
     * Returns the default value that should be used if no value has been
     * explicitly selected by the user.
     *
     * @return the default String {@code preferences} value.
     */
    String getDefaultValue();
}
