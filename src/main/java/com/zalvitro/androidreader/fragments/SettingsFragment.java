/*
 * Builds the settings screen from the settings XML resource, then has the two stored opening
 * preferences, for editions and for edition views, update their entries on that screen.
 */
package com.zalvitro.androidreader.fragments;

import air.com.yudu.ReaderAIR3506203.R;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.support.PreferenceStore;

/**
 * The settings screen: the edition-opening and edition-view-opening choices.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The resource has to be added first, because both update calls below work on
        // getPreferenceScreen(), which the added resource fills.
        addPreferencesFromResource(R.xml.settings);
        PreferenceStore store = Reader.getSettings();
        store.getEditionOpeningPreference().updatePreference(getPreferenceScreen());
        store.getEditionViewOpeningPreference().updatePreference(getPreferenceScreen());
    }
}
