/*
 * Static helpers that read the app's own version data and the device serial. Each one returns a
 * fallback string instead of throwing when the value can't be read.
 */
package com.elvotec.connect.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceUtils {

    public static String getVersionName(Context context)
    {
        // Stays null when the package lookup fails, so callers must handle a null version name.
        String versionName = null;
         
       try {
           PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
           versionName = pinfo.versionName;           
        } catch (PackageManager.NameNotFoundException e) {
        }
       
       return versionName;
    }

    public static String getVersionCode(Context context)
    {
        // "-1" is returned when the lookup fails; otherwise the integer version code is returned
        // as text.
        String versionCode = "-1";
         
       try {
           PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
           versionCode = String.valueOf(pinfo.versionCode);           
        } catch (PackageManager.NameNotFoundException e) {
        }
       
       return versionCode;
    }
    
    @SuppressLint("NewApi")
    public static String getSerialNumber(Context context) {

    	// "0" is kept on platforms older than API 9, where Build.SERIAL is not read.
    	String serialNumber = "0";
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
    		serialNumber = Build.SERIAL;
    	}
    	
    	return serialNumber;
    }
}
