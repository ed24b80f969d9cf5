/*
 * Handles GCM callbacks for this app. Registration rebroadcasts the id inside the app;
 * unregistration is logged and errors are ignored. A message is dropped when its type is
 * DeviceCheck, or when any app listed before this one in its apps field is installed. Otherwise it
 * posts a status-bar notification with sound and vibration, whose tap target comes from the url.
 * If the lock screen is showing, it also starts GCMMessageActivity with the same title, message
 * and url.
 */
package jp.co.cylavik.chocola.util;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;

import jp.co.cylavik.chocola.R;
import jp.co.cylavik.chocola.activity.GCMMessageActivity;

/** GCMデータを受け取るサービス。 */
public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onRegistered(Context context, String regId) {
        // A receiver in this app listening for "<package>.ON_REGISTERED" gets the id under
        // FIELD_REGISTRATION_ID.
        String act = context.getPackageName() + ".ON_REGISTERED";
        Intent intent = new Intent(act);
        intent.putExtra(GCMConstants.FIELD_REGISTRATION_ID, regId);
        context.sendBroadcast(intent);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.i(GCMConstants.TAG, "onUnregistered: " + regId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // The regex "\\\\n" matches a literal backslash followed by n; both it and "<br>" become
        // real newlines, so "A<br>B" turns into two lines.
        String title = intent.getStringExtra("title").replaceAll("\\\\n", "\n").replaceAll("<br>", "\n");
        String message = intent.getStringExtra("message").replaceAll("\\\\n", "\n").replaceAll("<br>", "\n");
        String url = intent.getStringExtra("url");
        String apps = intent.getStringExtra("apps");
        String type = intent.getStringExtra("type");

        // DeviceCheck messages end here, with no notification and no activity.
        if (type.equals("DeviceCheck")) {
            return;
        }

        // Example: apps ["a.one","a.two","this.app"] gives index 2, so previous_apps is [a.one,
        // a.two]. If this package is not listed, indexOf returns -1 and the list stays empty.
        ArrayList<String> appAryList = convertStringIntoArrayList(apps);
        int index = appAryList.indexOf(context.getPackageName());
        ArrayList<String> previous_apps = new ArrayList<String>();

        for(int i = 0; i < index; i++){
            previous_apps.add(appAryList.get(i));
        }
        
        AppUtils appUtils = new AppUtils(context);
        // This app stays silent when any app listed ahead of it is installed.
        if(appUtils.hasApp(previous_apps)) {
            return;
        }

        NotificationManager notifManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = prepareNotification(context, title, message, url);
        // Adds the system default sound and vibration to the built notification.
        notif.defaults |= Notification.DEFAULT_SOUND;
        notif.defaults |= Notification.DEFAULT_VIBRATE;
        // A fixed id means a new message replaces the previous notification instead of adding
        // another.
        notifManager.notify(R.id.notification_id, notif);

        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard is showing; only then is the full-screen activity started on top
        // of the notification.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            Intent activityIntent = new Intent(context, GCMMessageActivity.class);
            activityIntent.putExtra("title", title);
            activityIntent.putExtra("message", message);
            activityIntent.putExtra("url", url);

            // NEW_TASK is needed to start an activity from a service context.
            activityIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | 
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(activityIntent);
        }
    }
    
    /**
     * Convert string in database to java format.
     * param_str: 
     *     like ["com.example.APPNAME","com.example.APPNAME2","..."]
     * @return
     *     ArrayList<String>
     */
    private ArrayList<String> convertStringIntoArrayList(String param_str) {
        // Brackets and quotes are stripped and the rest is split on commas. Spaces are kept, so
        // '["a", "b"]' yields "a" and " b".
        String param_str_new = param_str.replace("[", "");
        param_str_new = param_str_new.replace("]", "");
        param_str_new = param_str_new.replace("\"", "");

        String[] strAry = param_str_new.split(",");
        ArrayList<String> strAryList = new ArrayList<String>();
        for (int i = 0; i < strAry.length; i++) {
            strAryList.add(strAry[i]);
        }

        return strAryList;
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    /**
     * ステータスバーに表示する通知を準備する。
     */
    private Notification prepareNotification(Context context, String title,
            String message, String url) {

        AppUtils appUtils = new AppUtils(context);
        Intent notificationIntent = null;
        // Same three-way choice as GCMMessageActivity: a market: url as is, the store page for an
        // uninstalled package, or the launch intent of an installed one.
        if (url.startsWith("market://")) {
            Uri uri = Uri.parse(url);
            notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
        } else if (!appUtils.hasApp(url)){
            Uri uri = Uri.parse("market://details?id=" + url);
            notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            PackageManager pm = getPackageManager();
            notificationIntent = pm.getLaunchIntentForPackage(url);
        }
        
        // The receipt time is shown as the notification's timestamp.
        long when = System.currentTimeMillis();
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentIntent(intent)
                .setWhen(when)
                .setContentText(message);

        return builder.build();
    }

}
