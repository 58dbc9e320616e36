package com.zalvitro.androidreader.downloads.legacy;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalvitro.androidreader.downloads.Access;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;
import com.zalvitro.androidreader.support.AppLog;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This helper class is used to parse the JSON format used for serializing Accesses.
 */
public class LegacyAccess
{
    private static final String LOG_TAG = "LegacyAccess";

    // Attributes that control the serialization of Accesses
    private static final String ACCESSES_ATTRIBUTE = "accesses";

    private static final Gson gson = new Gson();
    /**
     * The anonymous TypeToken subclass keeps the nested generic type at runtime, so Gson builds
     * the inner maps and lists of LegacyAccess rather than untyped maps.
     */
    private static final Type SERIALIZATION_TYPE = new TypeToken<HashMap<String, HashMap<String, List<LegacyAccess>>>>(){}.getType();

    /**
     * Gson fills these fields by name through the private constructor, so the field names must
     * match the JSON keys.
     */
    private long editionId;
    private boolean needsAccessKey;
    private AccessibilityType accessibilityType;

    /**
     * Default constructor.
     */
    private LegacyAccess()
    {

    }


    // Accessors
    public long getEditionId()
    {
        return editionId;
    }
    public boolean getNeedsAccessKey()
    {
        return needsAccessKey;
    }
    public AccessibilityType getAccessibilityType()
    {
        return accessibilityType;
    }

    /**
     * This method is used to revert json data to a Key indexed Map of Accesses.
     *
     * @param json legacy json data
     * @return A Key indexed Map of Accesses.
     * @see #parseLegacyJson(String) for information on the data format
     */
    public static HashMap<String, HashMap<Long, Access>> getAccessesMapFromLegacyJson(String json)
    {
        return convertToAccesses(parseLegacyJson(json));
    }

    /**
     * This helper method is used to parse a json serialization of Accesses. This format uses 2 keys to
     * index the Map as follows:
     *
     * <pre>
     *     {
     *       "accesses": {
     *          "example_key": [
     *              {
     *                  "editionId": 1234567,
     *                  "needsAccessKey": false,
     *                  "accessibilityType": "purchased"
     *              }
     *          ]
     *       }
     *     }
     * </pre>
     *
     * The accesses object is a Map indexed by a String key. Each key contains a List of
     * LegacyAccess object. The LegacyAccess object contains only the data needed to instantiate the Access object.
     *
     * @return the Accesses indexed by key
     */
    private static HashMap<String, List<LegacyAccess>> parseLegacyJson(String json)
    {
        HashMap<String, List<LegacyAccess>> accesses;
        try
        {
            HashMap<String, HashMap<String, List<LegacyAccess>>> accessesContainer = gson.fromJson(json, SERIALIZATION_TYPE);
            // Only the "accesses" member is kept, and any other top-level member is ignored.
            accesses = accessesContainer == null ? null : accessesContainer.get(ACCESSES_ATTRIBUTE);
        }
        catch (JsonSyntaxException e)
        {
            // A syntax error gives an empty map instead of an exception, so callers continue with
            // no accesses.
            AppLog.error(LOG_TAG, "Could not parse Accesses: " + e);
            accesses = new HashMap<>();
        }

        // Empty text or a missing member gives no accesses too.
        return accesses == null ? new HashMap<String, List<LegacyAccess>>() : accesses;
    }

    /**
     * This is a support method for the parsing function. It is used to revert the List of LegacyAccesses into
     * a Map of Access
     *
     * @param encodedAccesses the list of accesses to convert
     * @return A Key indexed Map of it's conversion into Accesses
     * @see #parseLegacyJson(String)
     */
    private static HashMap<String, HashMap<Long, Access>> convertToAccesses(HashMap<String, List<LegacyAccess>> encodedAccesses)
    {
        HashMap<String, HashMap<Long, Access>> accesses = new HashMap<>();
        for(Map.Entry<String, List<LegacyAccess>> entry : encodedAccesses.entrySet())
        {
            HashMap<Long, Access> keyAccesses = new HashMap<>();
            // If one key lists the same edition twice, the later entry replaces the earlier one.
            for (LegacyAccess access : entry.getValue())
            {
                Access generatedAccess = Access.create(access.editionId, access.needsAccessKey, access.accessibilityType);
                // The result is keyed by the edition id of the created Access, not by the position
                // in the list.
                keyAccesses.put(generatedAccess.getEditionId(), generatedAccess);
            }
            // Every outer key is kept, even when its list is empty.
            accesses.put(entry.getKey(), keyAccesses);
        }
        return accesses;
    }
}
