/*
 * Routes navigation requests from a hosting WebView. Mailto and tel links become Android intents,
 * and "yudu:" links are read as colon-separated commands from the page script. Links that
 * IcsImportTask accepts go to that task, and other web links are sent to the edition viewer, the
 * external browser, the PDF viewer or the in-app browser. Each handler calls back into the
 * ReaderHost bridge, runs a named script function in a page, or acts on the shared download,
 * access, session, config and string singletons. The host fragment type is fixed at construction
 * and picks which script-running call is used, while the changeable sub-fragment type decides
 * whether yudu commands and unmatched web links are acted on.
 */
package com.zalvitro.androidreader;

import air.com.yudu.ReaderAIR3506203.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvitro.androidreader.support.ConfigValues;
import com.zalvitro.androidreader.support.IcsImportTask;
import com.zalvitro.androidreader.support.Quoter;
import com.zalvitro.androidreader.support.StringValues;
import com.zalvitro.androidreader.support.ViewMode;
import com.zalvitro.androidreader.support.SessionManager;
import com.zalvitro.androidreader.support.UrlDecoder;
import com.zalvitro.androidreader.support.UrlEncoder;
import com.zalvitro.androidreader.support.UrlUtils;
import com.zalvitro.androidreader.downloads.Access;
import com.zalvitro.androidreader.downloads.AccessManager;
import com.zalvitro.androidreader.downloads.Download;
import com.zalvitro.androidreader.downloads.DownloadsManager;
import com.zalvitro.androidreader.downloads.ThumbnailsManager;
import com.zalvitro.androidreader.firebase.NotificationRegistration;
import com.zalvitro.androidreader.fragments.BookPagerFragment.HostFragmentType;
import com.zalvitro.androidreader.fragments.BookPagerFragment.SubFragmentType;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderWebViewClient extends WebViewClient {
    /**
     * Receives every callback this client makes: intents to launch, scripts to run, views to show
     * and drawer changes.
     */
    private ReaderHost bridge;
    /**
     * Fixed per instance. MAIN_FRAGMENT sends page calls through runScriptWithArgs and
     * SIDE_FRAGMENT through openPageScript, and only MAIN_FRAGMENT reacts to finished page loads.
     */
    private HostFragmentType hostFragmentType;
    /**
     * Starts as MAIN_SUBFRAGMENT. When it is IN_APP_BROWSER_SUBFRAGMENT, yudu links are swallowed
     * without action and web links that match no special case are left for the WebView to load.
     */
    private SubFragmentType subFragmentType;

    public ReaderWebViewClient(ReaderHost host, HostFragmentType hostFragmentType) {
        this.bridge = host;
        this.hostFragmentType = hostFragmentType;
        this.subFragmentType = SubFragmentType.MAIN_SUBFRAGMENT;
    }

    /**
     * Lets the owner switch this same client between its main and in-app browser roles. The value
     * is read again on every later link and page load.
     */
    public void setSubFragmentType(SubFragmentType subFragmentType) {
        this.subFragmentType = subFragmentType;
    }

    /**
     * Returning true tells the WebView the URL was handled here and must not be loaded, while
     * false lets the WebView navigate to it itself. The scheme is the text before the first colon,
     * so "tel:123" gives "tel", and a URL with no colon gives the whole string.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final String urlString) {
        boolean result = false;

        final String urlAction = urlString.split(":", -1)[0];

        if (urlAction.equals("mailto")) {
            this.sendMail(urlString);
            result = true;
        } else if (urlAction.equals("tel")) {
            this.dialPhone(urlString);
            result = true;
        } else if (urlAction.equals("yudu")) {
            // Outside sites shown in the in-app browser command nothing; the link is only consumed.
            if (this.subFragmentType == SubFragmentType.IN_APP_BROWSER_SUBFRAGMENT) {
                return true;
            }
            // The page's AppApi.comms.sendNextQueuedCommand is invoked through the call that
            // matches the host type before the current command is parsed. This happens even when
            // the command turns out to be unknown, and a host of any other type skips it.
            if (this.hostFragmentType == HostFragmentType.MAIN_FRAGMENT) {
                bridge.runScriptWithArgs("AppApi.comms.sendNextQueuedCommand");
            } else if (this.hostFragmentType == HostFragmentType.SIDE_FRAGMENT) {
                bridge.openPageScript("AppApi.comms.sendNextQueuedCommand");
            }

            // The limit of -1 keeps trailing empty segments, so "yudu:latestEdition:" splits into
            // three parts with an empty args[2] instead of two. args[0] is always "yudu" and
            // args[1] is the command name.
            final String[] args = urlString.split(":", -1);

            // Three or more parts mean a command whose parameters start at args[2]. Two parts, as
            // in "yudu:ready", form a bare command for handleAppApiCommand. A lone "yudu" with no
            // colon matches neither branch, so it is returned as not handled.
            if ((args.length >= 3) || urlString.contains("persistEditions")) {
                switch (args[1]) {
                    case "categories":
                        this.openCategories(args[2]);
                        result = true;
                        break;
                    case "configValues":
                        this.loadConfigValues(args[2]);
                        result = true;
                        break;
                    case "clickDownloadingEdition":
                        this.showDownloadingModal(args[2]);
                        result = true;
                        break;
                    case "downloadCancel":
                        this.cancelDownload(args[2]);
                        result = true;
                        break;
                    case "downloadDelete":
                        this.deleteDownload(args[2]);
                        result = true;
                        break;
                    case "downloadRequest":
                        this.startDownload(args[2]);
                        result = true;
                        break;
                    case "gimmeKey":
                        this.sendKeyForEdition(args[2]);
                        result = true;
                        break;
                    case "editionList":
                        // Five parts carry edition parameters in args[2] and category parameters
                        // in args[4], and args[3] is skipped. Any other count opens the list from
                        // args[2] alone.
                        if (args.length == 5) {
                            this.openEditionListWithCategory(args[2], args[4]);
                        } else {
                            this.openEditionList(args[2]);
                        }
                        result = true;
                        break;
                    case "editionRequest":
                        // Arrays.copyOfRange builds a new array starting at index 2, so the callee
                        // indexes its own parameters from 0. For example,
                        // "yudu:editionRequest:42:fixed_layout_view" arrives as ["42",
                        // "fixed_layout_view"].
                        this.requestEdition(Arrays.copyOfRange(args, 2, args.length));
                        result = true;
                        break;
                    case "requestFixedLayoutViewOpenLive":
                        this.requestLiveFixedLayout(args[2]);
                        result = true;
                        break;
                    case "editionDownloadRequest":
                        this.requestEditionDownload(args[2]);
                        result = true;
                        break;
                    case "exitArticleView":
                        // The whole unsplit URL is forwarded, not the parsed parameters.
                        this.bridge.sendAppApiMessage(urlString);
                        result = true;
                        break;
                    case "exitedArticleView":
                        this.bridge.sendWrapperMessage(urlString);
                        // After the full URL goes to the wrapper, the main fragment is brought
                        // back into view.
                        this.bridge.showMainFragment();
                        result = true;
                        break;

                    case "goCategory":
                        this.goToCategory(args[2]);
                        result = true;
                        break;
                    case "goEdition":
                        this.goToEdition(Arrays.copyOfRange(args, 2, args.length));
                        result = true;
                        break;
                    // This command needs at least four parts, with the username in args[2] and the
                    // edition id in args[3]. With exactly three parts, args[3] is out of bounds.
                    case "goLatestEdition":
                        this.goLatestEdition(args[2], args[3]);
                        result = true;
                        break;


                    case "goURI":
                        this.openContentPage(args[2]);
                        result = true;
                        break;
                    case "goWeb":
                        this.openWebPage(args[2]);
                        result = true;
                        break;
                    case "latestEdition":
                        this.setLatestEdition(args[2]);
                        result = true;
                        break;
                    case "goSubmitCredentials":
                        this.submitCredentials(args[2], args[3]);
                        result = true;
                        break;
                    case "goForgotPassword":
                        this.goForgotPassword(args[2]);
                        result = true;
                        break;

                    case "loginBoxMessage":
                        this.showLoginMessage(args[2], args[3]);
                        result = true;
                        break;
                    case "loginBoxShow":
                        this.showLoginBox(Arrays.copyOfRange(args, 2, args.length));
                        result = true;
                        break;
                    case "modal":
                        this.showModal(Arrays.copyOfRange(args, 2, args.length));
                        result = true;
                        break;
                    case "openArticleView":
                        this.bridge.sendAppApiMessage(urlString);
                        result = true;
                        break;
                    case "openArticleViewForLiveEdition":
                        // A missing second parameter becomes an empty string, so the script
                        // function always gets two arguments.
                        this.bridge.openPageScript("AppApi.articleView.openForLiveEdition", Quoter.quote(args[2]), Quoter.quote(args.length > 3 ? args[3] : ""));
                        result = true;
                        break;
                    case "openEditionModal":
                        this.openEditionModal(Arrays.copyOfRange(args, 2, args.length));
                        result = true;
                        break;
                    case "openExternalUrl":
                        this.openExternalUrl(TextUtils.join(":", Arrays.copyOfRange(args, 2, args.length))); // re-insert the colon from : to // in "https://www. "
                        result = true;
                        break;
                    case "openInArticleFragment":
                        this.bridge.openArticle(UrlDecoder.decodeUrl(args[2]));
                        result = true;
                        break;
                    case "openInAppBrowser":
                        // Unlike openExternalUrl, the rejoined URL is also decoded and opened
                        // natively through the bridge rather than through a page script.
                        final String url = UrlDecoder.decodeUrl(TextUtils.join(":", Arrays.copyOfRange(args, 2, args.length))); // re-insert the colon from : to // in "https://www. "
                        this.bridge.openInAppBrowser(url);
                        result = true;
                        break;
                    case "openInBrowser":
                        this.openInExternalBrowser(args[2]);
                        result = true;
                        break;

                    case "persistEditions":
                        this.persistEditions(Arrays.copyOfRange(args, 2, args.length));
                        result = true;
                        break;
                    case "purchaseVerificationDone":
                        this.purchaseVerificationDone(args[2]);
                        result = true;
                        break;
                    case "purchaseViewOpened":
                        this.purchaseViewOpened(args[2], args[3]);
                        result = true;
                        break;
                    case "readerCredentialsResponse":
                        this.superLogin(Arrays.copyOfRange(args, 2, args.length));
                        result = true;
                        break;
                    case "reloadMain":
                        this.reloadMain(args[2]);
                        result = true;
                        break;
                    case "restrictedEditionRequest":
                        this.displayCannotOpenEdition(Arrays.copyOfRange(args, 2, args.length));
                        result = true;
                        break;
                    case "restrictedWithFreePagesEditionRequest":
                        this.requestRestrictedWithFreePages(Arrays.copyOfRange(args, 2, args.length));
                        result = true;
                        break;
                    case "saveThumbnail":
                        this.saveThumbnails(Arrays.copyOfRange(args, 2, args.length));
                        result = true;
                        break;
                    case "selectCategory":
                        this.selectCategory(args[2]);
                        result = true;
                        break;
                    case "sendSessionData":
                        this.sendSessionData(args[2]);
                        result = true;
                        break;
                    case "setAppLockedState":
                        this.setAppLockedState(args[2]);
                        result = true;
                        break;
                    case "setBillingData":
                        this.setBillingData(args[2], args[3]);
                        result = true;
                        break;
                    case "sidebar":
                        // Consumed with no action.
                        result = true;
                        break;
                    case "startOpeningDownloadedEdition":
                    case "startOpeningDownloadedEditionWithQueryString":
                        // Both names share one handler, which receives the full unsliced array and
                        // reads the edition id at index 2 and the optional query string at index
                        // 3.
                        this.openDownloadedEditionInPreferredView(args);
                        result = true;
                        break;
                    case "openDownloadedEdition":
                    case "openDownloadedEditionWithQueryString":
                        // The full array is passed here too. See openDownloadedEditionView for the
                        // positions it expects.
                        this.openDownloadedEditionView(args);
                        result = true;
                        break;
                    case "tryPurchaseEdition":
                        this.tryPurchaseEdition(args[2]);
                        result = true;
                        break;
                    case "getLiveUrl":
                        this.storeLiveUrl(args[2]);
                        result = true;
                        break;

                    case "localisableStrings":
                        this.loadStringValues(args[2]);
                        result = true;
                        break;
                    case "alertUpdateAvailable":
                        this.showUpdateAvailable(args[2]);
                        result = true;
                        break;
                    case "updateDownloadsAccesses":
                        this.refreshDownloadsAccesses(args[2]);
                        result = true;
                        break;
                    case "updateDownloadedEdition":
                        this.updateDownloadedEdition(args[2]);
                        result = true;
                        break;
                    default:
                        // Unknown commands are logged and still consumed.
                        result = logNotImplemented(args[1]);
                        break;
                }
            } else if (args.length == 2) {
                // Only the application context is passed down, and it is used solely for
                // notification registration.
                result = this.handleAppApiCommand(webView.getContext().getApplicationContext(), args[1]);
            }
        } else if (IcsImportTask.isIcsUrl(urlString)) {
            IcsImportTask.start(this.bridge, urlString);
            result = true;
        } else if (UrlUtils.isWebLink(urlString)) {
            // A URL that matches none of these branches leaves result false and is loaded by the
            // WebView.
            result = this.handleWebUrl(urlString);
        }

        return result;
    }

    // handle email
    private void sendMail(final String urlString) {
        // The ACTION_SENDTO intent carrying the mailto URI is wrapped in a chooser titled from the
        // localised strings. The bridge also receives a failure-message resource id for use if the
        // launch fails.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(urlString));

        final String chooserTitle = StringValues.getString("native.sendToIntent.chooser.title");
        this.bridge.launchIntent(Intent.createChooser(emailIntent, chooserTitle), R.string.mailto_intent_failure_message);
    }

    // handle phone number
    private void dialPhone(final String urlString) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        final Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlString));

        this.bridge.launchIntent(phoneIntent, R.string.tel_intent_failure_message);
    }

    private void showUpdateAvailable(final String JSONdata) {
        // The JSON is passed to the script as it arrived, neither decoded nor quoted.
        this.bridge.openPageScript("AppApi.editions.showUpdateAvailableModal", JSONdata);
    }


    private void openCategories(final String urlParam) {
        // Categories change only while ViewMode reports the edition list; otherwise the command is
        // consumed silently. The script gets the still-encoded parameter, while the bridge gets
        // the decoded text.
        if (ViewMode.INSTANCE.isEditionList()) {
            bridge.runScriptWithArgs("AppApi.categoriesList", urlParam);

            final String message = UrlDecoder.decodeUrl(urlParam);
            this.bridge.updateCategories(message);
        }
    }

    private void loadConfigValues(final String urlParam) {
        // Malformed JSON is logged and setConfig is not called, so ConfigValues keeps whatever it
        // held before.
        try {
            final String jsonString = UrlDecoder.decodeUrl(urlParam);
            JSONObject jsonObject = new JSONObject(jsonString);
            ConfigValues.setConfig(jsonObject);
        } catch (JSONException e) {
            Log.e("ConfigValues", "Failed to load the config values", e);
        }
    }

    private void showDownloadingModal(final String urlParam) {
        this.bridge.openPageScript("AppApi.editions.showDownloadingModal", urlParam);
    }

    private void cancelDownload(final String urlParam) {
        // The id must be a decimal long. A non-numeric segment makes parseLong throw
        // NumberFormatException, and this method does not catch it.
        final Long editionId = Long.parseLong(urlParam);
        DownloadsManager.INSTANCE.cancelDownload(editionId);
    }

    private void deleteDownload(final String urlParam) {
        // The id follows the same parse rule as in cancelDownload.
        final Long editionId = Long.parseLong(urlParam);
        DownloadsManager.INSTANCE.deleteDownloadAsync(editionId);
    }

    private void startDownload(final String urlParam) {
        // The whole encoded segment is turned into a Download by Download.createFromEncodedString
        // and then queued with the downloads manager.
        final Download download = Download.createFromEncodedString(urlParam);
        DownloadsManager.INSTANCE.addDownload(download);
    }

    private void sendKeyForEdition(final String urlParam) {
        this.bridge.openPageScript("AppApi.editions.trySendKeyForId", urlParam);
    }

    private void openEditionList(final String urlParam) {
        this.bridge.openEditionList(urlParam);
    }

    private void openEditionListWithCategory(final String editionParams, final String categoryParams) {
        // The list is opened first and the categories after it. The categories still apply only if
        // ViewMode reports the edition list at that moment.
        this.openEditionList(editionParams);
        this.openCategories(categoryParams);
    }

    /**
     * The args are already sliced: [0] is the edition id, [1] the fragment type and [2] an
     * optional query string. Only the query string is quoted; the id and type reach the script as
     * they arrived, and anything past index 2 is ignored.
     */
    private void requestEdition(final String[] args) {
        final String editionId = args[0];
        final String fragmentType = args[1];

        if (args.length >= 3) {
            final String queryString = Quoter.quote(args[2]);
            this.bridge.openPageScript("AppApi.editions.requestEdition", editionId, fragmentType, queryString);
        } else {
            this.bridge.openPageScript("AppApi.editions.requestEdition", editionId, fragmentType);
        }
    }

    private void requestLiveFixedLayout(final String urlParam) {
        this.bridge.openPageScript("AppApi.editions.requestFixedLayoutViewOpenLive", urlParam);
    }

    private void requestEditionDownload(final String urlParam) {
        this.bridge.openPageScript("AppApi.editions.requestEditionDownload", urlParam);
    }

    /**
     * Opening settings also closes the drawer.
     */
    private void showSettings() {
        this.bridge.showSettings();
        this.bridge.closeDrawer();
    }

    private void goToCategory(final String categoryID) {
        this.bridge.openPageScript("AppApi.magicLinks.goCategory", Quoter.quote(categoryID));
    }

    /**
     * Unlike the other id handlers, a non-numeric id here is logged and the command dropped.
     */
    private void goToEdition(final String[] args) {
        final String editionIdString = args[0];
        final long upstreamId;
        try {
            upstreamId = Long.parseLong(editionIdString);
        } catch (NumberFormatException e) {
            Log.e("goEdition", "Could not parse editionId", e);
            return;
        }
        // The category falls back to "-1" when it is missing or contains non-digits. For example,
        // ["42", "news"] gives "-1" and ["42", "7"] gives "7".
        final String categoryID = ((args.length >= 2) && TextUtils.isDigitsOnly(args[1])) ? args[1] : "-1";
        final String state = DownloadsManager.INSTANCE.getDownloadStateString(upstreamId);
        // Access is looked up for the email stored in the current session, and the download state
        // and access string are quoted before being passed next to the raw id.
        SessionManager sm = Reader.getSessionManager();
        String username = sm.getEmail(sm.loadSession());
        final String access = AccessManager.INSTANCE.getAccess(username, upstreamId).getAccessibilityString();
        this.bridge.openPageScript("AppApi.magicLinks.goEdition", editionIdString, categoryID, Quoter.quote(state), Quoter.quote(access));
    }

    /**
     * The username arrives encoded and is decoded for the access lookup, unlike goToEdition, which
     * reads the email from the stored session. The results go to the bridge rather than to a page
     * script.
     */
    private void goLatestEdition(String username, String editionIdString) {
        final Long upstreamId = Long.parseLong(editionIdString);
        final String access = AccessManager.INSTANCE.getAccess(UrlDecoder.decodeUrl(username), upstreamId).getAccessibilityString();
        final String state = DownloadsManager.INSTANCE.getDownloadStateString(upstreamId);
        this.bridge.goLatestEdition(upstreamId, access, state);
    }

    private void openContentPage(final String urlParam) {
        // The parameter names a file under the bundled content assets; see assetContentUrl.
        final String url = this.assetContentUrl(urlParam);
        this.bridge.loadMainPage(url);
        this.bridge.closeDrawer();
    }

    /**
     * Decoded edition URLs open in the edition viewer and everything else loads as the main page.
     * The drawer closes in both cases.
     */
    private void openWebPage(final String urlParam) {
        final String url = UrlDecoder.decodeUrl(urlParam);
        if (UrlUtils.isOnlineEditionUrl(url)) {
            this.bridge.showEdition(url);
        } else {
            this.bridge.loadMainPage(url);
        }
        this.bridge.closeDrawer();
    }

    private void openInExternalBrowser(final String urlParam) {
        final String url = UrlDecoder.decodeUrl(urlParam);
        this.openBrowserIntent(url);
    }

    /**
     * Shared by openInExternalBrowser and handleWebUrl. ACTION_VIEW leaves it to Android to pick
     * the app that handles the URI.
     */
    private void openBrowserIntent(final String urlString) {
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        this.bridge.launchIntent(browserIntent, R.string.browser_intent_failure_message);
    }

    private void setLatestEdition(final String editionIdString) {
        this.bridge.setLatestEdition(editionIdString);
    }

    private void submitCredentials(String username, String password) {
        this.bridge.login(username, password);
    }

    private void goForgotPassword(final String urlParam) {
        this.bridge.resetPassword(urlParam);
    }

    private void showLoginMessage(final String urlParam, final String isErrorParam) {
        // Only "true" in any letter case marks an error, so any other value, including "1", gives
        // a normal message.
        final boolean isError = isErrorParam.equalsIgnoreCase("true");
        final String message = UrlDecoder.decodeUrl(urlParam);
        this.bridge.showLoginMessage(message, isError);
    }

    private void showLoginBox(final String[] args) {
        // Every parameter is decoded before being shown, and the drawer is closed afterwards;
        // showModal and openEditionModal below follow the same pattern.
        this.bridge.showLoginBox(UrlDecoder.decodeUrls(args));
        this.bridge.closeDrawer();
    }

    private void showModal(final String[] args) {
        this.bridge.showModal(UrlDecoder.decodeUrls(args));
        this.bridge.closeDrawer();
    }

    private void openEditionModal(final String[] args) {
        this.bridge.showOpenEditionModal(UrlDecoder.decodeUrls(args));
        this.bridge.closeDrawer();
    }

    private void openExternalUrl(final String urlParam) {
        this.bridge.openPageScript("AppApi.utils.openExternalUrl", Quoter.quote(urlParam));
    }

    /**
     * The args are [0] the show-shelf flag, [1] the username, [2] the merge flag and [3] the
     * encoded accesses JSON. Boolean.parseBoolean gives true only for "true" ignoring case.
     */
    private void persistEditions(final String[] args) {
        final boolean doShowShelf = Boolean.parseBoolean(args[0]);
        final String username = args[1];
        final boolean merge = Boolean.parseBoolean(args[2]);
        final String accessesJson = UrlDecoder.decodeUrl(args[3]);

        // The bridge persists the accesses first, even when they are empty.
        this.bridge.persistEditions(username, merge, accessesJson);

        // JSON under three characters, such as "[]" or "{}", counts as no accesses. In that case
        // accessibility is reset with an empty username only when the shelf is to be shown, and
        // nothing is pushed. Longer JSON updates accessibility for the given user and then calls
        // pushDownloadsToApi.
        if (accessesJson.length() < 3) {
            if (doShowShelf) {
                DownloadsManager.INSTANCE.updateAccessibility("");
            }
        } else {
            DownloadsManager.INSTANCE.updateAccessibility(username);
            DownloadsManager.INSTANCE.pushDownloadsToApi();
        }
    }

    private void superLogin(final String[] args) {
        // Each parameter is quoted in place. The array is the copy made by Arrays.copyOfRange, so
        // the split array in shouldOverrideUrlLoading stays unchanged.
        for (int i = 0; i < args.length; i++) {
            args[i] = Quoter.quote(args[i]);
        }
        this.bridge.runScriptWithArgs("wrapperAction.superLogin", args);
    }

    private void reloadMain(final String urlParam) {
        this.bridge.reloadMain(urlParam);
    }

    private void displayCannotOpenEdition(final String[] args) {
        final String editionId = args[0];
        final String reason = args[1];
        // Both values reach the script unquoted, exactly as split from the URL.
        this.bridge.openPageScript("AppApi.editions.displayCannotOpenEditionUI", editionId, reason);
    }

    private void requestRestrictedWithFreePages(final String[] args) {
        final String upstreamId = args[0];
        // "true" in any case takes the download path, which gets an empty string literal as its
        // second script argument. Any other value requests the restricted edition without a
        // download.
        final boolean needsDownload = Boolean.parseBoolean(args[1]);
        if (needsDownload) {
            this.bridge.openPageScript("AppApi.editions.tryOpenRestrictedWithFreePagesDownload", upstreamId, "\"\"");
        } else {
            this.bridge.openPageScript("AppApi.editions.requestRestrictedWithFreePagesEdition", upstreamId);
        }
    }

    private void saveThumbnails(final String... args) {
        // An IllegalArgumentException from the thumbnails manager drops the whole request
        // silently, and the link is still reported as handled.
        try {
            ThumbnailsManager.INSTANCE.enqueueDownloads(args);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private void selectCategory(final String categoryID) {
        this.bridge.selectCategory(categoryID);
    }

    private void sendSessionData(final String urlParam) {
        // The session is stored decoded. giveSessionData encodes it again on the way back to the
        // page.
        final String session = UrlDecoder.decodeUrl(urlParam);
        Reader.getSessionManager().saveSession(session);
    }

    private void setAppLockedState(String urlParam) {
        // "true" in any case switches the host to fullscreen, and any other value switches it out.
        final boolean isLocked = urlParam.equalsIgnoreCase("true");
        this.bridge.setFullscreen(isLocked);
    }

    private void setBillingData(final String loadedParam, final String errorCodeParam) {
        // Only "true" ignoring case counts as loaded. The error code is passed on as raw text.
        final boolean isLoaded = Boolean.parseBoolean(loadedParam);
        this.bridge.setStatus(isLoaded, errorCodeParam);
    }

    private void tryPurchaseEdition(final String urlParam) {
        this.bridge.openExternal(urlParam);
    }

    private void purchaseVerificationDone(final String urlParam) {
        this.bridge.loadUrl(urlParam);
    }

    private void purchaseViewOpened(final String editionIdString, final String encodedTitle) {
        // This handler needs four parts in the URL, and the id must parse as a long.
        final long upstreamId = Long.parseLong(editionIdString);
        final String title = UrlDecoder.decodeUrl(encodedTitle);
        this.bridge.purchaseViewOpened(upstreamId, title);
    }

    /**
     * The args are the full array: index 2 holds the id, and an optional index 3 holds a query
     * string that is decoded and then quoted. Parts past index 3 are ignored.
     */
    private void openDownloadedEditionInPreferredView(final String[] args) {
        final String editionId = args[2];
        if (args.length > 3) {
            this.bridge.openPageScript("AppApi.editions.openDownloadedEditionInPreferredViewWithQueryString", editionId, Quoter.quote(UrlDecoder.decodeUrl(args[3])));
        } else {
            this.bridge.openPageScript("AppApi.editions.openDownloadedEditionInPreferredView", editionId);
        }
    }

    /**
     * The full array must have at least six parts: [2] the id, [3] the free-pages flag, [4] the
     * username, [5] the view type and [6] an optional encoded query string.
     */
    private void openDownloadedEditionView(final String[] args) {
        final String editionIdString = args[2];
        final long upstreamId = Long.parseLong(editionIdString);


        // BooleanUtils.toBoolean accepts "true", "yes", "on", "y" and "t" in any case, which is
        // wider than the Boolean.parseBoolean used elsewhere in this class.
        final boolean hasFreePages = org.apache.commons.lang3.BooleanUtils.toBoolean(args[3]);
        final String username = args[4];
        final Access access = AccessManager.INSTANCE.getAccess(username, upstreamId);
        // An access record whose edition id is zero or less shows the cannot-open UI with reason
        // "true", and nothing is opened.
        if (access.getEditionId() <= 0) {
            this.bridge.openPageScript("AppApi.editions.displayCannotOpenEditionUI", editionIdString, "true");
        } else {
            // The query string is decoded only when present; otherwise null reaches the opener.
            final String queryString = (args.length > 6) ? args[6] : null;
            final String decodedQueryString = (queryString != null) ? UrlDecoder.decodeUrl(queryString) : null;

            final String fragmentType = args[5];
            // An unrecognised view type opens nothing, but the link still counts as handled.
            switch (fragmentType) {
                case "fixed_layout_view":
                    openFixedLayoutDownload(upstreamId, access.getNeedsKey(), hasFreePages, decodedQueryString);
                    break;
                case "article_view":
                    openArticleDownload(upstreamId, decodedQueryString);
                    break;
                default:
                    break;
            }
        }
    }

    private boolean openFixedLayoutDownload(final long upstreamId, final boolean needsKey, final boolean hasFreePages, final String queryString) {
        // The page is told the view opened only when the downloads manager reports success, and
        // the same flag is returned.
        final boolean opened = DownloadsManager.INSTANCE.openEdition(upstreamId, needsKey, hasFreePages, queryString);
        if (opened) {
            this.bridge.openPageScript("AppApi.viewState.fixedLayoutViewDownloadOpened", Long.toString(upstreamId));
        }
        return opened;
    }

    private boolean openArticleDownload(final Long upstreamId, final String queryString) {
        // This follows the fixed-layout case: the page is notified only on a successful open.
        final boolean opened = DownloadsManager.INSTANCE.openArticleView(upstreamId, queryString);
        if (opened) {
            this.bridge.openPageScript("AppApi.viewState.articleViewDownloadOpened", Long.toString(upstreamId));
        }
        return opened;
    }

    private void storeLiveUrl(final String liveEditionIdString) {
        // The stored download URL for this live edition id is quoted and handed to the wrapper
        // script.
        final Long upstreamId = Long.parseLong(liveEditionIdString);
        final String url = DownloadsManager.INSTANCE.getDownloadUrl(upstreamId);
        final String quotedUrl = Quoter.quote(url);
        this.bridge.runScriptWithArgs("wrapperAction.storeLiveUrl", quotedUrl);
    }

    private void loadStringValues(final String urlParam) {
        try {
            // This mirrors loadConfigValues: on bad JSON the error is logged and the existing
            // strings are kept.
            final String jsonString = UrlDecoder.decodeUrl(urlParam);
            JSONObject jsonObject = new JSONObject(jsonString);
            StringValues.setStrings(jsonObject);

        } catch (JSONException e) {
            Log.e("StringValues", "Failed to load the string values", e);
        }
    }

    private void refreshDownloadsAccesses(String urlParam) {
        DownloadsManager.INSTANCE.updateAccessibility(urlParam);
    }

    private void updateDownloadedEdition(String upstreamIdString) {
        // The id must parse as a long. The existing download is then deleted and requested again
        // in a single manager call.
        final Long upstreamId = Long.parseLong(upstreamIdString);
        DownloadsManager.INSTANCE.deleteAndRequestDownload(upstreamId);
    }

    /**
     * Handles two-part yudu commands and returns true for every name, because the default branch
     * also reports true.
     */
    private boolean handleAppApiCommand(final Context applicationContext, final String cmd) {
        boolean result = false;
        switch (cmd) {
            case "fetchSessionData":
                this.giveSessionData();
                result = true;
                break;
            case "removeSessionData":
                // Clearing the session here leaves nothing for giveSessionData to load, so it then
                // sends an empty string.
                final SessionManager sessionManager = Reader.getSessionManager();
                sessionManager.clearSession();
                result = true;
                break;

            case "classifyDevice":
                // The device type is quoted and sent through the call that matches the host type;
                // other host types send nothing.
                final String classification = Reader.getScreenInfo().getDeviceType();
                if (this.hostFragmentType == HostFragmentType.MAIN_FRAGMENT) {
                    this.bridge.runScriptWithArgs("AppApi.device.nativeClassification", Quoter.quote(classification));
                } else if (this.hostFragmentType == HostFragmentType.SIDE_FRAGMENT) {
                    this.bridge.openPageScript("AppApi.device.nativeClassification", Quoter.quote(classification));
                }
                result = true;
                break;

            case "loggedIn":
            case "loggedOut":
                // Login and logout both rerun notification registration with the application
                // context.
                NotificationRegistration.register(applicationContext);
                result = true;
                break;
            case "hideSideWebView":
                this.bridge.closeDrawer();
                result = true;
                break;
            case "showSideWebView":
                this.bridge.openDrawer();
                result = true;
                break;
            case "downloadRefresh":
                DownloadsManager.INSTANCE.pushDownloadsToApi();
                result = true;
                break;
            case "goHome":
                this.bridge.openPageScript("AppApi.magicLinks.goHome");
                result = true;
                break;
            case "goLogin":
                this.bridge.openPageScript("AppApi.magicLinks.goLogin");
                result = true;
                break;
            case "goLogout":
                this.bridge.openPageScript("AppApi.magicLinks.goLogout");
                result = true;
                break;
            case "goSettings":
                this.showSettings();
                result = true;
                break;
            case "goToMyDownloads":
                this.bridge.openPageScript("AppApi.magicLinks.goToMyDownloads");
                result = true;
                break;
            case "goToMyEditions":
                this.bridge.openPageScript("AppApi.magicLinks.goToMyEditions");
                result = true;
                break;
            case "goToMyOwned":
                this.bridge.openPageScript("AppApi.magicLinks.goToMyOwned");
                result = true;
                break;
            case "goHelp":
                this.bridge.openPageScript("AppApi.magicLinks.goHelp");
                result = true;
                break;

            case "loginBoxClose":
                this.bridge.dismissLogin();
                result = true;
                break;
            case "startNoConnectionMode":
                this.bridge.runScriptWithArgs("AppApi.startNoConnectionMode");
                result = true;
                break;
            case "updateDownloadsAccesses":
                // This runs the same refresh as the three-part updateDownloadsAccesses command,
                // but with an empty parameter.
                this.refreshDownloadsAccesses("");
                result = true;
                break;
            case "readerNeedsCredentials":
                this.bridge.openPageScript("AppApi.session.readerCredentialsRequest");
                result = true;
                break;
            case "superLogin":
                this.bridge.openPageScript("AppApi.session.tryShowLoginUI", "true");
                result = true;
                break;
            case "ready":
                // Acknowledged with no action.
                result = true;
                break;
            case "editionsGiveList":
                this.bridge.openPageScript("AppApi.editions.giveList");
                result = true;
                break;

            default:
                result = logNotImplemented(cmd);
                break;
        }
        return result;
    }

    private void giveSessionData() {
        final SessionManager sessionManager = Reader.getSessionManager();
        final String session = sessionManager.loadSession();
        // A null session is sent as an empty string; otherwise it is URL-encoded, mirroring the
        // decode in sendSessionData.
        final String urlSafe = (session == null) ? "" : UrlEncoder.encodeUrl(session);
        if (this.hostFragmentType == HostFragmentType.MAIN_FRAGMENT) {
            this.bridge.runScriptWithArgs("AppApi.user.giveSessionData", urlSafe);
        } else if (this.hostFragmentType == HostFragmentType.SIDE_FRAGMENT) {
            this.bridge.openPageScript("AppApi.user.giveSessionData", urlSafe);
        }
    }


    private boolean logNotImplemented(final String cmd) {
        // Logs the command at debug level under a fixed tag.
        Log.d("NotImplementedScheme", cmd);
        return true; // Should always return true so these links are only consumed
    }

    /**
     * The decoded URL is tested in order: online edition, external opening, then PDF. An edition
     * URL that would also match a later test therefore goes to the edition viewer.
     */
    private boolean handleWebUrl(String urlString) {
        boolean result = true;
        final String url = UrlDecoder.decodeUrl(urlString);
        if (UrlUtils.isOnlineEditionUrl(url)) {
            this.bridge.showEdition(url);
        } else if (UrlUtils.shouldOpenExternally(url)) {
            openBrowserIntent(url);
        } else if (UrlUtils.isPdfUrl(url)) {
            this.bridge.openPdf(url);
        } else {
            // Inside the in-app browser this returns false, so the WebView loads the page in place
            // instead of opening another in-app browser.
            if (this.subFragmentType != SubFragmentType.IN_APP_BROWSER_SUBFRAGMENT) {
                this.bridge.openInAppBrowser(url);
            } else {
                result = false;
            }
        }
        return result;
    }

    private String assetContentUrl(String file) {
        final String fileName = UrlDecoder.decodeUrl(file);
        return ("file:///android_asset/content/" + fileName);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Only the main fragment reacts. It reports the finished URL and then asks the bridge to
        // send the user credentials, in that order, and refreshes the browser buttons only while
        // acting as the in-app browser.
        if (hostFragmentType == HostFragmentType.MAIN_FRAGMENT) {
            this.bridge.onMainPageFinished(url);
            this.bridge.sendUserCredentials();
            if (subFragmentType == SubFragmentType.IN_APP_BROWSER_SUBFRAGMENT) {
                this.bridge.updateBrowserButtons();
            }
        }
        super.onPageFinished(view, url);
    }


}
