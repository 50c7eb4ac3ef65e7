package com.lanvavia.sas.config;

import android.os.Build;

/**
 * 检测升级等地址：正式环境统一使用下面 {@link #PROD_BASE_URL}。
 * <ul>
 *   <li>局域网 HTTP：端口 {@link #PORT}，仅作示例常量 {@link #HOST_LAN}（未用于请求）。</li>
 * </ul>
 */
public final class ApiConfig {

    /** 局域网/内网 PC 主机（仅注释参考，检测升级等使用 {@link #PROD_BASE_URL}） */
    @SuppressWarnings("unused")
    private static final String HOST_LAN = "192.168.110.3";

    /**
     * 后端接口端口（仅与 {@link #HOST_LAN} 组合时使用）。
     */
    @SuppressWarnings("unused")
    private static final int PORT = 19090;

    /**
     * 正式站点根地址（HTTPS，无末尾 /）。
     */
    private static final String PROD_BASE_URL = "https://backend.example";

    /**
     * 根地址；末尾带 {@code /}，便于直接拼接相对路径。
     */
    public static final String BASE_URL = resolveBaseUrl() + "/";

    /**
     * 接口前缀（旧写法），即 {@link #BASE_URL} + {@code api/}；拼接路径时勿再重复 {@code api/}。
     */
    public static final String API_PREFIX = BASE_URL + "api/";

    /**
     * Holds constants only and is never instantiated.
     */
    private ApiConfig() {
    }

    /**
     * Returns the Java system property sas.base.url, else PROD_BASE_URL, without a trailing slash;
     * BASE_URL adds the slash. API_PREFIX reads BASE_URL, so BASE_URL must stay declared above it.
     */
    private static String resolveBaseUrl() {
        return System.getProperty("sas.base.url", PROD_BASE_URL);
    }

    @SuppressWarnings("unused")
    private static boolean isProbablyEmulator() {
        // Build fields can be null; replacing them with "" keeps the startsWith and contains calls
        // from throwing.
        String fp = Build.FINGERPRINT != null ? Build.FINGERPRINT : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        String product = Build.PRODUCT != null ? Build.PRODUCT : "";
        String hardware = Build.HARDWARE != null ? Build.HARDWARE : "";
        // A single match in any field is enough, so some real devices with similar build strings
        // may be reported as emulators.
        return fp.startsWith("generic")
                || fp.contains("emulator")
                || fp.contains("sdk_gphone")
                || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || product.contains("sdk")
                || product.contains("google_sdk")
                || product.contains("sdk_gphone")
                || hardware.contains("goldfish")
                || hardware.contains("ranchu");
    }
}
