/*
 * Request body for fetching an upload target for a file: the base identity fields plus the file's
 * original name, an app file type and a description, all stored as given.
 */
package com.mitator.fresh.data.collector.client.sdk.vo;

import java.io.Serializable;

import lombok.ToString;

/**
 * Lombok's generated toString lists only the three fields declared here, because callSuper is not
 * set.
 */
@ToString
public class FileUploadVM extends FreshSyncBaseEntity implements Serializable {
    private String originalFilename;
    private String appFileType;
    private String description;

    public String getAppFileType() {
        return appFileType;
    }

    public String getDescription() {
        return description;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public void setAppFileType(String appFileType) {
        this.appFileType = appFileType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }
}
