/*
 * Thin wrappers over Android Log: the lower-case methods take the caller's tag, and the upper-case
 * ones use the fixed SDK tag.
 */
package com.vallavel.hdllinphonesdk.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class HDLLog {
    private static final String TAG = "HDLLinphoneSDK";

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void I(String msg) {
        Log.i(TAG, msg);
    }

    public static void E(String msg) {
        Log.e(TAG, msg);
    }
}
