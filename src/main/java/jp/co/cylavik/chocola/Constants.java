/*
 * Holds the fixed strings the comic activity relies on: site pages loaded into the WebView, pages
 * it opens in an external browser instead, the stylesheet it swaps in, the viewer prefix that
 * hides the toolbar, and the name page script uses to call into Java. Most site addresses are the
 * store root with a path appended.
 */
package jp.co.cylavik.chocola;

public class Constants {
	
	public static final String LOG_TAG = "CHOCOLA";

	public static final String RECOMMENDED_APPS_URL = "http://apps.publisher.example/osusume";

	/**
	 * Keep the trailing slash, because each path below is appended directly to this root.
	 */
	public static final String CHOCOLA_COMIC_URL = "https://store.manga-shop.example/";

	// /genre
	public static final String CHOCOLA_COMIC_GENRES_URL = CHOCOLA_COMIC_URL + "genre";

	// /latest
	public static final String CHOCOLA_COMIC_NEW_ARRIVALS_URL = CHOCOLA_COMIC_URL + "latest";

	// /ranking
	public static final String CHOCOLA_COMIC_RANKING_URL = CHOCOLA_COMIC_URL + "ranking";

	// /authors/1
	public static final String CHOCOLA_COMIC_AUTHORS_URL = CHOCOLA_COMIC_URL + "authors/1";

	// /books
	public static final String CHOCOLA_COMIC_TITLES_URL = CHOCOLA_COMIC_URL + "books";

	// /user
	public static final String CHOCOLA_COMIC_MY_PAGE_URL = CHOCOLA_COMIC_URL + "user";

	// /login
	public static final String CHOCOLA_COMIC_LOGIN_URL = CHOCOLA_COMIC_URL + "login";

	// /reg
	public static final String CHOCOLA_COMIC_REG_URL = CHOCOLA_COMIC_URL + "reg";

	// /contract
	public static final String CHOCOLA_COMIC_TOS_URL = CHOCOLA_COMIC_URL + "contract";

	// /legal
	public static final String CHOCOLA_COMIC_LEGAL_URL = CHOCOLA_COMIC_URL + "legal";

	// /qanda
	public static final String CHOCOLA_COMIC_FAQ_URL = CHOCOLA_COMIC_URL + "qanda";

	// /contact
	public static final String CHOCOLA_COMIC_CONTACT_URL = CHOCOLA_COMIC_URL + "contact";

	// /logout
	public static final String CHOCOLA_COMIC_LOGOUT_URL = CHOCOLA_COMIC_URL + "logout";

	// /advsearchsettings
	public static final String CHOCOLA_COMIC_ADV_SEARCH_URL = CHOCOLA_COMIC_URL + "advsearchsettings";

	// /books/search?q=
	public static final String CHOCOLA_COMIC_SEARCH_URL = CHOCOLA_COMIC_URL + "books/search?q=";

	/**
	 * Login credentials are posted here, and onPageStarted skips its redirect-after-login check
	 * for this exact address.
	 */
	public static final String CHOCOLA_COMIC_AUTH_URL = CHOCOLA_COMIC_URL + "login/auth";

	public static final String CHOCOLA_COMIC_PRIVACY_POLICY_URL = CHOCOLA_COMIC_URL + "privacypolicy";

	public static final String CHOCOLA_COMIC_OFFICIAL_URL = "https://manga-shop.example/";

	public static final String CHOCOLA_COMIC_CSS_URL = CHOCOLA_COMIC_URL + "css/android_app.css";

	/**
	 * This is matched with contains, so any request URL that holds this text is served the
	 * stylesheet above instead.
	 */
	public static final String INTERCEPT_CSS_URL = "site.css";

	public static final String INTERCEPT_LOGIN_URL = CHOCOLA_COMIC_URL + "login";

	/**
	 * An img src equal to this marks the user as logged in; any other value, including none, marks
	 * them as logged out.
	 */
	public static final String LOG_OUT_BUTTON = CHOCOLA_COMIC_URL + "img/btn_logout.png";

	public static final String VIEWER_URL_PREFIX = "http://bs.cdcviewer.jp/";

	public static final String RAKUTEN_CHECKOUT_URL = "http://checkout.rakuten.co.jp/";

	/**
	 * This must match the window.INTERFACE name used in the script that onPageFinished runs.
	 */
	public static final String JAVASCRIPT_INTERFACE = "INTERFACE";

	public static final String COMPANY_URL = "http://www.publisher.example";

    public static final int SPLASH_TIME_OUT = 1500;
}
