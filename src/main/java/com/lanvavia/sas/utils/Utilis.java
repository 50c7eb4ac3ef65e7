/*
 * Gathers small helpers: listing serial devices under /dev, taking the initial of a name, and
 * reading the app's version name. None of them keep state.
 */
package com.lanvavia.sas.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** 串口列表、首字母、版本号 */
public final class Utilis {

    private static final String[] SERIAL_PREFIXES = {"ttyS", "ttyUSB", "ttyACM", "ttyAMA"};

    private Utilis() {
    }

    /** The serial devices under /dev, sorted by path. */
    public static ArrayList<String> getSerialPort() {
        ArrayList<String> ports = new ArrayList<>();
        String[] names = new File("/dev").list();
        // If /dev cannot be listed, list returns null and the result is an empty list.
        if (names == null) {
            return ports;
        }
        // Sorting the raw names first makes the output order stable, for example ttyS0, ttyS1,
        // ttyUSB0.
        Arrays.sort(names);
        for (String name : names) {
            for (String prefix : SERIAL_PREFIXES) {
                // The name must be longer than the prefix, so a bare "ttyS" is skipped while
                // "ttyS3" is kept. The break stops a name from being added twice.
                if (name.startsWith(prefix) && name.length() > prefix.length()) {
                    ports.add("/dev/" + name);
                    break;
                }
            }
        }
        return ports;
    }

    /** The upper-case initial of the first character (its pinyin initial for Chinese), or "#". */
    public static String getInitial(String text) {
        // Only the first character is converted: "苹果" gives "P" and "apple" gives "A". A null or
        // empty text turns into an empty string.
        String initial = PinyinFilterUtils.getAllInitials(text == null || text.isEmpty() ? "" : text.substring(0, 1));
        // Any result other than a single A to Z letter becomes "#": the empty case, a digit such
        // as "1号", or a symbol.
        return initial.matches("[A-Z]") ? initial : "#";
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found the version is an empty string, not null.
            return "";
        }
    }
}
