package com.zalvitro.androidreader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.webkit.WebView;

import air.com.yudu.ReaderAIR3506203.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: builds the launcher activity with the Reader application the way Android
 * does (create, start, resume) and prints what the screen holds. Run it with
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        BaseActivity activity = Robolectric.setupActivity(BaseActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.base_container);
        WebView side = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.base_drawer).getView();
        System.out.println("Toolbar title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Drawer: " + (activity.getDrawerLayout().isDrawerOpen(Gravity.LEFT) ? "open" : "closed"));
        System.out.println("In base_container: " + (main == null ? "nothing" : main.getClass().getSimpleName()));
        System.out.println("Side page: " + shadowOf(side).getLastLoadedUrl());
    }
}
