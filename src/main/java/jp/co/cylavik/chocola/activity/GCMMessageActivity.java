/*
 * Shows a pushed message as a dialog above the lock screen while keeping the screen awake for a
 * fixed time. onCreate wakes the screen with a wake lock and lets the window appear over the
 * keyguard. It then shows a dialog over a plain black backdrop, filled from the title, message and
 * url extras. The open button opens that url's target, cancels the status-bar notification and
 * finishes; the cancel button only finishes. A delayed task releases the wake lock after
 * WAKE_LOCK_TIMEOUT.
 */
package jp.co.cylavik.chocola.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import jp.co.cylavik.chocola.R;
import jp.co.cylavik.chocola.util.AppUtils;
import jp.co.cylavik.chocola.util.CustomDialog;
import jp.co.cylavik.chocola.util.GCMConstants;

/**
 * 画面ロック時に受け取るアクティビティ。
 * 
 */
@SuppressLint("Wakelock")
public class GCMMessageActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_DIM keeps the screen on at low brightness, ACQUIRE_CAUSES_WAKEUP turns it on at
        // acquire time, and ON_AFTER_RELEASE keeps it lit a little longer after release.
        final PowerManager.WakeLock wakelock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE,
                "disableLock");
        // Acquired with no timeout; the Handler task at the end of onCreate releases it.
        wakelock.acquire();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        Intent intent = getIntent();

        // These extras come from GCMIntentService.onMessage, which has already turned literal "\n"
        // and "<br>" into newlines.
        final String title = intent.getStringExtra("title");
        final String message = intent.getStringExtra("message");
        final String url = intent.getStringExtra("url");

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.BLACK);
        setContentView(frameLayout);
        
        CustomDialog customDialog = new CustomDialog(this)
        .setTitle(title)
        .setMessage(message);
        
        customDialog.setYesClickButtonListener("開く", new CustomDialog.ClickButtonListener() {
            @Override
            public void onClickButton(Button btn) {
                AppUtils appUtils = new AppUtils(getApplicationContext());
                
                if (url.startsWith("market://")) {
                    Uri uri = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                } else if (!appUtils.hasApp(url)){
                    Uri uri = Uri.parse("market://details?id=" + url);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                } else {
                    PackageManager pm = getPackageManager();
                    Intent i = pm.getLaunchIntentForPackage(url);
                    startActivity(i);
                }
                
                // Uses the same R.id.notification_id that GCMIntentService posted under, so the
                // handled message leaves the status bar.
                NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notifManager.cancel(R.id.notification_id);
                finish();
            }
        });

        customDialog.setNoClickButtonListener("キャンセル", new CustomDialog.ClickButtonListener() {
            @Override
            public void onClickButton(Button btn) {
                finish();
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
             }
        });

        // Back and outside touches do not close the dialog, so one of the two buttons must be
        // pressed.
        customDialog.setCancelable(false);
        // The dialog has its own window, which needs the flag as well to appear over the lock
        // screen.
        customDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        customDialog.show();

        // Runs 10 000 ms later whether or not a button was pressed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                wakelock.release();
            }
        }, GCMConstants.WAKE_LOCK_TIMEOUT);
    }
}
