package com.zalvitro.androidreader.downloads;

import air.com.yudu.ReaderAIR3506203.R;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.support.UrlDecoder;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * This Singleton is responsible for downloading the cover images of editions. We use an
 * AndroidDownloadManager for the downloading and we store the file into the thumbnails folder.
 */
public enum ThumbnailsManager
{
    /**
     * Enum with a single constant, so one shared manager exists per process. setActivity must run
     * before any download or update, because both use the activity.
     */
    INSTANCE;

    // The activity is needed for the download manager and for missing resources such a string name.
    private BaseActivity activity;

    /**
     * Set the activity this thumbnails manager will work with
     *
     * @param activity the activity to work with
     */
    public void setActivity(BaseActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Enqueue a download for each provided pair of editionId and url
     *
     * @param batch editionId and url
     */
    public void enqueueDownloads(String... batch)
    {
        // Entries are read as id and url pairs. With an odd length the trailing unpaired entry is
        // ignored, so five entries give two downloads.
        for (int i = 0; i < batch.length / 2; i++)
        {
            String id = batch[i * 2];
            String url = UrlDecoder.decodeUrl(batch[i * 2 + 1]);
            enqueueDownload(id, url);
        }
    }

    /**
     * Enqueue a download 
     *
     * @param editionId the id of the edition needed for the name of the file
     * @param imageUrl  the url to the image
     */
    public void enqueueDownload(String editionId,String imageUrl)
    {
        // Find the destination, check if it already exists
    	File image;
        try
        {
            image = getThumbnailFile(editionId);
        }
        catch (IOException e)
        {
            // Without a thumbnails directory the download is skipped silently.
            return;
        }
        
        // if the file is missing, enqueue download for the file.
        if (!image.exists())
        {
            // An existing file is never downloaded again, so a changed cover is only fetched after
            // its file is removed.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(imageUrl));
            // The destination is passed as a file URI built from the thumbnail file, the form
            // DownloadManager accepts for setDestinationUri.
            request.setTitle(activity.getString(R.string.app_name))
                    .setDescription(activity.getString(R.string.download_edition) + editionId)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setVisibleInDownloadsUi(false)
                    .setDestinationUri(Uri.parse(image.toURI().toString()));
            ((DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        }
    }

    /**
     * Update the thumbnail of an edition, if the thumbnail is missing or not yet downloaded a blank
     * thumbnail will be sent to the Javascript code.
     *
     * @param editionId id of the edition to be updated.
     */
    public void updateThumbnail(String editionId)
    {
        // Stays empty when the file is missing or cannot be read, and the JavaScript side then
        // receives a blank thumbnail.
        String image = "";
        try
        {
            File file = getThumbnailFile(editionId);
            if (file.exists())
            {
            	byte[] bytes = FileUtils.readFileToByteArray(file);
                image = Base64.encodeToString(bytes, Base64.DEFAULT);
            }
        }
        catch (IOException e)
        {
            Log.w("ThumbnailsManager","Could not retrieve thumbnail for edition: " + editionId);
        }
        finally
        {
            // Runs in every case, so the page always gets an answer for the requested edition.
            // Both values are wrapped in double quotes as JavaScript string literals, and Base64
            // output contains no quote characters.
            activity.runScriptWithArgs("AppApi.updateThumbnail", "\"" + editionId + "\"", "\"" + image + "\"");
        }
    }


    /**
     * Get the file that stores the thumbnail data
     *
     * @param editionId id of the edition, matter for the file name
     * @return the file that stores the thumbnail
     * @throws IOException when the thumbnails folder could not be found.
     */
    private File getThumbnailFile(String editionId) throws IOException
    {
        File storageDir = Reader.getStorageHelper().getThumbnailsDir();
        // One file per edition: edition 1234567 maps to 1234567.jpg in the thumbnails folder.
        return new File(storageDir,editionId + ".jpg");
    }
    
}
