package com.cybetra.homesdk.common;

import android.util.Log;

/** The SDK's log lines, all under one tag. */
public class PrintLog {

    private static final String TAG = "HomeSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
