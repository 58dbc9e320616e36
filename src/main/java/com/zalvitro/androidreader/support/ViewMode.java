/*
 * Singleton that works out the current view kind from the URL of the registered fragment. It
 * answers whether that view is the edition list or the combined downloads view showing owned
 * items.
 */
package com.zalvitro.androidreader.support;

import com.zalvitro.androidreader.fragments.ReaderFragment;

public enum ViewMode {
    INSTANCE;

    private ReaderFragment fragment;
    /**
     * Cached from config on first use, so config changes after that are not seen.
     */
    private Boolean combinedDownloadsEnabled;
    private enum ViewType { EDITION_LIST, DOWNLOADS, COMBINED_DOWNLOADS_OWNED, COMBINED_DOWNLOADS_DOWNLOADED, OTHER }

    public void setFragment(ReaderFragment fragment) {
        this.fragment = fragment;
    }

    public boolean isEditionList() {
        return currentMode() == ViewType.EDITION_LIST;
    }

    public boolean isCombinedDownloads() {
        return currentMode() == ViewType.COMBINED_DOWNLOADS_OWNED;
    }

    /**
     * The checks run in order, and each one narrows the previous result. For example, a URL
     * containing editionList and downloadsOnly with view=downloaded gives
     * COMBINED_DOWNLOADS_DOWNLOADED when the feature is on, so isCombinedDownloads returns false.
     */
    private ViewType currentMode() {
        if (this.fragment == null) {
            return ViewType.OTHER;
        }

        if (!hasEditionListParam()) {
            return ViewType.OTHER;
        }

        if (!hasDownloadsOnly()) {
            return ViewType.EDITION_LIST;
        }

        if (!isCombinedDownloadsEnabled()) {
            return ViewType.DOWNLOADS;
        }

        if (isDownloadedView()) {
            return ViewType.COMBINED_DOWNLOADS_DOWNLOADED;
        }

        return ViewType.COMBINED_DOWNLOADS_OWNED;
    }

    /**
     * Plain substring test on the whole URL, not a parse of its parameters.
     */
    private boolean hasEditionListParam() {
        return this.fragment.getCurrentUrl().contains("editionList");
    }

    private boolean hasDownloadsOnly() {
        return this.fragment.getCurrentUrl().contains("downloadsOnly");
    }

    private boolean isDownloadedView() {
        String view = UrlUtils.getQueryParameter(this.fragment.getCurrentUrl(), "view");
        return view != null && view.equals("downloaded");
    }

    private boolean isCombinedDownloadsEnabled() {
        if (combinedDownloadsEnabled == null) {
            // The combined view needs the config flag on and isPreview off. Either missing key
            // reads as false.
            combinedDownloadsEnabled = ConfigValues.getBoolean("enableCombinedDownloadsView") && !ConfigValues.getBoolean("isPreview");
        }

        return combinedDownloadsEnabled;
    }
}
