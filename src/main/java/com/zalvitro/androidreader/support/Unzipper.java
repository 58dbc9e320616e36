/*
 * Measures and extracts zip archives with zip4j. getUncompressedSize adds up the uncompressed
 * sizes recorded in the archive's headers without extracting anything. unzip runs extraction on
 * zip4j's own thread while the calling thread polls the progress monitor. It reports percent done
 * to a ProgressListener and stops early when the listener reports cancellation.
 */
package com.zalvitro.androidreader.support;

import android.content.Context;
import android.util.Log;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.progress.ProgressMonitor;

import java.io.File;
import java.util.List;

public class Unzipper {
    Context context;

    public Unzipper(Context context) {
        this.context = context;
    }

    public long getUncompressedSize(File zipFile) throws ZipException {
        long size = 0;
        List<FileHeader> headers;

        ZipFile zipObj = new ZipFile(zipFile);
        headers = (List<FileHeader>) zipObj.getFileHeaders();
        for(FileHeader fileHeader : headers) {
            size += fileHeader.getUncompressedSize();
        }
        return size;
    }

    public boolean unzip(File zipFile, File target, ProgressListener listener) throws ZipException {
        ZipFile zipObj;
        ProgressMonitor progressMonitor;

        zipObj = new ZipFile(zipFile.getPath());
        // In thread mode, extractAll returns immediately, so progress has to be watched through
        // the monitor in the loop below.
        zipObj.setRunInThread(true);

        progressMonitor = zipObj.getProgressMonitor();
        zipObj.extractAll(target.getPath());

        try {
            while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
                // Cancellation is checked only once every three seconds. Files already extracted
                // are left in the target.
                if(listener.isCancelled()) {
                    progressMonitor.cancelAllTasks();
                    return false;
                }
                listener.onProgress(progressMonitor.getPercentDone());
                Thread.sleep(3000);
            }
            // Errors from the background extraction surface here, after the monitor leaves the
            // busy state.
            if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
                throw new ZipException(progressMonitor.getException());
            }
        } catch(InterruptedException e) {
            Log.e("Unzipper", "Zip interrupted");
            throw new ZipException(e);
        }
        return true;
    }

    /**
     * Both methods are called from the thread running unzip, and onProgress receives zip4j's
     * percent done.
     */
    public static interface ProgressListener {
        public boolean isCancelled();
        public void onProgress(int status);
    }
}
