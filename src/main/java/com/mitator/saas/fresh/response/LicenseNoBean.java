/*
 * The store and device that a licence number belongs to, as getLicenseNo returns them. The fields
 * are read-only.
 */
package com.mitator.saas.fresh.response;

public class LicenseNoBean {
    private String storeNo;
    private String storeName;
    private String deviceNo;

    public String getStoreNo() {
        return storeNo;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getDeviceNo() {
        return deviceNo;
    }
}
