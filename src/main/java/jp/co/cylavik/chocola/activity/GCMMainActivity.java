/*
 * Registers the app with GCM when the activity is created and sends the registration ID, which
 * comes back as a broadcast, to the app server in a POST. The receiver is registered before the
 * call that starts registration, so a reply cannot arrive while nothing is listening, and it is
 * unregistered in onDestroy. Creation also runs the new-app recommendation check.
 */
package jp.co.cylavik.chocola.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import jp.co.cylavik.chocola.util.GCMConstants;
import jp.co.cylavik.chocola.util.NewAppRecommendation;

/**
 * GCMに登録し、受け取った登録IDをサーバに送るアクティビティ。
 * 起動時に新着アプリのおすすめも確認する。
 */
public class GCMMainActivity extends AppCompatActivity {

    /** GCMIntentService.onRegistered からの登録IDを受け取る。 */
    private final BroadcastReceiver registeredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The ID is read under the same field name that the POST then uses as its parameter
            // name.
            sendRegistrationId(intent.getStringExtra(GCMConstants.FIELD_REGISTRATION_ID));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action is built from the package name, so only this package's ".ON_REGISTERED"
        // broadcast matches.
        registerReceiver(registeredReceiver, new IntentFilter(getPackageName() + ".ON_REGISTERED"));
        GCMRegistrar.register(this, GCMConstants.SENDER_ID);
        // Runs on every creation, including when the activity is recreated after a configuration
        // change.
        new NewAppRecommendation().checkNewAppInfo(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would stay registered
        // to a destroyed activity.
        unregisterReceiver(registeredReceiver);
        super.onDestroy();
    }

    /** 登録IDをサーバに送る。 */
    private void sendRegistrationId(String regId) {
        RequestParams params = new RequestParams();
        params.put(GCMConstants.FIELD_REGISTRATION_ID, regId);

        AsyncHttpClient client = new AsyncHttpClient();
        // The default handler takes no action on the response, so success and failure look the
        // same to the activity.
        client.post(GCMConstants.SERVER_URL, params, new AsyncHttpResponseHandler());
    }
}
