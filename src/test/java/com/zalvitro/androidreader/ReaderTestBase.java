package com.zalvitro.androidreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.provider.Settings;
import android.webkit.WebView;

import com.zalvitro.androidreader.downloads.AccessManager;
import com.zalvitro.androidreader.downloads.DownloadsManager;
import com.zalvitro.androidreader.support.ConfigValues;
import com.zalvitro.androidreader.support.StringValues;
import com.zalvitro.androidreader.support.ViewMode;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Starts the launcher activity as Android does and hands yudu: links to the real pages' clients.
 * The process-wide singletons are reset first, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, DeviceDownloadManager.class})
public abstract class ReaderTestBase {
    protected ActivityController<BaseActivity> controller;
    protected BaseActivity activity;

    @Before
    public void newProcess() throws Exception {
        // On a device BouncyCastle follows Conscrypt and gives the PBE ciphers, which take any salt
        // length; the JVM's own come first here and take 8 bytes only.
        if (!"BC".equals(Security.getProviders()[1].getName())) {
            Security.removeProvider("BC");
            Security.insertProviderAt(new BouncyCastleProvider(), 2);
        }
        // A device has an id of 16 hex digits; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Installing grants the manifest's normal permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
                "com.android.vending.BILLING");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ConfigValues.setConfig(null);
        StringValues.setStrings(null);
        setField(ViewMode.INSTANCE, "combinedDownloadsEnabled", null);
        setField(DownloadsManager.INSTANCE, "downloads", new HashMap<>());
        setField(DownloadsManager.INSTANCE, "fileStorage", Reader.getStorageHelper());
        setField(AccessManager.INSTANCE, "accesses", new HashMap<>());
        setField(AccessManager.INSTANCE, "fileStorage", Reader.getStorageHelper());
    }

    /** Ends the downloads' background work, as the end of a process would. */
    @After
    public void endProcess() throws Exception {
        java.util.Map<?, ?> downloads = (java.util.Map<?, ?>) getField(DownloadsManager.INSTANCE, "downloads");
        for (Object download : downloads.values()) {
            ExecutorService scheduler = (ExecutorService) getField(download, "scheduler");
            if (scheduler != null) {
                scheduler.shutdownNow();
                scheduler.awaitTermination(20, TimeUnit.SECONDS);
            }
        }
        ExecutorService executor = (ExecutorService) getField(DownloadsManager.INSTANCE, "executor");
        executor.shutdown();
        executor.awaitTermination(20, TimeUnit.SECONDS);
        setField(DownloadsManager.INSTANCE, "executor", Executors.newCachedThreadPool());
    }

    static Object getField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    protected BaseActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    protected BaseActivity start(Intent intent) {
        controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs what is posted to the main thread, drawer animations included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    protected WebView main() {
        return (WebView) activity.mainFragment.getView();
    }

    protected WebView side() {
        return (WebView) activity.getSupportFragmentManager().findFragmentById(air.com.yudu.ReaderAIR3506203.R.id.base_drawer).getView();
    }

    /** Hands a link to the page's web view client, as the page loading it would. */
    protected boolean send(WebView page, String link) {
        boolean consumed = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        idle();
        return consumed;
    }

    protected static String last(WebView page) {
        List<String> urls = loaded(page);
        return urls.isEmpty() ? null : urls.get(urls.size() - 1);
    }

    /** Every URL and script call the page was given, in order. */
    protected static List<String> loaded(WebView page) {
        return ((RecordingWebView) Shadow.extract(page)).loaded;
    }

    /** The script call, "fn(args)", the page was given last. */
    protected static String script(WebView page) {
        List<String> urls = loaded(page);
        for (int i = urls.size() - 1; i >= 0; i--) {
            if (urls.get(i).startsWith("javascript:")) {
                return urls.get(i).substring("javascript:".length());
            }
        }
        return null;
    }

    /** Whether the drawer is open once its slide has run; Robolectric draws no frames itself. */
    protected boolean drawerOpen() {
        idle();
        activity.getWindow().getDecorView().draw(new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)));
        idle();
        return activity.getDrawerLayout().isDrawerOpen(android.view.Gravity.LEFT);
    }

    /** The text of a view in the dialog shown last, android.R.id.message for its message. */
    protected static String dialogText(int id) {
        android.widget.TextView view = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id);
        return view.getText().toString();
    }

    /** The fragment showing in base_container. */
    protected Fragment shown() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == air.com.yudu.ReaderAIR3506203.R.id.base_container && fragment.isAdded() && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    /** Pushes config as the page does, URL-encoded JSON. */
    protected void pushConfig(String json) {
        send(side(), "yudu:configValues:" + android.net.Uri.encode(json));
    }

    /** Waits for background threads to post to the main thread. */
    protected static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
