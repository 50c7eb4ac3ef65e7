package com.mitator.scale.sync.product.listener;

/**
 * The server asks the scale to upload its log (uploadlog).
 */
public interface SFMqUploadFileListener {
    void onRequestUpload();
}
