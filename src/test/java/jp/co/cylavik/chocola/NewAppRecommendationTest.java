/*
 * Tests the app's new-app recommendation alert by writing a new-app JSON file where StubServer
 * serves it, starting the app, and checking the alert, the market intent and the preferences. Each
 * test runs its own StubServer over a fresh temporary folder. startApp waits until the app either
 * shows an alert or stores a new version in preferences, so that assertions run after the app's
 * check has ended.
 */
package jp.co.cylavik.chocola;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * The new-app recommendation, checked at each start of the app against the publisher's current
 * new-app information, which each test publishes on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewAppRecommendationTest {

    @Rule
    public TemporaryFolder www = new TemporaryFolder();

    private StubServer server;

    /**
     * The tests read the app's start counter and stored new-app version straight from this
     * preferences file.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("CNT", Activity.MODE_PRIVATE);

    @Before
    public void startServer() throws Exception {
        server = new StubServer(www.getRoot());
        server.start();
    }

    @After
    public void stopServer() {
        // Frees both ports so the next test's startServer can bind them again.
        server.stop();
    }

    private void publish(int version, String infoType, String showAlertApp, boolean isTest) throws Exception {
        // StubServer answers with the file at root, then host, then path, so this file is what the
        // app gets from the publisher's host at /NewAppInfoGenerator/json/show.
        File show = new File(www.getRoot(), "app.sample-vendor.example/NewAppInfoGenerator/json/show");
        show.getParentFile().mkdirs();
        // showAlertApp goes into the ShowAlertApps list next to com.example.other, so a test
        // decides whether this app is among those meant to alert.
        Files.write(show.toPath(), ("{\"NewAppInfoVersion\": " + version + ", \"NewAppName\": \"新着コミック\","
                + " \"NewAppPackageName\": \"com.example.newcomic\", \"ShowAlertApps\": [\"com.example.other\", \""
                + showAlertApp + "\"], \"InfoType\": \"" + infoType + "\", \"isTest\": " + isTest + "}").getBytes("UTF-8"));
    }

    /** Starts the app; returns the alert it shows, or null once it has stored the version it got or after 3 s. */
    private AlertDialog startApp() throws Exception {
        ShadowAlertDialog.reset();
        // A stored version that differs from this one marks the end of the app's check.
        int storedBefore = preferences.getInt("NewAppInfoVersion", -1);
        AppStart.launch();
        // There are 120 rounds of about 25 ms each, so the wait is about 3 s; each round runs the
        // main looper so a posted alert can appear.
        for (int i = 0; i < 120 && preferences.getInt("NewAppInfoVersion", -1) == storedBefore; i++) {
            shadowOf(getMainLooper()).idle();
            if (ShadowAlertDialog.getLatestAlertDialog() != null) {
                return ShadowAlertDialog.getLatestAlertDialog();
            }
            Thread.sleep(25);
        }
        // Runs the looper once more to catch an alert posted just as the version was stored.
        shadowOf(getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newAppAlertFromTheSecondStartOpensItsMarketPageOnce() throws Exception {
        publish(3, "NewApp", RuntimeEnvironment.getApplication().getPackageName(), false);
        // At the first start the app shows no alert and stores no version, so this call waits the
        // full 3 s.
        assertNull(startApp());
        assertEquals(1, preferences.getInt("CNT_BOOT_NEWAPPRECOMMENDATION", 0));
        assertEquals(-1, preferences.getInt("NewAppInfoVersion", -1));

        AlertDialog alert = startApp();
        assertEquals("新着アプリ「新着コミック」がリリースされました。今すぐダウンロード！", shadowOf(alert).getMessage().toString());
        assertEquals("ダウンロード", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.newcomic", market.getDataString());
        assertEquals(3, preferences.getInt("NewAppInfoVersion", 0));

        // Once version 3 is stored, the same published file brings no alert.
        assertNull(startApp());
    }

    @Test
    public void renewalAlertHasItsOwnWording() throws Exception {
        publish(1, "Renewal", RuntimeEnvironment.getApplication().getPackageName(), true);
        // Uses up the first start, which shows no alert.
        startApp();
        AlertDialog alert = startApp();
        assertEquals("人気アプリ「新着コミック」がリニューアルされました。今すぐチェック！[test]", shadowOf(alert).getMessage().toString());
        assertEquals("チェック", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void noAlertForAnotherAppsListOrAnInstalledNewApp() throws Exception {
        publish(2, "NewApp", "com.example.another", false);
        startApp();
        // This app is missing from ShowAlertApps, so no alert appears, yet version 2 is still
        // stored.
        assertNull(startApp());
        assertEquals(2, preferences.getInt("NewAppInfoVersion", 0));

        PackageInfo newApp = new PackageInfo();
        newApp.packageName = "com.example.newcomic";
        newApp.applicationInfo = new ApplicationInfo();
        newApp.applicationInfo.packageName = newApp.packageName;
        // Registers com.example.newcomic as installed, so the alert is skipped even though this
        // app is in the list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(newApp);
        publish(3, "NewApp", RuntimeEnvironment.getApplication().getPackageName(), false);
        assertNull(startApp());
        assertEquals(3, preferences.getInt("NewAppInfoVersion", 0));
    }
}
