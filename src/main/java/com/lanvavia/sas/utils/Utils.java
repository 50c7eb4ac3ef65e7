/*
 * Holds a shared double-click guard and a single shared progress dialog. Every dialog call is
 * posted to the main looper, so callers on any thread run in the order they posted. The dialog
 * field is touched only on the main thread.
 */
package com.lanvavia.sas.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** 防连点与加载框 */
public final class Utils {

    /**
     * 0 means no click has been accepted yet.
     */
    private static long lastClickTime;
    private static ProgressDialog progressDialog;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Utils() {
    }

    /** True (refused) when the last accepted call was less than ms ago; otherwise marks now. */
    public static synchronized boolean isFastClick(int ms) {
        long now = SystemClock.uptimeMillis();
        // Refused calls do not move the mark. With ms 500, calls at 1000, 1300 and 1600 give
        // accepted, refused, accepted.
        if (lastClickTime != 0 && now - lastClickTime < ms) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /** Shows one progress dialog with the message; safe from any thread. */
    public static void showProgress(Context context, String message) {
        MAIN.post(() -> {
            // An open dialog only gets its message changed, so repeated calls never stack dialogs.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setMessage(message);
                return;
            }
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            // Not cancelable, so Back cannot close it; only hideProgress does.
            progressDialog.setCancelable(false);
            progressDialog.show();
        });
    }

    public static void hideProgress() {
        // Posted after any pending show, so a show followed by a hide from another thread still
        // ends with no dialog.
        MAIN.post(() -> {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        });
    }
}
