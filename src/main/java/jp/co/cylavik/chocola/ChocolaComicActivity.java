package jp.co.cylavik.chocola;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.net.URLEncoder;

import jp.co.cylavik.chocola.activity.GCMMainActivity;

/**
 * Hosts the store site in a WebView and adds native parts around it. The page's script reports the
 * login state, which swaps the drawer and options menus. The site's login page is replaced by a
 * native login form, and the app can return to the page that led to login.
 */
public class ChocolaComicActivity extends GCMMainActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private Toolbar toolbar;

    private WebView webView;

    private RelativeLayout progressBarLayout;

    // If we navigate around the website with Javascript, we will track
    // this as the original url.  For example, a sign in request to login on CC login.
    // If the user presses on the login button, while in a 3rd party comic HTML5 viewer
    // session, this is the url we will redirect to after login..
    private String urlToLoadAfterLoginButtonPressed = "";

    private boolean loggedIn = false;

    // If the user presses the logout button, the site sends us to the login page;
    // we want to go to the top page instead.  If this is set, we can deal with
    // the case accordingly.
    private boolean logoutPressed = false;

    public void onCreate (final Bundle savedInstanceState) {

        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chocola_comic);

        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Open drawer from the left
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        webView = (WebView) findViewById(R.id.webView);

        progressBarLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);

        // Run the search when the user presses the search key
        final TextView searchTextView = (TextView)findViewById(R.id.search_field);
        searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // When the search button is pressed on the keyboard.
                    searchButtonClicked(null);
                }
                return handled;
            }
        });

        // Make the enter key advance to the next field during login
        final TextView emailTextView = (TextView)findViewById(R.id.email);
        final TextView passwordTextView = (TextView)findViewById(R.id.password);
        emailTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                final boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // When the next button is pressed on the keyboard.
                    passwordTextView.performClick();
                }
                return handled;
            }
        });

        // Make the enter key do the same as pressing the login button >
        passwordTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                final boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // When the go button is pressed on the keyboard.
                    loginButtonClicked(null);
                }
                return handled;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);

        final Activity activity = this;

        // The WebView calls these methods on its own background thread, not the UI thread. So all
        // view and menu work is posted with runOnUiThread.
        class JavaScriptInterface {
            @JavascriptInterface
            public void processContent (final String imageSource) {

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Only the Chocola Comic site reports the login state.
                        final String currentUrl = webView.getUrl();
                        // Other hosts, such as the comic viewer, run the same onPageFinished
                        // script and would report a false logged-out state.
                        if (currentUrl == null || !currentUrl.startsWith(Constants.CHOCOLA_COMIC_URL)) {
                            return;
                        }

                        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

                        final Menu navigationViewMenu = navigationView.getMenu();

                        // The Log Out button html has a different img src depending on if you are logged in or not.
                        if (Constants.LOG_OUT_BUTTON.equals(imageSource)) {
                            loggedIn = true;

                            // inflateMenu adds to the existing items, so the menu must be cleared
                            // first or the entries repeat.
                            navigationViewMenu.clear();

                            navigationView.inflateMenu(R.menu.activity_chocola_comic_drawer_logged_in);
                        } else {
                            loggedIn = false;

                            navigationViewMenu.clear();

                            navigationView.inflateMenu(R.menu.activity_chocola_comic_drawer_logged_out);
                        }

                        // Triggers onPrepareOptionsMenu, which shows either the login item or the
                        // logout item based on loggedIn.
                        invalidateOptionsMenu();
                    }
                });
            }
        }

        // This name must match the window.INTERFACE object used in the onPageFinished script.
        webView.addJavascriptInterface(new JavaScriptInterface(), Constants.JAVASCRIPT_INTERFACE);

        // Show a native progress bar.
        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            /**
             * Show a progress bar.
             */
            public void onProgressChanged(final WebView myWebView, final int progress) {

                // Progress runs from 0 to 100, and the bar hides only once the page is fully
                // loaded.
                if (progress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                progressBar.setProgress(progress);
            }

            /**
              * Override the Javascript confirm dialog box
              * This is notably used when a user removes an item
              * from their bookshelf.
              */
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // Returning true means the app owns the dialog. The page script stays blocked
                // until result.confirm() or result.cancel() is called.
                new AlertDialog.Builder(ChocolaComicActivity.this)
                        .setTitle("ショコラコミック")
                        .setMessage(message)
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create().show();

                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            /**
             * We want specific URLs to launch outside of the app in a browser.
             */
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

                // Returning true stops the WebView from loading the url itself. The branches that
                // redirect also call stopLoading and loadUrl on the UI thread.
                boolean returnValue = false;

                // If we are logged in on the HTML5 3rd party viewer and we press login, we want to redirect
                // back to that 3rd party viewer.
                if (!urlToLoadAfterLoginButtonPressed.isEmpty()) {
                    if (!urlToLoadAfterLoginButtonPressed.equals(url)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                webView.stopLoading();
                                webView.loadUrl(urlToLoadAfterLoginButtonPressed);
                            }
                        });

                        returnValue = true;
                    }

                    urlToLoadAfterLoginButtonPressed = "";

                } else if (url.equals(Constants.CHOCOLA_COMIC_LOGIN_URL)) {
                    // If the user has pressed the logout button we want the user be taken to the top page instead of the login page.
                    if (logoutPressed) {
                        logoutPressed = false;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                webView.stopLoading();
                                webView.loadUrl(Constants.CHOCOLA_COMIC_URL);
                            }
                        });
                    // The user has pressed the login button
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                                // getOriginalUrl is the page that led to login. The registration
                                // page maps to the top page so a login does not send the user back
                                // to registration.
                                urlToLoadAfterLoginButtonPressed = webView.getOriginalUrl();

                                if (urlToLoadAfterLoginButtonPressed.equals(Constants.CHOCOLA_COMIC_REG_URL)) {
                                    urlToLoadAfterLoginButtonPressed = Constants.CHOCOLA_COMIC_URL;
                                }

                                webView.stopLoading();


                                final LinearLayout loginArea = (LinearLayout) findViewById(R.id.login_area);
                                loginArea.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    returnValue = true;
                } else if (url.equals(Constants.CHOCOLA_COMIC_OFFICIAL_URL) || url.equals(Constants.RAKUTEN_CHECKOUT_URL)) {
                    // These urls open in an external browser, and the WebView stays on the current
                    // page.
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);

                    returnValue =  true;
                } else if (url.startsWith(Constants.VIEWER_URL_PREFIX)) {
                    // Hide the toolbar, so that when we swipe up or down to turn pages and the toolbar won't appear as though the user triggered the showing of ActionBar.
                    toolbar.setVisibility(View.GONE);
                    progressBarLayout.setVisibility(View.GONE);
                } else {
                    // If the toolbar has hidden due to use of a comic viewer, make it visible again.
                    toolbar.setVisibility(View.VISIBLE);
                    progressBarLayout.setVisibility(View.VISIBLE);
                }

                return returnValue;
            }

            @Override
            /**
             * Handle if the user has backed out of a reader session while logged in
             * clicked on login, then didn't log in.
             */
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                // The login POST to the auth url must finish. The pending redirect is applied at
                // the next page start after it.
                if (!url.equals(Constants.CHOCOLA_COMIC_AUTH_URL)) {
                    if (!urlToLoadAfterLoginButtonPressed.isEmpty()) {
                        if (!urlToLoadAfterLoginButtonPressed.equals(url)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    webView.stopLoading();
                                    webView.loadUrl(urlToLoadAfterLoginButtonPressed);
                                }
                            });
                        }

                        urlToLoadAfterLoginButtonPressed = "";
                    }
                }
            }

            @Override
            /**
             * Use our own CSS on the Chocola Comic website.
             */
            public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
                WebResourceResponse webResourceResponse = null;

                // This is a substring match, so any request url containing the name is replaced.
                if (url.contains(Constants.INTERCEPT_CSS_URL)) {
                    try {
                        // Replace the site CSS with the app-specific stylesheet.
                        webResourceResponse = new WebResourceResponse("text/css", "UTF-8", new URL(Constants.CHOCOLA_COMIC_CSS_URL).openStream());
                    } catch (Exception exception) {
                        // Fall back to the original stylesheet.
                    }
                // Show the native login form instead of the login page, and
                // track the url that lead to the login page for
                // login while in a 3rd party HTML5 reader.
                } else if (url.equals(Constants.INTERCEPT_LOGIN_URL)) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {

                            urlToLoadAfterLoginButtonPressed = webView.getOriginalUrl();

                            webView.stopLoading();

                            final LinearLayout loginArea = (LinearLayout) findViewById(R.id.login_area);
                            loginArea.setVisibility(View.VISIBLE);
                        }
                    });

                }

                return webResourceResponse;
            }

            @Override
            /**
             * Get the image src for the Log in / Log out button
             * this will determine if the user is logged in or not.
             */
            public void onPageFinished(WebView view, final String url) {
                // The script depends on the page providing jQuery as $. If no image matches, attr
                // yields undefined, which arrives as null in processContent.
                view.loadUrl("javascript:window.INTERFACE.processContent($(\"img[alt=ログイン]\").attr(\"src\"));");
            }
        });

        webView.loadUrl(Constants.CHOCOLA_COMIC_URL);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled (false);
        actionBar.setDisplayShowCustomEnabled(true);
        final View customView = getLayoutInflater().inflate(R.layout.actionbar_title, null);
        final TextView customTitle = (TextView)customView.findViewById(R.id.actionbarTitle);
        customTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                webView.loadUrl(Constants.CHOCOLA_COMIC_URL);
            }
        });
        actionBar.setCustomView(customView);
    }

    @Override
    public void onBackPressed() {

        // The toolbar may disappear while viewing a comic, ensure it is visible when going back.
        toolbar.setVisibility(View.VISIBLE);
        progressBarLayout.setVisibility(View.VISIBLE);

        final LinearLayout searchArea = (LinearLayout) findViewById(R.id.search_area);

        final LinearLayout loginArea = (LinearLayout) findViewById(R.id.login_area);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Back first closes the topmost native layer: the drawer, then the search panel, then the
        // login form. Only after that does it navigate history or finish.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (searchArea.getVisibility() == View.VISIBLE) {
            searchArea.setVisibility(View.GONE);
        } else if (loginArea.getVisibility() == View.VISIBLE) {
            loginArea.setVisibility(View.GONE);
            // Dismissing the login form also drops the pending return url, so a later navigation
            // is not redirected.
            urlToLoadAfterLoginButtonPressed = "";
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                ChocolaComicActivity.this.finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu (final Menu menu) {

        getMenuInflater().inflate(R.menu.chocola_comic, menu);

        return true;
    }

    @Override
    /**
     * Chocola Comic has a different front page when the user is
     * logged in, the menu for logged in + logged out are
     * different, reflect that.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Both items come from R.menu.chocola_comic and only change visibility here. The menu
        // itself is never rebuilt.
        final MenuItem loginMenuItem = menu.findItem(R.id.menu_login);

        final MenuItem logoutMenuItem = menu.findItem(R.id.menu_logout);

        if (loggedIn) {
            loginMenuItem.setEnabled(false).setVisible(false);
            logoutMenuItem.setEnabled(true).setVisible(true);
        } else {
            loginMenuItem.setEnabled(true).setVisible(true);
            logoutMenuItem.setEnabled(false).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected (final MenuItem item) {

        final int id = item.getItemId();

        // Any options item closes both panels before it is handled.
        final LinearLayout searchArea = (LinearLayout) findViewById(R.id.search_area);
        searchArea.setVisibility(View.GONE);

        final LinearLayout loginArea = (LinearLayout) findViewById(R.id.login_area);
        loginArea.setVisibility(View.GONE);

        switch (id) {
            case R.id.menu_search:
                searchArea.setVisibility(View.VISIBLE);

                break;
            case R.id.menu_login:
                webView.loadUrl(Constants.CHOCOLA_COMIC_LOGIN_URL);

                break;
            case R.id.menu_logout:
                // The flag is set before loading so the login-page redirect after logout goes to
                // the top page instead.
                logoutPressed = true;

                webView.loadUrl(Constants.CHOCOLA_COMIC_LOGOUT_URL);

                break;
            default:
                Toast.makeText(this, "Not implemented", Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    /**
     * Navigation Drawer item selection.
     */

    public boolean onNavigationItemSelected(final MenuItem item) {
        // Handle navigation view item clicks here.
        final int id = item.getItemId();

        final LinearLayout searchArea = (LinearLayout) findViewById(R.id.search_area);
        searchArea.setVisibility(View.GONE);

        switch(id) {
            case R.id.top:
                webView.loadUrl(Constants.CHOCOLA_COMIC_URL);
                break;
            case R.id.my_page:
                webView.loadUrl(Constants.CHOCOLA_COMIC_MY_PAGE_URL);
                break;
            case R.id.reg:
                webView.loadUrl(Constants.CHOCOLA_COMIC_REG_URL);
                break;
            case R.id.official_site:
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.CHOCOLA_COMIC_OFFICIAL_URL));
                startActivity(intent);
                break;
            case R.id.faq:
                webView.loadUrl(Constants.CHOCOLA_COMIC_FAQ_URL);
                break;
            case R.id.contact:
                webView.loadUrl(Constants.CHOCOLA_COMIC_CONTACT_URL);
                break;
            case R.id.tos:
                webView.loadUrl(Constants.CHOCOLA_COMIC_TOS_URL);
                break;
            case R.id.legal:
                webView.loadUrl(Constants.CHOCOLA_COMIC_LEGAL_URL);
                break;
            case R.id.privacypolicy:
                webView.loadUrl(Constants.CHOCOLA_COMIC_PRIVACY_POLICY_URL);
                break;
            case R.id.company:
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.COMPANY_URL));
                startActivity(browserIntent);
                break;
            default:
                Toast.makeText(this, "Not implemented", Toast.LENGTH_SHORT).show();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    public void searchButtonClicked(final View v) {

        Helpers.hideOnScreenKeyboard(this);

        final LinearLayout searchArea = (LinearLayout) findViewById(R.id.search_area);
        searchArea.setVisibility(View.GONE);

        final EditText editText = (EditText)findViewById(R.id.search_field);

        final String query = editText.getText().toString();

        // URLEncoder turns spaces into '+' and escapes non-ASCII as UTF-8 bytes, for example "a b"
        // becomes "a+b". UTF-8 is always supported, so the fallback is not reached in practice.
        String encodedQuery = query;
        try {
            encodedQuery = URLEncoder.encode(query, "utf-8");
        } catch (final Exception exception) {
            // Fall back to the raw query.
        }

        webView.loadUrl (Constants.CHOCOLA_COMIC_SEARCH_URL + encodedQuery);

    }

    public void loginButtonClicked(final View v) {

        Helpers.hideOnScreenKeyboard(this);

        final LinearLayout loginArea = (LinearLayout) findViewById(R.id.login_area);
        loginArea.setVisibility(View.GONE);

        final EditText emailEditText = (EditText)findViewById(R.id.email);

        final String email = emailEditText.getText().toString();

        final EditText passwordEditText = (EditText)findViewById(R.id.password);

        final String password = passwordEditText.getText().toString();

        byte[] postData = null;

        try {
            postData = ("username=" + URLEncoder.encode(email, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8")).getBytes();
        } catch (final Exception exception) {
        }

        // onPageStarted skips this url, so a pending return redirect waits until the login
        // response leads to the next page.
        webView.postUrl(Constants.CHOCOLA_COMIC_AUTH_URL, postData);
    }
}
