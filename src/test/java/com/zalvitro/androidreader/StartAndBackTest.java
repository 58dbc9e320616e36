/*
 * Checks what starting from the launcher shows and how back steps out of each screen the drawer
 * page's commands open, the last press finishing the activity. Screens are read as the fragment
 * shown in base_container, and page loads through last() and script().
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.zalvitro.androidreader.fragments.ArticleFragment;
import com.zalvitro.androidreader.fragments.BrowserFragment;
import com.zalvitro.androidreader.fragments.ReaderFragment;
import com.zalvitro.androidreader.fragments.SettingsFragment;

import org.junit.Test;

public class StartAndBackTest extends ReaderTestBase {
    /**
     * The edition id from the intent's extra becomes the goToEditionListWithEdition value; the
     * later check swaps 42 for 43.
     */
    private static final String EDITION_LIST = "file:///android_asset/content/wrapper/index.html?goToEditionListWithEdition=42";

    @Test
    public void startShowsPagesAndOpensTheDrawerOnTheFirstRunOnly() {
        start();
        assertTrue(shown() instanceof ReaderFragment);
        assertEquals("file:///android_asset/content/wrapper/index.html", last(side()));
        assertEquals("Reader", activity.getSupportActionBar().getTitle());
        assertTrue(drawerOpen());

        // A second start in the same test finds the drawer closed, so the first-run state outlives
        // the first activity.
        start();
        assertFalse(drawerOpen());
    }

    @Test
    public void anEditionIdIntentOpensTheEditionListAtStartAndLater() {
        start(new Intent(Intent.ACTION_MAIN).putExtra("editionId", "42"));
        assertEquals(EDITION_LIST, last(side()));

        send(side(), "yudu:goHome");
        // newIntent delivers the new id to the running activity, which loads the edition list
        // again.
        controller.newIntent(new Intent().putExtra("editionId", "43"));
        assertEquals(EDITION_LIST.replace("42", "43"), last(side()));
    }

    @Test
    public void backLeavesEachScreenInTurnThenTheApp() {
        start();
        // With the drawer open, back closes it first.
        activity.onBackPressed();
        assertFalse(drawerOpen());

        send(side(), "yudu:openInAppBrowser:https%3A%2F%2Fnews.test%2Fa");
        assertTrue(shown() instanceof BrowserFragment);
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof ReaderFragment);

        send(side(), "yudu:openInArticleFragment:file%3A%2F%2F%2Fa.html");
        assertTrue(shown() instanceof ArticleFragment);
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof ReaderFragment);
        assertEquals("AppApi.viewState.closedEdition()", script(side()));

        pushConfig("{\"onlineEditionHost\":\"editions.test\"}");
        // goURI makes home.html the main page; goWeb to the online-edition host then hides the
        // toolbar.
        send(side(), "yudu:goURI:wrapper%2Fhome.html");
        send(side(), "yudu:goWeb:https%3A%2F%2Feditions.test%2F42");
        assertEquals("https://editions.test/42", last(main()));
        assertEquals(View.GONE, activity.findViewById(air.com.yudu.ReaderAIR3506203.R.id.toolbar).getVisibility());
        // Clearing the drawer page's record ties the closedEdition check to this back press only.
        loaded(side()).clear();
        activity.onBackPressed();
        idle();
        assertEquals("file:///android_asset/content/wrapper/home.html", last(main()));
        assertEquals("AppApi.viewState.closedEdition()", script(side()));
        assertEquals(View.VISIBLE, activity.findViewById(air.com.yudu.ReaderAIR3506203.R.id.toolbar).getVisibility());

        send(side(), "yudu:goSettings");
        assertTrue(shown() instanceof SettingsFragment);
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof ReaderFragment);

        send(side(), "yudu:purchaseViewOpened:42:Buy%20edition");
        assertEquals("Buy edition", activity.getSupportActionBar().getTitle());
        // Back on a purchase view sends closePurchaseView to the main page and keeps the activity;
        // only the next back finishes it.
        activity.onBackPressed();
        assertEquals("AppApi.closePurchaseView()", script(main()));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
