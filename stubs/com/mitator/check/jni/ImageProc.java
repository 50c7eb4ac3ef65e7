package com.mitator.check.jni;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for the vendor's native licence library (libimageproc), which can't be had here.
 * It keeps the licence info files, the deactivated flag and the device tag, and reads the licence
 * number, store number and expiry day out of a licence file ("key=value" lines). It can't verify a
 * licence's signature, so check() never reports a valid licence: no licence file gives -1007 (not
 * activated), an expired one -1002, any other -1001 (invalid).
 */
public class ImageProc {
    private static final String PREFS = "sf_image_proc";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getLicenseInfoFilePathInner(Context context) {
        return new File(context.getFilesDir(), "sf_license.dat").getPath();
    }

    public static String getLicenseInfoFilePathOuter(Context context) {
        return new File(context.getExternalFilesDir(null), "sf_license.dat").getPath();
    }

    /**
     * Moves a licence file left by the V2 library into the outer place; 0 when one was moved.
     */
    public static int moveV2LicenseFile(Context context) {
        File v2 = new File(context.getFilesDir(), "license_v2.dat");
        File outer = new File(getLicenseInfoFilePathOuter(context));
        if (!v2.isFile() || outer.exists()) {
            return -1;
        }
        outer.getParentFile().mkdirs();
        return v2.renameTo(outer) ? 0 : -1;
    }

    public static int check(Context context) {
        Properties licence = readLicence(context);
        if (licence == null) {
            return -1007;
        }
        int expire = parseDay(licence.getProperty("expirationDay"));
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        if (expire != 0 && expire < today) {
            return -1002;
        }
        return -1001;
    }

    public static String getLicenseNo(Context context) {
        Properties licence = readLicence(context);
        return licence == null ? "" : licence.getProperty("licenseNo", "");
    }

    public static String getStoreNo(Context context) {
        Properties licence = readLicence(context);
        return licence == null ? "" : licence.getProperty("storeNo", "");
    }

    /**
     * The licence's last day as yyyyMMdd, 0 without a licence.
     */
    public static int getExpirationDay(Context context) {
        Properties licence = readLicence(context);
        return licence == null ? 0 : parseDay(licence.getProperty("expirationDay"));
    }

    public static boolean isDeActivated(Context context) {
        return prefs(context).getBoolean("deactivated", false);
    }

    public static int setDeActivated(Context context, boolean deactivated) {
        return prefs(context).edit().putBoolean("deactivated", deactivated).commit() ? 0 : -1;
    }

    /**
     * Binds the library to an app credential (its MD5).
     */
    public static int setAppAuth(String md5) {
        return md5 == null || md5.isEmpty() ? -1 : 0;
    }

    /**
     * A tag made once per installation, naming this device to the server.
     */
    public static String getDeviceTag(Context context) {
        SharedPreferences prefs = prefs(context);
        String tag = prefs.getString("device_tag", null);
        if (tag == null) {
            tag = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString("device_tag", tag).commit();
        }
        return tag;
    }

    /**
     * The board serial the library reads; here the host's machine id, else the device tag.
     */
    public static String getNativeSerial(Context context) {
        try (InputStream in = new FileInputStream("/etc/machine-id")) {
            byte[] id = new byte[16];
            int n = in.read(id);
            if (n > 0) {
                return new String(id, 0, n).trim().toUpperCase();
            }
        } catch (Exception ignored) {
            // no machine id on this host
        }
        return getDeviceTag(context).substring(0, 16);
    }

    private static Properties readLicence(Context context) {
        File outer = new File(getLicenseInfoFilePathOuter(context));
        File file = outer.isFile() ? outer : new File(getLicenseInfoFilePathInner(context));
        if (!file.isFile() || file.length() == 0) {
            return null;
        }
        Properties licence = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            licence.load(in);
        } catch (Exception e) {
            return new Properties();
        }
        return licence;
    }

    private static int parseDay(String day) {
        try {
            return Integer.parseInt(day.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
