/*
 * Writes info-level log lines under one tag, and String.valueOf turns a null message into the text
 * "null".
 */
package com.mitator.auth.utils;

import android.util.Log;

public class LogUtils {
    public static void print(String msg) {
        Log.i("sf_auth", String.valueOf(msg));
    }
}
