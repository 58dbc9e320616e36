/*
 * Builds the app's config by running a bundled script asset in Rhino and serialising its
 * globalConfigValues object to JSON. It parses that JSON and then adds service URLs derived from
 * the server and isPreview keys. An empty asset, a script error, a non-string result or bad JSON
 * gives an empty object, not an exception.
 */
package com.zalvitro.androidreader.support;

import com.zalvitro.androidreader.Reader;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;

public class ConfigLoader {

    public static JSONObject load() {
        JSONObject configObject = new JSONObject();

        String result = Reader.getStorageHelper().readAsset("content/resources/configValues.js");

		/* Rhino */
        if (!org.apache.commons.lang3.StringUtils.isEmpty(result)) {
            Object jsonStringify = evaluate(result);

            if (jsonStringify instanceof String) {
                String jsonString = (String) jsonStringify;

                try {
                    configObject = new JSONObject(new JSONTokener(jsonString));
                } catch (JSONException e) {
                    // A parse failure returns the empty object, without server URLs.
                    return configObject;
                }

                applyServerUrls(configObject);
            }
        }

        return configObject;
    }

    private static Object evaluate(String fileText) {
        // Context.enter binds a Rhino context to this thread and must be paired with the
        // Context.exit in the finally block.
        Context context = Context.enter();
        // Level -1 runs scripts in Rhino's interpreted mode, so no JVM bytecode is generated at
        // runtime.
        context.setOptimizationLevel(-1);
        Object jsonStringify = null;
        try {
            ScriptableObject scope = context.initStandardObjects();
            context.evaluateString(scope, fileText, "configValues", 0, null);
            // Runs in the same scope as the asset, so it reads the global the asset defined. A
            // RhinoException from either evaluation leaves the result null.
            jsonStringify = context.evaluateString(scope, "JSON.stringify(globalConfigValues);", "JsonStringify", 0, null);
        } catch (RhinoException e) {
        } finally {
            Context.exit();
        }
        return jsonStringify;
    }

    private static void applyServerUrls(JSONObject config) {
        String baseUrl = null, publisherName = null, editionHost = null;

        String server = config.optString("server");
        boolean isPreview = config.optBoolean("isPreview");
        // The "quad" server uses fixed base, publisher and edition hosts, chosen only by
        // isPreview.
        if ("quad".equals(server)) {
            baseUrl = "https://www.magazine-partner.example/";
            publisherName = "Publisher/";
            editionHost = isPreview ? "filestore.magazine-partner.example" : "content.magazine-partner.example";
        } else {

            // For "live" all three values stay null, so the defaults below apply.
            if ("live".equals(server)) {
                publisherName = null;
                baseUrl = null;
            } else {
                // optString returns an empty string, not null, for an absent key, so in this
                // branch a missing key gives an empty value rather than the default.
                baseUrl = config.optString("serverBaseUrl");
                publisherName = config.optString("publisherName");
                editionHost = config.optString("onlineEditionHost");
            }

            if (baseUrl == null) {
                baseUrl = "https://publisher.reader-platform.example/";
            }
            if (publisherName == null) {
                publisherName = "Platform/";
            }
            if (editionHost == null) {
                editionHost = isPreview ? "staging.reader-platform.example" : "content.reader-platform.example";
            }
        }

        // With server "live", every URL below starts with the default base URL followed by
        // "Platform/", then the service path.
        String baseServicePath = baseUrl + publisherName;
        try {
            config.put("authenticationUrl", baseServicePath + "jsonServices/wrapperAppsEditionList{0}");
            config.put("connectivityBaseUrl", baseServicePath + "jsonServices/connectivityTest");
            config.put("notificationsRegistrationUrl", baseServicePath + "readerApi/registerForGoogleNotifications/1.0/");
            config.put("resetPasswordUrl", baseServicePath + "jsonServices/sendPasswordReminder");
            config.put("verifyPurchasesUrl", baseServicePath + "jsonServices/android/redeemPurchase");
            config.put("onlineEditionHost", editionHost);

        } catch (JSONException e) {
        }
    }
}
