/*
 * Device, license and store identity strings that the image and nutrition request types inherit,
 * so each request sends them along with its product list; Lombok generates the accessors and
 * toString.
 */
package com.mitator.fresh.image.client.sdk.vo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class FreshBaseEntity implements Serializable {


    /** 产品编号*/
    private String productNo;

    /** 产品版本号*/
    private String productVersion;

    /** 设备号*/
    private String deviceNo;

    /** 授权码*/
    private String licenseNo;
    /** 门店名*/
    private String storeName;


    /** 门店编号*/
    private String storeNo;

    /** 门店Id*/
    private String storeId;

    /** IP地址*/
    private String clientIp;

}
