package com.zalvitro.androidreader.downloads.legacy;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalvitro.androidreader.downloads.Download;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;
import com.zalvitro.androidreader.downloads.enums.DownloadState;
import com.zalvitro.androidreader.support.AppLog;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * This helper class is responsible for parsing json data to Downloads objects.
 *
 * This class contains both the legacy model used to parse the data and its parsing code.
 */
public class LegacyDownload
{
    private static final String LOG_TAG = "LegacyDownload";

    // Attributes that control the serialization of Downloads
    private static final String DOWNLOADS_ATTRIBUTE = "downloads";

    private static final Gson gson = new Gson();
    /**
     * The TypeToken keeps the generic type, so Gson reads string keys such as "1234567" into Long
     * keys and values into LegacyDownload.
     */
    private static final Type SERIALIZATION_TYPE = new TypeToken<HashMap<String, HashMap<Long, LegacyDownload>>>(){}.getType();

    /**
     * Gson fills these fields by name, so the field names must match the JSON keys.
     */
    private long key;
    private String name;
    private String uri;
    private String liveUrl;
    private String accessKey;
    private boolean hasArticles;

    /**
     * Gson runs the private no-argument constructor, so these defaults remain when the JSON leaves
     * out state or accessibility.
     */
    private DownloadState state = DownloadState.QUEUED;
    private AccessibilityType accessibility = AccessibilityType.ACQUIRABLE;

    /**
     * Kept as a String: a numeric value such as 0 in the JSON is read as "0".
     */
    private String progress;

    /**
     * Default constructor.
     */
    private LegacyDownload()
    {

    }


    // Accessors
    public long getKey()
    {
        return key;
    }
    public String getName()
    {
        return name;
    }
    public String getUri()
    {
        return uri;
    }
    public String getLiveUrl()
    {
        return liveUrl;
    }
    public String getAccessKey()
    {
        return accessKey;
    }
    public boolean getHasArticles()
    {
        return hasArticles;
    }
    public DownloadState getState()
    {
        return state;
    }
    public AccessibilityType getAccessibility()
    {
        return accessibility;
    }
    public String getProgress()
    {
        return progress;
    }


    /**
     * This method is used to revert json data to a keyed Map of Downloads.
     *
     * @param json Legacy json data
     * @return A keyed Map of Downloads
     */
    public static HashMap<Long, Download> getDownloadsMapFromLegacyJson(String json)
    {
        return convertToDownloads(parseLegacyJson(json));
    }

    /**
     * This helper method is used to parse a json serialization of Downloads. This format uses 2 keys to index the Map
     * as follows:
     *
     * <pre>
     *     {
     *       "downloads": {
     *        "1234567": {
     *         "key": 1234567,
     *         "name": "example_publication",
     *         "hasArticles": true,
     *         "uri": "file:///storage/example/1234567",
     *         "accessKey": "ACCESS_KEY_PLACEHOLDER",
     *         "liveUrl": "https://publications.example/application.js",
     *         "state": "available",
     *         "accessibility": "acquirable",
     *         "progress": 0
     *        }
     *       }
     *     }
     * </pre>
     *
     * @return the downloaded Downloads indexed by key.
     */
    private static HashMap<Long, LegacyDownload> parseLegacyJson(String json)
    {
        HashMap<Long, LegacyDownload> downloads;
        try
        {
            HashMap<String, HashMap<Long, LegacyDownload>> downloadsContainer = gson.fromJson(json, SERIALIZATION_TYPE);
            // Only the "downloads" member is kept, and any other top-level member is ignored.
            downloads = downloadsContainer == null ? null : downloadsContainer.get(DOWNLOADS_ATTRIBUTE);
        }
        catch (JsonSyntaxException e)
        {
            // A syntax error gives an empty map instead of an exception, so no downloads are
            // restored.
            AppLog.error(LOG_TAG, "Could not parse Downloads JSON: " + e);
            downloads = new HashMap<>();
        }

        // Empty text or a missing member restores no downloads too.
        return downloads == null ? new HashMap<Long, LegacyDownload>() : downloads;
    }

    /**
     * This is a support method for the parsing function. It is used to revert the Legacy Downloads into current
     * Download objects.
     *
     * @param encodedDownloads the legacy downloads to convert
     * @return A Key indexed Map of their conversion into Downloads
     * @see #parseLegacyJson(String)
     */
    private static HashMap<Long, Download> convertToDownloads(HashMap<Long, LegacyDownload> encodedDownloads)
    {
        HashMap<Long, Download> downloads = new HashMap<>();
        // The outer map keys are not used. Each result is keyed again by the edition id of the
        // converted Download, and a later entry with the same id replaces an earlier one.
        for(LegacyDownload entry : encodedDownloads.values())
        {
            Download download = Download.createFromLegacyDownload(entry);
            downloads.put(download.getEditionId(), download);
        }
        return downloads;
    }
}
