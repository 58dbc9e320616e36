package com.zalvitro.androidreader.preferences;

import android.support.v7.preference.ListPreference;

import com.zalvitro.androidreader.support.PreferenceStore;
import com.zalvitro.androidreader.support.StringValues;

/**
 * A {@link PreferenceController} for the EditionOpening setting.
 */
public final class EditionOpeningPreference extends StringPreferenceController<ListPreference> {

    public EditionOpeningPreference(PreferenceStore preferences) {
        super(preferences);
    }

    @Override
    protected String getKey() {
        // Persistence key; changing it means values already stored under the old key are no longer
        // read.
        return "edition_opening_preference";
    }

    @Override
    public String getDefaultValue() {
        // Returned until a value is stored; neither isOpenLive nor isDownload is true for it.
        return "ask";
    }

    /**
     * Returns {@code true} to indicate that editions should be opened in Live Mode.
     *
     * @return {@code true} if editions should be opened in Live Mode; {@code false} otherwise.
     */
    public boolean isOpenLive() {
        // Constant-first comparison also gives false if getValue returns null.
        return "open_live".equals(getValue());
    }

    public void selectOpenLive() {
        setValue("open_live");
    }

    /**
     * Returns {@code true} to indicate that editions should be downloaded.
     *
     * @return {@code true} if editions should be downloaded instead of opened in Live Mode; {@code false} otherwise.
     */
    public boolean isDownload() {
        return "download".equals(getValue());
    }

    public void selectDownload() {
        setValue("download");
    }

    @Override
    protected void bindPreference(ListPreference preference) {
        preference.setTitle(StringValues.getString("native.settings.editionOpening.title"));
        preference.setSummary(StringValues.getString("native.settings.editionOpening.description"));
        // Labels are listed in the order ask, download, open live.
        preference.setEntries(new CharSequence[]{
                StringValues.getString("native.settings.editionOpening.option.ask"),
                StringValues.getString("native.settings.editionOpening.option.download"),
                StringValues.getString("native.settings.editionOpening.option.openLive")
        });
    }
}
