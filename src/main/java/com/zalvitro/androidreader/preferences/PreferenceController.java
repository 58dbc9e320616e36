package com.zalvitro.androidreader.preferences;

import android.support.v7.preference.Preference;

import com.zalvitro.androidreader.support.PreferenceStore;

/**
 * Binds one stored setting, identified by getKey(), to a Preference of type T on a settings
 * screen.
 */
public abstract class PreferenceController<T extends Preference> implements PreferenceValue {

    /**
     * The PreferenceStore to use to read and write values.
     */
    protected final PreferenceStore preferences;

    protected PreferenceController(PreferenceStore preferences) {
        this.preferences = preferences;
    }

    /**
     * Updates the visual representation of the {@link Preference} managed by this
     * {@link PreferenceController}.
     *
     * @param preferenceScreen
     *         the object holding the preference
     */
    public void updatePreference(android.support.v7.preference.PreferenceScreen preferenceScreen) {
        // Display values are bound to whatever findPreference returns for this controller's key.
        T preference = findPreference(preferenceScreen);
        bindPreference(preference);
    }

    /**
     * The cast is unchecked, so a preference of the wrong subtype is not caught here but where
     * bindPreference uses it.
     */
    @SuppressWarnings("unchecked")
    private T findPreference(android.support.v7.preference.PreferenceScreen preferenceScreen) {
        return (T) preferenceScreen.findPreference(getKey());
    }

    /**
     * Returns the key used by this PreferenceController.
     */
    protected abstract String getKey();

    /**
     * Populates the given {@link Preference} with its title, summary and other display values.
     */
    protected abstract void bindPreference(T preference);
}
