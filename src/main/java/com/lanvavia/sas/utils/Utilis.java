package com.lanvavia.sas.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** 串口列表、首字母、版本号 */
public final class Utilis {

    private static final String[] SERIAL_PREFIXES = {"ttyS", "ttyUSB", "ttyACM", "ttyAMA"};

    private Utilis() {
    }

    /** The serial devices under /dev, sorted by path. */
    public static ArrayList<String> getSerialPort() {
        ArrayList<String> ports = new ArrayList<>();
        String[] names = new File("/dev").list();
        if (names == null) {
            return ports;
        }
        Arrays.sort(names);
        for (String name : names) {
            for (String prefix : SERIAL_PREFIXES) {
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
        if (text == null || text.isEmpty()) {
            return "#";
        }
        char first = text.charAt(0);
        if ((first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z')) {
            return String.valueOf(first).toUpperCase(Locale.ROOT);
        }
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(first);
        if (pinyin != null && pinyin.length > 0 && !pinyin[0].isEmpty()) {
            return String.valueOf(pinyin[0].charAt(0)).toUpperCase(Locale.ROOT);
        }
        return "#";
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
