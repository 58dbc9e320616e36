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
        boolean success = true;

        zipObj = new ZipFile(zipFile.getPath());
        zipObj.setRunInThread(true);

        progressMonitor = zipObj.getProgressMonitor();
        zipObj.extractAll(target.getPath());

        try {
            // 1: extraction still busy
            while (progressMonitor.getState() == 1) {
                if(listener.isCancelled()) {
                    progressMonitor.cancelAllTasks();
                    return false;
                }
                listener.onProgress(progressMonitor.getPercentDone());
                Thread.sleep(3000);
            }
            // 2: extraction finished with an error
            if (progressMonitor.getResult() == 2) {
                throw new ZipException(progressMonitor.getException());
            }
        } catch(InterruptedException e) {
            Log.e("Unzipper", "Zip interrupted");
            throw new ZipException(e);
        }
        return success;
    }

    public static interface ProgressListener {
        public boolean isCancelled();
        public void onProgress(int status);
    }
}
