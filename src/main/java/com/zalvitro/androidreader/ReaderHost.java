/*
 * Defines the callbacks that the reader's hosting activity provides: navigation between pages,
 * fragments and the drawer, login and credential flows, edition lists and categories, running page
 * scripts and launching intents. Most parameters are plain strings, several of them URLs or JSON
 * text. Every method returns nothing except launchIntent, which reports a boolean result.
 */
package com.zalvitro.androidreader;

import android.content.Intent;

import java.util.List;

public interface ReaderHost  {
    void updateCategories(final String categoriesJson);

    void openEditionList(final String editionList);

    void loadUrl(final String url);

    void sendWrapperMessage(final String message);

    void showLoginBox(final String[] labels);

    void selectCategory(final String code);

    void showModal(final String[] texts);

    void resetPassword(final String username);

    void openPageScript(final String function, final String... args);

    void showSettings();

    void sendUserCredentials();

    void setFullscreen (final boolean isFullscreen);

    void closeDrawer();

    void showMainFragment();

    void openDrawer();

    void openInAppBrowser(final String url);

    void reloadMain(final String encodedUrl);

    void openArticle(final String url);

    void openPdf(final String url);

    void loadMainPage(final String url);

    void setLatestEdition(final String editionId);

    void dismissLogin();

    void updateBrowserButtons();

    void showEdition(final String url);

    void sendAppApiMessage(final String message);

    /**
     * Both the loaded flag and the edition list are passed together in one call.
     */
    void setStatus(final boolean isLoaded, final String editionsJson);

    void onMainPageFinished(final String url);

    void persistEditions(final String username, final boolean merge, final String accessesJson);

    void showLoginMessage(final String message, final boolean isError);

    /**
     * editionId is a boxed Long, so null can be passed.
     */
    void goLatestEdition(final Long editionId, final String access, final String state);

    void openExternal(final String url);

    /**
     * errorMessageId is a string resource id, as ToolbarController passes
     * R.string.browser_intent_failure_message; the boolean lets the caller react when the intent
     * could not be started.
     */
    boolean launchIntent(final Intent intent, final int errorMessageId);

    void startIntents(final List<Intent> intents, final int errorMessageId);

    void login(final String username, final String password);

    /**
     * Arguments are script source text rather than raw values, so string arguments must already be
     * quoted; ToolbarController passes "\"owned\"" or "\"downloaded\"", and passes no arguments
     * for AppApi.closePurchaseView.
     */
    void runScriptWithArgs(final String fullScriptName, final String... args);

    void showOpenEditionModal(final String[] labels);

    void purchaseViewOpened(final long editionId, final String title);
}
