/*
 * Gives access to the recognizer's stored settings and activation data. getAlgoSp opens a new
 * wrapper over the private preferences file sf_algo on each call. The licence and store numbers
 * are read through ImageProc with the given context.
 */
package com.mitator.recognition.config;

import android.content.Context;

import com.mitator.check.jni.ImageProc;
import com.mitator.recognition.util.SPUtils;

public class SFMethods {
    public static SPUtils getAlgoSp(Context context) {
        return new SPUtils(context, "sf_algo");
    }

    /**
     * The licence number activation stored.
     */
    public static String getAuthLicenseNo(Context context) {
        return ImageProc.getLicenseNo(context);
    }

    /**
     * The store number activation stored.
     */
    public static String getAuthStoreNo(Context context) {
        return ImageProc.getStoreNo(context);
    }
}
