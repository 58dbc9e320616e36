package com.zalvitro.androidreader.fragments;

import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.support.UrlDecoder;
import com.zalvitro.androidreader.support.UrlUtils;

/**
 * The main page.
 */
public class ReaderFragment extends BookPagerFragment {

    /**
     * Loads the URL-encoded url and returns it without BaseActivity.excludedKeys.
     */
    public String cleanUrl(String encodedUrl) {
        String url = UrlDecoder.decodeUrl(encodedUrl);
        loadUrl(url);
        return UrlUtils.removeQueryParameters(url, BaseActivity.excludedKeys);
    }
}
