/*
 * Calls the URL, quoting and server-config helpers directly, reaching the private
 * ConfigLoader.applyServerUrls by reflection, and drives the toolbar's category spinner and
 * purchase view through page commands. The URL checks need onlineEditionHost, which
 * pushConfigDirect sets without starting an activity.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.Spinner;

import air.com.yudu.ReaderAIR3506203.R;

import com.zalvitro.androidreader.support.ConfigLoader;
import com.zalvitro.androidreader.support.ConfigValues;
import com.zalvitro.androidreader.support.Quoter;
import com.zalvitro.androidreader.support.UrlUtils;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

/** The URL, quoting, config and toolbar rules that the page commands rest on. */
public class SupportRulesTest extends ReaderTestBase {

    @Test
    public void urlRulesSortLinksAndEditParameters() {
        // isOnlineEditionUrl and isInternalUri depend on this host; it is matched
        // case-insensitively, as EDITIONS.test shows.
        pushConfigDirect("{\"onlineEditionHost\":\"editions.test\"}");
        // Removing every parameter also drops the question mark.
        assertEquals("https://a.test/p?b=2", UrlUtils.removeQueryParameters("https://a.test/p?state=1&b=2&accessibility=x",
                new HashSet<>(Arrays.asList("state", "accessibility"))));
        assertEquals("https://a.test/p", UrlUtils.removeQueryParameters("https://a.test/p?state=1", new HashSet<>(Arrays.asList("state"))));
        // An existing parameter is replaced in place, keeping the others' order; a missing one is
        // appended.
        assertEquals("https://a.test/p?view=owned&x=1", UrlUtils.setQueryParameter("https://a.test/p?view=all&x=1", "view", "owned"));
        assertEquals("https://a.test/p?view=owned", UrlUtils.setQueryParameter("https://a.test/p", "view", "owned"));
        // The scheme is matched case-insensitively; a file URL counts as a web link only with
        // yuduBrowser=inapp.
        assertTrue(UrlUtils.isWebLink("HTTPS://a.test/"));
        assertTrue(UrlUtils.isWebLink("file:///x.html?yuduBrowser=inapp"));
        assertFalse(UrlUtils.isWebLink("file:///x.html"));
        // openExternally=true wins over yuduBrowser=inapp, and openExternally=false gives false
        // even with yuduBrowser=system.
        assertTrue(UrlUtils.shouldOpenExternally("https://a.test/?openExternally=true&yuduBrowser=inapp"));
        assertFalse(UrlUtils.shouldOpenExternally("https://a.test/?openExternally=false&yuduBrowser=system"));
        // The query is ignored, but the .pdf extension is matched case-sensitively.
        assertTrue(UrlUtils.isPdfUrl("https://a.test/doc.pdf?x=1"));
        assertFalse(UrlUtils.isPdfUrl("https://a.test/doc.PDF"));
        assertTrue(UrlUtils.isOnlineEditionUrl("https://EDITIONS.test/1"));
        assertTrue(UrlUtils.isInternalUri(Uri.parse("https://editions.test/1")));
        assertTrue(UrlUtils.isInternalUri(Uri.parse("file:///a")));
        assertFalse(UrlUtils.isInternalUri(Uri.parse("https://a.test/1")));
        DualHashBidiMap<String, Integer> views = new DualHashBidiMap<>();
        views.put("owned", 0);
        views.put("downloaded", 1);
        // The view parameter's value is looked up in the map; an unknown value falls back to the
        // given default, owned, at index 0.
        assertEquals(1, UrlUtils.resolveViewIndex("file:///l?view=downloaded", "owned", views));
        assertEquals(0, UrlUtils.resolveViewIndex("file:///l?view=other", "owned", views));
    }

    /**
     * JSON errors become an AssertionError, so a bad literal fails the test.
     */
    private static void pushConfigDirect(String json) {
        try {
            ConfigValues.setConfig(new JSONObject(json));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void quotingKeepsEncodedQuotesForTheScriptUrl() {
        assertEquals("\"a\\\"b\"", Quoter.quote("a\"b"));
        // Already-encoded text gets its escaping encoded too: %22 becomes %5C%22, so the backslash
        // survives the URL decoding of the javascript: URL.
        assertEquals("\"a%5C%22b\"", Quoter.quote("a%22b"));
    }

    @Test
    public void serverUrlsFollowTheServerSetting() throws Exception {
        // The method is private and static, so it is invoked with a null target; it writes its
        // URLs into the given JSONObject in place.
        Method apply = ConfigLoader.class.getDeclaredMethod("applyServerUrls", JSONObject.class);
        apply.setAccessible(true);
        // With serverBaseUrl set, service URLs join it with publisherName, both ending in a slash,
        // and an existing onlineEditionHost is kept.
        JSONObject custom = new JSONObject("{\"serverBaseUrl\":\"http://localhost:9/\",\"publisherName\":\"p/\",\"onlineEditionHost\":\"e.test\"}");
        apply.invoke(null, custom);
        assertEquals("http://localhost:9/p/jsonServices/android/redeemPurchase", custom.getString("verifyPurchasesUrl"));
        assertEquals("e.test", custom.getString("onlineEditionHost"));
        // A named server instead fills in its own fixed URLs and host, replacing none of the other
        // fields checked here.
        JSONObject quad = new JSONObject("{\"server\":\"quad\",\"isPreview\":true}");
        apply.invoke(null, quad);
        assertEquals("https://www.magazine-partner.example/Publisher/jsonServices/connectivityTest", quad.getString("connectivityBaseUrl"));
        assertEquals("filestore.magazine-partner.example", quad.getString("onlineEditionHost"));
        JSONObject live = new JSONObject("{\"server\":\"live\"}");
        apply.invoke(null, live);
        assertEquals("https://publisher.reader-platform.example/Platform/jsonServices/sendPasswordReminder", live.getString("resetPasswordUrl"));
        assertEquals("content.reader-platform.example", live.getString("onlineEditionHost"));
    }

    @Test
    public void categoriesKeepTheSelectedCategoryAcrossUpdates() {
        start();
        // Opening the edition list is what puts the category spinner in the toolbar.
        send(side(), "yudu:goURI:list.html%3FeditionList");
        Spinner spinner = (Spinner) activity.findViewById(R.id.toolbar_spinner);
        // Two entries are marked default; the later one, b at position 1, is selected.
        send(main(), "yudu:categories:" + Uri.encode("[{\"code\":\"a\",\"name\":\"A\",\"default\":true},{\"code\":\"b\",\"name\":\"B\",\"default\":true},{\"code\":\"c\",\"name\":\"C\"}]"));
        assertEquals(1, spinner.getSelectedItemPosition());
        send(side(), "yudu:selectCategory:c");
        idle();
        // After selecting c at position 2, an unknown code leaves the selection where it was.
        send(side(), "yudu:selectCategory:unknown");
        assertEquals(2, spinner.getSelectedItemPosition());
        // The selection follows its code across updates: c moves to position 0 and stays selected,
        // though a is marked default.
        send(main(), "yudu:categories:" + Uri.encode("[{\"code\":\"c\",\"name\":\"C\"},{\"code\":\"a\",\"name\":\"A\",\"default\":true}]"));
        assertEquals(0, spinner.getSelectedItemPosition());
        // An empty list hides the spinner.
        send(main(), "yudu:categories:%5B%5D");
        assertEquals(android.view.View.GONE, spinner.getVisibility());
    }

    @Test
    public void leavingThePurchaseViewRestoresThePageItCameFrom() {
        start();
        // Combined downloads on outside preview makes the downloads-only list show its tabs, which
        // the purchase view hides and back restores.
        pushConfig("{\"enableCombinedDownloadsView\":true,\"isPreview\":false}");
        send(side(), "yudu:goURI:list.html%3FeditionList%26downloadsOnly");
        send(side(), "yudu:purchaseViewOpened:42:Buy");
        android.view.View tabs = activity.findViewById(R.id.combined_downloads_button_group);
        assertEquals(android.view.View.GONE, tabs.getVisibility());
        assertFalse(drawerOpen());
        activity.onBackPressed();
        assertEquals(android.view.View.VISIBLE, tabs.getVisibility());

        // Back restores the list page's localised title, Editions, in place of the purchase view's
        // Buy.
        send(side(), "yudu:localisableStrings:%7B%22toolbar.title.editions-page%22%3A%22Editions%22%7D");
        send(side(), "yudu:goURI:list.html%3FeditionList");
        send(side(), "yudu:purchaseViewOpened:42:Buy");
        assertEquals("Buy", activity.getSupportActionBar().getTitle());
        activity.onBackPressed();
        assertEquals("Editions", activity.getSupportActionBar().getTitle());
    }
}
