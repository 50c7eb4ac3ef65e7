package com.mitator.fresh.model.sync.client.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 特征库信息响应
 */
@Data
public class FreshFeatureInfoResp implements Serializable {
    /**
     * 编码
     */
    private String code;
    /**
     * 数量
     */
    private int count;

}
