/*
 * Holds the device, license, store and product identity shared by every request body sent to the
 * collector. It is sent on its own for the storage-credential and sync-options calls, and it is
 * the superclass of the image, file, task and exceptional-task bodies.
 */
package com.mitator.fresh.data.collector.client.sdk.vo;

import java.io.Serializable;

import lombok.ToString;

/**
 * Subclass toString methods do not call this one, so these fields appear only when an instance of
 * this exact class is printed.
 */
@ToString
public class FreshSyncBaseEntity implements Serializable {
    /**
     * productNo is a String here, while FreshTaskVM declares its own productNo as Long; the two
     * are separate fields.
     */
    private String productNo;
    private String productVersion;
    private String deviceNo;
    private String licenseNo;
    private String storeNo;
    private String storeName;
    /**
     * clientIp is whatever the caller sets; nothing here detects or checks it.
     */
    private String clientIp;

    public String getClientIp() {
        return clientIp;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getLicenseNo() {
        return licenseNo;
    }

    public String getProductNo() {
        return productNo;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreNo() {
        return storeNo;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setLicenseNo(String licenseNo) {
        this.licenseNo = licenseNo;
    }

    public void setProductNo(String productNo) {
        this.productNo = productNo;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setStoreNo(String storeNo) {
        this.storeNo = storeNo;
    }
}
