package com.mitator.fresh.model.sync.client.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 特征库信息请求
 */
@Data
public class FreshFeatureInfoReq implements Serializable {
    /**
     * 产品编码
     */
    private String productNo;

    /**
     * 版本
     */
    private String version;
    /**
     * 门店编码
     */
    private String storeNo;
    /**
     * 设备编码
     */
    private String deviceNo;
    /**
     * 产品版本
     */
    private String productVersion;


    /**
     * 软件授权编号
     */
    private String licenseNo;

    /**
     * 门店名称
     */
    private String storeName;
}
