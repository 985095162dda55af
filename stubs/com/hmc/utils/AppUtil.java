// Stand-in for the maker's base library (com.hmc, not served): facts about the installed app.
package com.hmc.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
