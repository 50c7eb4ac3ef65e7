/*
 * Holds the five identifying fields that upload records share. They are private and written one by
 * one through setters, with no getters here. Because the class is Serializable, subclasses such as
 * UploadImageBean carry these fields along when they are serialized.
 */
package com.mitator.recognition.bean;

import java.io.Serializable;

/**
 * The device and licence fields every upload record carries.
 */
public class SFBaseEntity implements Serializable {
    private String productNo;
    private String productVersion;
    private String deviceNo;
    private String licenseNo;
    private String storeNo;

    public void setProductNo(String productNo) {
        this.productNo = productNo;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setLicenseNo(String licenseNo) {
        this.licenseNo = licenseNo;
    }

    public void setStoreNo(String storeNo) {
        this.storeNo = storeNo;
    }
}
