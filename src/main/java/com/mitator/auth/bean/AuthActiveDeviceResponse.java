package com.mitator.auth.bean;

/**
 * code 0: data holds the encoded device fingerprint; otherwise message tells why.
 */
public class AuthActiveDeviceResponse {
    public int code;
    public String message;
    public String data;
}
