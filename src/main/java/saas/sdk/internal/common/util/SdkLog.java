/*
 * Logs SDK messages at info level under tag saas_sdk; String.valueOf turns a null message into
 * "null".
 */
package saas.sdk.internal.common.util;

import android.util.Log;

public class SdkLog {
    public static void log(String msg) {
        Log.i("saas_sdk", String.valueOf(msg));
    }
}
