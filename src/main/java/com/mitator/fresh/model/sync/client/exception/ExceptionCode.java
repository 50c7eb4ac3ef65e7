/*
 * Defines the error codes and messages used by the sync client. fromCode scans the constants in
 * declaration order and returns the first one whose code equals the given string. If none matches,
 * it returns UNKNOWN_ERROR with its code replaced by the given string. The setters change the enum
 * constant itself, which is one shared instance, so every holder of that constant sees the change.
 */
package com.mitator.fresh.model.sync.client.exception;

/**
 * 异常码及描述
 */
public enum ExceptionCode {
    /**
     * 请求成功
     */
    SUCCESS("00000", "成功"),
    /**
     * 客户端错误
     */
    CLIENT_ERROR("A0001", "客户端错误"),
    /**
     * 认证无效
     */
    INVALID_AUTHORIZATION("A1000", "认证无效"),
    /**
     * 账号或密码错误
     */
    INVALID_PASSWORD_ERROR("A1001", "账号或密码错误"),
    /**
     * 已存在
     */
    EXISTED_ERROR("A3000", "已存在"),
    /**
     * 不存在
     */
    NOT_FOUND_ERROR("A3001", "不存在"),
    /**
     * 文件上传失败
     */
    FILE_UPLOAD_ERROR("A3002", "文件上传错误"),
    /**
     * 超出种类限制
     */
    CLASS_ID_OVER_LIMIT_ERROR("A3100", "超出了种类最大限制（1000）"),

    /**
     * 软件授权失败
     */
    LICENSE_ERROR("A4000", "软件授权失败"),
    /**
     * 软件授权无效
     */
    LICENSE_INVALID_ERROR("A4001", "软件授权无效"),
    /**
     * 软件授权锁定
     */
    LICENSE_LOCK_ERROR("A4002", "软件授权锁定"),
    /**
     * 产品授权过期
     */
    LICENSE_EXPIRED_ERROR("A4003", "产品授权过期"),
    /**
     * 产品授权数量不足
     */
    LICENSE_INSUFFICIENT_ERROR("A4004", "产品授权数量不足"),
    /**
     * 软件授权注销次数超限
     */
    LICENSE_DEACTIVATION_OVERLIMITS_ERROR("A4005", "软件授权注销次数超限"),
    /**
     * 软件授权注销失败
     */
    LICENSE_DEACTIVATION_ERROR("A4005", "软件授权注销失败"),
    /**
     * 系统执行错误
     */
    SYSTEM_ERROR("B0001", "系统执行错误"),

    /**
     * This shares code A0001 with CLIENT_ERROR. Because fromCode returns the first match,
     * fromCode("A0001") yields CLIENT_ERROR.
     */
    THIRDPART_SYSTEM_ERROR("A0001", "调用第三方服务出错"),

    NETWORK_ERROR("E1001", "网络异常"),

    UNKNOWN_ERROR("E1000", "");

    ExceptionCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * A null code matches nothing, so the call falls through and returns UNKNOWN_ERROR with its
     * code set to null.
     */
    public static ExceptionCode fromCode(String code) {
        for (int i = 0; i < values().length; i++) {
            if (code != null && code.equals(values()[i].code)) {
                return values()[i];
            }
        }
        // The unmatched code stays stored in UNKNOWN_ERROR until the next unmatched lookup
        // overwrites it.
        return UNKNOWN_ERROR.setCode(code);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ExceptionCode setCode(String code) {
        this.code = code;
        return this;
    }

    public ExceptionCode setMessage(String message) {
        this.message = message;
        return this;
    }

    private String code;
    private String message;
}
