package com.mitator.scale.sync.product.log;

/**
 * The loss-prevention calls' log; it writes to the same log as SyncLogger.
 */
public class MqLogUtils {

    public static void log(String msg) {
        SyncLogger.log(msg);
    }
}
