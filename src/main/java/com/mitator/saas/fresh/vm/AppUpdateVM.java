/*
 * One app version as major, minor and build numbers, with its device and product.
 */
package com.mitator.saas.fresh.vm;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AppUpdateVM {
    private Integer majorVersion;
    private Integer minorVersion;
    private Integer buildNumber;
    private String deviceNo;
    private String productNo;
}
