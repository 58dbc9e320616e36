/*
 * Static holder for a JSON string table. Any lookup falls back to the key itself when the table is
 * unset or the key is missing.
 */
package com.zalvitro.androidreader.support;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class StringValues {
	private static JSONObject strings;

	public static void setStrings(JSONObject strings) {
		StringValues.strings = strings;
	}

	public static String getString(String key) {
		String value = key;
		if (strings != null) {
			try {
				value = strings.getString(key);
			} catch (JSONException e) {
				Log.e("StringValues", "There was an error returning the string value for : " + key, e);
			}
		}
		return value;
	}
}
