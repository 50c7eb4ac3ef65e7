/*
 * Static helpers for the upload code. They provide a yyyyMMdd stamp shared by the task tables and
 * image paths, a local IP lookup that tries network interfaces before Wi-Fi, image path building,
 * lenient int parsing, list partitioning and error logging. The methods keep no state between
 * calls; collectorClient is a public static field with no initializer here, so it is null until
 * assigned.
 */
package com.mitator.recognition.online.upload.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.mitator.fresh.data.collector.client.FreshDataCollectorClient;
import com.mitator.recognition.util.LogUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class UploadUtils {
    public static FreshDataCollectorClient collectorClient;

    public static String getDateString() {
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class between
        // threads; the day follows the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(new Date());
    }



    public static String getWifiIpAddress(Context context) {
        String result = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            StringBuilder sb = new StringBuilder();
            result = sb.append(ipAddress&0xFF).append(".")
                    .append((ipAddress>>8)&0xFF).append(".")
                    .append((ipAddress>>16)&0xFF).append(".")
                    .append((ipAddress>>24)&0xFF).toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result ;
    }

    public static void logError(String errorMsg, Throwable throwable) {
        LogUtils.print(errorMsg + Log.getStackTraceString(throwable));
    }

    public static  String getImageFilePath(String requestId) {
        // Images are grouped into one folder per day under androidUploadDir, so request id abc
        // gives androidUploadDir + yyyyMMdd + "/abc.jpg"; the folder is not created here.
        return UploadPaths.androidUploadDir + UploadUtils.getDateString() + File.separator + requestId +".jpg";
    }


    public static int parseIntOrDefault(String content, int defaultValue) {
        int result;
        try {
           // Null, non-numeric or out-of-int-range text all fall back to defaultValue; for example
           // "12a" returns the default.
           result = Integer.parseInt(content);
        } catch (Exception e) {
            Log.i("mitator_test", "up method parseInt exception:"+e.getMessage());
            result = defaultValue;
        }
        return result;
    }

    /**
     * 按 groupSize 分割，最后一组可能不满
     */
    public static <T> List<List<T>> partition(List<T> list, final int groupSize) {
        if (list == null || list.size() < 1) {
            return null;
        }

        List<List<T>> result = new ArrayList<>();

        int totalSize = list.size();
        // Ceiling division: 7 items with groupSize 3 gives (7+2)/3 = 3 groups, covering indexes
        // 0-2, 3-5 and 6. groupSize must be positive, since 0 throws ArithmeticException.
        int number = (totalSize + groupSize - 1) / groupSize;

        for (int i = 0; i < number; i++) {
            // subList returns views backed by the input list, so the input's size must not change
            // while the groups are in use.
            List<T> sub = list.subList((i * groupSize), Math.min((i + 1) * groupSize, totalSize));
            result.add(sub);
        }

        return result;
    }

    public static String getLocalIpAddress(Context context) { // 本地IP
        String hostIp = "0.0.0.0";
        try {
            hostIp = getNetworkAddress(true);
            if (TextUtils.isEmpty(hostIp)) {
                hostIp = getWifiIpAddress(context);
            }
            if (TextUtils.isEmpty(hostIp)) {
                hostIp = "0.0.0.1";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hostIp;
    }

    public static String getNetworkAddress(boolean useIPv4) {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface.isUp()) {
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetAddress = inetAddresses.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String hostAddress = inetAddress.getHostAddress();
                            // An address containing ':' counts as IPv6. IPv6 results lose any
                            // %scope suffix and are upper-cased, e.g. fe80::1%wlan0 gives FE80::1.
                            // null means no matching address was found or a SocketException
                            // occurred.
                            boolean isIpV4 = hostAddress.indexOf(':') < 0;
                            if (useIPv4) {
                                if (isIpV4) {
                                    return hostAddress;
                                }
                            } else {
                                if (!isIpV4) {
                                    int index = hostAddress.indexOf('%');
                                    return index < 0 ? hostAddress.toUpperCase() : hostAddress.substring(0, index).toUpperCase();
                                }
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }
}
