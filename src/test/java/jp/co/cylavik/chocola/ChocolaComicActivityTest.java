/*
 * Tests the store activity by calling its WebViewClient and WebChromeClient directly, in the order
 * a real WebView calls them, because Robolectric's WebView loads no pages. A custom shadow records
 * postUrl so the login form's POST can be checked. The helpers tap, pageFinished and slideDrawer
 * stand in for a link tap, the page script's callback and the drawer animation. Each test starts
 * from a freshly launched activity and checks one area: toolbar and drawer, login state and its
 * redirects, search, external links, stylesheet interception, script confirm dialogs and the back
 * key's order.
 */
package jp.co.cylavik.chocola;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The store site in the app, with the WebView's callbacks driven as the real WebView drives them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChocolaComicActivityTest.ShadowPostingWebView.class)
public class ChocolaComicActivityTest {

    /** Robolectric's WebView, which also records the login form's POST. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Both stay null until the activity calls postUrl, and only the latest call is kept.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // The default charset is used, but the expected body is plain ASCII after URL
            // encoding.
            postedData = new String(postData);
        }
    }

    private ChocolaComicActivity activity;
    private WebView webView;
    private ShadowPostingWebView shadowWebView;
    private WebViewClient client;
    private DrawerLayout drawer;

    @Before
    public void start() throws Exception {
        // The cast holds only while the launcher activity is ChocolaComicActivity; otherwise every
        // test fails here.
        activity = (ChocolaComicActivity) AppStart.launch().get();
        webView = (WebView) activity.findViewById(R.id.webView);
        // Shadow.extract returns the shadow registered through @Config, which is why this cast
        // succeeds.
        shadowWebView = (ShadowPostingWebView) Shadow.extract(webView);
        // The activity sets its client during start-up; holding it lets the tests call its
        // callbacks directly.
        client = shadowWebView.getWebViewClient();
        drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    }

    /** A tap on a link: returns whether the WebView goes on to load url itself. */
    private boolean tap(String url) {
        // As with a real WebView, true means the app handled the URL itself, so no history entry
        // is pushed and onPageStarted is not called.
        if (client.shouldOverrideUrlLoading(webView, url)) {
            return false;
        }
        // Pushing the entry first makes getUrl and goBack see the new page, as after a real
        // navigation.
        shadowWebView.pushEntryToHistory(url);
        client.onPageStarted(webView, url, null);
        return true;
    }

    /** The page at url finishes loading, and its script reports the login image's src. */
    private void pageFinished(String url, String loginImageSrc) throws Exception {
        client.onPageFinished(webView, url);
        // Pins the exact script the activity injects; changing its selector or interface name in
        // the activity also requires changing it here.
        assertEquals("javascript:window.INTERFACE.processContent($(\"img[alt=ログイン]\").attr(\"src\"));",
                shadowWebView.getLastLoadedUrl());
        // A javascript: url runs in the page and does not navigate; the shadow takes it as the url.
        ReflectionHelpers.setField(shadowWebView, "originalUrl", url);
        // Looks up the object the activity registered under that name and calls its callback as
        // the page script would.
        Object page = shadowWebView.getJavascriptInterface(Constants.JAVASCRIPT_INTERFACE);
        Method processContent = page.getClass().getMethod("processContent", String.class);
        // setAccessible lets the call go through even when the object's class is not public.
        processContent.setAccessible(true);
        processContent.invoke(page, loginImageSrc);
        // Runs whatever the callback posted to the main thread, so menu changes are in place
        // before the assertions.
        shadowOf(getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private Menu drawerMenu() {
        return ((NavigationView) view(R.id.nav_view)).getMenu();
    }

    private Menu optionsMenu() {
        // Idling first runs any pending menu rebuild, so the items reflect the latest login state.
        shadowOf(getMainLooper()).idle();
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    /** Lets the drawer slide, as drawing would, until it is open or closed. */
    private void slideDrawer(boolean open) {
        // At most 200 steps of 16 ms, about 3.2 seconds of simulated time; both flags must match
        // the target, since a drawer can be partly visible while not yet fully open or not yet
        // fully closed.
        for (int i = 0; i < 200 && (drawer.isDrawerOpen(GravityCompat.START) != open || drawer.isDrawerVisible(GravityCompat.START) != open); i++) {
            // computeScroll advances the drawer's slide one step, as drawing a frame would.
            drawer.computeScroll();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // Only the open flag is asserted, so a loop that ran out of steps fails here.
        assertEquals(open, drawer.isDrawerOpen(GravityCompat.START));
    }

    private void openDrawer() {
        drawer.openDrawer(GravityCompat.START);
        slideDrawer(true);
    }

    private String startedUrl() {
        // Each call takes the next started intent off the queue; if nothing was started it returns
        // null and the next line throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void startLoadsTheTopPageWithToolbarAndDrawer() {
        // The first load is the top page, with JavaScript on, which the injected login-state
        // script needs.
        assertEquals(Constants.CHOCOLA_COMIC_URL, shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        Toolbar toolbar = (Toolbar) view(R.id.toolbar);
        assertEquals("メニューを開く", toolbar.getNavigationContentDescription());
        assertNotNull(drawerMenu().findItem(R.id.reg));
        assertEquals(View.GONE, view(R.id.search_area).getVisibility());
        assertEquals(View.GONE, view(R.id.login_area).getVisibility());

        webView.loadUrl(Constants.CHOCOLA_COMIC_FAQ_URL);
        TextView title = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbarTitle);
        assertEquals("ショコラコミック", title.getText().toString());
        // A tap on the toolbar title goes back to the top page from anywhere, here from the FAQ.
        title.performClick();
        assertEquals(Constants.CHOCOLA_COMIC_URL, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void progressBarShowsUntilThePageHasLoaded() {
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        ProgressBar progressBar = (ProgressBar) view(R.id.progressBar);
        // At 40 the bar shows with progress 40; at 100 it becomes INVISIBLE, not GONE, so the
        // layout keeps its space.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
    }

    @Test
    public void drawerItemsLoadTheirPagesOrOpenTheBrowser() {
        // pages and urls are parallel arrays: the item at index i must load the URL at index i.
        int[] pages = {R.id.top, R.id.reg, R.id.faq, R.id.contact, R.id.tos, R.id.legal, R.id.privacypolicy};
        String[] urls = {Constants.CHOCOLA_COMIC_URL, Constants.CHOCOLA_COMIC_REG_URL, Constants.CHOCOLA_COMIC_FAQ_URL,
                Constants.CHOCOLA_COMIC_CONTACT_URL, Constants.CHOCOLA_COMIC_TOS_URL, Constants.CHOCOLA_COMIC_LEGAL_URL,
                Constants.CHOCOLA_COMIC_PRIVACY_POLICY_URL};
        for (int i = 0; i < pages.length; i++) {
            openDrawer();
            // Showing the search panel before each item checks that choosing any item hides it.
            view(R.id.search_area).setVisibility(View.VISIBLE);
            assertTrue(drawerMenu().performIdentifierAction(pages[i], 0));
            assertEquals(urls[i], shadowWebView.getLastLoadedUrl());
            assertEquals(View.GONE, view(R.id.search_area).getVisibility());
            // Waiting for the drawer to close makes the next openDrawer start from a closed
            // drawer.
            slideDrawer(false);
        }

        // These two items open the browser instead, so the WebView's last load is still the
        // privacy policy from the loop's final step.
        drawerMenu().performIdentifierAction(R.id.official_site, 0);
        assertEquals(Constants.CHOCOLA_COMIC_OFFICIAL_URL, startedUrl());
        drawerMenu().performIdentifierAction(R.id.company, 0);
        assertEquals(Constants.COMPANY_URL, startedUrl());
        assertEquals(Constants.CHOCOLA_COMIC_PRIVACY_POLICY_URL, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void loginStateFromTheStorePagesSwapsTheMenus() throws Exception {
        // A login image src equal to LOG_OUT_BUTTON means logged in: registration leaves the
        // drawer, logout replaces login.
        pageFinished(Constants.CHOCOLA_COMIC_URL, Constants.LOG_OUT_BUTTON);
        assertNull(drawerMenu().findItem(R.id.reg));
        // The logged-in drawer has exactly nine items.
        assertEquals(9, drawerMenu().size());
        assertFalse(optionsMenu().findItem(R.id.menu_login).isVisible());
        assertTrue(optionsMenu().findItem(R.id.menu_logout).isVisible());
        drawerMenu().performIdentifierAction(R.id.my_page, 0);
        assertEquals(Constants.CHOCOLA_COMIC_MY_PAGE_URL, shadowWebView.getLastLoadedUrl());

        // The comic viewer runs the same script, with no login image: the state stays.
        String viewer = Constants.VIEWER_URL_PREFIX + "book/1";
        assertTrue(tap(viewer));
        pageFinished(viewer, null);
        assertNotNull(drawerMenu().findItem(R.id.my_page));

        // Any other image src means logged out, and the menus swap back.
        pageFinished(Constants.CHOCOLA_COMIC_URL, Constants.CHOCOLA_COMIC_URL + "img/btn_login.png");
        assertNull(drawerMenu().findItem(R.id.my_page));
        assertNotNull(drawerMenu().findItem(R.id.reg));
        assertTrue(optionsMenu().findItem(R.id.menu_login).isVisible());
        assertFalse(optionsMenu().findItem(R.id.menu_logout).isVisible());
    }

    @Test
    public void optionsMenuLogsInAndLogsOutToTheTopPage() throws Exception {
        // Login loads the site's login page in the WebView.
        optionsMenu().performIdentifierAction(R.id.menu_login, 0);
        assertEquals(Constants.CHOCOLA_COMIC_LOGIN_URL, shadowWebView.getLastLoadedUrl());

        pageFinished(Constants.CHOCOLA_COMIC_URL, Constants.LOG_OUT_BUTTON);
        optionsMenu().performIdentifierAction(R.id.menu_logout, 0);
        assertEquals(Constants.CHOCOLA_COMIC_LOGOUT_URL, shadowWebView.getLastLoadedUrl());
        // The site then redirects to its login page: the app goes to the top page instead, once.
        assertFalse(tap(Constants.CHOCOLA_COMIC_LOGIN_URL));
        assertEquals(Constants.CHOCOLA_COMIC_URL, shadowWebView.getLastLoadedUrl());
        assertEquals(View.GONE, view(R.id.login_area).getVisibility());
        // The redirect to the top page happens only once; the second login-page tap shows the
        // app's own login form instead.
        assertFalse(tap(Constants.CHOCOLA_COMIC_LOGIN_URL));
        assertEquals(View.VISIBLE, view(R.id.login_area).getVisibility());
    }

    @Test
    public void loginFormPostsAndReturnsOnceToThePageThatLedThere() {
        // The titles page is the one remembered as leading to the login page.
        assertTrue(tap(Constants.CHOCOLA_COMIC_TITLES_URL));
        assertFalse(tap(Constants.CHOCOLA_COMIC_LOGIN_URL));
        assertEquals(View.VISIBLE, view(R.id.login_area).getVisibility());

        ((EditText) view(R.id.email)).setText("reader@example.com");
        ((EditText) view(R.id.password)).setText("p&ss word");
        ((ViewGroup) view(R.id.login_area)).getChildAt(2).performClick();
        // Submitting hides the form and posts the credentials to the auth URL.
        assertEquals(View.GONE, view(R.id.login_area).getVisibility());
        assertEquals(Constants.CHOCOLA_COMIC_AUTH_URL, shadowWebView.postedUrl);
        // Form URL encoding: "@" becomes %40, "&" becomes %26 and a space becomes "+".
        assertEquals("username=reader%40example.com&password=p%26ss+word", shadowWebView.postedData);

        // The auth url itself loads; the page after it goes back to the remembered page, once.
        String loaded = shadowWebView.getLastLoadedUrl();
        // The auth URL's own page start loads nothing new.
        client.onPageStarted(webView, Constants.CHOCOLA_COMIC_AUTH_URL, null);
        assertEquals(loaded, shadowWebView.getLastLoadedUrl());
        client.onPageStarted(webView, Constants.CHOCOLA_COMIC_MY_PAGE_URL, null);
        // The next page start after auth goes back to the remembered titles page.
        assertEquals(Constants.CHOCOLA_COMIC_TITLES_URL, shadowWebView.getLastLoadedUrl());
        assertTrue(tap(Constants.CHOCOLA_COMIC_FAQ_URL));
        // tap never calls loadUrl, so an unchanged last load shows that the FAQ was not
        // redirected: the remembered page was used once.
        assertEquals(Constants.CHOCOLA_COMIC_TITLES_URL, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void loginFromRegistrationReturnsToTheTopPageAndGoKeyLogsIn() {
        // From the registration page the login goes back to the top page instead of returning to
        // registration.
        assertTrue(tap(Constants.CHOCOLA_COMIC_REG_URL));
        assertFalse(tap(Constants.CHOCOLA_COMIC_LOGIN_URL));
        ((TextView) view(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_GO);
        // The keyboard's GO action submits the form like the button does.
        assertEquals(Constants.CHOCOLA_COMIC_AUTH_URL, shadowWebView.postedUrl);
        assertEquals(View.GONE, view(R.id.login_area).getVisibility());
        client.onPageStarted(webView, Constants.CHOCOLA_COMIC_MY_PAGE_URL, null);
        assertEquals(Constants.CHOCOLA_COMIC_URL, shadowWebView.getLastLoadedUrl());

        // A request for the login page, as the WebView asks before loading it, shows the form too.
        assertNull(client.shouldInterceptRequest(webView, Constants.INTERCEPT_LOGIN_URL));
        // A null response lets the request go on; the login form is shown as a side effect.
        assertEquals(View.VISIBLE, view(R.id.login_area).getVisibility());
    }

    @Test
    public void searchPanelLoadsTheEncodedQuery() {
        optionsMenu().performIdentifierAction(R.id.menu_search, 0);
        assertEquals(View.VISIBLE, view(R.id.search_area).getVisibility());
        EditText field = (EditText) view(R.id.search_field);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(field, 0);
        // "a b" is sent as "a+b" and, below, "c&d" as "c%26d".
        field.setText("a b");
        ((ViewGroup) view(R.id.search_area)).getChildAt(1).performClick();
        assertEquals(Constants.CHOCOLA_COMIC_SEARCH_URL + "a+b", shadowWebView.getLastLoadedUrl());
        assertEquals(View.GONE, view(R.id.search_area).getVisibility());
        // Searching also hides the soft keyboard opened above.
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        field.setText("c&d");
        // The keyboard's search action submits like the button.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Constants.CHOCOLA_COMIC_SEARCH_URL + "c%26d", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void officialSiteAndCheckoutOpenInTheBrowser() {
        for (String url : new String[] {Constants.CHOCOLA_COMIC_OFFICIAL_URL, Constants.RAKUTEN_CHECKOUT_URL}) {
            // Each URL opens in the browser, and the WebView stays on the top page because no
            // history entry was pushed.
            assertFalse(tap(url));
            assertEquals(url, startedUrl());
            assertEquals(Constants.CHOCOLA_COMIC_URL, webView.getUrl());
        }
    }

    @Test
    public void comicViewerHidesTheToolbarUntilAnotherPage() {
        // The comic viewer hides the toolbar and progress bar layout; any other page shows them
        // again.
        assertTrue(tap(Constants.VIEWER_URL_PREFIX + "book/1"));
        assertEquals(View.GONE, view(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, view(R.id.progressBarLayout).getVisibility());
        assertTrue(tap(Constants.CHOCOLA_COMIC_URL));
        assertEquals(View.VISIBLE, view(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.progressBarLayout).getVisibility());
    }

    @Test
    public void siteStylesheetIsReplacedByTheAppsOwnOrKeptWhenItsServerIsDown() throws Exception {
        // The query string does not stop the stylesheet from being matched.
        String siteCss = Constants.CHOCOLA_COMIC_URL + "css/site.css?v=2";
        // The stub server serves files from stubs/www, including the app's replacement stylesheet.
        StubServer server = new StubServer(new File("stubs/www"));
        server.start();
        try {
            WebResourceResponse response = client.shouldInterceptRequest(webView, siteCss);
            assertEquals("text/css", response.getMimeType());
            // One read into 4096 bytes must return the whole stylesheet for the comparison to
            // hold.
            byte[] css = new byte[4096];
            int length = response.getData().read(css);
            assertEquals(new String(Files.readAllBytes(new File("stubs/www/store.manga-shop.example/css/android_app.css").toPath())),
                    new String(css, 0, length));
        } finally {
            server.stop();
        }
        // With the server stopped the client returns null, so the WebView loads the site's own
        // stylesheet.
        assertNull(client.shouldInterceptRequest(webView, siteCss));
        // Only the site's own stylesheet is replaced; other CSS files pass through.
        assertNull(client.shouldInterceptRequest(webView, Constants.CHOCOLA_COMIC_URL + "css/other.css"));
    }

    @Test
    public void confirmDialogAnswersTheScript() {
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // A one-element array lets the anonymous receiver hand the result back to the loop.
            final boolean[] confirmed = new boolean[1];
            JsResult result = new JsResult(new JsResult.ResultReceiver() {
                @Override
                public void onJsResultComplete(JsResult result) {
                    confirmed[0] = result.getResult();
                }
            });
            // True tells the WebView that the app shows the dialog and will answer the result.
            assertTrue(shadowWebView.getWebChromeClient().onJsConfirm(webView, Constants.CHOCOLA_COMIC_URL, "本棚から削除しますか？", result));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("本棚から削除しますか？", shadowOf(dialog).getMessage().toString());
            // The positive button reads はい and the negative one キャンセル.
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? "はい" : "キャンセル", dialog.getButton(button).getText().toString());
            dialog.getButton(button).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, confirmed[0]);
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE, shadowOf(result).wasCancelled());
        }

        // Dismissed with the back key or a touch outside: the script is answered as cancelled.
        JsResult dismissed = new JsResult(null);
        shadowWebView.getWebChromeClient().onJsConfirm(webView, Constants.CHOCOLA_COMIC_URL, "本棚から削除しますか？", dismissed);
        // Cancelling the dialog, as back or an outside touch does, answers the script as
        // cancelled.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(dismissed).wasCancelled());
    }

    @Test
    public void backClosesDrawerSearchAndLoginFormThenGoesBackThenFinishes() {
        // The FAQ becomes the remembered page and the login form is showing.
        assertTrue(tap(Constants.CHOCOLA_COMIC_FAQ_URL));
        assertFalse(tap(Constants.CHOCOLA_COMIC_LOGIN_URL));
        view(R.id.search_area).setVisibility(View.VISIBLE);
        // The toolbar is hidden to check that closing the drawer shows it again.
        view(R.id.toolbar).setVisibility(View.GONE);
        openDrawer();

        // The first back only closes the drawer; the search panel stays.
        activity.onBackPressed();
        slideDrawer(false);
        assertEquals(View.VISIBLE, view(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.search_area).getVisibility());

        // The second back closes the search panel; the login form stays.
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.search_area).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.login_area).getVisibility());

        // The third back closes the login form and forgets the remembered page.
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.login_area).getVisibility());
        // The remembered page is dropped: the next page start is not redirected.
        client.onPageStarted(webView, Constants.CHOCOLA_COMIC_TOS_URL, null);
        // The last load is still the initial top page.
        assertEquals(Constants.CHOCOLA_COMIC_URL, shadowWebView.getLastLoadedUrl());

        assertTrue(tap(Constants.CHOCOLA_COMIC_TOS_URL));
        activity.onBackPressed();
        // Back now calls goBack exactly once, returning to the FAQ without finishing.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertEquals(Constants.CHOCOLA_COMIC_FAQ_URL, webView.getUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The next back finishes the activity instead of going back again.
        assertTrue(activity.isFinishing());
    }
}
