/*
 * The device description sent to the licence endpoints. It has setters only. The nested DeviceOS
 * holds hardware and network details as strings, all sent as given.
 */
package com.mitator.saas.fresh.vm;

import lombok.Setter;

/**
 * The device as the licence server sees it.
 */
@Setter
public class AndroidDeviceVM {
    private String storeNo;
    private String licenseNo;
    private String productNo;
    private String productVersion;
    private String deviceNo;
    private String info;
    private String remark;
    private DeviceOS os;

    @Setter
    public static class DeviceOS {
        private String bluetooth;
        private String mac;
        private String os;
        private String disk;
        private String memory;
        private String ip;
        private String processor;
    }
}
