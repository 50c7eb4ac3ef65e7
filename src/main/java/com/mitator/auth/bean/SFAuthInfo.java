/*
 * Carries the settings for the recognition licence: the app credential, product number and
 * version, store number, licence number and server address. Two instances are equal when all six
 * fields match, and toString prints all but the credential.
 */
package com.mitator.auth.bean;

import android.text.TextUtils;

import java.util.Objects;

public class SFAuthInfo {
    public String appAuth;
    public String productNo;
    public String productVersion;
    public String storeNo;
    public String licenseNo;
    public String authIp;

    /**
     * The store number may be empty; the app credential, product and licence number may not.
     */
    public static boolean isInvalid(SFAuthInfo info) {
        // Product version and auth address are not checked either, so they may be empty too.
        return info == null || TextUtils.isEmpty(info.appAuth) || TextUtils.isEmpty(info.productNo)
                || TextUtils.isEmpty(info.licenseNo);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SFAuthInfo)) {
            return false;
        }
        SFAuthInfo that = (SFAuthInfo) o;
        // Every field takes part, the credential included, so two infos that differ only in
        // credential are not equal.
        return Objects.equals(appAuth, that.appAuth) && Objects.equals(productNo, that.productNo)
                && Objects.equals(productVersion, that.productVersion) && Objects.equals(storeNo, that.storeNo)
                && Objects.equals(licenseNo, that.licenseNo) && Objects.equals(authIp, that.authIp);
    }

    @Override
    public int hashCode() {
        // The same six fields as equals, so equal instances hash alike in sets and maps.
        return Objects.hash(appAuth, productNo, productVersion, storeNo, licenseNo, authIp);
    }

    /**
     * Leaves out the app credential.
     */
    @Override
    public String toString() {
        return "SFAuthInfo{productNo=" + productNo + ", productVersion=" + productVersion + ", storeNo=" + storeNo
                + ", licenseNo=" + licenseNo + ", authIp=" + authIp + "}";
    }
}
