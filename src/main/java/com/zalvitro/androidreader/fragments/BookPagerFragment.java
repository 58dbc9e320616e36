package com.zalvitro.androidreader.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalvitro.androidreader.ReaderHost;
import com.zalvitro.androidreader.ReaderWebViewClient;

/**
 * A page of the app: one WebView whose yudu: links are handled by a ReaderWebViewClient that
 * answers the hosting activity.
 */
public class BookPagerFragment extends Fragment {

    public enum HostFragmentType { MAIN_FRAGMENT, SIDE_FRAGMENT }

    public enum SubFragmentType { MAIN_SUBFRAGMENT, IN_APP_BROWSER_SUBFRAGMENT }

    protected WebView webView;
    private String currentUrl = "";

    protected HostFragmentType getHostFragmentType() {
        return HostFragmentType.MAIN_FRAGMENT;
    }

    protected SubFragmentType getSubFragmentType() {
        return SubFragmentType.MAIN_SUBFRAGMENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        ReaderWebViewClient client = new ReaderWebViewClient((ReaderHost) getActivity(), getHostFragmentType());
        client.setSubFragmentType(getSubFragmentType());
        webView.setWebViewClient(client);
        if (!currentUrl.isEmpty()) {
            webView.loadUrl(currentUrl);
        }
        return webView;
    }

    /**
     * A page URL given before the view exists is loaded once it exists. Calls from other threads
     * (downloads, billing) are handed to the main thread, where the web view lives.
     */
    public void loadUrl(final String url) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });
            return;
        }
        boolean isScript = url.startsWith("javascript:");
        if (!isScript) {
            currentUrl = url;
        }
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Runs fn(arg1,arg2,...) in the page; the arguments are already script text.
     */
    public void callJavascript(String function, String... args) {
        loadUrl("javascript:" + function + "(" + TextUtils.join(",", args) + ")");
    }

    public String getCurrentUrl() {
        String url = webView == null ? null : webView.getUrl();
        return url == null || url.startsWith("javascript:") ? currentUrl : url;
    }
}
