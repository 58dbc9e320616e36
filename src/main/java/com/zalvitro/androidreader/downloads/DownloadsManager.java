/*
 * Tracks edition downloads in a map keyed by edition id, saves it as JSON and moves each download
 * through its states. addDownload hands the zip to the Android DownloadManager and marks it
 * DOWNLOADING. A per-download scheduled task polls every 500 ms, marks it DOWNLOADED at 100
 * percent and then unzips it into the edition directory, ending in UNZIPPED. Deletion goes through
 * DELETING to DELETED and removes the files. State and progress changes are pushed to the page
 * scripts through the activity, so setActivity must come before any download, load or delete.
 */
package com.zalvitro.androidreader.downloads;

import air.com.yudu.ReaderAIR3506203.R;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.downloads.enums.DownloadState;
import com.zalvitro.androidreader.downloads.legacy.LegacyDownload;
import com.zalvitro.androidreader.support.AppLog;
import com.zalvitro.androidreader.support.StorageHelper;
import com.zalvitro.androidreader.support.Unzipper;

import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.zalvitro.androidreader.downloads.enums.DownloadState.DELETED;
import static com.zalvitro.androidreader.downloads.enums.DownloadState.DELETING;
import static com.zalvitro.androidreader.downloads.enums.DownloadState.DOWNLOADED;
import static com.zalvitro.androidreader.downloads.enums.DownloadState.DOWNLOADING;
import static com.zalvitro.androidreader.downloads.enums.DownloadState.UNZIPPED;

/**
 *
 * Is an INSTANCE class that manages all the Downloads.
 * It initiates the service for downloads, keeps updated the local version of the downloads and sync it with the api.
 * It works in conjunction with {@link Download}, {@link DownloadState} and {@link StorageHelper}
 *
 */
public enum DownloadsManager {

    INSTANCE;

    private static final Gson gson = new Gson();

    /**
     * Null until setActivity is called.
     */
    private DownloadManager downloadManager;
    private Type downloadsType = new TypeToken<HashMap<Long, Download>>() {
    }.getType();
    /**
     * Only downloads whose enqueue step succeeded are added. The map is persisted to
     * downloadsManager.json and replaced wholesale by fromJson.
     */
    private HashMap<Long, Download> downloads = new HashMap<>();
    private BaseActivity activity;
    private StorageHelper fileStorage = Reader.getStorageHelper();
    /**
     * Background pool for deletions requested from outside the polling threads.
     */
    private ExecutorService executor;

    DownloadsManager() {
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Also resolves the system download service, so this must run before startDownload or
     * cancelDownload use downloadManager.
     */
    public void setActivity(BaseActivity activity){
        this.activity = activity;
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public Download getDownload(Long editionId) {
        return downloads.get(editionId);
    }

    /**
     * An edition without a download entry reports "available".
     */
    public String getDownloadStateString(Long editionId){
        Download download = this.getDownload(editionId);

        if (download != null)
            return download.getStateString();
        else
            return DownloadState.AVAILABLE.name().toLowerCase(Locale.ROOT);

    }

    public boolean containsDownload(Long editionId) {
        return downloads.containsKey(editionId);
    }

    /**
     * Returns an empty string, not null, when the edition has no download.
     */
    public String getDownloadUrl(long editionId) {
        if (containsDownload(editionId)) {
            return getDownload(editionId).getLiveUrl();
        } else {
            return "";
        }
    }

    /**
     * A second request for an edition already in the map is ignored. The map is saved even when
     * starting fails.
     */
    public void addDownload(Download download) {
        long editionId = download.getEditionId();

        if (!containsDownload(editionId)) {
            boolean successful = startDownload(download);
            if (successful) {
                this.downloads.put(editionId, download);
            }
            this.save();
        }
    }

    /**
     * The destination is the edition's zip file. If its path cannot be resolved, an error dialog
     * is shown and false is returned. Otherwise the reference and start time are recorded, the
     * state becomes DOWNLOADING and polling starts.
     */
    private boolean startDownload(Download download) {
        URI uri;
        try {
            uri = fileStorage.getEditionZipFile(download.getEditionId()).toURI();
        } catch (IOException e) {
            showError(DownloadError.CANNOT_DOWNLOAD);
            return false;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(download.getWrapperZipUrl()))
                .setTitle(getTitle())
                .setDescription(buildDescription(download.getName()))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setVisibleInDownloadsUi(false)
                .setDestinationUri(Uri.parse(uri.toString()));

        long downloadReference = downloadManager.enqueue(request);
        download.setDownloadReference(downloadReference);
        download.setDownloadDate(System.currentTimeMillis());
        download.setState(DOWNLOADING);
        scheduleProgressUpdates(download);

        return true;
    }

    /**
     * Runs on the download's scheduler thread, called from DownloadProgressTask once the state is
     * DOWNLOADED. The space check comes before the edition directory is touched.
     */
    private void unzipDownload(final Download download) {
        long editionId = download.getEditionId();
        boolean successful;
        try {
            File editionZipFile = fileStorage.getEditionZipFile(editionId);
            if(!hasEnoughSpace(editionZipFile)){
                handleUnzipFailure(download, R.string.error_fix_unzip_space);
                return;
            }
            File editionDir = fileStorage.getEditionDir(editionId);
            // Each reported percent is stored as progress and pushed to the page. isCancelled lets
            // the unzipper stop after cancelDownload set the flag.
            successful = Reader.getUnzipper().unzip(editionZipFile, editionDir, new Unzipper.ProgressListener() {
                @Override
                public void onProgress(int percent) {
                    download.setProgress(String.valueOf(percent));
                    updateDownloadApi(download);
                }

                @Override
                public boolean isCancelled() {
                    return download.isCancelled();
                }
            });
        } catch (IOException | ZipException e) {
            // Zip exceptions suggest contacting support; IO errors suggest downloading
            // again.
            int fix = e instanceof ZipException ?
                    R.string.error_fix_contact_support : R.string.error_fix_please_redownload;
            handleUnzipFailure(download, fix);
            return;
        }

        // On success the zip is removed, errors suppressed. The state is saved as UNZIPPED before
        // the final progress push. A false result, such as after cancelling, deletes the whole
        // download, then polling stops.
        if (successful) {
            deleteZipFile(download, true);
            download.setState(UNZIPPED);
            save();
            // Called from the running periodic task. It queues one last immediate task and shuts
            // down the scheduler. That task sees UNZIPPED, so it only pushes the final state and
            // does not unzip again.
            finishProgressUpdates(download);

        } else {
            deleteDownload(download.getEditionId(), true);
            if (download.shouldShutDownScheduler()) {
                download.shutDownScheduler();
            }
        }

    }

    /**
     * Needs strictly more free space than the uncompressed size, so equal sizes fail the check.
     */
    private boolean hasEnoughSpace(File editionZipFile) throws ZipException, IOException {
        return fileStorage.getAvailableSpace() > Reader.getUnzipper().getUncompressedSize(editionZipFile);
    }

    /**
     * The download is in DOWNLOADED here, so deleteDownloadFiles proceeds. Its errors are
     * suppressed so that only the unzip error dialog appears.
     */
    private void handleUnzipFailure(Download download, int fixResId) {
        showErrorWithCode(DownloadError.CANNOT_UNZIP, fixResId);
        deleteDownload(download.getEditionId(), true);
        if (download.shouldShutDownScheduler()) {
            download.shutDownScheduler();
        }
    }

    /**
     * While DOWNLOADING, the system download is removed, the state becomes DELETED and the entry
     * is dropped and saved. In any other state only the cancelled flag is set. The unzip listener
     * reads that flag, and deleteDownloadFiles treats it as a reason to remove the edition
     * directory.
     */
    public void cancelDownload(long editionId) {

        if (containsDownload(editionId)) {
            Download download = getDownload(editionId);
            if(download.getState() == DOWNLOADING) {
                downloadManager.remove(download.getDownloadReference());
                download.setState(DELETED);
                // The final queued task sees DELETED, so it only pushes that state.
                finishProgressUpdates(download);
                downloads.remove(editionId);
                save();
            }
            else
                download.setCancelled(true);
        }
    }

    /**
     * Returns false when the edition has no UNZIPPED download or its URL could not be built.
     */
    public boolean openEdition(Long editionId, Boolean needsKey, boolean hasFreePages, String queryString) {
        String url = getOpenEditionUrl(editionId, needsKey, hasFreePages, queryString);
        if (!url.isEmpty()) {
            activity.showEdition(url);
            return true;
        }
        return false;
    }

    public boolean openArticleView(Long editionId, String queryString) {
        String url = getArticleViewUrl(editionId, queryString);
        if (!url.isEmpty()) {
            activity.openArticle(url);
            return true;
        }
        return false;
    }

    /**
     * The entry leaves the map only if its files were deleted. The map is saved whenever the id
     * was known, and an unknown id does nothing.
     */
    public void deleteDownload(Long editionId, boolean suppressErrors) {
        Download download = this.downloads.get(editionId);
        if (download != null) {
            if (deleteDownloadFiles(download, suppressErrors))
                this.downloads.remove(editionId);
            save();
        }
    }

    /**
     * Runs on the executor with errors shown, not suppressed.
     */
    @SuppressWarnings("WeakerAccess")
    public void deleteDownloadAsync(final Long id) {
        executor.execute(new Runnable() {
            public void run() {
                deleteDownload(id, false);
            }});
    }

    /**
     * Both steps run in one task, so the new download is requested after the deletion attempt,
     * whether or not it succeeded.
     */
    public void deleteAndRequestDownload(final Long editionId){

        executor.execute(new Runnable() {
            public void run() {
                deleteDownload(editionId, false);
                activity.openPageScript("AppApi.editions.requestEditionDownload", editionId.toString(), "true");
            }});
    }

    /**
     * Returns false without changes for DOWNLOADING or DELETED. Otherwise the download is marked
     * DELETING and pushed, and any failure restores the previous state and pushes it again. The
     * edition directory is removed only for UNZIPPED, DELETING (resumed after a load) or cancelled
     * downloads.
     */
    private boolean deleteDownloadFiles(Download download, boolean suppressErrors) {
        DownloadState state = download.getState();
        if (state != DOWNLOADING && state != DELETED) {
            download.setState(DELETING);
            updateDownloadApi(download);
            boolean respectiveFilesDeleted;
            if (!deleteZipFile(download, suppressErrors)) {
                download.setState(state);
                updateDownloadApi(download);
                respectiveFilesDeleted = false;
            } else {
                // Example: a DOWNLOADED, uncancelled download has no unzipped directory, so only
                // its zip is deleted before it becomes DELETED.
                if (state == UNZIPPED || state == DELETING || download.isCancelled()) {
                    try {
                        fileStorage.deleteRecursively(fileStorage.getEditionDir(download.getEditionId()));
                    } catch (IOException e) {
                        if (!suppressErrors) {
                            showError(DownloadError.CANNOT_DELETE);
                        }
                        download.setState(state);
                        updateDownloadApi(download);
                        return false;
                    }
                }
                download.setState(DELETED);
                updateDownloadApi(download);
                respectiveFilesDeleted = true;
            }
            return respectiveFilesDeleted;
        }
        return false;
    }

    /**
     * Removes the edition zip file. Returns false on an I/O error and shows a dialog unless errors
     * are suppressed.
     */
    private boolean deleteZipFile(Download download, boolean suppressErrors) {
        try {
            fileStorage.deleteRecursively(fileStorage.getEditionZipFile(download.getEditionId()));
        } catch (IOException e) {
            if (!suppressErrors) {
                showError(DownloadError.CANNOT_DELETE);
            }
            return false;
        }
        return true;
    }

    /**
     * Editions absent from this user's accesses get RESTRICTED through the false access.
     */
    public void updateAccessibility(String username) {
        for (Map.Entry<Long, Download> entry : downloads.entrySet()) {
            Long editionId = entry.getKey();
            // getAccess never returns null, so every download gets an accessibility.
            Access access = AccessManager.INSTANCE.getAccess(username, editionId);
            Download download = entry.getValue();
            download.setAccessibility(access.getAccessibility());
        }
        this.save();
    }

    /**
     * Sends one setUpDownload per download and refreshes its thumbnail, then sends
     * doneUpdatingDownloads once, even when the map is empty.
     */
    public void pushDownloadsToApi() {
        for (Download download : downloads.values()) {
            callApi("AppApi.setUpDownload", download.toEncodedString());
            String editionId = String.valueOf(download.getEditionId());
            ThumbnailsManager.INSTANCE.updateThumbnail(editionId);
        }
        callApi("AppApi.doneUpdatingDownloads");
    }

    private void updateDownloadApi(Download download) {
        callApi("AppApi.updateDownload", download.toEncodedString());
    }

    /**
     * Yields an empty string unless the download exists and is UNZIPPED. The containsDownload
     * check comes first, so a null download is never dereferenced.
     */
    private String getOpenEditionUrl(long editionId, boolean needsKey, boolean hasFreePages, String queryString) {
        String url = "";
        Download download = getDownload(editionId);
        if (containsDownload(editionId) && download.getState() == UNZIPPED) {
            try {
                url = fileStorage.getEditionUrlWithOptions(download, needsKey, hasFreePages, queryString);
            } catch (IOException e) {
                showError(DownloadError.CANNOT_OPEN_EDITION);
            }
        }
        return url;
    }

    /**
     * Like getOpenEditionUrl, but the edition must also have articles.
     */
    private String getArticleViewUrl(long editionId, String queryString) {
        String url = "";
        Download download = getDownload(editionId);
        if (containsDownload(editionId) && download.getState() == UNZIPPED && download.getHasArticles()) {
            try {
                url = fileStorage.getEditionUrl(download, queryString);
            } catch (IOException e) {
                showError(DownloadError.CANNOT_OPEN_ARTICLE_VIEW);
            }
        }
        return url;
    }

    /**
     * Stops any earlier scheduler so a download polls on at most one. The new single-thread
     * scheduler runs the first poll at once and then every 500 ms. Runs never overlap, so a poll
     * that unzips delays later runs.
     */
    private void scheduleProgressUpdates(Download download) {
        if (download.shouldShutDownScheduler()) {
            download.shutDownScheduler();
        }
        download.setScheduler(Executors.newScheduledThreadPool(1));
        download.scheduleAtFixedRate(new DownloadProgressTask(download), 0, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * With a live scheduler, one immediate task is queued before shutdown. Shutdown cancels the
     * periodic poll but still runs that already-queued task, so the final state is pushed once.
     * Without a live scheduler, the state is pushed directly.
     */
    private void finishProgressUpdates(Download download) {
        if (download.shouldShutDownScheduler()) {
            download.schedule(new DownloadProgressTask(download), 0, TimeUnit.SECONDS);
            download.shutDownScheduler();
        } else {
            updateDownloadApi(download);
        }
    }

    /**
     * After a load, DOWNLOADING and DOWNLOADED downloads resume polling, and a DOWNLOADED one
     * unzips on its first run. DELETING downloads finish deleting in the background.
     */
    private void restoreDownloadState(Download download) {
        if(download.getState() == DOWNLOADING || download.getState() == DOWNLOADED) {
            scheduleProgressUpdates(download);
        }
        else if(download.getState() == DELETING) {
            deleteDownloadAsync(download.getEditionId());
        }
    }

    /**
     * Example: 3000 of 12000 bytes gives 25.0, returned as 25. The cast truncates, so 99.9 gives
     * 99 and only a finished download reaches 100. With no matching row the result is 0.
     */
    private int getDownloadProgress(long downloadReference) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadReference);
        Cursor cursor = downloadManager.query(query);

        double progress = 0.0;
        if (cursor.moveToFirst()) {
            double downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            double totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            progress = 100.0 * downloaded / totalSize;
        }
        cursor.close();
        return (int) progress;
    }

    public void save() {
        String downloadsJson;
        try {
            downloadsJson = gson.toJson(this.downloads, downloadsType);
            fileStorage.saveJson(downloadsJson, "downloadsManager.json");
        } catch (IOException e) {
            showError(DownloadError.CANNOT_SAVE_DATA);
        }
    }

    /**
     * Reads from disk only while the map is empty, so a later call does not overwrite downloads
     * already in memory. A missing file is silently ignored.
     */
    public void load() {
        if (downloads.isEmpty()) {
            String downloadsJson;
            try {
                downloadsJson = fileStorage.readJson("downloadsManager.json");
            } catch (IOException e) {
                if (!(e instanceof FileNotFoundException)) {
                    showError(DownloadError.CANNOT_LOAD_DATA);
                }
                return;
            }
            fromJson(downloadsJson);

        }
    }

    /**
     * After parsing, each download resumes its state. A missing download date is filled from the
     * edition directory, and a missing version release date falls back to the download date. An
     * UNZIPPED download has any leftover zip removed in the background.
     */
    private void fromJson(String json) {
        try { // Json is in HashMap<Long, Download> format
            downloads = gson.fromJson(json, downloadsType);
        } catch (JsonSyntaxException e) { // Json might be in legacy format
            downloads = LegacyDownload.getDownloadsMapFromLegacyJson(json);
        }
        if (downloads == null) { // Empty text holds no downloads
            downloads = new HashMap<>();
        }

        for (Download download : downloads.values()) {

            restoreDownloadState(download);
            if (download.getDownloadDate() == 0) {

                setDownloadDateFromFile(download);
            }
            if (download.getVersionReleaseDate() == 0) {
                download.setVersionReleaseDate(download.getDownloadDate());
            }
            if (download.getState() == UNZIPPED) {
                deleteZipInBackground(download);
            }
        }
    }

    /**
     * If the directory does not exist, File.lastModified returns 0, so the date stays unset.
     */
    private void setDownloadDateFromFile(Download download) {
        try {
            File editionFile = fileStorage.getEditionDir(download.getEditionId());
            download.setDownloadDate(editionFile.lastModified());
        } catch (IOException e) {
            String message = String.format("Could not set download date for edition %d", download.getEditionId());
            AppLog.warn("DownloadsManager", message);
        }
    }

    /**
     * Deletes only a zip file that still exists. An error resolving its path is ignored.
     */
    @SuppressLint("StaticFieldLeak")
	private void deleteZipInBackground(final Download download) {
        try {
            if (fileStorage.getEditionZipFile(download.getEditionId()).exists()) {
                new AsyncTask<Download, Void, Void>() {
                    @Override
                    protected Void doInBackground(Download... params) {
                        deleteZipFile(params[0], true);
                        return null;
                    }
                }.execute(download);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Appends the edition name directly to the localized prefix, with no separator added.
     */
    private String buildDescription(String editionName) {
        return activity.getString(R.string.download_edition) + editionName;
    }

    private String getTitle() {
        return activity.getString(R.string.app_name);
    }

    private void callApi(String jsFunction, String... parameters) {
        activity.runScriptWithArgs(jsFunction, parameters);
    }

    private void showError(DownloadError errorType) {
        showErrorWithCode(errorType, null);
    }

    /**
     * Maps each error type to its message resource. When no fix message is given, the
     * external-storage fix message is used.
     */
    private void showErrorWithCode(DownloadError errorType, Integer fixMessageId) {
        int messageId;
        switch (errorType) {
            case CANNOT_DOWNLOAD:
                messageId = R.string.error_cannot_download;
                break;
            case CANNOT_UNZIP:
                messageId = R.string.error_cannot_unzip;
                break;
            case CANNOT_DELETE:
                messageId = R.string.error_cannot_delete;
                break;
            case CANNOT_LOAD_DATA:
                messageId = R.string.error_cannot_load_data;
                break;
            case CANNOT_SAVE_DATA:
                messageId = R.string.error_cannot_save_data;
                break;
            case CANNOT_OPEN_EDITION:
                messageId = R.string.error_cannot_open_edition;
                break;
            case CANNOT_OPEN_ARTICLE_VIEW:
                messageId = R.string.error_cannot_open_phoneview;
                break;
            default:
                messageId = R.string.error_cannot_download;
        }
        if (fixMessageId == null) {
            fixMessageId = R.string.error_fix_external_storage;
        }
        activity.showErrorDialog(messageId, fixMessageId);
    }

    private enum DownloadError {
        CANNOT_DOWNLOAD,
        CANNOT_UNZIP,
        CANNOT_DELETE,
        CANNOT_OPEN_EDITION,
        CANNOT_OPEN_ARTICLE_VIEW,
        CANNOT_SAVE_DATA,
        CANNOT_LOAD_DATA
    }

    /**
     * Each run polls while the download is DOWNLOADING. At 100 percent it marks DOWNLOADED, resets
     * progress to "0" for the unzip phase and saves. Every run pushes the current state.
     */
    private class DownloadProgressTask implements Runnable {

        private Download download;

        DownloadProgressTask(Download download) {
            this.download = download;
        }

        @Override
        public void run() {
            if (download.getState() == DOWNLOADING) {
                int progress = getDownloadProgress(download.getDownloadReference());
                if (progress == 100) {
                    download.setState(DOWNLOADED);
                    download.setProgress("0");
                    save();
                } else {
                    download.setProgress(String.valueOf(progress));
                }
            }

            updateDownloadApi(download);
            // The unzip starts in the same run that detected completion, on this scheduler thread.
            if (download.getState() == DOWNLOADED) {
                unzipDownload(download);
            }
        }
    }
}
