/*
 * Stand-in for the GCM client library's receiver (com.google.android.gcm is not served by any
 * registry reachable here). Written from this app's callers: it hands each intent that GCM sends
 * to the app's intent service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        // Unlike the GCM library, this stub holds no wake lock.
        context.startService(intent);
    }

    /** The intent service that handles the intents; by default the app's GCMIntentService. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
