package com.zalvitro.androidreader;

import android.content.Intent;

import java.util.List;

/**
 * Operations a hosting screen offers to its callers. The int errorMessageId parameters take string
 * resource ids.
 */
public interface ReaderHost  {
    void showMessage(final String message);

    void showError(final String message);

    void loadUrl(final String url);

    void openUrl(final String url);

    void openUrls(final String[] urls);

    void openPage(final String pageId);

    void openPages(final String[] pageIds);

    void navigateTo(final String pageId);

    /**
     * args is varargs and may be empty.
     */
    void openPageScript(final String pageId, final String... args);

    void pauseReading();

    void resumeReading();

    void setFullscreen (final boolean isFullscreen);

    void hideToolbar();

    void showToolbar();

    void finishReading();

    void selectItem(final String idType);

    void clearItem(final String idType);

    void removeItem(final String idType);

    void updateItem(final String idType);

    void saveState(final String pageId);

    void loadItem(final String idType);

    void dismissLogin();

    void goBack();

    void showToast(final String message);

    void showDialog(final String JSONOtions);

    /**
     * Both the loaded flag and the edition list are passed together in one call.
     */
    void setStatus(final boolean isLoaded, final String editionsJson);

    void markRead(final String id);

    void setOptionWithValue(final String key, final boolean value, final String optionsJSON);

    void setOption(final String key, final boolean value);

    /**
     * bookId is a boxed Long, so null can be passed.
     */
    void onBookUpdated(final Long bookId, final String status, final String readingDataJson);

    void openExternal(final String url);

    /**
     * Reports through its return value whether the intent was started; startIntents returns
     * nothing.
     */
    boolean launchIntent(final Intent intent, final int errorMessageId);

    void startIntents(final List<Intent> intents, final int errorMessageId);

    void login(final String username, final String password);

    /**
     * args is varargs and may be empty.
     */
    void runScriptWithArgs(final String fullScriptName, final String... args);

    void openEdition(final String[] labels);

    void onDownloadProgress(final long id, final String progress);
}
