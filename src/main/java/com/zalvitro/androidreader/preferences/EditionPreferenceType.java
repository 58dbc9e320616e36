/*
 * Maps short string keys to the edition preference controllers supplied by the app settings, so
 * getValueFor can read a setting's current value by name. These keys differ from the keys the
 * controllers store under.
 */
package com.zalvitro.androidreader.preferences;

import com.zalvitro.androidreader.Reader;

public enum EditionPreferenceType {

    EDITION_OPENING("editionOpening") {
        @Override
        PreferenceController createController() {
            return Reader.getSettings().getEditionOpeningPreference();
        }
    },

    EDITION_VIEW_OPENING("editionViewOpening") {
        @Override
        PreferenceController createController() {
            return Reader.getSettings().getEditionViewOpeningPreference();
        }
    };

    String key;

    EditionPreferenceType(String key) {
        this.key = key;
    }

    /**
     * Linear scan over the constants; a null or unmatched key yields null.
     */
    private static EditionPreferenceType fromKey(String key) {
        if (key != null) {
            for (EditionPreferenceType type : EditionPreferenceType.values()) {
                if (key.equals(type.key)) {
                    return type;
                }
            }
        }

        return null;
    }

    public static String getValueFor(String key) {
        EditionPreferenceType type = EditionPreferenceType.fromKey(key);
        // Unknown keys give an empty string instead of throwing; a known key such as
        // "editionOpening" asks the matching controller for its value.
        return type == null ? "" : type.createController().getValue();
    }

    abstract PreferenceController createController();
}
