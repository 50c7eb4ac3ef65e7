/*
 * Writes info-level logcat lines under the tag sf_recognition.
 */
package com.mitator.recognition.util;

import android.util.Log;

public class LogUtils {
    public static void print(String msg) {
        Log.i("sf_recognition", msg);
    }
}
