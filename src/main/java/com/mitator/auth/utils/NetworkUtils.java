package com.mitator.auth.utils;

import android.content.Context;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtils {
    /**
     * The first non-loopback address of the wanted family, or null.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                    String host = address.getHostAddress();
                    if (!address.isLoopbackAddress() && (host.indexOf(':') < 0) == useIPv4) {
                        int zone = host.indexOf('%');
                        return useIPv4 ? host : (zone < 0 ? host : host.substring(0, zone)).toUpperCase();
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.print("network utils get ip exception:" + e.getMessage());
        }
        return null;
    }

    public static String getLocalIpAddress(Context context) {
        String ip = getIPAddress(true);
        return TextUtils.isEmpty(ip) ? "0.0.0.0" : ip;
    }
}
