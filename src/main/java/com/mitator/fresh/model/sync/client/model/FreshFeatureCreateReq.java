package com.mitator.fresh.model.sync.client.model;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 特征库创建请求
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class FreshFeatureCreateReq extends FreshFeatureInfoReq implements Serializable {

    /**
     * 特征名
     */
    private String name;
    /**
     * 特征编码
     */
    private String code;
    /**
     * 特征值
     */
    private String featureBase64;

}
