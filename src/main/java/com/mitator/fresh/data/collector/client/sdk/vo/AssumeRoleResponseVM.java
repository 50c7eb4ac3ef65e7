package com.mitator.fresh.data.collector.client.sdk.vo;

import java.io.Serializable;

import lombok.Getter;

/**
 * Temporary storage credentials for uploading images and files; expiration is epoch ms.
 */
@Getter
public class AssumeRoleResponseVM implements Serializable {
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private Long expiration;
}
