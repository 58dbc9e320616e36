package com.zalvitro.androidreader.support;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.List;

public class Unzipper {
    Context context;

    public Unzipper(Context context) {
        this.context = context;
    }

    public long getUncompressedSize(File zipFile) throws c.b.a.c.a_2 {
        long size = 0;
        List<c.b.a.e.f> headers;

        c.b.a.a.b_2 zipObj = new c.b.a.a.b_2(zipFile);
        headers = (List<c.b.a.e.f>) zipObj.a();
        for(c.b.a.e.f fileHeader : headers) {
            size += fileHeader.e();
        }
        return size;
    }

    public boolean unzip(File zipFile, File target, ProgressListener listener) throws c.b.a.c.a_2 {
        c.b.a.a.b_2 zipObj;
        c.b.a.f.a_2 progressMonitor;
        boolean success = true;

        zipObj = new c.b.a.a.b_2(zipFile.getPath());
        zipObj.a(true);

        progressMonitor = zipObj.b();
        zipObj.a(target.getPath());

        try {
            // 1: extraction still busy
            while (progressMonitor.a() == 1) {
                if(listener.isCancelled()) {
                    progressMonitor.h();
                    return false;
                }
                listener.onProgress(progressMonitor.b());
                Thread.sleep(3000);
            }
            // 2: extraction finished with an error
            if (progressMonitor.c() == 2) {
                throw new c.b.a.c.a_2(progressMonitor.d());
            }
        } catch(InterruptedException e) {
            Log.e("Unzipper", "Zip interrupted");
            throw new c.b.a.c.a_2(e);
        }
        return success;
    }

    public static interface ProgressListener {
        public boolean isCancelled();
        public void onProgress(int status);
    }
}
