/*
 * Builds, once at class load, absolute external-storage paths for a hidden .mitator folder and a
 * visible Android/mitator folder, each with an upload subfolder.
 */
package com.mitator.recognition.online.upload.util;

import android.os.Environment;

public class UploadPaths {
    // 隐藏的路径
    public static final String hiddenDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.mitator/";

    // 显示的路径
    public static final String androidDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/mitator/";
    public static final String uploadDir = hiddenDir + "upload/";
    public static final String androidUploadDir = androidDir + "upload/";
}
