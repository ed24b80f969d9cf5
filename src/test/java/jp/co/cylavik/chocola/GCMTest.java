/*
 * Tests GCM under Robolectric, with the test sending the broadcasts Google's service would: the
 * manifest's receiver starts GCMIntentService, which the test then runs by hand. Registration is
 * checked at a local stub server, and messages through the posted notification, the intent it
 * opens, or the dialog activity shown on a locked screen. sendFromGcm is the shared path for every
 * broadcast.
 */
package jp.co.cylavik.chocola;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import jp.co.cylavik.chocola.activity.GCMMessageActivity;
import jp.co.cylavik.chocola.util.GCMConstants;
import jp.co.cylavik.chocola.util.GCMIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * GCM: the test plays Google's GCM service, sending the app the broadcasts that it would send;
 * the manifest's receiver, the intent service and the activities do the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** GCM sends intent to the app; the receiver starts the intent service, which handles it. */
    private void sendFromGcm(Intent intent) {
        // The package category and the C2D_MESSAGE permission address the broadcast to this app
        // alone, as GCM does.
        intent.addCategory(app.getPackageName());
        app.sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);
        shadowOf(getMainLooper()).idle();
        // Robolectric records the service start without running it, so the test checks it and
        // starts the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Starts the service with flags 0 and start ID 1.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        // The intent service handles the intent on its own looper, so every looper is idled, not
        // only the main one.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private void sendMessage(String url, String apps, String type) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The title carries "<br>" and the message a literal backslash-n; the tests expect both to
        // become newlines.
        intent.putExtra("title", "新刊<br>入荷");
        intent.putExtra("message", "今すぐ\\nチェック");
        intent.putExtra("url", url);
        intent.putExtra("apps", apps);
        intent.putExtra("type", type);
        sendFromGcm(intent);
    }

    private Intent notificationTarget() {
        Notification notification = shadowOf(notifications).getNotification(R.id.notification_id);
        // The saved intent is the one the notification's PendingIntent opens.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void registrationIdReachesTheAppServer() throws Exception {
        StubServer server = new StubServer(new File("stubs/www"));
        server.start();
        try {
            // Launching the main activity starts GCM registration, which shows up as a started
            // REGISTER service.
            AppStart.launch();
            Intent register = shadowOf(app).getNextStartedService();
            assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
            assertEquals(GCMConstants.SENDER_ID, register.getStringExtra("sender"));

            Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
            // The space checks that the ID reaches the server unchanged.
            registration.putExtra("registration_id", "APA91-reg id");
            sendFromGcm(registration);
            // The POST goes out on the HTTP client's own threads, so the test polls up to 200
            // times with 25 ms sleeps, about 5 seconds.
            for (int i = 0; i < 200 && server.registrationIds.isEmpty(); i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertEquals(Collections.singletonList("APA91-reg id"), server.registrationIds);
        } finally {
            server.stop();
        }
    }

    @Test
    public void messageNotificationOpensTheMarketUrlTheMissingAppsPageOrTheInstalledApp() {
        String apps = "[\"" + app.getPackageName() + "\"]";
        sendMessage("market://search?q=chocola", apps, "Message");
        Notification notification = shadowOf(notifications).getNotification(R.id.notification_id);
        assertEquals("新刊\n入荷", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("今すぐ\nチェック", notification.extras.getString(Notification.EXTRA_TEXT));
        // A market URL is kept as the notification's target.
        assertEquals("market://search?q=chocola", notificationTarget().getDataString());

        sendMessage("com.example.missing", apps, "Message");
        // A package that is not installed opens its market details page.
        assertEquals("market://details?id=com.example.missing", notificationTarget().getDataString());

        sendMessage(app.getPackageName(), apps, "Message");
        // An installed package is opened through the notification, and nothing starts straight
        // away.
        assertEquals(ChocolaComicActivity.class.getName(), notificationTarget().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deviceCheckAndMessagesForAnEarlierInstalledAppPostNothing() {
        // A DeviceCheck message posts no notification.
        sendMessage("market://search?q=chocola", "[\"" + app.getPackageName() + "\"]", "DeviceCheck");
        assertEquals(0, shadowOf(notifications).size());

        // In these cases an installed package listed before this app suppresses the notification,
        // while one listed after it does not.
        install("com.example.earlier");
        String apps = "[\"com.example.other\",\"com.example.earlier\",\"" + app.getPackageName() + "\",\"com.example.later\"]";
        sendMessage("market://search?q=chocola", apps, "Message");
        assertEquals(0, shadowOf(notifications).size());

        install("com.example.later");
        sendMessage("market://search?q=chocola", "[\"com.example.other\",\"" + app.getPackageName() + "\",\"com.example.later\"]", "Message");
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void lockedScreenShowsTheMessageDialogThatOpensOrCancels() {
        // With the keyguard in restricted input mode, the message starts GCMMessageActivity.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        sendMessage("com.example.missing", "[\"" + app.getPackageName() + "\"]", "Message");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GCMMessageActivity.class.getName(), started.getComponent().getClassName());

        // A fresh activity is built from the same intent for each button.
        for (int button : Arrays.asList(R.id.dialog_yes, R.id.dialog_no)) {
            GCMMessageActivity activity = Robolectric.buildActivity(GCMMessageActivity.class, started).setup().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("新刊\n入荷", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
            assertEquals("今すぐ\nチェック", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
            Button clicked = (Button) dialog.findViewById(button);
            assertEquals(button == R.id.dialog_yes ? "開く" : "キャンセル", clicked.getText().toString());
            clicked.performClick();
            // Both buttons finish the activity.
            assertTrue(activity.isFinishing());
            Intent opened = shadowOf(activity).getNextStartedActivity();
            if (button == R.id.dialog_yes) {
                assertEquals("market://details?id=com.example.missing", opened.getDataString());
                // After 開く the market page opens and no notification with this ID remains.
                assertNull(shadowOf(notifications).getNotification(R.id.notification_id));
            } else {
                // キャンセル opens nothing.
                assertNull(opened);
            }
        }
    }
}
