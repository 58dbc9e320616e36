/*
 * Reads the app's version code from the package manager when the object is built. If the package
 * info lookup fails, the version code is 0.
 */
package com.zalvitro.androidreader.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {
    private String packageName = null;
    private PackageInfo packageInfo = null;
    private Integer versionCode = null;
    Context context;

    public AppInfo(Context context) {
        this.context = context;
        this.packageName = this.context.getPackageName();
        try {
            this.packageInfo = this.context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The NameNotFoundException is ignored, so packageInfo stays null and this falls back to
        // 0.
        if (this.packageInfo != null)
            this.versionCode = this.packageInfo.versionCode;
        else
            this.versionCode = 0;
    }


    public Integer getVersionCode() {
        return this.versionCode;
    }
}
