/*
 * Classifies the device by its screen diagonal in density-independent pixels.
 */
package com.zalvitro.androidreader.support;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenInfo {
	private Context context;

	public ScreenInfo(Context context) {
		this.context = context;
	}

    // Diagonal measured in density-independent pixels.
    public double getDiagonalDp() {
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        double screenWidth = metrics.widthPixels / metrics.density;
        double screenHeight = metrics.heightPixels / metrics.density;
        return Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
    }

	public String getDeviceType() {
		// For example, 1080x1920 px at density 3 is 360x640 dp, a diagonal of about 734, so
		// "phone". 1200x1920 px at density 1.5 is 800x1280 dp, about 1509, so "not_phone".
		return getDiagonalDp() < 900 ? "phone" : "not_phone";
	}
}
