/*
 * The common answer envelope: a code string and a message beside a payload of type T. It has no
 * setters, so the fields are read-only here.
 */
package com.mitator.saas.fresh.response;

public class GeneralResponse<T> {
    private String code;
    private String message;
    private T data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "GeneralResponse{code=" + code + ", message=" + message + ", data=" + data + "}";
    }
}
