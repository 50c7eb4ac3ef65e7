package com.mitator.recognition.online.upload.bean;

import com.mitator.recognition.bean.SFBaseEntity;

import java.io.Serializable;

/**
 * A learned tray image waiting for upload: the request it belongs to, the product picked and where
 * the JPEG lies.
 */
public class UploadImageBean extends SFBaseEntity implements Serializable {
    private String requestId;
    private String code;
    private String name;
    private String imagePath;
    private long createdDate;

    public UploadImageBean(String requestId, String code, String name, String imagePath) {
        this.requestId = requestId;
        this.code = code;
        this.name = name;
        this.imagePath = imagePath;
        this.createdDate = System.currentTimeMillis();
    }

    public String getRequestId() {
        return requestId;
    }
}
