/*
 * Stand-in for the GCM client library's registrar (com.google.android.gcm is not served by any
 * registry reachable here). Written from this app's callers: it asks the GCM service for a
 * registration id the way an app asks it; the service answers later with a REGISTRATION intent.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public final class GCMRegistrar {

    static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

    static final String GSF_PACKAGE = "com.google.android.gsf";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(REGISTER);
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }
}
