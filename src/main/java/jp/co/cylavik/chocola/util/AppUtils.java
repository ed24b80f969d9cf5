package jp.co.cylavik.chocola.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {
    Context mContext;
    
    public AppUtils(Context context){
        mContext = context; 
    }
    
    public boolean hasApp(String packageName){
        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> list = pm.getInstalledApplications(0);
        for (ApplicationInfo applicationInfo : list){
        }
        Boolean isSpecified;
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            isSpecified = true;
        } catch (PackageManager.NameNotFoundException e) {
            isSpecified = false;
        }

        return isSpecified.booleanValue();
    }

    public boolean hasApp(ArrayList<String> specifiedApps){
        for(String packageName: specifiedApps){
            if (hasApp(packageName)) return true;
        }
        return false;
    }
}
