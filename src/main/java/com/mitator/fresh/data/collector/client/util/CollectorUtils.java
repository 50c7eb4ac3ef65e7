package com.mitator.fresh.data.collector.client.util;

import android.text.TextUtils;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Calendar;

public class CollectorUtils {
    public static void log(String msg) {
        Log.i("fresh_collector", String.valueOf(msg));
    }

    /**
     * Whether now lies in the daily window start..end ("HH:mm", end excluded). A window whose end is
     * before its start runs over midnight; an empty bound means no window.
     */
    public static boolean isInMonitoringTime(String start, String end) {
        if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int from = minuteOfDay(start);
        int to = minuteOfDay(end);
        if (from <= to) {
            return minute >= from && minute < to;
        }
        return minute >= from || minute < to;
    }

    private static int minuteOfDay(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * At most two decimals, e.g. 12.5 gives "12.5" and 1/3 gives "0.33".
     */
    public static String formatDouble(double value) {
        return new DecimalFormat("0.##").format(value);
    }
}
