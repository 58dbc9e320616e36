/*
 * Static holder for the app's config JSON, which is set directly or loaded on demand through
 * ConfigLoader. Lookups fall back to the key itself for strings and to false for booleans.
 */
package com.zalvitro.androidreader.support;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigValues {
	private static JSONObject config;

	public static void setConfig(JSONObject config) {
		ConfigValues.config = config;
	}

    public static String getString(String key) {
        return getString(key, false);
    }

	/**
	 * Returns the key unchanged when no config is present or the key is missing or not a string.
	 * Only this overload with loadIfMissing set can trigger a load.
	 */
	public static String getString(String key, boolean loadIfMissing) {
		String value = key;
		if (config == null && loadIfMissing) {
			loadConfig();
		}

		if (config != null) {
			try {
				value = config.getString(key);
			} catch (JSONException e) {
				Log.e("ConfigValues", "There was an error returning the string config value for : " + key, e);
			}
		}
		return value;
	}

	/**
	 * Never loads the config. It returns false when the config is absent or the value is missing
	 * or not a boolean.
	 */
	public static boolean getBoolean(String key) {
		boolean value = false;
		if (config != null) {
			try {
				value = config.getBoolean(key);
			} catch (JSONException e) {
				Log.e("ConfigValues", "There was an error returning the boolean config value for : " + key, e);
			}
		}
		return value;
	}
	
	private static void loadConfig() {
			config = ConfigLoader.load();
	}
}
