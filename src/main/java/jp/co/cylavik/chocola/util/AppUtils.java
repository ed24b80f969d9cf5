/*
 * Reports whether packages are installed, treating a NameNotFoundException from
 * PackageManager.getApplicationInfo as absent.
 */
package jp.co.cylavik.chocola.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class AppUtils {
    Context mContext;
    
    public AppUtils(Context context){
        mContext = context; 
    }
    
    public boolean hasApp(String packageName){
        PackageManager pm = mContext.getPackageManager();
        boolean isSpecified;
        try {
            pm.getApplicationInfo(packageName, 0);
            isSpecified = true;
        } catch (PackageManager.NameNotFoundException e) {
            isSpecified = false;
        }

        return isSpecified;
    }

    /**
     * Returns true at the first installed package; an empty list gives false.
     */
    public boolean hasApp(ArrayList<String> specifiedApps){
        for(String packageName: specifiedApps){
            if (hasApp(packageName)) return true;
        }
        return false;
    }
}
