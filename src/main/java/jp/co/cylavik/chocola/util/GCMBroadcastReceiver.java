/*
 * Tells the GCM library receiver to hand messages to this app's util.GCMIntentService.
 */
package jp.co.cylavik.chocola.util;

import android.content.Context;

public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".util.GCMIntentService";
    }

}
