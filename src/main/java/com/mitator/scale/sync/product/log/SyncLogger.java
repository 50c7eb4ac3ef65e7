package com.mitator.scale.sync.product.log;

import android.util.Log;

/**
 * Log of the MQ product sync.
 */
public class SyncLogger {
    private static final String TAG = "sf_mq_sync";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
