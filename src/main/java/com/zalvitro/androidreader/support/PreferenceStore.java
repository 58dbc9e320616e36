/*
 * Wraps the default SharedPreferences with typed getters and setters. It also creates the two
 * edition-opening preference objects on first request and then hands out those same instances.
 */
package com.zalvitro.androidreader.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvitro.androidreader.preferences.EditionOpeningPreference;
import com.zalvitro.androidreader.preferences.EditionViewOpeningPreference;

public class PreferenceStore {
    private final SharedPreferences prefs;
    private EditionOpeningPreference editionOpeningPreference;
    private EditionViewOpeningPreference editionViewOpeningPreference;

    public PreferenceStore(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes them to disk asynchronously.
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public EditionOpeningPreference getEditionOpeningPreference() {
        if (editionOpeningPreference == null) {
            editionOpeningPreference = new EditionOpeningPreference(this);
        }

        return editionOpeningPreference;
    }

    public EditionViewOpeningPreference getEditionViewOpeningPreference() {
        if (editionViewOpeningPreference == null) {
            editionViewOpeningPreference = new EditionViewOpeningPreference(this);
        }

        return editionViewOpeningPreference;
    }
}
