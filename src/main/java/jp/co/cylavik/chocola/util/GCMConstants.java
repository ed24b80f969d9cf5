/*
 * Holds push-messaging settings: the GCM sender id, server base URL, field names, log tag and the
 * 10-second wake lock timeout used by GCMMessageActivity.
 */
package jp.co.cylavik.chocola.util;

/** GCM関連の設定値。 */
public abstract class GCMConstants {
    public static final String SENDER_ID = "XXXX";

    public static final String SERVER_URL = "http://app.sample-vendor.example/GCMServer/";
    
    /** サーバに送る登録IDのフィールド名。 */
    public static final String FIELD_REGISTRATION_ID = "registration_id";

    /** サーバから受け取るメッセージのキー。 */
    public static final String FIELD_MESSAGE = "message";

    /** LogCatの表示用タグ。 */
    public static final String TAG = "GCM";
    
    /** 画面のロックを解除するWakeLockのタイムアウト（ミリ秒）。 */
    public static final int WAKE_LOCK_TIMEOUT = 10 * 1000;
}
