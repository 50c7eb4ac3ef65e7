/*
 * Reports the device model and maker from Build, and the total or free space of external storage
 * and of the data partition as text. Each storage getter passes a directory and a flag to size,
 * which queries StatFs for that directory's file system and formats the byte count for the given
 * context.
 */
package com.mitator.auth.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;

public class DeviceUtils {
    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getSDTotalSize(Context context) {
        return size(context, Environment.getExternalStorageDirectory(), true);
    }

    public static String getSdAvaliableSize(Context context) {
        return size(context, Environment.getExternalStorageDirectory(), false);
    }

    public static String getRomTotalSize(Context context) {
        return size(context, Environment.getDataDirectory(), true);
    }

    public static String getRomAvailableSize(Context context) {
        return size(context, Environment.getDataDirectory(), false);
    }

    private static String size(Context context, File dir, boolean total) {
        StatFs stat = new StatFs(dir.getPath());
        // total selects every byte of the file system. Otherwise it gives only the bytes available
        // to this app, which can be fewer than the free bytes.
        long bytes = total ? stat.getTotalBytes() : stat.getAvailableBytes();
        return Formatter.formatFileSize(context, bytes);
    }
}
