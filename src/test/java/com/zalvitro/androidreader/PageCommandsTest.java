/*
 * Drives the reader activity through the commands its web views send, then checks what the
 * activity does in response. Commands go in as URLs through send on the main page view, the side
 * page view or a browser view. Results are read as started intents, toasts, toolbar, spinner and
 * tab state, the fragment shown, and the last URL or script loaded in a view. Every test calls
 * start first, and several push config or localisable strings before navigating so that titles and
 * links resolve.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import air.com.yudu.ReaderAIR3506203.R;

import com.sun.net.httpserver.HttpServer;
import com.zalvitro.androidreader.fragments.ArticleFragment;
import com.zalvitro.androidreader.fragments.BrowserFragment;
import com.zalvitro.androidreader.fragments.ReaderFragment;
import com.zalvitro.androidreader.support.ConfigValues;
import com.zalvitro.androidreader.support.StringValues;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PageCommandsTest extends ReaderTestBase {

    /**
     * Takes the next started activity intent off the shadow's queue; it returns null once none
     * remain, which the calendar test relies on to prove that only one insert was made.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mailAndPhoneLinksStartAChooserOrDiallerElseAToast() {
        start();
        // send reports whether the link was taken over by the activity rather than loaded by the
        // view.
        assertTrue(send(main(), "mailto:editor@news.test"));
        Intent chooser = nextStarted();
        // A mailto link starts a chooser wrapping an ACTION_SENDTO intent, while a tel link starts
        // ACTION_DIAL directly.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertTrue(send(side(), "tel:0123"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());

        // With activity checking on, Robolectric refuses intents that no activity resolves, so
        // both links fall back to a toast naming the missing app.
        shadowOf(activity.getApplication()).checkActivities(true);
        send(main(), "tel:0123");
        assertEquals("No phone app is installed.", ShadowToast.getTextOfLatestToast());
        send(main(), "mailto:editor@news.test");
        assertEquals("No mail app is installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configAndStringsComeFromThePageElseFromTheBundledFile() {
        start();
        // No config has been pushed yet, so both values come from the bundled config file.
        assertEquals("http://localhost:8080/reader/readerApi/registerForGoogleNotifications/1.0/",
                ConfigValues.getString("notificationsRegistrationUrl", true));
        assertTrue(ConfigValues.getBoolean("usesPhoneView"));

        // Config pushed by the page and strings sent through the localisableStrings command
        // (URL-encoded JSON) take over from the bundled values. Going to the help page then titles
        // the toolbar from its toolbar.title key.
        pushConfig("{\"help-page\":\"faq.html\"}");
        send(side(), "yudu:localisableStrings:%7B%22toolbar.title.help-page%22%3A%22FAQ%22%7D");
        assertEquals("faq.html", ConfigValues.getString("help-page", true));
        assertEquals("FAQ", StringValues.getString("toolbar.title.help-page"));
        send(side(), "yudu:goURI:faq.html");
        assertEquals("FAQ", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void categoriesFillTheSpinnerAndPickingOneSelectsItInThePage() {
        start();
        // The category spinner only appears on the edition list page, so the test navigates there
        // before sending categories.
        send(side(), "yudu:goURI:wrapper%2Findex.html%3FeditionList");
        String categories = android.net.Uri.encode("[{\"code\":\"all\",\"name\":\"All\",\"containsAll\":true},"
                + "{\"code\":\"news\",\"name\":\"News\",\"default\":true}]");
        send(main(), "yudu:categories:" + categories);
        // The categories JSON is echoed back to the page through categoriesList. The entry marked
        // default ("news") is then selected natively with false, while picking "all", which has
        // containsAll, sends true.
        assertTrue(loaded(main()).contains("javascript:AppApi.categoriesList(" + categories + ")"));
        Spinner spinner = (Spinner) activity.findViewById(R.id.toolbar_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(2, spinner.getCount());
        assertEquals("AppApi.nativeSelectCategory(\"news\",false)", script(main()));

        spinner.setSelection(0);
        idle();
        assertEquals("AppApi.nativeSelectCategory(\"all\",true)", script(main()));
        // A selectCategory command from the side page moves the spinner to the matching entry,
        // index 1 for "news".
        send(side(), "yudu:selectCategory:news");
        assertEquals(1, spinner.getSelectedItemPosition());

        // On a page other than the edition list the same categories leave the spinner hidden.
        send(side(), "yudu:goURI:home.html");
        send(main(), "yudu:categories:" + categories);
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void pageNavigationLoadsTheMainPageAndSetsTheToolbar() {
        start();
        pushConfig("{\"help-page\":\"help.html\",\"home-page\":\"home.html\",\"login-page\":\"login.html\","
                + "\"start-page\":\"start.html\",\"enableCombinedDownloadsView\":false}");
        send(side(), "yudu:localisableStrings:" + android.net.Uri.encode("{\"toolbar.title.editions-page\":\"Editions\","
                + "\"toolbar.title.downloads-page\":\"Downloads\",\"toolbar.title.home-page\":\"Home\","
                + "\"toolbar.title.login-page\":\"Log in\",\"toolbar.title.start-page\":\"Start\"}"));
        // Each row pairs an encoded goURI path with the expected toolbar title. help.html and
        // other.html have no title string here, so they fall back to "Reader". The downloads-only
        // list gets its own title because the combined downloads view is off.
        String[][] pages = {
                {"wrapper%2Findex.html%3FeditionList", "Editions"},
                {"wrapper%2Findex.html%3FeditionList%26downloadsOnly", "Downloads"},
                {"help.html", "Reader"},
                {"home.html", "Home"}, {"login.html", "Log in"}, {"start.html", "Start"}, {"other.html", "Reader"}};
        for (String[] page : pages) {
            send(side(), "yudu:goURI:" + page[0]);
            // Local pages load from the content assets folder with the decoded path appended.
            assertEquals("file:///android_asset/content/" + android.net.Uri.decode(page[0]), last(main()));
            assertEquals(page[1], activity.getSupportActionBar().getTitle());
        }

        // goWeb and reloadMain load their decoded URL directly, whereas editionList passes its
        // argument on still encoded, with an empty second argument.
        send(side(), "yudu:goWeb:https%3A%2F%2Fnews.test%2Fhome.html");
        assertEquals("https://news.test/home.html", last(main()));
        send(side(), "yudu:reloadMain:file%3A%2F%2F%2Flist.html%3FeditionList%26state%3D2");
        assertEquals("file:///list.html?editionList&state=2", last(main()));
        send(side(), "yudu:editionList:%7B%7D");
        assertEquals("AppApi.editionList(%7B%7D,\"\")", script(main()));
    }

    @Test
    public void combinedDownloadsPageSelectsItsTabAndTabsSwitchIt() {
        start();
        // With the combined downloads view on, the tab group shows only on the downloads-only
        // list: view=downloaded selects the second tab and no view selects the first. Clicking a
        // tab asks the page to switch, and leaving the list hides the group.
        pushConfig("{\"enableCombinedDownloadsView\":true,\"isPreview\":false}");
        View tabs = activity.findViewById(R.id.combined_downloads_button_group);
        send(side(), "yudu:goURI:wrapper%2Findex.html%3FeditionList%26downloadsOnly%26view%3Ddownloaded");
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertTrue(((android.view.ViewGroup) tabs).getChildAt(1).isSelected());
        send(side(), "yudu:goURI:wrapper%2Findex.html%3FeditionList%26downloadsOnly");
        assertTrue(((android.view.ViewGroup) tabs).getChildAt(0).isSelected());

        ((android.view.ViewGroup) tabs).getChildAt(1).performClick();
        assertEquals("AppApi.goToCombinedDownloads(\"downloaded\")", script(main()));
        send(side(), "yudu:goURI:home.html");
        assertEquals(View.GONE, tabs.getVisibility());
    }

    @Test
    public void inAppBrowserShowsLinksWithItsButtonsAndSystemLinksLeave() {
        start();
        // openInAppBrowser swaps in a BrowserFragment whose view is a WebView loaded with the
        // decoded URL, and shows all five navigation buttons.
        send(side(), "yudu:openInAppBrowser:https%3A%2F%2Fnews.test%2Fa");
        assertTrue(shown() instanceof BrowserFragment);
        WebView browser = (WebView) shown().getView();
        assertEquals("https://news.test/a", last(browser));
        int[] buttons = {R.id.toolbar_nav_done_button, R.id.toolbar_nav_back_button, R.id.toolbar_nav_forward_button,
                R.id.toolbar_nav_refresh_button, R.id.toolbar_nav_open_externally_button};
        for (int button : buttons) {
            assertEquals(View.VISIBLE, activity.findViewById(button).getVisibility());
        }
        // An ordinary link inside the browser is not taken over; the browser view loads it itself.
        assertFalse(send(browser, "https://news.test/b"));
        // An outside site in the browser commands nothing.
        assertTrue(send(browser, "yudu:sendSessionData:%7B%22email%22%3A%22x%40y.z%22%7D"));
        assertNull(Reader.getSessionManager().loadSession());
        activity.findViewById(R.id.toolbar_nav_refresh_button).performClick();
        // Refresh reloads the browser once, and open-externally starts ACTION_VIEW for the page
        // first opened.
        assertEquals(1, shadowOf(browser).getReloadInvocations());
        activity.findViewById(R.id.toolbar_nav_open_externally_button).performClick();
        Intent external = nextStarted();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://news.test/a", external.getDataString());
        // Done returns to the reader fragment only after the looper runs, and the navigation
        // buttons are hidden again.
        activity.findViewById(R.id.toolbar_nav_done_button).performClick();
        idle();
        assertTrue(shown() instanceof ReaderFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_nav_done_button).getVisibility());

        // A web link from the main page opens in the in-app browser, and a PDF link opens the
        // bundled pdf.js viewer with the URL encoded into its file parameter.
        assertTrue(send(main(), "https://news.test/c"));
        assertEquals("https://news.test/c", last((WebView) shown().getView()));
        assertTrue(send(main(), "https://news.test/doc.pdf"));
        assertEquals("file:///android_asset/content/pdfjs/web/viewer.html?file=https%3A%2F%2Fnews.test%2Fdoc.pdf",
                last((WebView) shown().getView()));

        // Three ways to leave for the system browser: an openExternally=true query, a
        // yuduBrowser=system query, or the openInBrowser command. Only the prefix is compared
        // because the query may stay on the URL.
        String[] systemLinks = {"https://news.test/d?openExternally=true", "https://news.test/d?yuduBrowser=system",
                "yudu:openInBrowser:https%3A%2F%2Fnews.test%2Fd"};
        for (String link : systemLinks) {
            assertTrue(send(main(), link));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith("https://news.test/d"));
        }
    }

    @Test
    public void articleViewShowsAndReturns() {
        start();
        // The article fragment hides the toolbar, and the exitedArticleView command from its own
        // view brings back the reader fragment.
        send(side(), "yudu:openInArticleFragment:file%3A%2F%2F%2Fstory.html");
        assertTrue(shown() instanceof ArticleFragment);
        WebView article = (WebView) shown().getView();
        assertEquals("file:///story.html", last(article));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        send(article, "yudu:exitedArticleView:done");
        assertTrue(shown() instanceof ReaderFragment);
    }

    @Test
    public void anIcsLinkBecomesOneCalendarInsertPerEvent() throws Exception {
        // The local server serves a calendar with one event; SUMMARY has spaces around it so the
        // test can check that the title is trimmed to "Launch".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events.ics", exchange -> {
            byte[] body = ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:1@test\r\n"
                    + "DTSTAMP:20261216T100000Z\r\nDTSTART:20261220T100000Z\r\nDTEND:20261220T110000Z\r\n"
                    + "SUMMARY: Launch \r\nLOCATION:Hall\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            start();
            send(main(), "http://localhost:" + server.getAddress().getPort() + "/events.ics");
            final Intent[] insert = new Intent[1];
            // The calendar is fetched in the background, so waitFor polls for the next started
            // intent; the one-element array lets the lambda hand it back.
            waitFor(() -> (insert[0] = nextStarted()) != null);
            assertEquals(Intent.ACTION_INSERT, insert[0].getAction());
            assertEquals(CalendarContract.Events.CONTENT_URI, insert[0].getData());
            assertEquals("Launch", insert[0].getStringExtra(CalendarContract.Events.TITLE));
            assertEquals("Hall", insert[0].getStringExtra(CalendarContract.Events.EVENT_LOCATION));
            assertEquals(1797760800000L, insert[0].getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
            assertNull(nextStarted());
        } finally {
            // Stopped in finally so the server thread does not outlive a failed assertion.
            server.stop(0);
        }
    }

    @Test
    public void classifyDeviceAnswersThePageThatAsked() {
        start();
        // The device classification answer goes to whichever view asked, side or main.
        send(side(), "yudu:classifyDevice");
        assertEquals("AppApi.device.nativeClassification(\"phone\")", script(side()));
        send(main(), "yudu:classifyDevice");
        assertEquals("AppApi.device.nativeClassification(\"phone\")", script(main()));
    }

    @Test
    public void otherSidePageCommandsCallTheirScripts() {
        start();
        // Each row pairs a side page command, without its yudu: prefix, with the script it must
        // run on the side view. Arguments are not passed alike. editionRequest keeps "a%3Db"
        // encoded, while the query-string open decodes it to a=b. restrictedWithFreePages with
        // true passes an empty second argument. openArticleView forwards the whole message to
        // handleMessage.
        String[][] commands = {
                {"goHome", "AppApi.magicLinks.goHome()"}, {"goLogin", "AppApi.magicLinks.goLogin()"},
                {"goLogout", "AppApi.magicLinks.goLogout()"}, {"goHelp", "AppApi.magicLinks.goHelp()"},
                {"goToMyDownloads", "AppApi.magicLinks.goToMyDownloads()"},
                {"goToMyEditions", "AppApi.magicLinks.goToMyEditions()"},
                {"goToMyOwned", "AppApi.magicLinks.goToMyOwned()"},
                {"goCategory:5", "AppApi.magicLinks.goCategory(\"5\")"},
                {"readerNeedsCredentials", "AppApi.session.readerCredentialsRequest()"},
                {"superLogin", "AppApi.session.tryShowLoginUI(true)"},
                {"editionsGiveList", "AppApi.editions.giveList()"},
                {"gimmeKey:42", "AppApi.editions.trySendKeyForId(42)"},
                {"editionRequest:42:article_view:a%3Db", "AppApi.editions.requestEdition(42,article_view,\"a%3Db\")"},
                {"requestFixedLayoutViewOpenLive:42", "AppApi.editions.requestFixedLayoutViewOpenLive(42)"},
                {"editionDownloadRequest:42", "AppApi.editions.requestEditionDownload(42)"},
                {"restrictedEditionRequest:42:expired", "AppApi.editions.displayCannotOpenEditionUI(42,expired)"},
                {"restrictedWithFreePagesEditionRequest:42:true", "AppApi.editions.tryOpenRestrictedWithFreePagesDownload(42,\"\")"},
                {"restrictedWithFreePagesEditionRequest:42:false", "AppApi.editions.requestRestrictedWithFreePagesEdition(42)"},
                {"alertUpdateAvailable:%7B%7D", "AppApi.editions.showUpdateAvailableModal(%7B%7D)"},
                {"clickDownloadingEdition:42", "AppApi.editions.showDownloadingModal(42)"},
                {"openExternalUrl:https://news.test/a", "AppApi.utils.openExternalUrl(\"https://news.test/a\")"},
                {"startOpeningDownloadedEdition:42", "AppApi.editions.openDownloadedEditionInPreferredView(42)"},
                {"startOpeningDownloadedEditionWithQueryString:42:a%3Db",
                        "AppApi.editions.openDownloadedEditionInPreferredViewWithQueryString(42,\"a=b\")"},
                {"openArticleViewForLiveEdition:42:a", "AppApi.articleView.openForLiveEdition(\"42\",\"a\")"},
                {"openArticleView:x", "AppApi.handleMessage(\"yudu:openArticleView:x\")"}};
        for (String[] command : commands) {
            assertTrue(send(side(), "yudu:" + command[0]));
            // The command is the assertion message, so a failure names the row that broke.
            assertEquals(command[0], command[1], script(side()));
        }
        // An unknown command is still taken over, with or without an argument, rather than loaded
        // as a URL.
        assertTrue(send(side(), "yudu:notKnownYet:1"));
        assertTrue(send(side(), "yudu:notKnownYet"));
    }

    @Test
    public void otherMainPageAndScreenCommandsReachTheScreen() {
        start();
        String[][] commands = {
                {"startNoConnectionMode", "AppApi.startNoConnectionMode()"},
                {"readerCredentialsResponse:a:b", "wrapperAction.superLogin(\"a\",\"b\")"},
                {"downloadRefresh", "AppApi.doneUpdatingDownloads()"},
                {"latestEdition:42", "setLatestEdition(42)"}};
        // These commands are sent from the main page and their scripts run on the main view.
        for (String[] command : commands) {
            assertTrue(send(main(), "yudu:" + command[0]));
            assertEquals(command[1], script(main()));
        }

        // Hiding and showing the side web view closes and opens the drawer.
        send(side(), "yudu:hideSideWebView");
        assertFalse(drawerOpen());
        send(side(), "yudu:showSideWebView");
        assertTrue(drawerOpen());
        // Locking the app hides the toolbar and locks the left drawer closed; unlocking shows the
        // toolbar and unlocks the drawer.
        send(side(), "yudu:setAppLockedState:true");
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.getDrawerLayout().getDrawerLockMode(android.view.Gravity.LEFT));
        send(side(), "yudu:setAppLockedState:false");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.getDrawerLayout().getDrawerLockMode(android.view.Gravity.LEFT));

        // The latest edition reaches the edition list page once it has loaded again after an edition.
        pushConfig("{\"onlineEditionHost\":\"editions.test\"}");
        // The edition link uses the configured onlineEditionHost, and following it closes the
        // drawer; the trailing 42 reappears below as the latest edition.
        send(side(), "yudu:goURI:list.html%3FeditionList");
        send(side(), "yudu:goWeb:https%3A%2F%2Feditions.test%2F42");
        assertFalse(drawerOpen());
        activity.onBackPressed();
        // Scripts are loaded into the view as javascript: URLs, so clearing the record lets the
        // null check show that a page finishing other than the list page runs nothing.
        loaded(main()).clear();
        shadowOf(main()).getWebViewClient().onPageFinished(main(), "file:///android_asset/content/other.html");
        assertNull(script(main()));
        shadowOf(main()).getWebViewClient().onPageFinished(main(), "file:///android_asset/content/list.html?editionList");
        assertEquals("setLatestEdition(42)", script(main()));
    }
}
