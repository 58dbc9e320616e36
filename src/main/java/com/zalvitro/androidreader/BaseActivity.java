/*
 * Hosts the reader's one activity, which swaps web-based fragments in a single container and
 * connects their JavaScript to native dialogs, intents and in-app billing. Fragments are created
 * lazily, added to R.id.base_container, then shown or hidden through switchFragment.
 * currentFragment and previousFragment track what is visible, so the back button and the in-app
 * browser can return to the right place. Two script channels run side by side: runScriptWithArgs
 * targets the main ReaderFragment and openPageScript targets the drawer's SideFragment. Billing
 * waits until setStatus delivers the edition JSON, then flows through setUpBilling,
 * queryInventory, purchase verification and loadUrl, which writes verified purchases back into
 * EditionList and AccessManager.
 */
package com.zalvitro.androidreader;

import air.com.yudu.ReaderAIR3506203.R;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zalvitro.androidreader.billing.BillingHelper;
import com.zalvitro.androidreader.billing.BillingReceiver;
import com.zalvitro.androidreader.billing.BillingResult;
import com.zalvitro.androidreader.billing.EditionList;
import com.zalvitro.androidreader.billing.Purchase;
import com.zalvitro.androidreader.billing.PurchaseInventory;
import com.zalvitro.androidreader.billing.PurchaseUtils;
import com.zalvitro.androidreader.billing.PurchaseVerificationResult;
import com.zalvitro.androidreader.billing.error.BillingException;
import com.zalvitro.androidreader.billing.listener.CompletionListener;
import com.zalvitro.androidreader.billing.listener.ErrorListener;
import com.zalvitro.androidreader.billing.listener.InventoryListener;
import com.zalvitro.androidreader.billing.listener.PurchaseListener;
import com.zalvitro.androidreader.callback.ActionCallback;
import com.zalvitro.androidreader.callback.ValueCallback;
import com.zalvitro.androidreader.preferences.EditionOpeningPreference;
import com.zalvitro.androidreader.support.ConfigValues;
import com.zalvitro.androidreader.support.Quoter;
import com.zalvitro.androidreader.support.SessionManager;
import com.zalvitro.androidreader.support.StringValues;
import com.zalvitro.androidreader.support.AppLog;
import com.zalvitro.androidreader.support.UrlDecoder;
import com.zalvitro.androidreader.support.UrlEncoder;
import com.zalvitro.androidreader.support.UrlUtils;
import com.zalvitro.androidreader.support.ViewMode;
import com.zalvitro.androidreader.downloads.Access;
import com.zalvitro.androidreader.downloads.AccessManager;
import com.zalvitro.androidreader.downloads.DownloadsManager;
import com.zalvitro.androidreader.downloads.ThumbnailsManager;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;
import com.zalvitro.androidreader.firebase.NotificationRegistration;
import com.zalvitro.androidreader.fragments.ArticleFragment;
import com.zalvitro.androidreader.fragments.BrowserFragment;
import com.zalvitro.androidreader.fragments.ReaderFragment;
import com.zalvitro.androidreader.fragments.SettingsFragment;
import com.zalvitro.androidreader.fragments.SideFragment;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implements ReaderHost so the web fragments can drive navigation, dialogs and billing, and
 * CompletionListener so onComplete can trigger a fresh inventory query.
 */
public class BaseActivity extends AppCompatActivity implements ReaderHost, CompletionListener {

    /**
     * Registered only after billing setup succeeds; onDestroy unregisters it when it is non-null.
     */
    private BillingReceiver purchaseReceiver;

    /**
     * Created empty when billing setup starts, then replaced wholesale by each inventory query,
     * with an empty inventory when a query fails.
     */
    public PurchaseInventory inventory;
    private BillingHelper billingHelper;
    /**
     * Parsed from the JSON given to setStatus and null until then, which is why several methods
     * fall back to an empty payload.
     */
    private EditionList purchaseStore;

    /**
     * Query keys handed to UrlUtils.removeQueryParameters when loadMainPage records currentUrl,
     * the URL that the back button later reloads.
     */
    public final static Set<String> excludedKeys = new HashSet<String>(Arrays.asList("purchaseViewEditionId", "state", "accessibility"));

    /**
     * Last value given to setLatestEdition, resent to the main page by sendLatestEdition.
     */
    private String latestEdition;

    /**
     * Set by the back button to the URL it reloads; onMainPageFinished resends the latest edition
     * once that exact URL finishes loading, then clears it.
     */
    private String pendingEdition;

    /**
     * Created by the first showMainFragment call; every runScriptWithArgs call runs in it.
     */
    protected ReaderFragment mainFragment;
    protected ArticleFragment articleFragment;
    protected BrowserFragment browserFragment;
    private SettingsFragment settingsFragment;
    private SideFragment sideFragment;

    /**
     * Owns the toolbar; most navigation methods here pair a fragment switch with a toolbar state
     * change.
     */
    private ToolbarController pageNavigator;

    /**
     * Fragment now visible in the container; null before the first switch and after the visible
     * fragment has been detached.
     */
    protected Fragment currentFragment = null;
    /**
     * Fragment that was visible when the in-app browser opened, restored by
     * returnToPreviousFragment.
     */
    protected Fragment previousFragment = null;
    private Map<Class<? extends Fragment>, String> fragmentTags;

    protected DrawerLayout drawerLayout;

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }
    /**
     * Builds the class-to-tag map once on first use. attachFragment only tags these four classes;
     * SideFragment comes from the layout instead.
     */
    public Map<Class<? extends Fragment>, String> getFragmentTags() {
        if (fragmentTags == null) {
            fragmentTags = new HashMap<>(3);
            fragmentTags.put(ReaderFragment.class, "mainFragment");
            fragmentTags.put(ArticleFragment.class, "articleFragment");
            fragmentTags.put(BrowserFragment.class, "inAppBrowserFragment");
            fragmentTags.put(SettingsFragment.class, "settingsFragment");
        }
        return fragmentTags;
    }

    /**
     * Main-page URL without excludedKeys, reloaded when the back button closes an edition.
     */
    private String currentUrl = "";
    /**
     * True while an edition wrapper is loaded in the main fragment; it gates sendWrapperMessage
     * and the close-edition step of the back button.
     */
    protected Boolean wrapperShown = false;
    private String pdfSource = "";
    /**
     * Three states: null while billing is unknown or not set up, false when the billing permission
     * is missing or setStatus disabled it, and true after setup succeeds.
     */
    public Boolean billingAvailable = null;

    /**
     * Also registers the new fragment with ViewMode.INSTANCE.
     */
    private ReaderFragment createMainFragment() {
        mainFragment = new ReaderFragment();
        attachFragment(mainFragment);
        ViewMode.INSTANCE.setFragment(mainFragment);
        return mainFragment;
    }
    private ArticleFragment createArticleFragment() {
        articleFragment = new ArticleFragment();
        attachFragment(articleFragment);
        return articleFragment;
    }
    private void removeArticleFragment() {
        detachFragment(articleFragment);
        articleFragment = null;
    }
    private BrowserFragment createBrowserFragment() {
        browserFragment = new BrowserFragment();
        attachFragment(browserFragment);
        return browserFragment;
    }
    /**
     * Restores toolbar navigation before removal. detachFragment ignores null, so this can run
     * when no browser is open, as removeOverlayFragments does.
     */
    private void removeBrowserFragment() {
        pageNavigator.restoreNavigation();
        detachFragment(browserFragment);
        browserFragment = null;
    }
    private SettingsFragment createSettingsFragment() {
        settingsFragment = new SettingsFragment();
        attachFragment(settingsFragment);
        return settingsFragment;
    }

    /**
     * Send the fragment into the R.id.base_container and tag it.
     * @param fragment The fragment that will be created in the R.id.base_container of BaseActivity.
     */
    private void attachFragment(Fragment fragment) {
        // The add is committed asynchronously, and the fragment is added visible; the caller's
        // following switchFragment hides the previous current fragment.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.base_container, fragment, getFragmentTags().get(fragment.getClass()))
                .commit();
    }

    /**
     * Switch one fragment in R.id.base_container for another.
     * @param fragment The fragment that will be displayed on call in the R.id.base_container of BaseActivity.
     */
    private void switchFragment(Fragment fragment) {
        // A null target or the already current fragment changes nothing. Example: calling
        // showMainFragment twice in a row hides nothing on the second call.
        if (fragment != null && !fragment.equals(currentFragment)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Hide and show go in separate commits. The hide is skipped when nothing is current,
            // as at startup or after the current fragment was detached.
            if (currentFragment != null) fragmentManager.beginTransaction().hide(this.currentFragment).commit();
            fragmentManager.beginTransaction().show(fragment).commit();
            currentFragment = fragment;
        }
    }

    /**
     * Take a fragment out of R.id.base_container, clearing it as the current fragment.
     * @param fragment The fragment that will be taken out of the R.id.base_container of BaseActivity.
     */
    private void detachFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Clearing currentFragment stops a later switchFragment from hiding a fragment that
            // has already been removed.
            if (currentFragment == fragment) {
                currentFragment = null;
            }
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Called at the end of loadMainPage, so any article or browser overlay is discarded whenever
     * the main page changes.
     */
    private void removeOverlayFragments() {
        removeArticleFragment();
        removeBrowserFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting starts before any other setup in this method.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_base);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        pageNavigator = new ToolbarController(this);
        pageNavigator.initToolbar();
        showMainFragment();

        // SideFragment comes from the layout's drawer rather than from attachFragment. It must be
        // assigned before handleEditionIntent at the end of onCreate, which loads a URL into it.
        sideFragment = (SideFragment) getSupportFragmentManager().findFragmentById(R.id.base_drawer);
        // The flag is written right away, so the drawer opens by itself only on the first launch.
        if(!Reader.getSettings().getBoolean("sideWebViewShownOnce", false)) {
            // open the drawer once on first run
            openDrawer();
            Reader.getSettings().putBoolean("sideWebViewShownOnce", true);
        }

        // The managers receive the activity here, before onStart calls their load methods.
        DownloadsManager.INSTANCE.setActivity(this);
        ThumbnailsManager.INSTANCE.setActivity(this);
        AccessManager.INSTANCE.setActivity(this);

        // The status bar colour can only be set programmatically from API level 21 up
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        setTheme(R.style.AppTheme);

        // The background registration gets the application context rather than the activity.
        final Context appContext = this.getApplicationContext();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                NotificationRegistration.initialize(appContext);
            }
        });

        // Handles an edition extra in the launching intent; later intents arrive through
        // onNewIntent.
        handleEditionIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Download and access state is reloaded each time the activity starts and saved again in
        // onStop.
        DownloadsManager.INSTANCE.load();
        DownloadsManager.INSTANCE.pushDownloadsToApi();
        AccessManager.INSTANCE.load();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DownloadsManager.INSTANCE.save();
        AccessManager.INSTANCE.save();
    }

    /**
     * When an intent carries an "editionId" extra, open the edition list at that edition
     * in the side fragment.
     */
    private void handleEditionIntent(Intent intent) {
        if (intent.getExtras() != null  && intent.getExtras().containsKey("editionId")) {
            String editionId = (String) intent.getExtras().get("editionId");
            Uri editionListUrl =  Uri.parse("file:///android_asset/content/wrapper/index.html")
                    .buildUpon()
                    .appendQueryParameter("goToEditionListWithEdition", editionId)
                    .build();
            sideFragment.loadUrl(editionListUrl.toString());
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent from now on.
        setIntent(intent);
        handleEditionIntent(intent);
    }

    /**
     * Handle Android back button press by:
     * Closing navigation drawer if open
     * Returning from the in-app browser to the previous fragment
     * Closing an open edition or article
     * Leaving the settings page
     * Leaving the toolbar navigation state
     * Closing app if nothing else is appropriate
     */
    @Override
    public void onBackPressed() {
        // Only the first matching case runs. An open drawer therefore always takes priority, and
        // an in-app browser closes before any edition behind it.
        if(drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (currentFragment != null && currentFragment.equals(browserFragment)) {
            returnToPreviousFragment();

        } else if (wrapperShown) {
            // Closing an edition reloads the stored main-page URL. pendingEdition lets
            // onMainPageFinished resend the latest edition when that URL finishes loading.
            pendingEdition = currentUrl;
            openPageScript("AppApi.viewState.closedEdition");
            loadMainPage(currentUrl);

        } else if (currentFragment != null && currentFragment.equals(articleFragment)) {
            showMainFragment();
            pageNavigator.restorePreviousState();
            openPageScript("AppApi.viewState.closedEdition");
            removeArticleFragment();

        } else if (currentFragment != null && currentFragment.equals(settingsFragment)) {
            showMainFragment();
            pageNavigator.restorePreviousState();

        } else if (pageNavigator.showingNavigation) {
            // In the toolbar's navigation state, back leaves that state instead of closing the
            // app.
            pageNavigator.onNavigationClicked();

        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void goLatestEdition(Long editionId, String access, String state) {
        // editionId is passed unquoted as a number, while state and access are quoted strings. The
        // script receives them in the order state then access.
        openPageScript("AppApi.magicLinks.goLatestEdition",
                editionId.toString(),
                Quoter.quote(state),
                Quoter.quote(access));
    }

    /**
     * Sets billing up at most once. It returns at once if a helper exists, and it marks billing
     * unavailable without creating a helper when the billing permission is not granted.
     */
    private void setUpBilling() {
        if (billingHelper != null) {
            return;
        }

        String permissionName = "com.android.vending.BILLING";
        int permissionGranted = ContextCompat.checkSelfPermission(this, permissionName);
        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            billingAvailable = false;
            return;
        }

        // An empty inventory exists before setup finishes, so purchase and verification callbacks
        // have an object to write to.
        inventory = PurchaseInventory.create();

        billingHelper = new BillingHelper(this);
        billingHelper.startSetup(new ErrorListener() {
            @Override
            public void onError(BillingResult billingResult) {
                // A failed setup leaves billingAvailable null rather than false; queryInventory
                // treats both the same as unavailable.
                if (!billingResult.isSuccess()) {
                    AppLog.debug("BaseActivity", "There was a problem with setting up in-app billing: " + billingResult);
                    billingAvailable = null;
                } else {
                    AppLog.debug("BaseActivity", "In-app billing set up successfully.");
                    billingAvailable = true;
                    // On success, the receiver is registered for purchase-update broadcasts and
                    // the inventory is queried right away.
                    purchaseReceiver = new BillingReceiver(BaseActivity.this);
                    IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(purchaseReceiver, filter);
                    AppLog.debug("BaseActivity", "Set up billing helper. Querying inventory.");
                    queryInventory();
                }
            }
        });
    }

    /**
     * Starts the purchase flow for one product with request code 1 and a payload derived from the
     * product id. onActivityResult forwards activity results to billingHelper.
     */
    private void launchPurchase(String productId) {
        String payload = PurchaseUtils.toPayload(productId);
        try {
            billingHelper.launchPurchaseFlow(this, productId, 1,
                    new PurchaseListener() {
                        @Override
                        public void onPurchase(BillingResult billingResult, Purchase purchase) {
                            // billingHelper is null after onDestroy, so a callback arriving after
                            // that is ignored.
                            if (billingHelper == null) {
                                return;
                            }
                            if (billingResult.isFailure()) {
                                showPurchaseError(billingResult);
                                return;
                            }
                            // Only a purchase that passes the payload check is added to the
                            // inventory and sent for verification.
                            if (!PurchaseUtils.isPayloadValid(purchase)) {
                                showPayloadError();
                                return;
                            }
                            inventory.addPurchase(purchase);
                            // loadUrl compares against the "postPurchase" tag to choose its
                            // post-purchase branch. The callback forwards each script call the
                            // verification asks for to the side page.
                            inventory.verifyPurchase(purchase,
                                    "postPurchase",
                                    new ValueCallback() {
                                        @Override
                                        public void onValues(String param, String... args) {
                                            openPageScript(param, args);
                                        }
                                    });
                        }
                    },
                    payload);
        } catch (BillingException e) {
            AppLog.debug("BaseActivity", "Could not launch purchase flow: " + e);
        }
    }

    private void showPurchaseError(BillingResult result) {
        int code = result.getResponseCode();
        AppLog.debug("BaseActivity", String.format(Locale.UK, "Purchase failed with error code %d: %s", code, result.getMessage()));
        // Response codes 1, 2 and 7 are only logged; any other failing code also shows the
        // unsuccessful-purchase dialog.
        if (code != 1
                && code != 2
                && code != 7) {
            showErrorDialog(R.string.error_purchase_unsuccessful, R.string.error_purchase_unsuccessful);
        }
    }

    private void showPayloadError() {
        AppLog.debug("BaseActivity", "Purchase failed: payload verification failed.");
        showErrorDialog(R.string.error_purchase_unsuccessful, R.string.error_purchase_unsuccessful);
    }

    /**
     * Requires billingAvailable to be exactly true and a live helper. The null, false and disposed
     * cases all log and return.
     */
    public void queryInventory() {
        if (billingAvailable == null || !billingAvailable || billingHelper == null) {
            AppLog.debug("BaseActivity", "Did not query inventory: Billing not set up");
            return;
        }
        try {
            billingHelper.queryInventoryAsync(
                    true,
                    purchaseStore.getSkus(),
                    new InventoryListener() {
                        @Override
                        public void onInventory(BillingResult result, PurchaseInventory newInventory) {
                            // A failed query swaps in an empty inventory instead of keeping the
                            // old purchases. A successful one refreshes prices and starts
                            // verification of every purchase, forwarding the requested script
                            // calls to the side page.
                            if (result.isFailure()) {
                                AppLog.debug("BaseActivity", "Failed to query inventory: " + result.toString());
                                inventory = PurchaseInventory.create();
                            } else {
                                inventory = newInventory;
                                purchaseStore.updatePrices(inventory.getSkuDetails());
                                inventory.verifyAll(new ValueCallback() {
                                    @Override
                                    public void onValues(String param, String... args) {
                                        openPageScript(param, args);
                                    }
                                });
                            }
                        }
                    }
            );
        } catch (BillingException e) {
            // Reached when the helper refuses the query, which the log reports as another
            // asynchronous operation already running.
            AppLog.debug("BaseActivity", "Error querying inventory. Another async operation in progress: " + e);
        }
    }

    /**
     * Rebuilds one Access per edition id in purchaseStore and stores them under the current user's
     * email. An edition the store calls purchasable gets PURCHASABLE and any other gets PURCHASED.
     * Example: ids 5 and 9, with 9 purchasable and holding a key, give Access(5, false, PURCHASED)
     * and Access(9, true, PURCHASABLE).
     */
    private void updateAccessRights() {
        if (purchaseStore == null) {
            return;
        }
        SessionManager sessionManager = Reader.getSessionManager();
        String encodedSession = sessionManager.loadSession();
        // With no saved session, the email is looked up from an empty string.
        String currentUserEmail = sessionManager.getEmail(encodedSession == null ? "" : UrlDecoder.decodeUrl(encodedSession));
        List<Long> ids = purchaseStore.getEditionIds();
        HashMap<Long, Access> accesses = new HashMap<>();
        for (Long id : ids) {
            boolean hasPurchase = purchaseStore.hasKey(id);
            AccessibilityType accType = purchaseStore.isPurchasable(id) ? AccessibilityType.PURCHASABLE : AccessibilityType.PURCHASED;
            accesses.put(id, Access.create(id, hasPurchase, accType));
        }
        AccessManager.INSTANCE.putAccesses(currentUserEmail, accesses);
    }

    @Override
    public void updateCategories(String str) {
        pageNavigator.updateCategories(str);
    }

    @Override
    public void selectCategory(String str) {
        pageNavigator.selectCategory(str);
    }

    @Override
    public void purchaseViewOpened(long editionId, String title) {
        pageNavigator.showTitle(title);
    }

    /**
     * Messages reach the wrapper only while an edition is shown; at other times they are dropped.
     */
    @Override
    public void sendWrapperMessage(String str) {
        if (wrapperShown) {
            String quoted = Quoter.quote(str);
            mainFragment.callJavascript("wrapperAction.handleMessage", quoted);
        }
    }

    /**
     * Scripts sent here run in the main fragment, whereas openPageScript runs them in the drawer's
     * side fragment.
     */
    @Override
    public void runScriptWithArgs(String function, String... args) {
        mainFragment.callJavascript(function, args);
    }

    @Override
    public void sendAppApiMessage(String str) {
        String quoted = Quoter.quote(str);
        sideFragment.callJavascript("AppApi.handleMessage", quoted);
    }

    @Override
    public void openPageScript(String function, String... args) {
        sideFragment.callJavascript(function, args);
    }

    @Override
    public void openEditionList(String str) {
        // Without an edition list, the script receives a quoted empty string in place of the
        // encoded JSON.
        runScriptWithArgs("AppApi.editionList", str,
                purchaseStore == null ? Quoter.quote("") :
                        purchaseStore.getEncodedJson());
    }

    /**
     * Sends the whole encoded edition list to the side page; updatePurchaseData sends it to the
     * main page along with one edition id.
     */
    private void sendPurchaseData() {
        openPageScript("AppApi.user.setEditionPurchaseData",
                purchaseStore.getEncodedJson());
    }

    private void updatePurchaseData(String id) {
        runScriptWithArgs("AppApi.updatePurchaseData",
                purchaseStore == null ? "" : purchaseStore.getEncodedJson(),
                id);
    }

    @Override
    public void showEdition(String str) {
        // A reused main fragment is blanked first, so the previous page is gone before the edition
        // loads. The toolbar stays hidden while an edition is shown.
        if (mainFragment != null) mainFragment.loadUrl("about:blank");
        showMainFragment();
        wrapperShown = true;
        pageNavigator.hideBar();
        mainFragment.loadUrl(str);
    }

    @Override
    public void loadMainPage(String str) {
        if (mainFragment != null) mainFragment.loadUrl("about:blank");
        showMainFragment();
        // currentUrl stores the result of removing excludedKeys, while the unmodified str is what
        // loads now.
        currentUrl = UrlUtils.removeQueryParameters(str, excludedKeys);
        wrapperShown = false;
        mainFragment.loadUrl(str);

        // The toolbar follows the URL. Edition lists show the editions page; a downloadsOnly list
        // shows the owned page when the combined view is on outside preview, and otherwise the
        // downloads title. Other URLs are matched by substring against the configured help, home,
        // login and start pages in that order, and the first match sets the title.
        if (str.contains("editionList")) {
            if (!str.contains("downloadsOnly")) {
                pageNavigator.showEditionsPage();
            } else if (ConfigValues.getBoolean("enableCombinedDownloadsView") && !ConfigValues.getBoolean("isPreview")) {
                pageNavigator.showOwnedPage(str);
            } else {
                pageNavigator.showDefault();
                pageNavigator.setTitleFromKey("downloads-page");
            }
        } else {
            pageNavigator.showDefault();
            if (str.contains(ConfigValues.getString("help-page"))) {
                pageNavigator.setTitleFromKey("help-page");
            } else if (str.contains(ConfigValues.getString("home-page"))) {
                pageNavigator.setTitleFromKey("home-page");
            } else if (str.contains(ConfigValues.getString("login-page"))) {
                pageNavigator.setTitleFromKey("login-page");
            } else if (str.contains(ConfigValues.getString("start-page"))) {
                pageNavigator.setTitleFromKey("start-page");
            } else {
                pageNavigator.setDefaultTitle();
            }
        }
        // Any article or browser overlay is discarded once the main page has been set.
        removeOverlayFragments();
    }

    @Override
    public void openArticle(String str) {
        // A reused article fragment is blanked so its previous article does not show while the new
        // one loads.
        if (articleFragment != null) articleFragment.loadUrl("about:blank");
        showArticleFragment();
        pageNavigator.hideBar();
        articleFragment.loadUrl(str);
    }

    @Override
    public void openInAppBrowser(String str) {
        // Records the fragment visible before the browser opens, so returnToPreviousFragment can
        // go back to it.
        previousFragment = currentFragment;
        // Nav buttons are refreshed here only when a browser fragment already exists from an
        // earlier page.
        if (browserFragment != null) pageNavigator.updateNavButtons();
        pageNavigator.showNavigation();
        showBrowserFragment();
        browserFragment.loadUrl(str);
    }

    @Override
    public void openPdf(String str) {
        pdfSource = str;
        // The source is URL-encoded into the file parameter of the bundled pdf.js viewer, which
        // then opens in the in-app browser.
        openInAppBrowser("file:///android_asset/content/pdfjs/web/viewer.html" + "?file=" + UrlEncoder.encodeUrl(str));
    }

    @Override
    public void updateBrowserButtons() {
        // Nav buttons are refreshed only when navigateBack on an existing browser returns false.
        if (browserFragment != null && !browserFragment.navigateBack()) {
            pageNavigator.updateNavButtons();
        }
    }

    @Override
    public void reloadMain(String str) {
        showMainFragment();
        // Only records the cleaned URL; nothing is reloaded here.
        currentUrl = mainFragment.cleanUrl(str);
    }

    @Override
    public void setFullscreen(boolean active) {
        // Fullscreen hides the toolbar and locks the drawer closed so it cannot be swiped open;
        // leaving fullscreen restores both.
        if (active) {
            pageNavigator.hideBar();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            pageNavigator.showBar();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Goes back to the fragment recorded by openInAppBrowser, or to the main fragment when none
     * was recorded, then removes the browser. The toolbar is hidden again if an edition is open,
     * because editions show without it.
     */
    protected void returnToPreviousFragment() {
        if (previousFragment == null) {
            showMainFragment();
        } else {
            switchFragment(previousFragment);
        }
        if (wrapperShown) {
            pageNavigator.hideBar();
        }
        removeBrowserFragment();
    }

    @Override
    public void showModal(String[] args) {
        // args holds the title, the message and then the button labels. At least one label is
        // required, because the last label is always read.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(args[0])
                .setMessage(args[1]);
        // Each button reports its position in this label list back to the side page. Example:
        // labels [A, B, C] give neutral A as 0, negative B as 1 and positive C as 2. Labels [A, B]
        // give negative A as 0 and positive B as 1.
        final String[] buttonLabels = Arrays.copyOfRange(args, 2, args.length);
        builder.setPositiveButton(buttonLabels[buttonLabels.length - 1], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sideFragment.callJavascript("AppApi.modal.callActionWithIndex", Integer.toString(buttonLabels.length - 1));
            }
        });
        if (buttonLabels.length >= 2) {
            builder.setNegativeButton(buttonLabels[buttonLabels.length - 2], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sideFragment.callJavascript("AppApi.modal.callActionWithIndex", Integer.toString(buttonLabels.length - 2));
                }
            });
        }
        // The neutral button appears only with exactly three labels; with four or more, only the
        // last two labels get buttons.
        if (buttonLabels.length == 3) {
            builder.setNeutralButton(buttonLabels[buttonLabels.length - 3], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sideFragment.callJavascript("AppApi.modal.callActionWithIndex", Integer.toString(buttonLabels.length - 3));
                }
            });
        }
        // The dialog is built on the calling thread but shown through runOnUiThread, so callers
        // need not be on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    /**
     * Both arguments are string resource ids, resolved before the alert is built.
     */
    public void showErrorDialog(final int title, final int message) {
        showAlert(getString(title), getString(message));
    }

    private void showAlert(String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message);
        builder.setPositiveButton(R.string.error_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    AlertDialog openEditionDialog;

    @Override
    public void showOpenEditionModal(String[] labels) {
        // Avoid showing more than one dialog at a time
        if (openEditionDialog == null || !openEditionDialog.isShowing()) {
            // A stored choice answers the page directly and no dialog appears. The dialog is built
            // only when neither download nor open-live is stored.
            final EditionOpeningPreference preference = Reader.getSettings().getEditionOpeningPreference();

            if (preference.isDownload()) {
                sideFragment.callJavascript("AppApi.openEditionModal.download");
            } else if (preference.isOpenLive()) {
                sideFragment.callJavascript("AppApi.openEditionModal.openLive");
            } else {
                // labels supplies six strings in order: title, message, checkbox text, open-live,
                // download and cancel.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(labels[0]);
                builder.setMessage(labels[1]);

                View checkboxLayout = View.inflate(this, R.layout.checkbox, null);
                final CheckBox checkBox = (CheckBox) checkboxLayout.findViewById(R.id.checkbox);
                checkBox.setText(labels[2]);

                builder.setView(checkboxLayout);

                builder.setNegativeButton(labels[3], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sideFragment.callJavascript("AppApi.openEditionModal.openLive");
                        // A ticked checkbox stores the chosen action, so later calls skip the
                        // dialog; cancel never stores anything.
                        if (checkBox.isChecked()) {
                            preference.selectOpenLive();
                        }
                    }
                });
                builder.setPositiveButton(labels[4], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sideFragment.callJavascript("AppApi.openEditionModal.download");
                        if (checkBox.isChecked()) {
                            preference.selectDownload();
                        }
                    }
                });

                builder.setNeutralButton(labels[5], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sideFragment.callJavascript("AppApi.openEditionModal.cancel");
                    }
                });

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The field is assigned here on the UI thread, so the isShowing guard
                        // covers only calls made after this runs.
                        openEditionDialog = builder.create();
                        openEditionDialog.show();
                    }
                });
            }
        }
    }

    AlertDialog loginDialog;

    @Override
    public void showLoginBox(String[] data) {
        // Avoid showing more than one login dialog at a time
        if (loginDialog == null || !loginDialog.isShowing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // data supplies five strings in order: title, username hint, password hint,
            // reset-password label and login label.
            builder.setTitle(data[0]);
            View root = LayoutInflater.from(this).inflate(R.layout.layout_login, null);
            builder.setView(root);

            final EditText usernameField = (EditText) root.findViewById(R.id.usernameField);
            final EditText passwordField = (EditText) root.findViewById(R.id.passwordField);

            usernameField.setHint(data[1]);
            passwordField.setHint(data[2]);

            // These listeners are placeholders; the real handlers replace them once the dialog is
            // shown.
            builder.setNeutralButton(data[3], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // noop
                }
            });
            builder.setPositiveButton(data[4], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // noop
                }
            });

            // Clearing the field on dismiss lets the next showLoginBox build a fresh dialog.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    loginDialog = null;
                }
            });
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginDialog = builder.create();
                    loginDialog.show();
                    // getButton returns the buttons only after show. Replacing their click
                    // listeners keeps the dialog open on click, unlike builder listeners, which
                    // dismiss it; it stays up until dismissLogin runs or the user closes it.
                    loginDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPageScript("AppApi.session.resetPassword", Quoter.quote(usernameField.getText().toString()));
                        }
                    });
                    loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Username and password go to the side page's login script as quoted
                            // strings.
                            openPageScript("AppApi.session.login", Quoter.quote(usernameField.getText().toString()), Quoter.quote(passwordField.getText().toString()));
                        }
                    });
                }
            });
        }
    }

    @Override
    public void dismissLogin() {
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
    }

    @Override
    public void showLoginMessage(String message, boolean isError) {
        // With a static login page, the message goes to the main page's onLoginIssue with level
        // "error" or "info". Otherwise it appears in the status line of an open login dialog, and
        // it is dropped if none is showing.
        if (ConfigValues.getBoolean("useStaticLoginPage")) {
            runScriptWithArgs("onLoginIssue", Quoter.quote(message), isError ? "\"error\"" : "\"info\"");
        } else if (loginDialog != null && loginDialog.isShowing()) {
            TextView view = (TextView) loginDialog.findViewById(R.id.loginStatus);
            view.setVisibility(View.VISIBLE);
            view.setText(message);
        }
    }

    @Override
    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }
    @Override
    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }
    @Override
    public void showMainFragment() {
        if (mainFragment == null) {
            createMainFragment();
        }
        switchFragment(mainFragment);
    }
    public void showArticleFragment() {
        if (articleFragment == null) {
            createArticleFragment();
        }
        switchFragment(articleFragment);
        pageNavigator.hideBar();
    }
    public void showBrowserFragment() {
        if (browserFragment == null) {
            createBrowserFragment();
        }
        switchFragment(browserFragment);
    }
    @Override
    public void showSettings() {
        if (settingsFragment == null) {
            createSettingsFragment();
        }
        switchFragment(settingsFragment);
        pageNavigator.showDefault();
        pageNavigator.setDefaultTitle();
    }

    @Override
    public boolean launchIntent(Intent intent, int errorMessage) {
        boolean started = false;
        try {
            startActivity(intent);
            started = true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
        return started;
    }

    @Override
    public void startIntents(List<Intent> intents, int errorMessage) {
        try {
            // The whole list is launched as one stack; a missing handler shows the toast instead.
            startActivities(intents.toArray(new Intent[intents.size()]));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setLatestEdition(String edition) {
        latestEdition = edition;
        sendLatestEdition();
    }

    public void sendLatestEdition() {
        runScriptWithArgs("setLatestEdition", latestEdition);
    }

    @Override
    public void onMainPageFinished(String url) {
        // Fires once, for the page load started by the back button; other finished loads leave
        // pendingEdition untouched.
        if (pendingEdition != null && url.equals(pendingEdition)) {
            sendLatestEdition();
            pendingEdition = null;
        }
    }

    @Override
    public void sendUserCredentials() {
        // Credentials go to the main page only when configured and a saved session exists. The
        // session is URL-decoded before the email and password are read from it.
        if (ConfigValues.getBoolean("sendUserCredentialsToInAppPages")) {
            SessionManager sessionManager = Reader.getSessionManager();
            String encodedSession = sessionManager.loadSession();
            final String sessionJson = encodedSession == null ? "" : UrlDecoder.decodeUrl(encodedSession);
            if (!sessionJson.equals("")) {
                runScriptWithArgs("onUserCredentialsAvailable",
                        Quoter.quote(sessionManager.getEmail(sessionJson)),
                        Quoter.quote(sessionManager.getPassword(sessionJson)));
            }
        }
    }

    @Override
    public void login(String username, String password) {
        // Username and password arrive URL-encoded and are decoded and quoted before they reach
        // the side page.
        openPageScript("AppApi.session.login",
                Quoter.quote(UrlDecoder.decodeUrl(username)),
                Quoter.quote(UrlDecoder.decodeUrl(password)));
    }

    @Override
    public void resetPassword(String username) {
        openPageScript("AppApi.session.resetPassword",
                Quoter.quote(UrlDecoder.decodeUrl(username)));
    }

    @Override
    public void openExternal(String edition) {
        // edition is parsed as a long, so a non-numeric id throws NumberFormatException before any
        // purchase starts.
        launchPurchase(PurchaseUtils.editionSku(Long.parseLong(edition)));
    }

    @Override
    public void persistEditions(String username, boolean merge, String accessesJson) {
        // After the merge, access rights are recomputed from purchaseStore for the current user.
        AccessManager.INSTANCE.mergeFromJson(username, accessesJson, merge);
        updateAccessRights();
    }

    @Override
    public void onComplete() {
        AppLog.debug("BaseActivity", "Broadcast notification received - querying inventory.");
        queryInventory();
    }

    @Override
    public void loadUrl(String args) {
        // Handles a purchase verification result encoded as JSON. A request that never reached the
        // server marks every purchase failed, shows an alert and stops. A server-side failure
        // marks this edition's SKU failed, but processing continues to the access key and the
        // tagged branch below.
        PurchaseVerificationResult result = PurchaseVerificationResult.createFromEncodedJson(args);
        long editionId = result.getEditionId();
        if (!result.verificationSucceeded()) {
            if (result.requestFailedToSend()) {
                inventory.markAllFailed();
                AppLog.error("BaseActivity",
                        "Purchase verification request failed to send to server. " +
                                "Error status: " + result.getErrorStatus() + "; " +
                                "Error thrown: " + result.getErrorThrown());
                showAlert(
                        StringValues.getString("msg.error"),
                        result.getMessageForErrorStatus());
                return;
            }
            inventory.setVerificationState(PurchaseUtils.editionSku(editionId), Purchase.VerificationState.FAILED);
            AppLog.debug("BaseActivity", "Purchase verification failed on server for edition " + editionId + " with code " + result.getErrorCode());
        }
        if (result.hasAccessKey()) {
            purchaseStore.addKey(editionId, result.getAccessKey());
        }
        String sku = PurchaseUtils.editionSku(editionId);
        String purchaseVerificationType = result.getPurchaseVerificationType();
        // The tag set when verification was requested picks the follow-up. postPurchase marks the
        // SKU verified and pushes purchase data to both pages. postInventoryQuery records success
        // or failure and, in the finishVerification callback, refreshes prices, purchases and
        // access rights before updating the side page.
        if (purchaseVerificationType.equals("postPurchase")) {
            inventory.setVerificationState(sku, Purchase.VerificationState.VERIFIED);
            purchaseStore.updatePurchases(inventory.getVerifiedPurchases());
            sendPurchaseData();
            updatePurchaseData(String.valueOf(result.getEditionId()));
        } else if (purchaseVerificationType.equals("postInventoryQuery")) {
            Purchase.VerificationState verificationState = result.verificationSucceeded() ? Purchase.VerificationState.VERIFIED : Purchase.VerificationState.FAILED;
            inventory.finishVerification(sku, verificationState, new ActionCallback() {
                @Override
                public void onAction() {
                    purchaseStore.updatePrices(inventory.getSkuDetails());
                    purchaseStore.updatePurchases(inventory.getVerifiedPurchases());
                    updateAccessRights();
                    sendPurchaseData();
                }
            });
        }
    }

    @Override
    public void setStatus(boolean enable, String purchase) {
        // enable false always disables billing. The first enabling call while the state is null
        // parses the edition list and starts setup. Later calls with billing available only update
        // the list and resend it, and with billing disabled an enabling call changes nothing.
        if (!enable) {
            billingAvailable = false;
        } else if (billingAvailable == null) {
            purchaseStore = EditionList.parse(purchase);
            setUpBilling();
        } else if (billingAvailable && purchaseStore != null) {
            purchaseStore.updateFromJson(purchase);
            sendPurchaseData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result reaches the superclass only when a helper exists and does not claim it; with no
        // helper, results are not passed on.
        if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onDestroy() {
        AppLog.debug("BaseActivity", "Destroying activity...");
        super.onDestroy();

        // Unregistering is wrapped because it throws when the receiver is no longer registered.
        try {
            if (purchaseReceiver != null) {
                unregisterReceiver(purchaseReceiver);
            }
        } catch (Exception e) {
            AppLog.debug("BaseActivity", "Failed to unregister billingBroadcastReceiver - it was probably already unregistered");
        }
        AppLog.debug("BaseActivity", "Destroying billing helper.");
        if (billingHelper != null) {
            // The helper is cleared and billingAvailable reset to null, so later purchase
            // callbacks and queryInventory calls treat billing as gone.
            billingHelper.dispose();
            billingHelper = null;
            billingAvailable = null;
        }
    }
}
