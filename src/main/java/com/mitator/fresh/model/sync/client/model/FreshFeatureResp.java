/*
 * Holds one feature record as a serializable bean: id, code, Base64 feature text, version and
 * device number, with accessors, equals and hashCode generated by Lombok @Data.
 */
package com.mitator.fresh.model.sync.client.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 生鲜特征响应
 */
@Data
public class FreshFeatureResp implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    /**
     * 编码
     */
    private String code;
    /**
     * 特征值
     */
    private String featureBase64;
    /**
     * 版本号
     */
    private String version;
    private String deviceNo;

}
