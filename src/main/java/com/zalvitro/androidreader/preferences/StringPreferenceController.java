package com.zalvitro.androidreader.preferences;

import android.support.v7.preference.Preference;

import com.zalvitro.androidreader.support.PreferenceStore;

/**
 * Stores its value as a String under getKey(); getValue falls back to getDefaultValue when nothing
 * is stored.
 */
public abstract class StringPreferenceController<T extends Preference> extends PreferenceController<T> {

    protected StringPreferenceController(PreferenceStore preferences) {
        super(preferences);
    }

    /**
     * Returns the currently persisted value, or the default value if no
     * value has been persisted.
     */
    @Override
    public String getValue() {
        return preferences.getString(getKey(), getDefaultValue());
    }

    /**
     * Persists the given value.
     */
    public void setValue(String value) {
        // Writes under the same key getValue reads, so the next read returns this value.
        preferences.putString(getKey(), value);
    }
}
