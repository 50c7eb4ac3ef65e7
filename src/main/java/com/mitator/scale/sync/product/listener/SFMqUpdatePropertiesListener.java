package com.mitator.scale.sync.product.listener;

/**
 * Standard properties: upload (synProperties) or download (updateProperties).
 */
public interface SFMqUpdatePropertiesListener {
    void onUpdateProperties(String message);
    void onDownLoadProperties(String message);
}
