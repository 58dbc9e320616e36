package com.zalvitro.androidreader.support;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;

import com.zalvitro.androidreader.downloads.Download;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

/**
 * Utility class to provide directories, methods and functions to deal
 * with data storage.
 */
public class StorageHelper {
    private static final String EDITION_RELATIVE_URL = "/html/htmlArticles/index.html";
    private static final String APP_EDITION_RELATIVE_URL = "/html/index.html?isApp=true";

    private Context context;

    public StorageHelper(Context context) {
        this.context = context;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public String readAsset(String fileName) {
        InputStream stream;
        String output = null;

        try {
            stream = context.getAssets().open(fileName);
            output = readStream(stream);
        } catch(IOException e) {
            // Output is still null
        }
        return output;
    }

    private File getZippedEditionsDir() throws IOException {
        return ensureExternalDir("zippedEditions");
    }

    private File getEditionsDir() throws IOException {
        return ensureExternalDir("editions");
    }

    public File getThumbnailsDir() throws IOException {
        return ensureExternalDir("thumbnails");
    }

    public File getAppDataDir() {
        return ensureInternalDir("appData");
    }

    public long getAvailableSpace() throws IOException {
        if(!isExternalStorageMounted()) throw new IOException();
        File dir = context.getExternalFilesDir(null);
        StatFs stat = new StatFs(dir.getPath());
        return stat.getAvailableBytes();
    }

    // Creates a directory in this app's external directory
    private File ensureExternalDir(String directoryName) throws IOException {
        if(!isExternalStorageMounted()) throw new IOException();
        File baseDir = context.getExternalFilesDir(null);
        File newDir = new File(baseDir, directoryName);
        if(newDir.mkdirs()) Log.v("StorageHelper", "Created new folder: " + newDir.getPath());
        return newDir;
    }

    // Create a directory in this app's internal data storage directory
    private File ensureInternalDir(String directoryName) {
        File baseDir = context.getFilesDir();
        File newDir = new File(baseDir, directoryName);
        if(newDir.mkdirs()) Log.v("StorageHelper", "Created new folder: " + newDir.getPath());
        return newDir;
    }


    public File getEditionDir(long editionId) throws IOException {
        return new File(getEditionsDir(), String.valueOf(editionId));
    }

    public File getEditionZipFile(long editionId) throws IOException {
        File parent = getZippedEditionsDir();
        String fileName = editionId + ".zip";
        return new File(parent, fileName);
    }

    private String getIndexUrl(long editionId) throws IOException {
        return getEditionDir(editionId).toURI() + EDITION_RELATIVE_URL;
    }
    private String getAppIndexUrl(long editionId) throws IOException {
        return getEditionDir(editionId).toURI() + APP_EDITION_RELATIVE_URL;
    }

    public String getEditionUrl(Download download, String qs) throws IOException {
        String editionUrl = getIndexUrl(download.getEditionId());

        // query string is optional
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(qs)) {
            editionUrl += "?" + qs;
        }

        return editionUrl;
    }

    /**
     * Builds the app edition URL, optionally with the access key and extra query parameters.
     */
    public String getEditionUrlWithOptions(Download download, boolean includeAccessKey, boolean hideArrows, String queryString) throws IOException {

        // Parameters are optional
        String editionUrl = getAppIndexUrl(download.getEditionId());
        if (includeAccessKey) {
            editionUrl = editionUrl + "&key=" + download.getAccessKey();
        }

        editionUrl = editionUrl + "&hideEditionNavigationArrows=" + String.valueOf(hideArrows);

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(queryString)) {
            editionUrl = editionUrl + "&" + queryString;
        }

        return editionUrl;
    }

    public void deleteRecursively(File f) {
        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                deleteRecursively(child);
            }
        }
        f.delete();
    }


    ////// Anything after this point is just for saving and retrieving data, and doesn't have anything to do with folders

    /**
     * Encodes a json string using Base64 and saves it to a flat file
     * @param jsonString - json to be encoded and saved
     * @param targetFile - file to save the encoded json to
     */
    private void saveJsonFile(String jsonString, File targetFile) throws IOException {
        String encodedJson = Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT);
        File tempFile = new File(getAppDataDir(), "tempFile.json");
        try (Writer output = new BufferedWriter(new FileWriter(tempFile))) {
            output.write(encodedJson);
        }
        org.apache.commons.io.FileUtils.copyFile(tempFile, targetFile);
        if(!tempFile.delete()) Log.v("StorageHelper", "Failed to delete temporary file when saving JSON.");
    }

    /**
     * Reads Base64 encoded json from flat file
     */
    private String readJsonFile(File sourceFile) throws IOException {
        FileInputStream fis = new FileInputStream(sourceFile);
        byte[] data = Base64.decode(readStream(fis), Base64.DEFAULT);
        String jsonString = new String(data, "UTF-8");
        return jsonString;
    }

    private String readStream(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder output = new StringBuilder();
        String line;

        while((line = reader.readLine()) != null) {
            output.append(line).append("\n");
        }
        reader.close();
        stream.close();
        return output.toString();
    }

    /**
     * Encodes a json string using Base64 and saves it to a flat file
     * @param jsonString - some json
     * @param fileName - saved to app's data directory
     */
    public void saveJson(String jsonString, String fileName) throws IOException {

        File targetFile = new File(getAppDataDir(), fileName);
        saveJsonFile(jsonString, targetFile);
    }

    /**
     * Reads Base64 encoded json from flat file
     * @param fileName - file in app's data directory with Base64 encoded json
     * @return - the decoded json
     */
    public String readJson(String fileName) throws IOException {
        File sourceFile = new File(getAppDataDir(), fileName);
        return readJsonFile(sourceFile);
    }
}
