/*
 * Builds one instance each of six support helpers from the application context in onCreate and
 * keeps them in static fields. Any code can then reach them through the static getters without
 * holding a Context. Each getter returns null until onCreate has run, so callers must not use them
 * before the application object is created.
 */
package com.zalvitro.androidreader;

import android.app.Application;
import android.content.Context;

import com.zalvitro.androidreader.support.AppInfo;
import com.zalvitro.androidreader.support.PreferenceStore;
import com.zalvitro.androidreader.support.ScreenInfo;
import com.zalvitro.androidreader.support.SessionManager;
import com.zalvitro.androidreader.support.StorageHelper;
import com.zalvitro.androidreader.support.Unzipper;

public class Reader extends Application {

    private static AppInfo appInfo;
    private static ScreenInfo screenInfo;
    private static PreferenceStore settings;
    private static SessionManager sessionManager;
    private static StorageHelper storageHelper;
    private static Unzipper unzipper;

    @Override
    public void onCreate() {
        super.onCreate();

        // The application context lives as long as the process, so helpers kept in static fields
        // are not tied to any activity.
        final Context context = this.getApplicationContext();

        appInfo = new AppInfo(context);
        screenInfo = new ScreenInfo(context);

        settings = new PreferenceStore(context);
        sessionManager = new SessionManager(context);

        storageHelper = new StorageHelper(context);
        unzipper = new Unzipper(context);
    }


    public static AppInfo getAppInfo() { return appInfo; }

    public static ScreenInfo getScreenInfo() {
        return screenInfo;
    }

    public static PreferenceStore getSettings() {
        return settings;
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }


    public static StorageHelper getStorageHelper() {
        return storageHelper;
    }

    public static Unzipper getUnzipper() {
        return unzipper;
    }

}
