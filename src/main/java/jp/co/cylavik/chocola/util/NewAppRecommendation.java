/*
 * Offers a store dialog for a newly released or renewed app, at most once per info version.
 * checkNewAppInfo is the entry point. It stores the activity, package manager and "CNT"
 * preferences in static fields that the later steps read. On the first launch it only records a
 * launch count of 1. On later launches it posts to the info endpoint and parses the JSON reply
 * into static fields. It then shows the dialog if showRecommendation's rules pass and saves the
 * reply's version.
 */
package jp.co.cylavik.chocola.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Arrays;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAppRecommendation  {
    /**
     * Launch counter read from preferences; it is written only on the first launch, so it only
     * tells the first launch from later ones.
     */
    private static int count=0;
    private static int newAppInfoVersion =0;
    private static String newAppName;
    private static String newAppPackageName;
    private static String infoType;
    private static String packageName;
    private static String[] showAlertApps;
    private static Activity activity;
    private static SharedPreferences sharedPreferences;
    private static Boolean isTest;
    private static PackageManager pm;
    
    public void checkNewAppInfo( Activity currentActivity) {
        // begin: current activity
        activity = currentActivity;
        packageName = activity.getPackageName();
        pm = activity.getPackageManager();

        // synchronized storage
        sharedPreferences = activity.getSharedPreferences("CNT",Activity.MODE_PRIVATE);
        // The key is absent on first launch, so the default 0 selects the else branch.
        count = sharedPreferences.getInt("CNT_BOOT_NEWAPPRECOMMENDATION", 0);
        if(count > 0){
            // second times start app
            sendGetRequest();
        }else {
            // Synchronized storage
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Stores 1; later launches take the request branch and never write it again.
            editor.putInt("CNT_BOOT_NEWAPPRECOMMENDATION", ++count);
            editor.commit();
        }
    }
    private void sendGetRequest() {
        
        RequestParams params = new RequestParams();
        // Sent as form fields with the POST.
        params.put("flag[isAndroid]","true");
        params.put("flag[isTest]","false");
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth("YOUR_USERNAME", "YOUR_PASSWORD");
        String NewAppInfoJSONURL="http://app.sample-vendor.example/NewAppInfoGenerator/json/show";
        
        // Only onSuccess is overridden, so a failed request shows nothing and saves nothing.
        client.post(NewAppInfoJSONURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (parseData(response)) {
                    showRecommendation();
                    // Saved after showRecommendation, so its version check compares against the
                    // old value. The version is saved even when the dialog's conditions fail.
                    updateNewAppInfoVersion(newAppInfoVersion);
                }
            }
        });
    }
    /**
     * Every key must be present with the right type; any JSONException returns false, so no dialog
     * is shown and the version is not saved.
     */
    private static boolean parseData(String response) {
        try {
            JSONObject json = new JSONObject(response);

            newAppInfoVersion  = json.getInt("NewAppInfoVersion");
            newAppName         = json.getString("NewAppName");
            newAppPackageName  = json.getString("NewAppPackageName");
            String showAlertApps_tmp   = json.getString("ShowAlertApps");
            infoType           = json.getString("InfoType");
            isTest             = json.getBoolean("isTest");
            
                showAlertApps_tmp           = showAlertApps_tmp.replace("[","");
                showAlertApps_tmp    = showAlertApps_tmp.replace("]","");
                showAlertApps_tmp    = showAlertApps_tmp.replaceAll("\"","");
    
                StringTokenizer st = new StringTokenizer(showAlertApps_tmp, ",");
                int i =0;
                // Size is comma count plus one: "a,b" has one comma, giving two slots for tokens a
                // and b. StringTokenizer skips empty tokens, so an empty list leaves a null slot.
                showAlertApps= new String[ showAlertApps_tmp.replaceAll("[^,]","").length()+1];
                    while(st.hasMoreTokens()){
                        showAlertApps[i] =  st.nextToken();
                        i++;
                    }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
    private void showRecommendation() {
        int lastNewAppInfoVersion = getLastNewAppInfoVersion();
        // Shows only if the reply's version is above the stored one and this package is in
        // ShowAlertApps. For InfoType NewApp, the advertised package must also differ from this
        // app and not be installed. Example: stored 3, reply 4, NewApp for an uninstalled x.new,
        // this app listed, so the dialog appears.
        if(
            (newAppInfoVersion > lastNewAppInfoVersion) && 
            (
                (!newAppPackageName.equals(packageName)) || 
                (!(infoType.equals("NewApp")))
             ) && 
             isSpecifiedBundleID() && 
             (
                 (!hasNewApp())||
                 (!(infoType.equals("NewApp")))
             )
           )
         { 

            String alertBody ="";
            String alertButton="";
            String test = "";
            // Test replies get a "[test]" marker appended to the body.
            if(isTest){
                test  = "[test]";
            }
            // An InfoType other than NewApp or Renewal leaves the body and button text empty, but
            // the dialog is still shown.
            if(infoType.equals("NewApp")){
                alertBody = "新着アプリ「"+newAppName+"」がリリースされました。今すぐダウンロード！" + test;
                alertButton = "ダウンロード";
            }else if(infoType.equals("Renewal")){
                alertBody = "人気アプリ「"+newAppName+"」がリニューアルされました。今すぐチェック！" + test;
                alertButton = "チェック";
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setMessage( alertBody);
            alert.setPositiveButton(alertButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Both types send the user to the store page of the advertised package.
                    Uri uri = Uri.parse("market://details?id=" + newAppPackageName);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity( i );
                }
            });
            alert.setNegativeButton("キャンセル",  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 何もしない
                }
            });
            alert.show();
        }
    }
    
    /**
     * Defaults to 0, so any first reply with a version of 1 or more passes the version check.
     */
    private static int getLastNewAppInfoVersion() {
        return sharedPreferences.getInt("NewAppInfoVersion", 0);
   }
    private static void updateNewAppInfoVersion(int newAppInfoVersion) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("NewAppInfoVersion", newAppInfoVersion);
        editor.commit();

   }
    private static boolean hasNewApp() {
           boolean isSpecified;
           try {
               pm.getApplicationInfo(newAppPackageName, 0);
               isSpecified = true;
           } catch (PackageManager.NameNotFoundException e) {
               isSpecified = false;
           }
           return isSpecified;
    }

    private boolean isSpecifiedBundleID(){
        // Exact string match against the entries parsed from ShowAlertApps.
        return Arrays.asList(showAlertApps).contains(activity.getPackageName());
    }
}
