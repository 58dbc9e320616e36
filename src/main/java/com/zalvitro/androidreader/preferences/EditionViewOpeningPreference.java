/*
 * Controls the string setting that chooses how editions are displayed. The value is stored under
 * its own key, reads as "prefer_default" until another is persisted, and bindPreference fills the
 * list preference's title, summary and three option labels from localized strings.
 */
package com.zalvitro.androidreader.preferences;

import android.support.v7.preference.ListPreference;

import com.zalvitro.androidreader.support.ConfigValues;
import com.zalvitro.androidreader.support.PreferenceStore;
import com.zalvitro.androidreader.support.StringValues;

/**
 * A {@link PreferenceController} for the EditionViewOpening setting.
 */
public class EditionViewOpeningPreference extends StringPreferenceController<ListPreference> {

    public EditionViewOpeningPreference(PreferenceStore preferences) {
        super(preferences);
    }

    @Override
    protected String getKey() {
        return "edition_view_opening_preference";
    }

    @Override
    public String getDefaultValue() {
        // Returned by getValue whenever nothing has been persisted under the key.
        return "prefer_default";
    }

    @Override
    protected void bindPreference(ListPreference preference) {
        preference.setTitle(StringValues.getString("native.settings.editionViewOpening.title"));
        preference.setSummary(StringValues.getString("native.settings.editionViewOpening.description"));
        // Only the display labels are set here; their order is the order the user sees in the
        // list.
        preference.setEntries(new CharSequence[]{
                StringValues.getString("native.settings.editionViewOpening.option.preferDefault"),
                StringValues.getString("native.settings.editionViewOpening.option.preferPhoneView"),
                StringValues.getString("native.settings.editionViewOpening.option.preferFixedLayoutView")
        });

        // The preference is hidden rather than removed when the config flag is false, so its
        // stored value can still be read through getValue.
        if (!ConfigValues.getBoolean("usesPhoneView")) {
            preference.setVisible(false);
        }
    }
}
