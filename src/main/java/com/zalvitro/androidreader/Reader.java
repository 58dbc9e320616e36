package com.zalvitro.androidreader;

import android.app.Application;
import android.content.Context;

import com.zalvitro.androidreader.support.AppInfo;
import com.zalvitro.androidreader.support.PreferenceStore;
import com.zalvitro.androidreader.support.ScreenInfo;
import com.zalvitro.androidreader.support.SessionManager;
import com.zalvitro.androidreader.support.StorageHelper;
import com.zalvitro.androidreader.support.Unzipper;

/**
 * Holds one instance of each support helper for the whole process. They are created in onCreate
 * and read through static getters, so every getter returns null until onCreate has run.
 */
public class Reader extends Application {

    private static AppInfo sessionManager;
    private static ScreenInfo bookLibrary;
    private static PreferenceStore analyticsTracker;
    private static SessionManager readerPreferences;
    private static StorageHelper downloadQueue;
    private static Unzipper scriptBridge;

    @Override
    public void onCreate() {
        super.onCreate();

        // Every helper gets the application context rather than an activity context, so holding it
        // in a static field does not keep an activity alive.
        final Context context = this.getApplicationContext();

        sessionManager = new AppInfo(context);
        bookLibrary = new ScreenInfo(context);

        analyticsTracker = new PreferenceStore(context);
        readerPreferences = new SessionManager(context);

        downloadQueue = new StorageHelper(context);
        scriptBridge = new Unzipper(context);
    }


    public static AppInfo getSessionManager() { return sessionManager; }

    public static ScreenInfo getBookLibrary() {
        return bookLibrary;
    }

    public static PreferenceStore getSettings() {
        return analyticsTracker;
    }

    public static SessionManager getReaderPreferences() {
        return readerPreferences;
    }


    public static StorageHelper getDownloadQueue() {
        return downloadQueue;
    }

    public static Unzipper getScriptBridge() {
        return scriptBridge;
    }

}
