package com.mitator.cameralibrary.utils;

import android.util.Log;

/**
 * Log sink of the camera library, under one tag.
 */
public class LogUtils {

    private static final String TAG = "sf_camera";

    public static void print(String msg) {
        Log.i(TAG, msg);
    }
}
