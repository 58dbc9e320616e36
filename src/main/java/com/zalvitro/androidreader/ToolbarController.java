/*
 * Sets up the activity's toolbar for each screen, choosing the title, drawer toggle or up arrow,
 * browser buttons, category spinner and downloads tab control that are shown. initToolbar must run
 * first, after the activity's layout exists, because it looks up every view that the other methods
 * dereference. Each show method resets or enables navigation and then passes a state to
 * applyState, which decides the spinner's visibility and keeps one step of history for
 * restorePreviousState. Categories arrive as JSON through updateCategories, and picks from the
 * spinner or the downloads tabs are sent back to the page as script calls.
 */
package com.zalvitro.androidreader;

import air.com.yudu.ReaderAIR3506203.R;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.zalvitro.androidreader.support.ConfigOption;
import com.zalvitro.androidreader.support.ConfigValues;
import com.zalvitro.androidreader.support.Quoter;
import com.zalvitro.androidreader.support.StringValues;
import com.zalvitro.androidreader.support.UrlUtils;
import com.zalvitro.androidreader.support.ViewMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ToolbarController {
    protected Toolbar toolbar;

    private Spinner categorySpinner;

    private TextView backButton;
    private TextView doneButton;
    private TextView forwardButton;
    private ImageButton refreshButton;
    private ImageButton openExternalButton;

    private SegmentedButtonGroup downloadsButtonGroup;
    /**
     * Maps tab position to the label sent to the page script; the inverse view turns a label back
     * into a position. initDownloadTabs fills it with 0 to "owned" and 1 to "downloaded".
     */
    private org.apache.commons.collections4.BidiMap<Integer, String> downloadTabLabels;

    /**
     * categoriesByKey is keyed by option name, and categoryKeys keeps the same names in JSON
     * order, so a spinner position indexes into it; updateCategories replaces both together.
     */
    private Map<String, ConfigOption> categoriesByKey;
    private List<String> categoryKeys;

    private enum ToolbarState {VISIBLE, HIDDEN}
    /**
     * Only one step of history is kept: every applyState call moves the current state into
     * previousState.
     */
    private ToolbarState toolbarState = ToolbarState.HIDDEN;
    private ToolbarState previousState = ToolbarState.HIDDEN;
    /**
     * Set to true only by showTitle, while the up arrow is active; updateCategories ignores input
     * while it is true, and restoreNavigation re-enables the up arrow when it is set.
     */
    boolean showingNavigation = false;

    private BaseActivity activity;

    ToolbarController(BaseActivity activity) {
        this.activity = activity;
    }

    /******************************
     * Toolbar interface
     *
     * setDefaultTitle
     * showDefault
     * showNavigation
     * showTitle(s)
     * showEditionsPage
     * showOwnedPage(url)
     * hideBar
     * showBar
     *
     * updateCategories(json)
     * selectCategory
     *
     *****************************/

    public void showDefault() {
        // No title is set or hidden here, so the default screen keeps whatever title was showing
        // before.
        resetNavigation();
        hideNavButtons();
        showBar();
        showingNavigation = false;
        applyState(ToolbarState.HIDDEN);
        hideDownloadTab();
    }

    public void showEditionsPage() {
        resetNavigation();
        // Passing VISIBLE lets the category spinner appear, provided categories have been loaded.
        setTitleFromKey("editions-page");
        hideNavButtons();
        showBar();
        showingNavigation = false;
        applyState(ToolbarState.VISIBLE);
        hideDownloadTab();
    }

    public void showNavigation() {
        resetNavigation();
        // showingNavigation is left at its prior value here, unlike in the other show methods.
        hideTitle();
        showNavButtons();
        showBar();
        applyState(ToolbarState.HIDDEN);
        hideDownloadTab();
    }

    public void showTitle(String title) {
        // This swaps the drawer toggle for an up arrow whose click runs onNavigationClicked.
        enableNavigation();
        setTitle(title);
        hideNavButtons();
        showBar();
        showingNavigation = true;
        applyState(ToolbarState.HIDDEN);
        hideDownloadTab();
    }

    public void showOwnedPage(String url) {
        prepareView();
        // The label-to-position view lets UrlUtils.resolveViewIndex turn the URL into a tab
        // position, with "owned" given as its second argument.
        showDownloadTab(UrlUtils.resolveViewIndex(url, "owned", downloadTabLabels.inverseBidiMap()));
    }

    public void showOwned() {
        prepareView();
        showDownloadTab(downloadTabLabels.getKey("owned"));
    }

    /**
     * Shared setup for the downloads screens; unlike the other show methods it leaves the tab
     * control alone, so each caller shows it.
     */
    private void prepareView() {
        resetNavigation();
        hideTitle();
        hideNavButtons();
        showBar();
        showingNavigation = false;
        applyState(ToolbarState.HIDDEN);
    }

    public void hideBar() {
        toolbar.setVisibility(View.GONE);
    }

    public void showBar() {
        toolbar.setVisibility(View.VISIBLE);
    }


    private void applyState(ToolbarState toolbarState) {
        // The spinner shows only when the state is VISIBLE and at least one category is loaded;
        // otherwise it is GONE.
        boolean noCategoriesDataAvailable = (categoriesByKey == null || categoriesByKey.isEmpty());
        categorySpinner.setVisibility(toolbarState == ToolbarState.HIDDEN || noCategoriesDataAvailable ? View.GONE : View.VISIBLE);

        // previousState is overwritten even when the new state equals the current one.
        previousState = this.toolbarState;
        this.toolbarState = toolbarState;
    }

    public void setDefaultTitle() {
        setTitle(activity.getResources().getString(R.string.app_name));
    }

    private void setTitle(String title) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    private void hideTitle() {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    public void setTitleFromKey(String key) {
        // For example, "editions-page" looks up "toolbar.title.editions-page"; a result equal to
        // that lookup key is treated as no configured title, and the app name is used instead.
        String toolbarConfigKey = "toolbar.title." + key;
        String toolbarConfigString = StringValues.getString(toolbarConfigKey);
        if(!toolbarConfigKey.equals(toolbarConfigString)) {
            setTitle(toolbarConfigString);
        }
        else {
            setDefaultTitle();
        }
    }

    private void resetNavigation() {
        // Building a fresh ActionBarDrawerToggle on the toolbar takes over its navigation click,
        // replacing the listener set by enableNavigation.
        setHomeEnabled(false);
        setupDrawer();
    }

    private void enableNavigation() {
        setHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNavigationClicked();
            }
        });
    }

    private void setHomeEnabled(boolean enabled) {
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
            actionBar.setHomeButtonEnabled(enabled);
        }
    }

    void initToolbar() {
        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // setSupportActionBar must come before any getSupportActionBar call; otherwise those
        // return null and the title and home calls are silently skipped by their null checks.
        activity.setSupportActionBar(toolbar);

        categorySpinner = (Spinner) activity.findViewById(R.id.toolbar_spinner);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions match the adapter, which was built from categoryKeys. The code is
                // passed through Quoter.quote, while containsAll is passed as its toString text.
                String key = categoryKeys.get(position);
                ConfigOption option = categoriesByKey.get(key);
                activity.mainFragment.callJavascript("AppApi.nativeSelectCategory",
                        Quoter.quote(option.getCode()), option.getContainsAll().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        initNavButtons();

        initDownloadTabs();

        // This must follow the two init calls because it hides the views they look up; the nav
        // buttons shown by initNavButtons are hidden again here.
        showDefault();
    }

    private void setupDrawer() {
        DrawerLayout drawerLayout = activity.getDrawerLayout();
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                activity, drawerLayout,
                toolbar,
                R.string.toolbar_open_drawer,
                R.string.toolbar_close_drawer);

        // Each call sets a new toggle as the drawer listener, so only the latest toggle follows
        // drawer events; syncState below draws its icon for the current drawer state.
        activity.drawerLayout.setDrawerListener(mDrawerToggle);

        if (activity.getActionBar() != null) {
            activity.getActionBar().setHomeButtonEnabled(true);
        }
        mDrawerToggle.syncState();
    }

    void onNavigationClicked() {
        // The purchase view is closed first. ViewMode then chooses the screen: edition list goes
        // to the editions page, combined downloads goes to the owned tab, and any other mode
        // leaves the toolbar unchanged apart from clearing showingNavigation.
        activity.runScriptWithArgs("AppApi.closePurchaseView");
        showingNavigation = false;

        if (ViewMode.INSTANCE.isEditionList()) {
            showEditionsPage();
        } else if(ViewMode.INSTANCE.isCombinedDownloads()) {
            showOwned();
        }
    }

    void restorePreviousState() {
        // The bar is hidden when this flag is true, that is, when the wrapper is shown or the
        // article fragment is current, and shown otherwise.
        boolean shouldShowBar = activity.wrapperShown
                || (activity.currentFragment != null && activity.currentFragment.equals(activity.articleFragment));

        if (!shouldShowBar) {
            showBar();
        } else {
            hideBar();
        }

        // applyState also moves the current state into previousState, so calling this twice in a
        // row switches back and forth between the same two states.
        applyState(this.previousState);
    }

    private void showNavButtons() {
        doneButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the button's space, so the other buttons do not shift.
        openExternalButton.setVisibility(ConfigValues.getBoolean("hideOpenExternalBrowserButton") ? View.INVISIBLE : View.VISIBLE);
    }

    private void hideNavButtons() {
        doneButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        openExternalButton.setVisibility(View.GONE);
    }

    void updateNavButtons() {
        // The null checks skip buttons that initNavButtons has not yet looked up.
        if (backButton != null) {
            backButton.setEnabled(activity.browserFragment.canGoBack());
        }
        if (forwardButton != null) {
            forwardButton.setEnabled(activity.browserFragment.canGoForward());
        }
    }

    private void initNavButtons() {
        initDoneButton();
        initBackButton();
        initForwardButton();
        initRefreshButton();
        initOpenExternalButton();
        showNavButtons();
    }

    private void initDoneButton() {
        doneButton = (TextView) activity.findViewById(R.id.toolbar_nav_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.returnToPreviousFragment();
            }
        });
    }

    private void initBackButton() {
        backButton = (TextView) activity.findViewById(R.id.toolbar_nav_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Extra taps at the end of history do nothing; updateNavButtons then refreshes the
                // enabled state of back and forward.
                if (activity.browserFragment.canGoBack()) {
                    activity.browserFragment.goBack();
                    updateNavButtons();
                }
            }
        });
    }

    private void initForwardButton() {
        forwardButton = (TextView) activity.findViewById(R.id.toolbar_nav_forward_button);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.browserFragment.canGoForward()) {
                    activity.browserFragment.goForward();
                    updateNavButtons();
                }
            }
        });
    }

    private void initRefreshButton() {
        refreshButton = (ImageButton) activity.findViewById(R.id.toolbar_nav_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.browserFragment.reload();
            }
        });
    }

    private void initOpenExternalButton() {
        openExternalButton = (ImageButton) activity.findViewById(R.id.toolbar_nav_open_externally_button);
        openExternalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String currentUrl = activity.browserFragment.getCurrentUrl();
                Uri uri = Uri.parse(currentUrl);
                // Only URIs that are not internal are handed to an ACTION_VIEW intent; a tap on an
                // internal page does nothing.
                if(!UrlUtils.isInternalUri(uri)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.launchIntent(intent, R.string.browser_intent_failure_message);
                }
            }
        });
    }

    void restoreNavigation() {
        if (activity.getSupportActionBar() != null) {
            // The title is re-shown and the nav buttons hidden; the up arrow returns only if
            // showTitle left showingNavigation set.
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        hideNavButtons();
        if (showingNavigation) {
            enableNavigation();
        }
    }

    void updateCategories(String config) {
        // While the up arrow is active, category updates are dropped rather than kept for later.
        if (!showingNavigation) {
            try {
                // The current selection is remembered by name. For example, with keys [A, B, C]
                // and C selected, C is reselected at its new index if the new list still has it;
                // otherwise the JSON default is used.
                int currentPosition = categorySpinner.getSelectedItemPosition();
                String defaultKey = "";
                if (categoryKeys != null && currentPosition > -1 && currentPosition < categoryKeys.size()) {
                    defaultKey = categoryKeys.get(currentPosition);
                }

                // Both collections are replaced before parsing, so an empty array or a
                // JSONException leaves them empty.
                categoriesByKey = new HashMap<String, ConfigOption>();
                categoryKeys = new ArrayList<String>();

                JSONArray options = new JSONArray(config);
                // An empty list hides the spinner but keeps its old adapter.
                if (options.length() == 0) {
                    applyState(ToolbarState.HIDDEN);
                    return;
                }

                ConfigOption option;
                String key;
                int defaultPosition = -1;
                for (int i = 0; i < options.length(); i++) {
                    JSONObject object = options.optJSONObject(i);
                    option = new ConfigOption(object);
                    key = option.getName();
                    // If several options are marked default, the last one wins.
                    if (option.getDefault()) {
                        defaultPosition = i;
                    }
                    // A repeated name overwrites its map entry but is added to the list again, so
                    // both spinner rows resolve to the last option with that name.
                    categoriesByKey.put(key, option);
                    categoryKeys.add(key);
                }

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, R.layout.toolbar_spinner_item, categoryKeys);
                arrayAdapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);
                categorySpinner.setAdapter(arrayAdapter);

                // A selection change fires onItemSelected, which reports the chosen category back
                // to the page.
                selectCategoryAt(defaultKey, defaultPosition);

            } catch (JSONException e) { /* do nothing for now */ }
        }
    }

    void selectCategory(String code) {
        String categoryId = findCategoryId(code);

        // findCategoryId returns null for an unknown code, so indexOf finds no match and the
        // selection stays as it is.
        int positionInList = categoryKeys.indexOf(categoryId);
        if (positionInList > -1) {
            categorySpinner.setSelection(positionInList);
        }
    }

    private void selectCategoryAt(String key, int defaultPosition) {
        int index = categoryKeys.indexOf(key);
        // For example, the empty defaultKey used when nothing was selected is not in the list, so
        // the JSON default position is used.
        int selectedIndex = index >= 0 ? index : defaultPosition;

        // The state becomes VISIBLE whenever categories are loaded, whatever screen is showing.
        applyState(ToolbarState.VISIBLE);
        categorySpinner.setSelection(selectedIndex);
    }

    private String findCategoryId(String code) {
        // This is a linear search over the HashMap's values, so if two options share a code, which
        // name is returned is not defined.
        for (ConfigOption option : categoriesByKey.values()) {
            if (option.getCode().equals(code)) {
                return option.getName();
            }
        }
        return null;
    }

    /** Downloads Tabs **/
    private void showDownloadTab(int selectedIndex) {
        downloadsButtonGroup.setVisibility(View.VISIBLE);
        downloadsButtonGroup.setPosition(selectedIndex, false);
    }

    private void hideDownloadTab() {
        downloadsButtonGroup.setVisibility(View.GONE);
    }

    private void initDownloadTabs() {
        downloadTabLabels = new org.apache.commons.collections4.bidimap.DualHashBidiMap<Integer, String>();
        downloadTabLabels.put(0, "owned");
        downloadTabLabels.put(1, "downloaded");

        downloadsButtonGroup = (SegmentedButtonGroup) activity.findViewById(R.id.combined_downloads_button_group);
        downloadsButtonGroup.setOnClickedButtonPosition(new SegmentedButtonGroup.OnClickedButtonPosition()
        {
            @Override
            public void onClickedButtonPosition(int i) {
                // The label is wrapped in double quotes so the script gets a string literal; for
                // example, position 1 sends "\"downloaded\"".
                activity.runScriptWithArgs("AppApi.goToCombinedDownloads", "\"" + downloadTabLabels.get(i) + "\"");
            }
        });
    }
}
