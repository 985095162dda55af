// Stand-in for the maker's base library (com.hmc, not served): logging under one tag.
package com.hmc.utils;

import android.util.Log;

public class ALog {
    private static final String TAG = "ALog";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
