package com.zalvitro.androidreader.fragments;

/**
 * The in-app browser.
 */
public class BrowserFragment extends BookPagerFragment {

    @Override
    protected SubFragmentType getSubFragmentType() {
        return SubFragmentType.IN_APP_BROWSER_SUBFRAGMENT;
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public boolean canGoForward() {
        return webView != null && webView.canGoForward();
    }

    public void goBack() {
        webView.goBack();
    }

    public void goForward() {
        webView.goForward();
    }

    public void reload() {
        webView.reload();
    }

    /**
     * Called after each page finishes; it never navigates, so the caller refreshes its buttons.
     */
    public boolean navigateBack() {
        return false;
    }
}
