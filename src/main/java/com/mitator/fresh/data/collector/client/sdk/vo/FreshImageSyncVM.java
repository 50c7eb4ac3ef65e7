/*
 * Request body for fetching an upload target for one image. It adds the request id, product name,
 * code, plu, original filename, an image type code and a created time to the base identity fields,
 * all stored as given.
 */
package com.mitator.fresh.data.collector.client.sdk.vo;

import java.io.Serializable;

import lombok.ToString;

/**
 * The generated toString covers only the fields declared here, not the inherited identity fields.
 */
@ToString
public class FreshImageSyncVM extends FreshSyncBaseEntity implements Serializable {
    private String requestId;
    private String name;
    private String code;
    private String plu;
    private String originalFilename;
    /**
     * imageType is a boxed Integer whose codes are not defined in this code, and it stays null
     * unless set.
     */
    private Integer imageType;
    /**
     * createdDate is a boxed Long that stays null unless set; the code does not state its unit.
     */
    private Long createdDate;

    public String getCode() {
        return code;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public Integer getImageType() {
        return imageType;
    }

    public String getName() {
        return name;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public String getPlu() {
        return plu;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public void setImageType(Integer imageType) {
        this.imageType = imageType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public void setPlu(String plu) {
        this.plu = plu;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
