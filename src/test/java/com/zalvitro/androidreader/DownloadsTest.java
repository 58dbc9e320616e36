/*
 * Tests the edition download path through the activity. A downloadRequest from the side page
 * queues a request with Robolectric's DownloadManager. The test then writes the zip to the
 * request's destination and sets the byte counts, and the app reports progress and the unzipped
 * state to the main page. Helpers find requests by URL, decode the main page's latest script and
 * write saved data in the app's Base64 form. Further tests cover opening, cancelling, deleting and
 * redownloading, unzip failures, thumbnails, access data, and reloading saved data in the current
 * and the old format after the activity restarts.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;

import com.zalvitro.androidreader.downloads.Download;
import com.zalvitro.androidreader.downloads.DownloadsManager;
import com.zalvitro.androidreader.fragments.ArticleFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadsTest extends ReaderTestBase {
    /**
     * The edition as the side page sends it, with zip URL, live URL, key K42 and an articles view.
     */
    private static final String EDITION = "{\"editionId\":42,\"name\":\"Issue 42\",\"wrapperZipUrl\":\"https://cdn.test/42.zip\","
            + "\"url\":\"https://editions.test/42\",\"key\":\"K42\",\"hasArticles\":true}";
    /**
     * Access data for edition 42: purchased and needing its key.
     */
    private static final String ACCESS = "{\"42\":{\"editionId\":42,\"needsKey\":true,\"accessibility\":\"purchased\"}}";

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private DownloadManager.Request request(String url) {
        // Ids are checked from 20 down to 0, so the highest-numbered request with that URL is
        // returned; null means none was queued.
        for (long id = 20; id >= 0; id--) {
            DownloadManager.Request request = downloads().getRequest(id);
            if (request != null && shadowOf(request).getUri().toString().equals(url)) {
                return request;
            }
        }
        return null;
    }

    /** The page's latest report on the edition, decoded. */
    private String report() {
        // An empty string when no script has run yet, so callers can use contains without a null
        // check.
        String last = script(main());
        return last == null ? "" : Uri.decode(last);
    }

    private static void zip(File file, String... entries) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Each entry gets the same small HTML body; only the entry names matter to the
                // tests.
                out.write("<html></html>".getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    /** The file the system writes the request's download to. */
    private static File destination(DownloadManager.Request request) {
        // The destination is a file URI; its path is where the test writes the downloaded bytes.
        return new File(Uri.parse(shadowOf(request).getDestination().toString()).getPath());
    }

    /** Saves data in the app's data folder as the app does, Base64-encoded. */
    private void saveAppData(String fileName, String json) throws Exception {
        // Written under appData and Base64-encoded with DEFAULT flags, in the form the app reads
        // back when it starts.
        Files.write(new File(activity.getFilesDir(), "appData/" + fileName).toPath(),
                Base64.encode(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
    }

    private File external() {
        return activity.getApplicationContext().getExternalFilesDir(null);
    }

    /** Requests the edition from the page and lets the system finish downloading a zip. */
    private DownloadManager.Request download(boolean goodZip) throws Exception {
        // The request is queued at once, and the zip is written before any byte counts are set, so
        // the file exists once the download completes.
        send(side(), "yudu:downloadRequest:" + Uri.encode(EDITION));
        DownloadManager.Request request = request("https://cdn.test/42.zip");
        assertNotNull(request);
        File zip = destination(request);
        if (goodZip) {
            zip(zip, "html/index.html", "html/htmlArticles/index.html");
        } else {
            Files.write(zip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        }
        // 1500 of 2000 bytes is reported as progress 75; then setting 2000 bytes completes the
        // download.
        shadowOf(request).setTotalSize(2000);
        shadowOf(request).setBytesSoFar(1500);
        waitFor(() -> report().contains("\"progress\":\"75\""));
        shadowOf(request).setBytesSoFar(2000);
        return request;
    }

    private void downloadAndUnzip() throws Exception {
        download(true);
        // Waits for both the unzipped report and the article file on disk before the caller goes
        // on.
        waitFor(() -> report().contains("\"state\":\"unzipped\"")
                && new File(external(), "editions/42/html/htmlArticles/index.html").exists());
    }

    @Test
    public void aRequestedEditionIsDownloadedUnzippedReportedAndSaved() throws Exception {
        start();
        // Registers enough free space to unzip; unzipFailuresShowTheirFix leaves this out to get
        // the free-space error.
        ShadowStatFs.registerStats(external(), 100000, 100000, 100000);
        download(true);
        assertEquals("Downloading edition: Issue 42", String.valueOf(shadowOf(request("https://cdn.test/42.zip")).getDescription()));
        waitFor(() -> report().contains("\"state\":\"unzipped\""));
        File edition = new File(external(), "editions/42");
        assertTrue(new File(edition, "html/index.html").exists());
        // The zip file is removed once it is unzipped.
        assertFalse(new File(external(), "zippedEditions/42.zip").exists());
        assertTrue(report().startsWith("AppApi.updateDownload("));

        // getLiveUrl answers the main page with the edition's url field.
        send(main(), "yudu:getLiveUrl:42");
        assertEquals("wrapperAction.storeLiveUrl(\"https://editions.test/42\")", script(main()));

        // Opening the download: fixed layout needs the user's access, the article view opens its articles.
        send(side(), "yudu:openDownloadedEdition:42:false:a%40b.c:fixed_layout_view");
        // Without stored access, the fixed layout view is refused through
        // displayCannotOpenEditionUI.
        assertEquals("AppApi.editions.displayCannotOpenEditionUI(42,true)", script(side()));
        send(side(), "yudu:persistEditions:true:a@b.c:false:" + Uri.encode(ACCESS));
        send(side(), "yudu:openDownloadedEdition:42:false:a@b.c:fixed_layout_view");
        // With access, the main page loads the unzipped index with the key and the arrows flag as
        // query parameters, and the side page is told it opened.
        assertEquals(edition.toURI() + "/html/index.html?isApp=true&key=K42&hideEditionNavigationArrows=false", last(main()));
        assertEquals("AppApi.viewState.fixedLayoutViewDownloadOpened(42)", script(side()));
        // article_view shows an ArticleFragment on the articles index; page%3D3 arrives decoded as
        // the query page=3.
        send(side(), "yudu:openDownloadedEdition:42:false:a@b.c:article_view:page%3D3");
        assertTrue(shown() instanceof ArticleFragment);
        assertEquals(edition.toURI() + "/html/htmlArticles/index.html?page=3", last((WebView) shown().getView()));

        // After a restart the saved download is pushed to the page again.
        controller.pause().stop().destroy();
        // Clearing the singleton's map makes the restarted activity reload downloads from saved
        // data.
        setField(DownloadsManager.INSTANCE, "downloads", new HashMap<>());
        start();
        // On start the saved download is set up again in the main page, and doneUpdatingDownloads
        // follows.
        assertTrue(loaded(main()).contains("javascript:AppApi.doneUpdatingDownloads()"));
        assertTrue(Uri.decode(loaded(main()).toString()).contains("AppApi.setUpDownload({\"state\":\"unzipped\""));
    }

    @Test
    public void cancelDeleteAndRedownloadReportEachState() throws Exception {
        start();
        ShadowStatFs.registerStats(external(), 100000, 100000, 100000);
        send(side(), "yudu:downloadRequest:" + Uri.encode(EDITION));
        // Cancelling before any bytes arrive removes the system request and leaves an empty
        // download URL.
        assertEquals(1, downloads().getRequestCount());
        send(side(), "yudu:downloadCancel:42");
        waitFor(() -> report().contains("\"state\":\"deleted\""));
        assertEquals(0, downloads().getRequestCount());
        assertEquals("", DownloadsManager.INSTANCE.getDownloadUrl(42));

        downloadAndUnzip();
        // Updating deletes the unzipped folder, reports deleting and asks the side page to request
        // the download again.
        send(side(), "yudu:updateDownloadedEdition:42");
        waitFor(() -> "AppApi.editions.requestEditionDownload(42,true)".equals(script(side())));
        assertTrue(Uri.decode(loaded(main()).toString()).contains("\"state\":\"deleting\""));
        assertFalse(new File(external(), "editions/42").exists());

        downloadAndUnzip();
        send(side(), "yudu:downloadDelete:42");
        waitFor(() -> report().contains("\"state\":\"deleted\""));
        waitFor(() -> !new File(external(), "editions/42").exists());
        // After a delete, the state string for 42 is available again.
        assertEquals("available", DownloadsManager.INSTANCE.getDownloadStateString(42L));

        // Cancelled while it unzips: the download is deleted and its polling ends.
        send(side(), "yudu:downloadRequest:" + Uri.encode(EDITION));
        Download unzipping = DownloadsManager.INSTANCE.getDownload(42L);
        unzipping.setCancelled(true); // as downloadCancel does once the zip is in
        DownloadManager.Request request = request("https://cdn.test/42.zip");
        // The zip gets 500 entries, so the unzip has many steps during which the cancelled flag
        // applies.
        String[] pages = new String[500];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = "html/" + i + ".html";
        }
        zip(destination(request), pages);
        shadowOf(request).setTotalSize(2000);
        shadowOf(request).setBytesSoFar(2000);
        waitFor(() -> report().contains("\"state\":\"deleted\""));
        // The scheduler field is read reflectively; the wait ends once that executor is shut down.
        waitFor(() -> ((ExecutorService) getField(unzipping, "scheduler")).isShutdown());
    }

    @Test
    public void unzipFailuresShowTheirFix() throws Exception {
        start();
        // No free space is registered in this test, so the first unzip fails with the free-space
        // message and the download goes back to available.
        download(true);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("There is not enough free space to unpack the edition.", dialogText(android.R.id.message));
        waitFor(() -> "available".equals(DownloadsManager.INSTANCE.getDownloadStateString(42L)));

        ShadowDialog.reset();
        ShadowStatFs.registerStats(external(), 100000, 100000, 100000);
        // A file that is not a zip fails with the contact-support message.
        download(false);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Please contact support.", dialogText(android.R.id.message));
        waitFor(() -> "available".equals(DownloadsManager.INSTANCE.getDownloadStateString(42L)));

        ShadowDialog.reset();
        download(true);
        // Unmounting external storage after the download has started makes the app ask for the
        // edition to be downloaded again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Please download the edition again.", dialogText(android.R.id.message));
    }

    @Test
    public void thumbnailsAreDownloadedAndSentAsBase64WithTheDownloads() throws Exception {
        start();
        // saveThumbnail takes id and URL pairs; each pair queues its own request, saved as
        // thumbnails/<id>.jpg in external storage.
        send(side(), "yudu:saveThumbnail:42:https%3A%2F%2Fcdn.test%2F42.jpg:43:https%3A%2F%2Fcdn.test%2F43.jpg");
        DownloadManager.Request cover = request("https://cdn.test/42.jpg");
        assertNotNull(request("https://cdn.test/43.jpg"));
        File file = destination(cover);
        assertEquals(new File(external(), "thumbnails/42.jpg"), file);
        // These bytes become the thumbnail file, and downloadRefresh sends them to the main page
        // Base64-encoded with flags 0.
        Files.write(file.toPath(), new byte[]{1, 2, 3});

        send(side(), "yudu:downloadRequest:" + Uri.encode(EDITION));
        send(side(), "yudu:downloadRefresh");
        assertTrue(loaded(main()).contains("javascript:AppApi.updateThumbnail(\"42\",\""
                + Base64.encodeToString(new byte[]{1, 2, 3}, 0) + "\")"));
    }

    @Test
    public void accessesAnswerEditionQueriesMergeAndReloadInBothFormats() throws Exception {
        start();
        send(side(), "yudu:sendSessionData:" + Uri.encode("{\"email\":\"a@b.c\"}"));
        send(side(), "yudu:persistEditions:true:a@b.c:false:" + Uri.encode(ACCESS));
        send(side(), "yudu:goEdition:42:7");
        // goEdition answers with the id, the page, the download state and the accessibility. A
        // page that is not a number, such as x, becomes -1, and an edition with no stored access
        // is restricted.
        assertEquals("AppApi.magicLinks.goEdition(42,7,\"available\",\"purchased\")", script(side()));
        send(side(), "yudu:goLatestEdition:a%40b.c:42");
        assertEquals("AppApi.magicLinks.goLatestEdition(42,\"available\",\"purchased\")", script(side()));
        send(side(), "yudu:goEdition:43:x");
        assertEquals("AppApi.magicLinks.goEdition(43,-1,\"available\",\"restricted\")", script(side()));

        // A merge keeps editions still listed or downloaded, and a download follows its access.
        send(side(), "yudu:downloadRequest:" + Uri.encode(EDITION));
        // After these two updates, 43 reads as restricted while 44 keeps its access; the 42
        // download queued just before is kept as well.
        send(side(), "yudu:persistEditions:true:a@b.c:false:" + Uri.encode(
                "{\"43\":{\"editionId\":43,\"needsKey\":false,\"accessibility\":\"purchasable\"}}"));
        send(side(), "yudu:persistEditions:true:a@b.c:true:" + Uri.encode(
                "{\"44\":{\"editionId\":44,\"needsKey\":false,\"accessibility\":\"restrictedWithFreePages\"}}"));
        send(side(), "yudu:goEdition:43");
        assertEquals("AppApi.magicLinks.goEdition(43,-1,\"available\",\"restricted\")", script(side()));
        send(side(), "yudu:goEdition:44");
        assertEquals("AppApi.magicLinks.goEdition(44,-1,\"available\",\"restrictedWithFreePages\")", script(side()));
        // Updating download accesses for another user, who has no access, marks the 42 download
        // restricted.
        send(side(), "yudu:updateDownloadsAccesses:other");
        send(side(), "yudu:downloadRefresh");
        assertTrue(Uri.decode(loaded(main()).toString()).contains("\"accessibility\":\"restricted\""));

        // Saved accesses reload after a restart, and so does the old saved format.
        controller.pause().stop().destroy();
        // Clearing the accesses map makes the restart reload them from saved data.
        setField(com.zalvitro.androidreader.downloads.AccessManager.INSTANCE, "accesses", new HashMap<>());
        start();
        send(side(), "yudu:goEdition:44");
        assertEquals("AppApi.magicLinks.goEdition(44,-1,\"available\",\"restrictedWithFreePages\")", script(side()));

        // The old format lists accesses per email and uses needsAccessKey and accessibilityType.
        String legacy = "{\"accesses\":{\"a@b.c\":[{\"editionId\":45,\"needsAccessKey\":false,\"accessibilityType\":\"purchased\"}]}}";
        controller.pause().stop().destroy();
        saveAppData("accessManager.json", legacy);
        start();
        send(side(), "yudu:goEdition:45");
        assertEquals("AppApi.magicLinks.goEdition(45,-1,\"available\",\"purchased\")", script(side()));
    }

    @Test
    public void downloadsSavedInTheOldFormatReload() throws Exception {
        start();
        // The old format stores a download under the fields key, uri, accessKey and liveUrl.
        String legacy = "{\"downloads\":{\"42\":{\"key\":42,\"name\":\"Issue 42\",\"hasArticles\":true,"
                + "\"uri\":\"https://cdn.test/42.zip\",\"accessKey\":\"K42\",\"liveUrl\":\"https://editions.test/42\","
                + "\"state\":\"unzipped\",\"accessibility\":\"purchased\",\"progress\":0}}}";
        controller.pause().stop().destroy();
        saveAppData("downloadsManager.json", legacy);
        setField(DownloadsManager.INSTANCE, "downloads", new HashMap<>());
        start();
        assertEquals("unzipped", DownloadsManager.INSTANCE.getDownloadStateString(42L));
        send(main(), "yudu:getLiveUrl:42");
        assertEquals("wrapperAction.storeLiveUrl(\"https://editions.test/42\")", script(main()));

        // Saved text that is empty or lacks its member restores nothing.
        String[][] saved = {{"{\"queue\":{}}", "{\"users\":{\"a@b.c\":[]}}"}, {"", ""}};
        // Each pass restarts with these saved texts; nothing is restored, so 42 stays available
        // and restricted.
        for (String[] text : saved) {
            controller.pause().stop().destroy();
            saveAppData("downloadsManager.json", text[0]);
            saveAppData("accessManager.json", text[1]);
            setField(DownloadsManager.INSTANCE, "downloads", new HashMap<>());
            start();
            assertEquals("available", DownloadsManager.INSTANCE.getDownloadStateString(42L));
            send(side(), "yudu:goEdition:42");
            assertEquals("AppApi.magicLinks.goEdition(42,-1,\"available\",\"restricted\")", script(side()));
        }
    }
}
