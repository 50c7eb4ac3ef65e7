/*
 * Lists the error codes, each a short string with its message, and maps a code string back to its
 * constant.
 */
package com.mitator.saas.fresh.exception;

/**
 * 异常码及描述
 */
public enum ExceptionCode {
    SUCCESS("00000", "成功"),
    THIRDPART_SYSTEM_ERROR("A0001", "调用第三方服务出错"),
    LICENSE_ERROR("A4000", "软件授权失败"),
    /**
     * 软件授权已注销
     */
    LICENSE_DEACTIVATION("A4006", "软件授权已注销"),
    /**
     * 授权与应用密钥不符
     */
    LICENSE_ITEM_APP_KEY_ERROR("A4007", "授权与应用密钥不符"),
    SYSTEM_ERROR("B0001", "系统执行错误"),
    SYSTEM_ERROR_CLIENT("B0002", "客户端执行错误"),
    NETWORK_ERROR("E1001", "网络异常"),
    NETWORK_ON_MAIN_ERROR("E1002", "主线程不能访问网络"),
    /**
     * UNKNOWN_ERROR is what fromCode returns when nothing matches, so it must stay in the list.
     */
    UNKNOWN_ERROR("E1000", "未知错误");

    private final String code;
    private final String message;

    ExceptionCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * A code not listed here gives UNKNOWN_ERROR.
     */
    public static ExceptionCode fromCode(String code) {
        // Searches values() in order with equals on the stored code. fromCode("A4006") gives
        // LICENSE_DEACTIVATION, while fromCode("X") or fromCode(null) gives UNKNOWN_ERROR.
        for (ExceptionCode value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return UNKNOWN_ERROR;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
